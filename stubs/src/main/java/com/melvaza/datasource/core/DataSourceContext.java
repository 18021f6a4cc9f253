/* Stand-in for the maker's workflow data source context (made by the host program), written from the project's callers. */
package com.melvaza.datasource.core;

import java.util.HashMap;
import java.util.Map;

/** The session of the user, the server context and the parameters the host hands a data source. */
public class DataSourceContext {

    private final String mSessionId;
    private final String mServerContext;
    private final Map<String, String> mParameters;

    public DataSourceContext(String sessionId, String serverContext, Map<String, String> parameters) {
        mSessionId = sessionId;
        mServerContext = serverContext;
        mParameters = (parameters == null) ? new HashMap<String, String>() : parameters;
    }

    public String getSessionId() { return mSessionId; }
    public String getServerContext() { return mServerContext; }
    public String getParameter(String name) { return mParameters.get(name); }
    public Map getAllParameters() { return mParameters; }
}
