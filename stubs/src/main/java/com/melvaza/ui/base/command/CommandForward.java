/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

import java.io.Serializable;
import java.util.Map;

/**
 * Where the command servlet goes after a command: a named forward that the command registry
 * maps to a path, or a path given here, followed by a server-side forward or a redirect.
 */
public class CommandForward implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final CommandForward SUCCESS = new CommandForward("success");
    public static final CommandForward ERROR = new CommandForward("error");
    public static final CommandForward CANTHANDLE = new CommandForward("canthandle");

    private final String mName;
    private final String mPath;
    private final Map<String, String> mParameters;
    private final boolean mRedirect;
    private final boolean mContextRelative;

    public CommandForward(String name)
    {
        this(name, null, null, false, true);
    }

    /**
     * @param name the forward name, or null when the path is given
     * @param path the view or URL
     * @param parameters request parameters added to the path, or null
     * @param redirect true to redirect the browser, false to forward inside the web app
     * @param contextRelative true when the path is relative to the web app
     */
    public CommandForward(String name, String path, Map<String, String> parameters, boolean redirect,
                          boolean contextRelative)
    {
        mName = name;
        mPath = path;
        mParameters = parameters;
        mRedirect = redirect;
        mContextRelative = contextRelative;
    }

    public String getName()
    {
        return mName;
    }

    public String getPath()
    {
        return mPath;
    }

    public Map<String, String> getParameters()
    {
        return mParameters;
    }

    public boolean isRedirect()
    {
        return mRedirect;
    }

    public boolean isContextRelative()
    {
        return mContextRelative;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CommandForward))
        {
            return false;
        }
        CommandForward f = (CommandForward) o;
        return eq(mName, f.mName) && eq(mPath, f.mPath) && mRedirect == f.mRedirect;
    }

    private static boolean eq(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        return (mName == null ? 0 : mName.hashCode()) + (mPath == null ? 0 : mPath.hashCode());
    }

    public String toString()
    {
        return (mName != null) ? mName : (mRedirect ? "redirect:" : "forward:") + mPath;
    }
}
