/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters that the command registry gives a command.
 */
public class CommandParameters
{
    private final Map<String, String> mParams;

    public CommandParameters(Map<String, String> params)
    {
        mParams = new HashMap<String, String>(params);
    }

    public String getParameter(String name)
    {
        return mParams.get(name);
    }
}
