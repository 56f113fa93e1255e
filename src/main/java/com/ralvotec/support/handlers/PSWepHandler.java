/*
 * Serves license-key scripts and a server XML document as a loadable request handler. init reads a
 * config document that names two classpath resources, then loads a license Properties file, the
 * server XML document and a server brand object into static fields. Each static field is filled
 * only while it is still null, so every instance shares whatever the first successful init loaded.
 * processRequest answers with one of three things: a LicenseKeys script when the RXWEP parameter
 * is present, a licensing-gated key script for the "ektron" page, or the cached server document.
 * init must finish before processRequest, which refuses to run while the resource names are unset.
 */
package com.ralvotec.support.handlers;

import com.ralvotec.conn.PSServerException;
import com.ralvotec.server.IPSLoadableRequestHandler;
import com.ralvotec.server.PSRequest;
import com.ralvotec.server.PSResponse;
import com.ralvotec.server.PSServerBrand;
import com.ralvotec.xml.PSXmlDocumentBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PSWepHandler implements IPSLoadableRequestHandler
{

   /**
    * Holds the collection passed to init and is exposed through getRequestRoots; it stays null
    * until init runs.
    */
   private Collection requestRoots = null;
   private static final String LICENSE_ELEMENT = "license" ;
   private static final String SERVER_ELEMENT = "server" ;
   /**
    * Resource names are set by parseConfig from the config's license and server elements.
    * processRequest treats empty or null names as proof that init has not run.
    */
   private String licenseResource = null ;
   private String serverResource = null ;
   private static final String HANDLER_NAME = "wephandler";
   /**
    * These static caches are shared by all instances. A later init with different resource names
    * still reuses the values loaded first.
    */
   private static Properties licenseProperties = null;
   private static Document serverDocument = null ;
   private static PSServerBrand serverBrand = null;
   private static final String RXWEP_PARAMETER = "RXWEP";
   private static final String EKTRON_PAGE = "ektron";
   private static final String LICENSE_KEY_PARAMETER = "licensekey";
   private static final String LICENSE_KEYS_PREFIX = "var LicenseKeys = ";
   private static final String WIFX_LICENSE_KEYS_PREFIX = "var WifxLicenseKeys = ";
   /**
    * Appended after the WifxLicenseKeys variable, so the page calls RegisterLicense with those
    * keys only when it defines that name as a function.
    */
   private static final String REGISTER_LICENSE_SCRIPT = "if (\"function\" == typeof RegisterLicense)\n" +
        "{\n" +
        "\t\tRegisterLicense(WifxLicenseKeys);\n" +
        "}";


   /**
    * A null config fails with code 1184 before any parsing. A parse failure maps to 1185 and a
    * read failure to 1186, each with the handler name and the message.
    */
   public void init(Collection requestRoots, InputStream config)
      throws PSServerException
   {
      if ((requestRoots == null) || (requestRoots.size() == 0))
         throw new IllegalArgumentException(
               "must provide at least one request root");
      if (config == null)
         throw new PSServerException(1184,
               getName());
      this.requestRoots = requestRoots;

      try
      {
         Document cfgDoc = PSXmlDocumentBuilder.createXmlDocument(config,
               false);
         parseConfig(cfgDoc);
         // Order matters here: parseConfig must set licenseResource and serverResource first,
         // because both loaders read them.
         serverBrand = getServerBrand();
         licenseProperties = loadProperties();
         serverDocument = loadServerDocument();
      }
      catch (SAXException e)
      {
         Object[] args =
         {getName(), e.getLocalizedMessage()};
         throw new PSServerException(1185,
               args);
      }
      catch (IOException e)
      {
         Object[] args =
         {getName(), e.getLocalizedMessage()};
         throw new PSServerException(1186,
               args);
      }
   }

   private PSServerBrand getServerBrand()
   {
      if ( serverBrand != null )
         return serverBrand;

      // Created once and cached statically. processRequest uses it to ask whether components are
      // licensed.
      serverBrand = new PSServerBrand();
      return serverBrand;
   }

   private Properties loadProperties() throws IOException
   {
      if ( licenseProperties != null )
         return licenseProperties;

      // The cache is assigned only after load succeeds, so if loading throws, a later call
      // retries instead of reusing a partly filled object.
      Properties properties = new Properties();
      try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(
            this.licenseResource ))
      {
         properties.load(is);
      }
      licenseProperties = properties;
      return licenseProperties;
   }

   private Document loadServerDocument() throws IOException, SAXException
   {
      if ( serverDocument != null )
         return serverDocument;

      // Parsed without validation, like the config document.
      serverDocument = PSXmlDocumentBuilder.createXmlDocument(
            this.getClass().getClassLoader().getResourceAsStream(
                  this.serverResource ), false );
      return serverDocument;
   }

   public void processRequest(PSRequest request)
   {
      if (request == null)
         throw new IllegalArgumentException("request may not be null");

      if ( this.licenseResource == null
         || this.licenseResource.length() == 0
         || this.serverResource == null
         || this.serverResource.length() == 0)
      {
         throw new IllegalStateException(
               "Must call the init method before processing requests");
      }
      String defaultMimeType = "text/plain";
      String requestPage = request.getRequestPage(false);

      PSResponse response = request.getResponse();
      InputStream content = null;
      try
      {

        // Any request carrying RXWEP, whatever its value, gets the eWebEditPro key. An empty
        // default yields just "var LicenseKeys = ".
        if (request.getParameters().containsKey(RXWEP_PARAMETER))
        {
           String ewepKey = licenseProperties.getProperty("ewebeditpro3",
                 "");
           String objectTxt = LICENSE_KEYS_PREFIX + ewepKey;
           content = new ByteArrayInputStream(objectTxt.getBytes());
           response.setContent(content, objectTxt.length(),
                 defaultMimeType, true);
        }
        else if ((requestPage != null)
              && requestPage.equalsIgnoreCase(EKTRON_PAGE))
        {
           String licenseKey = request
                 .getParameter(LICENSE_KEY_PARAMETER);
           boolean hasLicense = true;
           boolean isWifx = false;
           String objectTxt = null;

           // This is a substring test, so any key containing "webimagefx" switches to the
           // WifxLicenseKeys variable and the RegisterLicense script.
           if ((licenseKey != null) && (licenseKey.indexOf("webimagefx") >= 0))
           {
              isWifx = true;
           }

           if ( isWifx )
              objectTxt = WIFX_LICENSE_KEYS_PREFIX;
           else
              objectTxt = LICENSE_KEYS_PREFIX;

           // hasLicense starts true, so a non-empty key matching neither pattern, such as
           // "ewebeditpro3", is served without a brand check. A key containing "ewebeditproxml" is
           // tested against component 65536, and only other WebImageFX keys against 131072. A key
           // containing both substrings uses the 65536 check but the Wifx prefix.
           if   (licenseKey == null
              || licenseKey.trim().length() == 0)
           {
              hasLicense = false;
           }
           else if (licenseKey.indexOf("ewebeditproxml") >=  0)
           {
              hasLicense = serverBrand.isComponentLicensed(65536);
           }
           else if ( isWifx )
           {
              hasLicense = serverBrand.isComponentLicensed(131072);
           }

           if ( hasLicense )
           {
              // The raw parameter value is the property name. An unknown key gives an empty value,
              // for example "var LicenseKeys = ".
              objectTxt = objectTxt + licenseProperties.getProperty(
                 licenseKey, "");

              // If we are delivering WebImageFX scripts
              // then we must also send the RegisterLicense script after a
              // variable that contains the WebImageFX license keys.
              if ( isWifx )
                 objectTxt = objectTxt + "\n" + REGISTER_LICENSE_SCRIPT;
           }
           else
           {
              // An unlicensed or empty key yields, for example, "var WifxLicenseKeys = '';" with
              // no RegisterLicense script.
              objectTxt = objectTxt + "'';";
           }

           content = new ByteArrayInputStream(objectTxt.getBytes());
           response.setContent(content, objectTxt.length(),
                 defaultMimeType, true);
        }
        else
        {
           // All other requests get the cached server document.
           response.setContent(serverDocument);
        }
      }
      finally
      {
         // The stream is closed once the response has been set. A failure while closing is
         // ignored.
         if (content != null)
         {
            try
            {
               content.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   /**
    * We will need to set the resources that we accept. We need to know the
    * following:
    * <ul>
    * <li>The license keys resource </li>
    * <li>The server xml resource</li>
    * </ul>
    * 
    * @param configDoc the handler configuration document
    * @throws PSServerException
    */
   private void parseConfig(Document configDoc) throws PSServerException
   {
      // The search covers the whole document by tag name, so these elements may sit at any depth.
      // Only the first match of each is used.
      NodeList licenseNodes = configDoc.getElementsByTagName(LICENSE_ELEMENT);
      NodeList serverNodes = configDoc.getElementsByTagName(SERVER_ELEMENT);
      if ((licenseNodes == null) || (licenseNodes.getLength() == 0))
         throw new PSServerException(
               2011, LICENSE_ELEMENT);
      if ((serverNodes == null) || (serverNodes.getLength() == 0))
         throw new PSServerException(
               2011, SERVER_ELEMENT);

      if (licenseNodes.item(0) == null)
         throw new PSServerException(
               2011, LICENSE_ELEMENT);
      if (serverNodes.item(0) == null)
         throw new PSServerException(
               2011, SERVER_ELEMENT);

      // get the values of the nodes
      this.licenseResource = getNodeText(licenseNodes.item(0));
      // getNodeText returns "" when the element has no direct text child, and the check below then
      // rejects it.
      this.serverResource = getNodeText(serverNodes.item(0));

      // did we get the values we expect?
      if ((this.licenseResource == null)
            || (this.licenseResource.trim().length() == 0))
      {
         // Arguments for message 2015 are the parent element's name, the element name and the
         // blank value that was read.
         Object[] args =
         {
               licenseNodes.item(0).getParentNode().getNodeName(),
               LICENSE_ELEMENT, this.licenseResource
         };
         throw new PSServerException(
               2015, args);
      }
      if ((this.serverResource == null) || (this.serverResource.trim().length() == 0))
      {
         Object[] args =
         {
               serverNodes.item(0).getParentNode().getNodeName(),
               SERVER_ELEMENT, this.serverResource
         };
         throw new PSServerException(
               2015, args);
      }
   }

   /**
    * Extracts the node's text value and returns it to the caller
    * 
    * @param node the node to extract the text from
    * @return the text value of the node, or an empty string
    */
   private String getNodeText(Node node)

   {
      Node child = null;
      String text = "";
      // A text node is returned as is. For an element, only its first direct text child counts:
      // for "a<!--x-->b" the result is "a", and text nested in child elements is ignored.
      if (node.getNodeType() == Node.TEXT_NODE)
      {
         return node.getNodeValue();
      }
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
         child = children.item(i);
         if ((child != null)
               && (child.getNodeType() == Node.TEXT_NODE))
         {
            text = child.getNodeValue();
            break;
         }
      }
      return text;
   }

   public Iterator getRequestRoots()
   {
      // Called before init, requestRoots is still null and this call fails.
      return requestRoots.iterator();
   }

   public String getName()
   {
      // The same name is passed as an argument in init's error messages.
      return HANDLER_NAME;
   }

   /**
    * The static caches are left in place, so a handler initialized later reuses them.
    */
   public void shutdown()
   {
      // nothing to do
   }

}
