/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the commands. isAllowed(ContextSet) asks isAllowed(ContextSet, Object) about the
 * current object; a node goes on to isAllowed(ContextSet, CSNode).
 */
public abstract class AbstractCommand implements Command
{
    private static final Log LOG = LogFactory.getLog(AbstractCommand.class);

    public AbstractCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[0];
    }

    public int isAllowed(ContextSet contextSet)
    {
        return isAllowed(contextSet, (Object) null);
    }

    public int isAllowed(ContextSet contextSet, Object currentObject)
    {
        if (currentObject instanceof CSNode)
        {
            try
            {
                return isAllowed(contextSet, (CSNode) currentObject);
            }
            catch (CSException e)
            {
                LOG.warn("isAllowed: " + e.getMessage(), e);
                return NOT_ALLOWED;
            }
        }
        return ALLOWED;
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return ALLOWED;
    }

    public int isAllowedOnContainer(ContextSet contextSet, Object currentObject)
    {
        if (currentObject instanceof CSNode)
        {
            try
            {
                return isAllowedOnContainer(contextSet, (CSNode) currentObject);
            }
            catch (CSException e)
            {
                LOG.warn("isAllowedOnContainer: " + e.getMessage(), e);
                return NOT_ALLOWED;
            }
        }
        return isAllowed(contextSet, currentObject);
    }

    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        return isAllowed(contextSet, node);
    }

    public boolean doPermissionCheckOnExecute(ContextSet contextSet)
    {
        return true;
    }

    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        return SUCCESS;
    }

    public abstract CommandForward execute(ContextSet contextSet) throws Exception;
}
