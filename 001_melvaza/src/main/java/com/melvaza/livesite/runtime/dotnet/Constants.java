package com.melvaza.livesite.runtime.dotnet;

/**
 * Each value is a fixed key string under the Melvaza.Livesite.Runtime prefix.
 */
public interface Constants
{

    public final String VPP_BYPASS_KEY = "Melvaza.Livesite.Runtime.ByPassVPP";

    public final String VPP_DISABLE_KEY = "Melvaza.Livesite.Runtime.DisableVPP";

    public final String ENABLE_EXTERNAL_EXECUTION_KEY = "Melvaza.Livesite.Runtime.Execute.External";

}
