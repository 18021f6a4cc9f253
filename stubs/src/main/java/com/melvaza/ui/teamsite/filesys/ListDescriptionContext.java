/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

/**
 * What a list shows: the children of the current node.
 */
public class ListDescriptionContext implements Context
{
    private static final long serialVersionUID = 1L;

    private transient CSNode[] mChildren = new CSNode[0];

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        CSNode node = ((ScopeAccessPrivate) scope).getContextSet().getContext(CurrentNodeContext.class)
            .getCurrentNode();
        try
        {
            mChildren = (node == null) ? new CSNode[0] : node.getChildren();
        }
        catch (CSException e)
        {
            throw new ContextValidationException("cannot list " + node.getVPath(), e);
        }
    }

    /**
     * True when the list holds a node of one of the classes.
     */
    public boolean containsKind(Class[] kinds)
    {
        for (CSNode child : mChildren)
        {
            for (Class k : kinds)
            {
                if (k.isInstance(child))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
