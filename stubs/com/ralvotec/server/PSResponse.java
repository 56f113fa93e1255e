/*
 * Stand-in for the hosting server's response class, which can't be had here. It keeps the content
 * as bytes with its MIME type, for the server (PSHandlerHost) to send.
 */
package com.ralvotec.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PSResponse
{
   private byte[] content;
   private String mimeType;

   /**
    * Reads the whole stream at once, because the caller may close it right after. The length and
    * the flag are taken as given; this stand-in reads the stream either way.
    */
   public void setContent(InputStream in, long length, String mimeType, boolean flag)
   {
      try
      {
         this.content = in.readAllBytes();
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      this.mimeType = mimeType;
   }

   /**
    * Keeps the document as its XML text, to be sent as text/xml.
    */
   public void setContent(Document doc)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         TransformerFactory.newInstance().newTransformer().transform(
               new DOMSource(doc), new StreamResult(out));
      }
      catch (TransformerException e)
      {
         throw new IllegalStateException(e);
      }
      this.content = out.toByteArray();
      this.mimeType = "text/xml";
   }

   public byte[] getContent()
   {
      return content;
   }

   public String getMimeType()
   {
      return mimeType;
   }
}
