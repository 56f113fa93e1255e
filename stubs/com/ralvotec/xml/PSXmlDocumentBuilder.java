/*
 * Stand-in for the hosting server's XML document builder, which can't be had here. It parses with
 * the JDK's javax.xml.parsers.
 */
package com.ralvotec.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PSXmlDocumentBuilder
{
   public static Document createXmlDocument(InputStream in, boolean validating)
      throws IOException, SAXException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(validating);
      try
      {
         return factory.newDocumentBuilder().parse(in);
      }
      catch (ParserConfigurationException e)
      {
         throw new SAXException(e);
      }
   }
}
