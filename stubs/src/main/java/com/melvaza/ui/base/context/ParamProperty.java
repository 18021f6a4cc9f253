/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

/**
 * A bean property of a context and the request parameter that sets it.
 */
public class ParamProperty
{
    private final String mPropertyName;
    private final String mParamName;

    public ParamProperty(String propertyName, String paramName)
    {
        mPropertyName = propertyName;
        mParamName = paramName;
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public String getParamName()
    {
        return mParamName;
    }
}
