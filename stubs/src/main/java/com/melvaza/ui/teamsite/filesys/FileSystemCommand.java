/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentDirectoryContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.workflow.task.TaskContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the commands on content server files. A command works on the nodes of the context
 * that getOperationType names (CurrentNodeContext by default): it is allowed when it is
 * allowed on each of them (readable by default); on a container it needs a writable node.
 */
public abstract class FileSystemCommand extends AbstractCommand
{
    private static final Log LOG = LogFactory.getLog(FileSystemCommand.class);

    /** doIsPermittedCheck results. */
    public static final int NOT_PERMITTED_ON_ANY = 0;
    public static final int PERMITTED_ON_ALL = 1;
    public static final int PERMITTED_ON_SOME = 2;

    /**
     * Which of the nodes the user may run an operation on.
     */
    public static class IsPermittedCheckResults
    {
        private final CSNode[] mAuthorized;
        private final CSNode[] mUnauthorized;

        public IsPermittedCheckResults(CSNode[] authorized, CSNode[] unauthorized)
        {
            mAuthorized = authorized;
            mUnauthorized = unauthorized;
        }

        public int getResult()
        {
            return (mAuthorized.length == 0 && mUnauthorized.length > 0) ? NOT_PERMITTED_ON_ANY
                : (mUnauthorized.length == 0 ? PERMITTED_ON_ALL : PERMITTED_ON_SOME);
        }

        public CSNode[] getAuthorizedNodes()
        {
            return mAuthorized;
        }

        public CSNode[] getUnauthorizedNodes()
        {
            return mUnauthorized;
        }

        /**
         * The vpaths of the nodes, comma separated.
         */
        public static String nodesToString(CSNode[] nodes)
        {
            StringBuilder s = new StringBuilder();
            for (CSNode n : nodes)
            {
                s.append(s.length() == 0 ? "" : ", ").append(n.getVPath().getPathNoServer());
            }
            return s.toString();
        }

        public String toString()
        {
            return "permitted " + mAuthorized.length + ", not permitted " + mUnauthorized.length;
        }
    }

    public FileSystemCommand()
    {
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CurrentNodeContext.class) };
    }

    /**
     * The context class whose nodes the command works on.
     */
    public Object getOperationType(ContextSet contextSet)
    {
        return getOperationType(CurrentNodeContext.class, contextSet);
    }

    protected Object getOperationType(Class contextClass, ContextSet contextSet)
    {
        return contextClass;
    }

    /**
     * Allowed on every node of the operation's context; with no node, asks the container.
     */
    public int isAllowed(ContextSet contextSet)
    {
        Object type = getOperationType(contextSet);
        Class ctxClass = (type instanceof Class && CSNodeContext.class.isAssignableFrom((Class) type))
            ? (Class) type : CurrentNodeContext.class;
        CSNode[] nodes = ((CSNodeContext) contextSet.getContext(ctxClass)).getNodes();
        if (nodes.length == 0)
        {
            return isAllowedOnContainer(contextSet);
        }
        int result = ALLOWED;
        for (CSNode node : nodes)
        {
            result = Math.max(result, node == null ? NOT_ALLOWED : isAllowed(contextSet, (Object) node));
        }
        return result;
    }

    public int isAllowedOnContainer(ContextSet contextSet)
    {
        CurrentDirectoryContext dir = contextSet.getContext(CurrentDirectoryContext.class);
        return isAllowedOnContainer(contextSet, (Object) dir.getCurrentDirectory());
    }

    public int isAllowed(ContextSet contextSet, Object currentObject)
    {
        CSNode node = getNodeForIsAllowed(contextSet, currentObject);
        if (node == null)
        {
            return NOT_ALLOWED;
        }
        try
        {
            return isAllowed(contextSet, node);
        }
        catch (CSException e)
        {
            LOG.warn("isAllowed: " + e.getMessage(), e);
            return NOT_ALLOWED;
        }
    }

    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        return node.isReadable() ? ALLOWED : NOT_ALLOWED;
    }

    public int isAllowedOnContainer(ContextSet contextSet, Object currentObject)
    {
        CSNode node = getNodeForIsAllowed(contextSet, currentObject);
        if (node == null)
        {
            return NOT_ALLOWED;
        }
        try
        {
            return isAllowedOnContainer(contextSet, node);
        }
        catch (CSException e)
        {
            LOG.warn("isAllowedOnContainer: " + e.getMessage(), e);
            return NOT_ALLOWED;
        }
    }

    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        return isWritable(node) ? ALLOWED : NOT_ALLOWED;
    }

    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        return (getNodeForIsAllowed(contextSet, currentObject) != null) ? SUCCESS : CANTHANDLE;
    }

    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject)
    {
        return canHandle(contextSet, currentObject);
    }

    /**
     * The node to judge: the object itself, the first of an array, or the current node.
     */
    public CSNode getNodeForIsAllowed(ContextSet contextSet, Object currentObject)
    {
        Object o = (currentObject instanceof Object[] && ((Object[]) currentObject).length > 0)
            ? ((Object[]) currentObject)[0] : currentObject;
        if (o == null)
        {
            o = contextSet.getContext(CurrentNodeContext.class).getCurrentNode();
        }
        return (o instanceof CSNode) ? (CSNode) o : null;
    }

    public boolean isNodeOfType(CSNode node, Class[] types)
    {
        for (Class t : types)
        {
            if (t.isInstance(node))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isWritable(CSNode node)
    {
        try
        {
            return node != null && node.isWritable();
        }
        catch (CSException e)
        {
            return false;
        }
    }

    /**
     * True outside a task; inside one, when every node lies in the task's area.
     */
    public boolean isAllowedOnTask(ContextSet contextSet)
    {
        TaskContext task = contextSet.getContext(TaskContext.class);
        if (!task.isValid())
        {
            return true;
        }
        try
        {
            CSArea area = task.getTask().getArea();
            for (CSNode node : contextSet.getContext(CurrentNodeContext.class).getNodes())
            {
                if (node == null || !area.getVPath().contains(node.getVPath()))
                {
                    return false;
                }
            }
            return true;
        }
        catch (CSException e)
        {
            LOG.warn("isAllowedOnTask: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Splits the nodes into those the user may run the operation on and the others: a file by
     * its permission for the operation, another node by whether it is writable.
     */
    public IsPermittedCheckResults doIsPermittedCheck(ContextSet contextSet, String permOID, CSNodeContext nodeCtx)
    {
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        List<CSNode> yes = new ArrayList<CSNode>();
        List<CSNode> no = new ArrayList<CSNode>();
        for (CSNode node : nodeCtx.getNodes())
        {
            if (node == null)
            {
                continue;
            }
            (isPermitted(client, permOID, node) ? yes : no).add(node);
        }
        return new IsPermittedCheckResults(yes.toArray(new CSNode[yes.size()]), no.toArray(new CSNode[no.size()]));
    }

    public CommandForward doIsPermittedCheck(ContextSet contextSet, String permOID, CSNode node, ErrorContext errorCtx)
    {
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        if (node != null && isPermitted(client, permOID, node))
        {
            return SUCCESS;
        }
        errorCtx.addError("permission denied: " + (node == null ? null : node.getVPath().getPathNoServer()), null);
        return ERROR;
    }

    public CommandForward doIsPermittedCheck(ContextSet contextSet, String permOID, CurrentNodeContext nodeCtx,
                                             ErrorContext errorCtx)
    {
        IsPermittedCheckResults results = doIsPermittedCheck(contextSet, permOID, (CSNodeContext) nodeCtx);
        if (results.getUnauthorizedNodes().length == 0)
        {
            return SUCCESS;
        }
        errorCtx.addError("permission denied: " + IsPermittedCheckResults.nodesToString(results.getUnauthorizedNodes()),
            null);
        return ERROR;
    }

    private boolean isPermitted(CSClient client, String permOID, CSNode node)
    {
        try
        {
            return (node instanceof CSFile && !(node instanceof PhantomNode))
                ? ((CSFile) node).isPermitted(client.getOperation(permOID, false)) : node.isWritable();
        }
        catch (CSException e)
        {
            LOG.warn("isPermitted: " + e.getMessage(), e);
            return false;
        }
    }

    public abstract CommandForward execute(ContextSet contextSet) throws Exception;
}
