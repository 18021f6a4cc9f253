/*
 * Declares one string key constant for the dotnet runtime code.
 */
package com.melvaza.livesite.runtime.dotnet;

public interface Constants
{

   //dotnet constants
   public static final String VPP_BYPASS_KEY = "Melvaza.Livesite.Runtime.ByPassVPP";

}
