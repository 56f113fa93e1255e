/*
 * Stand-in for the hosting server's interface of a handler that it loads, which can't be had here.
 */
package com.ralvotec.server;

import com.ralvotec.conn.PSServerException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

public interface IPSLoadableRequestHandler
{
   void init(Collection requestRoots, InputStream config) throws PSServerException;

   void processRequest(PSRequest request);

   Iterator getRequestRoots();

   String getName();

   void shutdown();
}
