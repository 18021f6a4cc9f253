/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

/**
 * A context that a command needs, by class and optional id. The command servlet makes each one
 * before the command runs.
 */
public class CommandContextDescriptor
{
    private final Class mContextClass;
    private final String mId;

    public CommandContextDescriptor(Class contextClass)
    {
        this(contextClass, null);
    }

    public CommandContextDescriptor(Class contextClass, String id)
    {
        mContextClass = contextClass;
        mId = id;
    }

    public Class getContextClass()
    {
        return mContextClass;
    }

    public String getId()
    {
        return mId;
    }
}
