/*
 * Stand-in for the server that hosts a loadable request handler, which can't be had here. It does
 * the server's part and no more: loads the handler, calls init, serves the handler's request roots
 * over HTTP on 127.0.0.1, hands each request to processRequest and sends the response.
 *
 * java -cp target/classes com.ralvotec.server.PSHandlerHost <handler class> <config file> <port>
 *    [request root ...]
 */
package com.ralvotec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PSHandlerHost
{
   public static void main(String[] args) throws Exception
   {
      if (args.length < 3)
      {
         System.err.println("usage: PSHandlerHost <handler class> <config file> <port> "
               + "[request root ...]");
         System.exit(2);
      }
      IPSLoadableRequestHandler handler = (IPSLoadableRequestHandler) Class.forName(args[0])
            .getDeclaredConstructor().newInstance();
      try (InputStream config = new FileInputStream(args[1]))
      {
         handler.init(new ArrayList<>(Arrays.asList(args).subList(3, args.length)), config);
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
         System.exit(1);
      }

      HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
      List<String> roots = new ArrayList<>();
      for (Iterator i = handler.getRequestRoots(); i.hasNext();)
      {
         String root = String.valueOf(i.next());
         roots.add(root);
         server.createContext("/" + root, exchange -> serve(handler, exchange));
      }
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread(() ->
      {
         server.stop(0);
         handler.shutdown();
      }));
      System.out.println(handler.getName() + " serving " + roots + " on http://127.0.0.1:"
            + args[2]);
   }

   private static void serve(IPSLoadableRequestHandler handler, HttpExchange exchange)
      throws IOException
   {
      Map<String, String> parameters = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null)
      {
         for (String pair : query.split("&"))
         {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                  URLDecoder.decode(value, StandardCharsets.UTF_8));
         }
      }
      PSRequest request = new PSRequest(exchange.getRequestURI().getPath(), parameters);
      handler.processRequest(request);
      PSResponse response = request.getResponse();
      byte[] content = response.getContent();
      exchange.getResponseHeaders().set("Content-Type", response.getMimeType());
      exchange.sendResponseHeaders(200, content.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(content);
      }
   }
}
