package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add the ability to delete all associated structured assets
 * 
 */
public class DeleteCommand extends TeamSiteDeleteCommand
{
    /**
     * The logger is named after the runtime class, so each subclass logs under its own name.
     */
    protected final Log mLogger;
    /**
     * The default canHandlePath returns this. It is neither SUCCESS nor CANTHANDLE, so canHandle
     * defers to the superclass.
     */
    private static final CommandForward FORWARD_TO_PARENT = new CommandForward("parent");
    public static final String DAO_FACTORY_ID = "dao_factory_id";
    public static final String CONFIRMATION = "confirmation";
    
    private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";
    
    /**
     * Creates a new <code>DeleteCommand</code>
     */
    public DeleteCommand(CommandParameters params)
    {
        mLogger = LogFactory.getLog(getClass());
        // A blank factory id is only logged here. Construction still succeeds, and the problem
        // surfaces later when getDaoFactory looks up the bean.
        mDaoFactoryId = params.getParameter(DAO_FACTORY_ID);
        if (StringUtils.isBlank(mDaoFactoryId))
        {
            mLogger.error("DeleteCommand: invalid dao factory id: " + mDaoFactoryId +
                          ", check required parameter: " + DAO_FACTORY_ID);
        }
    }

    /**
     * Override the isAllowed method of the superclass to only grant
     * permission to delete based on the result of 
     * {@link FileCommandUtils#fileOpsAllowed}.
     * 
     * @param contextSet
     *            the contexts for the command
     * @param node
     *            the CSNode to test
     * @return the result code
     * @throws CSException
     */
    @Override
    public int isAllowed(ContextSet contextSet, CSNode node)
        throws CSException
    {
        // Codes used here: 1 is allowed, 2 is site in migration, 3 is file operations not allowed
        // on the path. Only a superclass result of 1 is re-checked; any other code is returned
        // unchanged.
        int allowed = super.isAllowed(contextSet, node);
        
        if(allowed == 1)
        {
            CSClientContext ctx = 
                (CSClientContext) contextSet.getContext(CSClientContext.class);

            // If the site is in migration do not allow operation
            if(CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath()))
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Site is in migration " + node.getVPath() +
                    " operation not allowed");
                }
                // Migration refuses even master users, because this return comes before the master
                // override below.
                return 2;
            }
            // only allow this operation where file operations are allowed on the path
            allowed = (node == null || FileCommandUtils.fileOpsAllowed(node.getVPath().toString())) ? 1 : 3;
            // A master user turns a 3 back into 1, so master can delete where file operations are
            // otherwise barred.
            if((allowed != 1) && 
                ctx.getCSClient().getCurrentUser().isMaster())
            {
                if (mLogger.isInfoEnabled())
                {
                    mLogger.info("isAllowed: granting delete operation permission to master: " +
                        ctx.getCSClient().getCurrentUser().getName() + ", on node: " + 
                        node.getVPath().getPathNoServer().toString());
                }
                allowed = 1;
            }
            
            
        }
        return allowed;
    }

    /**
     * Override the isAllowedOnContainer method of the superclass to only grant
     * permission to delete based on the result of 
     * {@link FileCommandUtils#fileOpsAllowedOnContainer}.
     * 
     * @param contextSet
     *            the contexts for the command
     * @param node
     *            the CSNode to test
     * @return the result code
     * @throws CSException
     */
    @Override
    public int isAllowedOnContainer(ContextSet contextSet, CSNode node)
        throws CSException
    {
        // The codes match isAllowed, but file operations are checked against the container node
        // rather than the path string.
        int allowed = super.isAllowedOnContainer(contextSet, node);
        if(allowed == 1)
        {
            CSClientContext ctx = 
                (CSClientContext) contextSet.getContext(CSClientContext.class);
            // If the site is in migration do not allow operation
            if((node.getKind() != 1) &&
                CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath()))
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Site is in migration " + node.getVPath() +
                    " operation not allowed");
                }
                return 2;
            }
            // only allow this operation where file operations are allowed on the container
            allowed = (node == null || FileCommandUtils.fileOpsAllowedOnContainer(node)) ? 1 : 3;
            if ((allowed != 1) && 
                ctx.getCSClient().getCurrentUser().isMaster())
            {
                if (mLogger.isInfoEnabled())
                {
                    mLogger.info("isAllowedOnContainer: granting delete operation permission to master: " +
                        ctx.getCSClient().getCurrentUser().getName() + ", on node: " + 
                        node.getVPath().getPathNoServer().toString());
                }
                allowed = 1;
            }
        }
        return allowed;
    }

    /**
     * Overrides the superclass execute method. If the nodes
     * to be deleted have dependencies on Optimost resources, then this
     * command is not executed. Corresponding message is 
     * added to error context.
     * 
     * @param contextSet
     *            the context set for this command
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        MessageResourcesHelper msgs =
            new MessageResourcesHelper(contextSet);
        ErrorContext errorContext =
            (ErrorContext) contextSet.getContext(ErrorContext.class);
        CSClientContext ctx = 
            (CSClientContext) contextSet.getContext(CSClientContext.class);
        CSNodeContext nodesCtx =
            (CSNodeContext) contextSet.getContext(CSNodeContext.class);
        
        try
        {
            // Errors are gathered for every node so that all refusals are reported together. Only
            // migration ends the loop early.
            for (CSNode node : nodesCtx.getNodes())
            {
            	// If the site is in migration do not allow the operation
            	if(node.getKind() == 1 &&
                   CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath()))
            	{
                    // A kind 1 node in a migrating site aborts the command at once, and nothing is
                    // deleted.
                    errorContext.addError("estudio.page.in_migration",
                        LS_RESOURCE_BUNDLE, null, null);
                    return Command.ERROR;
            	}
                else if(isAllowed(contextSet, node) != 1)
                {
                    // A permission refusal is recorded, but the loop continues with the remaining
                    // nodes.
                    errorContext.addError(msgs.getMessage(
                        "FileSystem.Delete.NotAllowed",
                            new Object[]{
                                node.getVPath().getAreaRelativePath().toString()}),
                                null);
                }
                else if (CommandUtils.hasOptimostDependencies(contextSet, node))
                {
                    // add an error message
                    errorContext.addError(msgs.getMessage(
                                          "Optimost.FileSystem.InExperiment",
                                           new Object[]{
                                           node.getVPath().getName()}), null);
                }
            }                
        }
        catch (CSException cse)
        {
            // A CSException stops the scan partway. The recorded error then makes the command
            // return ERROR below.
            errorContext.addError("common.cs.error.msg",
                    "com.melvaza.ui.teamsite.filesys",
                    new Object[]
                    { cse.getMessage() }, cse);
        }

        // Any error in the context blocks the whole batch: either every node passes or nothing is
        // deleted.
        return errorContext.getErrors().length == 0 ? super.execute(contextSet)
            : CommandForward.ERROR;
    }
      
    /**
     * Removes the asset from the DB if the delete command is successfully
     * executed. The call to super.doActionSimpleFile is made before attempting
     * to delete the asset. This ensures that the asset is not deleted if the
     * file(s), it represents, are locked.
     * 
     * @param file
     *            the file to be deleted
     * @param contextSet
     *            the context set for this command
     */
    @Override
    protected void doActionSimpleFile(CSSimpleFile file, ContextSet contextSet)
            throws CSException
    {
        // This map holds at most one entry, in the shape that deleteAssetsById takes.
        Map<String, CSVPath> idPathMap = new HashMap<String, CSVPath>();

        CSVPath vpath = file.getVPath().getPathNoServer();
        // The id attribute is read before the delete, while the file still exists.
        String id = NodeHelper.getStringEA(file,
                "TeamSite/LiveSite/Id");
        // A missing or blank id means there is no asset record to remove.
        if (id != null && id.trim().length() > 0)
        {
            idPathMap.put(id, vpath);
        }

        // The delete runs first. If it throws, for example on a locked file, the asset record,
        // site map links and temp page are left untouched.
        super.doActionSimpleFile(file, contextSet);
        
        if (idPathMap.size() > 0)
        {
            FileCommandUtils.deleteAssetsById(idPathMap, getDaoFactory());
        }

        if (VPathHelper.getInstance().isPage(vpath.toString()))
        {
            // removeSiteMapPageLinks takes a list, so the single page is wrapped in one.
            List<CSVPath> tmp = new ArrayList<CSVPath>(1);
            tmp.add(vpath);
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            FileCommandUtils.removeSiteMapPageLinks(tmp, lsContext);
            // The temp page is keyed by the full vpath, while the site map links use the path
            // without the server.
            lsContext.getBusinessPage().deleteTempPage(file.getVPath().toString());
            // update optimost cache
            CommandUtils.updateOptimostDependencies(lsContext, file.getVPath().toString(), null, 
            		CommandUtils.OperationType.DELETE);
        }

        if (VPathHelper.getInstance().isSegmentFile(vpath.toString()))
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            FileCommandUtils.removeSiteMapSegment(vpath.toString(), lsContext);
        }
    }

    /**
     * Removes assets from DB if the delete command is successfully executed.
     * The call to super.doActionDirectory is made before attempting to delete
     * the assets. This ensures that the assets are not deleted if the file(s)
     * they represent are locked.
     * 
     * @param directory
     *            the directory to delete
     */
    @Override
    protected void doActionDirectory(CSDir directory, ContextSet contextSet)
            throws CSException
    {
        Map<String, CSVPath> idPathMap = new HashMap<String, CSVPath>();
        List<CSVPath> pages = new LinkedList<CSVPath>();
        List<CSVPath> segments = new LinkedList<CSVPath>();
        List<String> optimostPaths = new LinkedList<String>();
        VPathHelper helper = VPathHelper.getInstance();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

        // Ids, pages and segments are collected while the files still exist; every item returned
        // is cast to CSSimpleFile.
        CSIterator i = directory.getFiles(4, null, -1,null, 0, -1);
        while (i.hasNext())
        {
            CSSimpleFile file = (CSSimpleFile) i.next();

            CSVPath vpath = file.getVPath().getPathNoServer();
            String id = NodeHelper.getStringEA(file,
                    "TeamSite/LiveSite/Id");

            if (id != null && id.trim().length() > 0)
            {
                // With duplicate ids, only the last path seen is kept.
                idPathMap.put(id, vpath);
            }

            if (helper.isPage(vpath.toString()))
            {
                // The full paths are kept so the optimost cache is updated only after the
                // directory delete succeeds.
                pages.add(vpath);
                optimostPaths.add(file.getVPath().toString());
            }

            if (helper.isSegmentFile(vpath.toString()))
            {
                segments.add(vpath);
            }

            // Unlock failures are only logged, and the directory delete below is still attempted.
            if (file.isLocked())
            {
                // Locked files prevent the delete from occurring.
                // If they are locked, we just unlock them now.
                try
                {
                    file.unlock();
                }
                catch (CSException cse)
                {
                    // Log and continue with the delete
                    mLogger.warn(
                            "doActionSimpleFile: could not unlock file prior to deletion: "
                                    + vpath + ", " + cse.getMessage());
                }
            }
        }

        // As in doActionSimpleFile, the asset and site map cleanup below runs only if the delete
        // returns without an exception.
        super.doActionDirectory(directory, contextSet);

        // update optimost cache
        for (String optimostPath : optimostPaths)
        {
            CommandUtils.updateOptimostDependencies(lsContext, optimostPath, null,
                    CommandUtils.OperationType.DELETE);
        }

        if (idPathMap.size() > 0)
        {
            FileCommandUtils.deleteAssetsById(idPathMap, getDaoFactory());
        }

        if (pages.size() > 0)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("doActionDirectory: removing page links for "
                        + pages.size() + " pages.");
            }
            FileCommandUtils.removeSiteMapPageLinks(pages, LiveSiteContext
                    .getInstance(contextSet));
        }
 
        if (segments.size() > 0)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("doActionDirectory: removing segments for "
                        + segments.size() + " segments.");
            }
            FileCommandUtils.removeSiteMapSegments(segments, LiveSiteContext
                    .getInstance(contextSet));
        }

    }
    
    /**
     * @return the dao factory id
     */
    public String getDaoFactoryId()
    {
        return mDaoFactoryId;
    }
    
    /**
     * Set the data access object factory id
     * 
     * @param id
     *            the factory id
     */
    public void setDaoFactoryId(String id)
    {
        mDaoFactoryId = id;
    }
    
    /**
     * Gets the data access object factory by using Spring context to retrieve
     * the bean configured under the factory id.
     * 
     * @return data access object factory
     */
    protected DataAccessObjectFactory getDaoFactory()
    {
        // The bean named by the factory id is looked up on every call, so a blank id from the
        // constructor fails here.
        return (DataAccessObjectFactory) WebApplicationContextUtils
                .getBean(getDaoFactoryId());
    }
    
    /**
     * This is a hook for subclasses, which return SUCCESS or CANTHANDLE to decide by path. This
     * default defers to the superclass.
     */
    protected CommandForward canHandlePath(String vpath)
    {
        return FORWARD_TO_PARENT;
    }
    /**
     * Overridden from the superclass, so that the current path is checked
     * before proceeding with enabling this command. 
     */
    @Override
    public CommandForward canHandle(ContextSet contextSet, Object currentObject)
    {
        // With no current object, the first selected node stands in for it. An empty selection
        // cannot be handled.
        if(currentObject == null)
        {
            CSNodeContext nodesCtx = (CSNodeContext)contextSet.getContext(CSNodeContext.class);
            CSNode[] nodes = nodesCtx.getNodes();
            if(ArrayUtils.isEmpty(nodes))
                return CommandForward.CANTHANDLE;
            currentObject = nodes[0];
        }
        
        if(null != currentObject)
        {
            if(currentObject instanceof CSNode)
            {
                CSNode node = (CSNode) currentObject;
                
                CSVPath vpath = node.getVPath();
                String path = vpath.toString();
                
                // Nodes in the config branch are never handled by this command.
                if(node.isInConfigBranch())
                {
                    return CommandForward.CANTHANDLE;
                }
                try
                {
                    // Kind 3 nodes are refused. If getKind fails, the error is logged and the path
                    // check still runs.
                    if(node.getKind() == 3)
                    {
                        return CommandForward.CANTHANDLE;
                    }
                }
                catch (CSException ex)
                {
                    mLogger.error("Error while calling node.getKind()", ex);
                }
                // Only SUCCESS and CANTHANDLE are final answers; any other forward falls through
                // to the superclass.
                CommandForward fwd = canHandlePath(path);
                if(fwd == CommandForward.SUCCESS)
                {
                    return CommandForward.SUCCESS;
                }
                else if(fwd == CommandForward.CANTHANDLE)
                {
                    return CommandForward.CANTHANDLE;
                }   
            }
        }
        return super.canHandle(contextSet, currentObject);
    }    
    
    @Override
    public CommandContextDescriptor[]  getNeededContexts()
    {
        // The subclass execute methods look up the confirmation context by the literal
        // "confirmation", so this name must stay the same as theirs.
        CommandContextDescriptor[] ccd = 
        {
                new CommandContextDescriptor(BooleanContext.class, CONFIRMATION),
                new CommandContextDescriptor(CurrentNodeContext.class)
        };
        return(CommandManager.concatenate(super.getNeededContexts(), ccd));
    }

    private String mDaoFactoryId;
}
