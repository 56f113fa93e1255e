/*
 * Stand-in for the hosting server's request class, which can't be had here: one request as the
 * server hands it to a handler, made from the request path and its parameters.
 */
package com.ralvotec.server;

import java.util.Map;

public class PSRequest
{
   private final String path;
   private final Map<String, String> parameters;
   private final PSResponse response = new PSResponse();

   public PSRequest(String path, Map<String, String> parameters)
   {
      this.path = path;
      this.parameters = parameters;
   }

   /**
    * @param withExtension whether the page keeps its extension
    * @return the path's last segment, for example "ektron" for "/wep/ektron.js"
    */
   public String getRequestPage(boolean withExtension)
   {
      String page = path.substring(path.lastIndexOf('/') + 1);
      int dot = page.lastIndexOf('.');
      if (!withExtension && dot >= 0)
         page = page.substring(0, dot);
      return page;
   }

   public Map<String, String> getParameters()
   {
      return parameters;
   }

   public String getParameter(String name)
   {
      return parameters.get(name);
   }

   public PSResponse getResponse()
   {
      return response;
   }
}
