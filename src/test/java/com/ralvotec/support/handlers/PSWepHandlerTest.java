/*
 * Tests PSWepHandler through the stub request and response classes. One shared handler is
 * initialised once from an in-memory config naming a licence file and a server file. Each test
 * then builds a request from a path and name/value pairs, runs processRequest and reads the
 * response bytes as UTF-8. Failure cases use fresh handlers, so the shared handler's state stays
 * untouched. Expected messages follow the stub exception's format: the code, then the arguments
 * joined by ", ".
 */
package com.ralvotec.support.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvotec.conn.PSServerException;
import com.ralvotec.server.PSRequest;
import com.ralvotec.server.PSResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class PSWepHandlerTest
{
   private static final List<String> ROOTS = Collections.singletonList("wep");
   private static final PSWepHandler handler = new PSWepHandler();

   /**
    * Wraps the body in a config root element, so a body with an unclosed tag such as "<license>"
    * makes the whole stream malformed XML.
    */
   private static InputStream config(String body)
   {
      return new ByteArrayInputStream(("<config>" + body + "</config>")
            .getBytes(StandardCharsets.UTF_8));
   }

   @BeforeClass
   public static void init() throws PSServerException
   {
      handler.init(ROOTS, config(
            "<license>wephandler-test/license.properties</license>"
            + "<server>wephandler-test/server.xml</server>"));
   }

   private static PSResponse serve(String path, String... params)
   {
      Map<String, String> map = new HashMap<>();
      // Params alternate name and value; an odd count makes params[i + 1] run past the end and
      // throw.
      for (int i = 0; i < params.length; i += 2)
         map.put(params[i], params[i + 1]);
      PSRequest request = new PSRequest(path, map);
      handler.processRequest(request);
      return request.getResponse();
   }

   private static String text(PSResponse response)
   {
      return new String(response.getContent(), StandardCharsets.UTF_8);
   }

   @Test
   public void rxwepServesEditorKeyOnAnyPage()
   {
      // The page keeps its ".js" extension and RXWEP is present but empty, yet the editor key is
      // still expected even though webimagefx is asked for.
      PSResponse response = serve("/wep/ektron.js", "RXWEP", "", "licensekey", "webimagefx");
      assertEquals("text/plain", response.getMimeType());
      assertEquals("var LicenseKeys = 'pro3-test-key';", text(response));
   }

   @Test
   public void ektronServesKeyThatNeedsNoLicence()
   {
      assertEquals("var LicenseKeys = 'pro3-test-key';",
            text(serve("/wep/ektron.js", "licensekey", "ewebeditpro3")));
   }

   @Test
   public void ektronRefusesMissingBlankAndUnlicensedKeys()
   {
      // A missing key and a whitespace-only key give the same empty answer, while webimagefx
      // without RXWEP is expected under a different variable name, WifxLicenseKeys.
      assertEquals("var LicenseKeys = '';", text(serve("/wep/ektron")));
      assertEquals("var LicenseKeys = '';",
            text(serve("/wep/ektron", "licensekey", "  ")));
      assertEquals("var WifxLicenseKeys = '';",
            text(serve("/wep/ektron", "licensekey", "webimagefx")));
      assertEquals("var LicenseKeys = '';",
            text(serve("/wep/ektron", "licensekey", "ewebeditproxml")));
   }

   @Test
   public void otherPageServesServerDocument()
   {
      PSResponse response = serve("/wep/other", "licensekey", "ewebeditpro3");
      assertEquals("text/xml", response.getMimeType());
      // endsWith ignores whatever the transformer writes before the root element, such as an XML
      // declaration; the full text is the failure message.
      assertTrue(text(response), text(response).endsWith(
            "<server><name>test-server</name></server>"));
   }

   private static String initError(String body)
   {
      // A null body passes a null stream rather than an empty config, so the 1184 case can be
      // reached.
      return assertThrows(PSServerException.class,
            () -> new PSWepHandler().init(ROOTS, body == null ? null : config(body)))
            .getMessage();
   }

   @Test
   public void initRejectsBadRootsAndConfigs()
   {
      assertThrows(IllegalArgumentException.class,
            () -> new PSWepHandler().init(Collections.emptyList(), config("")));
      assertEquals("1184: wephandler", initError(null));
      assertTrue(initError("<license>").startsWith("1185: wephandler, "));
      assertEquals("2011: license", initError("<server>s.xml</server>"));
      assertEquals("2011: server", initError("<license>l.properties</license>"));
      // The blank licence " " is kept as the last argument, so after the joining ", " the message
      // ends in two spaces; the empty text of <server/> below leaves just the ", ".
      assertEquals("2015: config, license,  ",
            initError("<license> </license><server>s.xml</server>"));
      assertEquals("2015: config, server, ",
            initError("<license>l.properties</license><server/>"));
   }

   @Test
   public void processRequestBeforeInitFails()
   {
      // Fresh handler with init never called.
      assertThrows(IllegalStateException.class,
            () -> new PSWepHandler().processRequest(new PSRequest("/wep/x", new HashMap<>())));
   }
}
