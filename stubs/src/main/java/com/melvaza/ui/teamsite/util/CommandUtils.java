/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

/**
 * Helpers for commands.
 */
public class CommandUtils
{
    /**
     * The node a command judges: the object, the first of an array, else the current node.
     */
    public static CSNode getFirstNode(ContextSet contextSet, Object currentObject)
    {
        Object o = (currentObject instanceof Object[] && ((Object[]) currentObject).length > 0)
            ? ((Object[]) currentObject)[0] : currentObject;
        if (o == null)
        {
            o = contextSet.getContext(CurrentNodeContext.class).getCurrentNode();
        }
        return (o instanceof CSNode) ? (CSNode) o : null;
    }
}
