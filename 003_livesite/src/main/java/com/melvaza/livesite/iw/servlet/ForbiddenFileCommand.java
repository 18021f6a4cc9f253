package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command taken by files whose vpath VPathHelper marks as forbidden. It never performs an
 * operation and always reports the system folder error.
 */
public class ForbiddenFileCommand extends FileSystemCommand
{
    // Define a logger for this class
    protected final Log mLogger = LogFactory.getLog(getClass());

    public ForbiddenFileCommand()
    { super(); }

    @Override
    public Object getOperationType(ContextSet contextSet)
    {
        return getOperationType(CurrentFileContext.class, contextSet);
    }

    @Override
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("isAllowed node: " + CommandUtils.objectVpath(node));
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("isAllowed result: " + CommandUtils.isAllowedConstantName(3));
        }

        // The same value is returned for every node; the node is only logged.
        return 3;
    }

    @Override
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("isAllowedOnContainer node: " + CommandUtils.objectVpath(node));
        }

        // Containers get exactly the file result.
        return this.isAllowed(contextSet, node);
    }

    /**
     * Execute the specified command based upon the contexts in the contextSet.
     * @param contextSet Contexts used by the command
     * @return The result of executing the command.
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        ErrorContext errorCtx = (ErrorContext)contextSet.getContext(ErrorContext.class);
        // This runs on every call; the command has no path that succeeds.
        errorCtx.addErrorMessage("common.system_folder.error.msg", "com.melvaza.ui.teamsite.filesys", null);
        
        return CommandForward.ERROR;
    }

     /**
     * Returns an array of CommandContextDescriptors describing the contexts needed
     * by this command.
     * @return An array of CommandContextDescriptors.
     */
    @Override
    public CommandContextDescriptor[] getNeededContexts()
    {
        // CurrentNodeContext is declared because canHandle reads it when no object is given.
        return new CommandContextDescriptor[]
        {
            new CommandContextDescriptor(CurrentNodeContext.class)
        };
    }

    @Override
    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject)
    {
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("canHandleContainer node: " + CommandUtils.objectVpath(currentObject));
        }

        // Containers are never handled, whatever the object.
        CommandForward canHandle = Command.CANTHANDLE;

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("canHandleContainer result: " + canHandle);
        }

        return canHandle;
    }

    /**
     * Checks if this command is able to handle the given object. Only files
     * with a forbidden vpath are handled.
     * @param contextSet Contexts used by the command
     * @param currentObject The object to check, or null to use the current node.
     * @return SUCCESS if the command can handle it,  CANTHANDLE otherwise.
     */
    @Override
    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        // With no object given, the current node from the context is checked.
        if (currentObject == null)
        {
            final CurrentNodeContext cnCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
            currentObject = cnCtx.getCurrentNode();
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("canHandle node: " + CommandUtils.objectVpath(currentObject));
        }

        CommandForward canHandle = Command.CANTHANDLE;
        
        // Only CSFile instances are handled; any other object, including a null current node, gets
        // CANTHANDLE.
        if (currentObject instanceof CSFile && VPathHelper.getInstance().isForbidden(((CSFile)currentObject).getVPath().toString())) 
        {
            canHandle = Command.SUCCESS;
        }
        
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("canHandle result: " + canHandle);
        }

        return canHandle;
    }
}
