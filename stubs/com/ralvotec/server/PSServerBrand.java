/*
 * Stand-in for the hosting server's licence, which can't be had here. It licenses no component:
 * the licence check stays in force.
 */
package com.ralvotec.server;

public class PSServerBrand
{
   public boolean isComponentLicensed(int component)
   {
      return false;
   }
}
