/*
 * Stand-in for the hosting server's exception class, which can't be had here. Its message is the
 * code followed by the arguments, with no message catalogue.
 */
package com.ralvotec.conn;

import java.util.Arrays;

public class PSServerException extends Exception
{
   public PSServerException(int code, Object arg)
   {
      this(code, new Object[] {arg});
   }

   public PSServerException(int code, Object[] args)
   {
      super(code + ": " + String.join(", ",
            Arrays.stream(args).map(String::valueOf).toArray(String[]::new)));
   }
}
