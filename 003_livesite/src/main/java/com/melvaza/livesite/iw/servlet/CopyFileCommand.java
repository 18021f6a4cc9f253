/*
 * Extends the TeamSite file copy command with LiveSite bookkeeping. isAllowed and
 * isAllowedOnContainer add LiveSite file-operation restrictions on top of the base checks, then
 * let a master user through anyway. execute repeats the per-node check, calls the base copy only
 * when no errors are recorded, and for a single-node copy points the lock, workflow, dest and
 * current-node contexts at the destination. The doAction override routes by source kind to
 * doActionSimpleFile or doActionDirectory, which record LiveSite IDs of files about to be
 * replaced, run the base copy, re-ID and retag the copies, and delete overwritten assets. The
 * metadata, deployment and DAO beans are looked up by ID from the web application context on each
 * use.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameStatus;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shares its simple name with its superclass, which is why the extends clause is fully qualified.
 */
public class CopyFileCommand extends com.melvaza.ui.teamsite.filesys.ops.CopyFileCommand{

    private static final Log LOGGER = LogFactory.getLog(CopyFileCommand.class);

    /**
     * Names of the command parameters read in the constructor; their values are bean IDs resolved
     * by the getters below.
     */
    public static final String DAO_FACTORY_ID = "dao_factory_id";
    public static final String METADATA_SERVICE_ID_PARAM = "metadata_service_id";
    public static final String DEPLOYMENT_SERVICE_ID_PARAM = "deployment_service_id";

    /**
     * Bean IDs, set from command parameters or the setters.
     */
    private String mMetadataServiceId;
    private String mDeploymentServiceId;
    private String mDaoFactoryId;

    /**
     * Each of the three parameters is read and checked on its own; a blank ID is logged as an
     * error but not rejected, so construction always completes.
     */
    public CopyFileCommand(CommandParameters parameters)
    {
        mMetadataServiceId = parameters.getParameter(METADATA_SERVICE_ID_PARAM);
        if ( StringUtils.isBlank(mMetadataServiceId) )
        {
            LOGGER.error("CopyFileCommand: invalid metadata service id: " + mMetadataServiceId + ", check required parameter: "
                    + METADATA_SERVICE_ID_PARAM);
        }
        mDeploymentServiceId = parameters.getParameter(DEPLOYMENT_SERVICE_ID_PARAM);
        if ( StringUtils.isBlank(mDeploymentServiceId) )
        {
            LOGGER.error("CopyFileCommand: invalid deployment service id: " + mDeploymentServiceId + ", check required parameter: "
                    + DEPLOYMENT_SERVICE_ID_PARAM);
        }
        mDaoFactoryId  = parameters.getParameter(DAO_FACTORY_ID);
        if ( StringUtils.isBlank(mDaoFactoryId) )
        {
            LOGGER.error("CopyFileCommand: invalid dao factory id: " + mDaoFactoryId + ", check required parameter: "
                    + DAO_FACTORY_ID);
        }
    }

    /**
     * Override default command isAllowed() to include missing (supress assets,
     * virtual directories, pages, page fragments, and pagelets) and MASTER
     * checks.
     *
     * @return @see com.melvaza.ui.base.command.Command#isAllowed(com.melvaza.ui.base.context.ContextSet,
     *         com.melvaza.cssdk.filesys.CSNode)
     */
    @Override
    public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
    {
        // Base permission comes first; the LiveSite checks run only when it is 1, and any other
        // base result is returned unchanged.
        int allowed = super.isAllowed(contextSet, node);
        if (allowed == 1)
        {
            CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
            // A null node keeps 1; otherwise a path rejected by fileOpsAllowed gives 3.
            allowed = (node != null && !FileCommandUtils.fileOpsAllowed(node.getVPath().toString())) ? 3
                    : 1;
            // A master user overrides the LiveSite restriction, turning 3 back into 1 with an info
            // log, so for a master only the base check can deny.
            if (allowed != 1 && ctx.getCSClient().getCurrentUser().isMaster())
            {
                if ( LOGGER.isInfoEnabled() )
                {
                    LOGGER.info("isAllowed: granting copy operation permission to master: "
                            + ctx.getCSClient().getCurrentUser().getName() + ", on node: "
                            + node.getVPath().getPathNoServer().toString());
                }
                allowed = 1;
            }
        }
        return allowed;
    }

    /**
     * Override default command isAllowedOnContainer() to include missing
     * (supress assets, virtual directories, pages, page fragments, and
     * pagelets) and MASTER checks.
     *
     * @return @see com.melvaza.ui.base.command.Command#isAllowedOnContainer(com.melvaza.ui.base.context.ContextSet,
     *         com.melvaza.cssdk.filesys.CSNode)
     */
    @Override
    public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
    {
        int allowed = super.isAllowedOnContainer(contextSet, node);
        if (allowed == 1)
        {
            CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
            // Same pattern as isAllowed, except the LiveSite check takes the node itself rather
            // than its path string.
            allowed = (node != null && !FileCommandUtils.fileOpsAllowedOnContainer(node)) ? 3 : 1;
            if (allowed != 1 && ctx.getCSClient().getCurrentUser().isMaster())
            {
                if ( LOGGER.isInfoEnabled() )
                {
                    LOGGER.info("isAllowedOnContainer: granting copy operation permission to master: "
                            + ctx.getCSClient().getCurrentUser().getName() + ", on node: "
                            + node.getVPath().getPathNoServer().toString());
                }
                allowed = 1;
            }
        }
        return allowed;
    }

    /**
     * Override super implementation to include missing checks in execute()
     *
     * @return Return a forward on success or error depending on result.
     */
    @Override
    public CommandForward execute(ContextSet contextSet)
    {
    	MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);

    	// Check control is allowed for selected nodes
    	ErrorContext errorContext = (ErrorContext)contextSet.getContext(ErrorContext.class);
    	CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
    	// Captured here and used after the copy to decide whether exactly one node was copied.
    	CSNode[] nodes = nodesCtx.getNodes();
    	try {
    		// Every selected node is checked through isAllowed, not stopping at the first failure,
    		// so each rejected node adds its own NotAllowed error naming its area-relative path.
    		for (CSNode node : nodesCtx.getNodes()) {
    			if (isAllowed(contextSet, node) != 1) {
    				errorContext.addError(msgs.getMessage("FileSystem.Copy.NotAllowed",
    					new Object[] {node.getVPath().getAreaRelativePath().toString() }), null);
    			}
    		}
    	} catch (CSException cse) {
    		// A CSException from any check ends the loop and is recorded as an error, which also
    		// blocks the copy below.
    		errorContext.addError("common.cs.error.msg", "com.melvaza.ui.teamsite.filesys",
    				new Object[] {cse.getMessage() }, cse);
    	}

        // The base copy runs only when the ErrorContext holds no errors at all; otherwise the
        // result is ERROR without copying.
        CommandForward fwd = errorContext.getErrors().length == 0 ? super.execute(contextSet) : CommandForward.ERROR;

        if (fwd == CommandForward.SUCCESS)
        {

            try {
                // Destination contexts are set only for a one-node copy, since each receives a
                // single destination path.
                if (nodes.length == 1) {
                    FilesysOpsContext filesysOpsContext  = (FilesysOpsContext) contextSet.getContext(FilesysOpsContext.class);

                    if (filesysOpsContext.getDestVPath() != null) {

                        // Expose the copy destination through the lock, workflow, dest and current node contexts
                        VPathContext lockVPathContext = (VPathContext) ((ContextSetPrivate) contextSet).getContext("lock", VPathContext.class, null, VPathContext.class, true);
                        lockVPathContext.setVPaths(new CSVPath[] { filesysOpsContext.getDestVPath()});

                        VPathContext wfFileContext = (VPathContext) ((ContextSetPrivate) contextSet).getContext("workflow", VPathContext.class, null, VPathContext.class, true);
                        wfFileContext.setVPaths(new CSVPath[] { filesysOpsContext.getDestVPath()});

                        VPathContext destVpathContext = (VPathContext) ((ContextSetPrivate) contextSet).getContext(null, VPathContext.class, "dest", VPathContext.class, true);
                        destVpathContext.setVPaths(new CSVPath[] { filesysOpsContext.getDestVPath()});

                        CurrentNodeContext currentNodeContext = (CurrentNodeContext) ((ContextSetPrivate) contextSet).getContext(null, CurrentNodeContext.class, null, CurrentNodeContext.class, true);
                        // The current node is set from a new CSVPath built from the destination
                        // path.
                        currentNodeContext.setVPath(new CSVPath(filesysOpsContext.getDestVPath()));
                    }
                }
            } catch (ContextValidationException cve) {
                // A context that fails validation turns a successful copy into ERROR; the copy
                // already made is not undone.
                errorContext.addError("Error while creating contexts.", cve);
                fwd = CommandForward.ERROR;
            }
        }
        return fwd;
    }

    @Override
    protected void doAction(CSFile src, CSVPath dest, boolean overwrite, ContextSet contextSet) throws CSException
    {
        // Sources of kind 1 go to doActionSimpleFile and kind 2 to doActionDirectory; any other
        // kind goes straight to the base copy with no ID collection, retagging or cleanup.
        if (src.getKind() == 1)
        {
            doActionSimpleFile((CSSimpleFile) src, dest, overwrite, contextSet);
        }
        else if (src.getKind() == 2)
        {
            doActionDirectory((CSDir) src, dest, overwrite, contextSet);
        }
        else
        {
            super.doAction(src, dest, overwrite, contextSet);
        }
    }

    /**
     * Copy the file, mimic Identifier from source file's ContentIdentity, augment for non-overwritten destination
     * file Suffix, re-ID copy (if required), re-tag copied file and delete any existing assets that were overwritten.
     *
     * @param src - source file
     * @param dest - copied file
     * @param overwrite - allow overwrites?
     * @param contextSet - the context set
     * @throws CSException
     */
    protected void doActionSimpleFile(CSSimpleFile src, CSVPath dest, boolean overwrite, ContextSet contextSet)
            throws CSException
    {
        CSClient client = ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();

        // The LiveSite suffix from the source is applied to the destination; if the result equals
        // the source path and overwrite is off, the method fails early with
        // CSObjectAlreadyExistsException.
        CSVPath destinationVpath = FileCommandUtils.appendLiveSiteFileSuffix(src, dest);
        // try to prevent overwrite exception
         if ( !overwrite && destinationVpath.equals(src.getVPath()))
         {
             LOGGER.error("doActionSimpleFile: destination file already exists: " + destinationVpath.toString()
             + ", throwing CSObjectAlreadyExistsException...");
             throw new CSObjectAlreadyExistsException(17, null, null);
         }

        // for proper content retagging and cleanup, require ID of LiveSite document and check for existing LiveSite documents
        Map<String, CSVPath> filesToDelete = new HashMap<String, CSVPath>();
        // filesToDelete maps LiveSite ID to the path of a destination file the copy will replace,
        // and is filled before the copy while those files still exist.
        CSNode destNode = client.getRoot().lookupByVPath(dest);
        if ( destNode != null )
        {
            // For an existing dest node of kind 1 or 3, read as a CSSimpleFile, its ID is recorded
            // only when overwriting.
            if ( destNode.getKind() == 1 || destNode.getKind() == 3 )
            {
                if ( overwrite )
                {
                    // if destination is a file, then enable cleanup
                    String id = FileCommandUtils.getLiveSiteId((CSSimpleFile) destNode);
                    if ( id != null )
                    {
                        filesToDelete.put(id, destNode.getVPath());
                    }
                }
            }
            else
            {
                // follow the suffix logic
                destinationVpath = dest.concat("/" + src.getName());
                // Here dest is an existing node of another kind, so the copy target becomes dest
                // plus the source name, replacing the suffixed path; LiveSite files already there
                // are recorded whatever overwrite is, though deletion below still needs overwrite.
                CSNode node = client.getRoot().lookupByVPath(destinationVpath);
                if ( node != null )
                {
                    filesToDelete.putAll(FileCommandUtils.getLiveSiteFileMap(node));
                }
            }
        }

        // mimic Identifier from source file's ContentIdentity
        String id = FileCommandUtils.getLiveSiteId(src);

        // command work
        super.doAction(src, destinationVpath, overwrite, contextSet);

        // Re-ID and retagging happen only when the source has a LiveSite ID; the destination is
        // re-IDed first, then fetched and retagged through the metadata service.
        if ( id != null )
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            // re-ID copied file (if required)
            ReIdHelper re = new ReIdHelper();
            re.reIdFile(destinationVpath.toString(), lsContext);

            // update the properties in DB
            CSSimpleFile destFile = (CSSimpleFile) client.getFile(destinationVpath);
            getMetadataService().retagFile(destFile, true); // retag destination of copied LiveSite file
            //Delete the publish date EA, that was copied over to the destination
            try
            {
                final String[] eaListToDelete = { "TeamSite/LiveSite/PublishDate" };
                // Only the first status is checked, matching the single attribute requested, and
                // success is only logged at debug level.
                CSNameStatus[] eaDeletionStatusList = destFile.deleteExtendedAttributes(eaListToDelete);
                if ( eaDeletionStatusList[0].getPrimaryStatusCode() == 0 && LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug("Deleted the EA: TeamSite/LiveSite/PublishDate");
                }
            }
            catch (Exception e)
            {
                // failures are ignored and only logged for debugging
                LOGGER.debug("Error occurred while trying to remove the EA: TeamSite/LiveSite/PublishDate");
                LOGGER.debug(e);
            }
            if ( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("doActionSimpleFile: retagged LiveSite file: " + destFile.getVPath().toString());
            }
        }

        // Overwritten assets are deleted after the copy and retagging, and only when overwrite was
        // requested, so a copy without overwrite never deletes anything even if IDs were
        // collected.
        int deletionCount = filesToDelete.size();
        if ( overwrite && deletionCount > 0 )
        {
            // cleanup for deletion
            FileCommandUtils.deleteAssetsById(filesToDelete, getDaoFactory());
        }

        String srcVpath = src.getVPath().toString();
        String destVpath = destinationVpath.toString();

        // Assign a new ID to a copied rule or segment
        if ( VPathHelper.getInstance().isRuleFile(srcVpath) )
        {
            // The rule is read from the source path, given a fresh ID, and written to the
            // destination, so source and copy do not share an ID; this runs whether or not the
            // source had a LiveSite ID.
            LiveSiteContext lsCtx = LiveSiteContext.getInstance(contextSet);
            BusinessRules rules = new BusinessRules(lsCtx);
            Rule rule = rules.getRule(srcVpath);
            rule.setId(UniqueIDGenerator.newStringID36());
            rules.updateRule(destVpath, rule);
        }
        else if ( VPathHelper.getInstance().isSegmentFile(srcVpath) )
        {
            // Segments follow the same steps (read from source, new ID, write to destination) and
            // are also saved through updateRule.
            LiveSiteContext lsCtx = LiveSiteContext.getInstance(contextSet);
            BusinessRules rules = new BusinessRules(lsCtx);
            Segment segment = rules.getSegment(srcVpath);
            segment.setId(UniqueIDGenerator.newStringID36());
            rules.updateRule(destVpath, segment);
        }
    }

    /**
     * Copy the directory, re-tag children, and delete any existing assets that were overwritten.
     *
     * @param src - source directory
     * @param dest - copied directory
     * @param overwrite - overwrite?
     * @param contextSet - context set
     * @throws CSException
     */
    protected void doActionDirectory(CSDir src, CSVPath dest, boolean overwrite, ContextSet contextSet)
            throws CSException
    {
        CSClient client = ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();

        // for proper content retagging and cleanup, require ID of LiveSite files and check for existing LiveSite documents
        Map<String, CSVPath> filesToDelete = new HashMap<String, CSVPath>();

        // adjusted below when the destination already exists
        CSVPath destinationVpath = dest;

        // As for simple files, IDs of files that the copy will replace are gathered before the
        // copy runs.
        CSNode destNode = client.getRoot().lookupByVPath(dest);
        if ( destNode != null )
        {
            // For a dest of kind 1 the target is that node, and its ID, if any, is recorded.
            if ( destNode.getKind() == 1 )
            {
                // if destination is a file, then we had better find overwritten Identifier
                destinationVpath = destNode.getVPath();
                String id = FileCommandUtils.getLiveSiteId((CSSimpleFile) destNode);
                if ( id != null )
                {
                    filesToDelete.put(id, destNode.getVPath());
                }
            }
            else
            {
                // Otherwise the directory lands under dest. Each source file path has the source
                // directory prefix cut off and is looked up there; example: source /a/dir with
                // file /a/dir/x/p.page and dest /b give target /b/dir and the part /x/p.page below
                // it.
                destinationVpath = destNode.getVPath().concat("/" + src.getName());
                // if destination directory, then we had better find any overwritten Identifiers
                int baseVpathLength = src.getVPath().toString().length();
                // which are all in the source directory
                Collection<CSSimpleFile> sourceFiles = FileCommandUtils.getSimpleFiles(src);
                // and that are in the destination directory
                for (CSSimpleFile file : sourceFiles)
                {
                    CSVPath path = destinationVpath.concat("/" + file.getVPath().toString().substring(baseVpathLength));
                    CSNode node = client.getRoot().lookupByVPath(path);
                    if ( node != null )
                    {
                        // to be deleted
                         filesToDelete.putAll(FileCommandUtils.getLiveSiteFileMap(node));
                    }
                }
            }
        }

        // command work
        super.doAction(src, dest, overwrite, contextSet);

        // and files in copied/merged structure that need re-ID and re-tagging
        Collection<CSSimpleFile> filesToRetag = new HashSet<CSSimpleFile>();
        // copiedPaths keeps the list handed to reIdFiles, while filesToRetag collects the
        // looked-up destination files as a set.
        Collection<CSVPath> copiedPaths = new ArrayList<CSVPath>();
        // The source directory's LiveSite files are mapped into destinationVpath by the same
        // prefix cut as above.
        Map<String, CSVPath> livesiteFileMap = FileCommandUtils.getLiveSiteFileMap(src);
        // Source LiveSite paths are mapped to their destination counterparts by the same prefix cut.
        int baseVpathLength = src.getVPath().toString().length();
        for (CSVPath path : livesiteFileMap.values())
        {
            CSVPath copiedPath = destinationVpath.concat("/" + path.toString().substring(baseVpathLength));
            copiedPaths.add(copiedPath);
            filesToRetag.add((CSSimpleFile) client.getRoot().lookupByVPath(copiedPath));
        }

        // re-tag copied/merged LiveSite files
        int count = filesToRetag.size();
        // Nothing is re-IDed or retagged when the source directory held no LiveSite files.
        if ( count > 0 )
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            // re-ID copied files (if required)
            ReIdHelper re = new ReIdHelper();
            // All copies are re-IDed as one batch before the batch retag.
            re.reIdFiles(copiedPaths, lsContext);

            getMetadataService().retagFiles(filesToRetag, true);
            if ( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("doActionDirectory: retagged " + count + " LiveSite files.");
            }
        }

        int deletionCount = filesToDelete.size();
        // As for simple files, cleanup runs only with overwrite and after the copy and retagging.
        if ( overwrite && deletionCount > 0 )
        {
            // cleanup for deletion
            FileCommandUtils.deleteAssetsById(filesToDelete, getDaoFactory());
        }
    }

    protected MetadataService getMetadataService()
    {
        // Each bean getter resolves its ID from the web application context on every call, so a
        // setter takes effect on the next lookup.
        return (MetadataService)WebApplicationContextUtils.getBean(mMetadataServiceId);
    }

    public String getMetadataServiceId()
    {
        return this.mMetadataServiceId;
    }

    public void setMetadataServiceId(String id)
    {
        mMetadataServiceId = id;
    }

    public String getDeploymentServiceId()
    {
        return this.mDeploymentServiceId;
    }

    public void setDeploymentServiceId(String id)
    {
        mDeploymentServiceId = id;
    }

    protected DeploymentService getDeploymentService()
    {
        return (DeploymentService)WebApplicationContextUtils.getBean(mDeploymentServiceId);
    }

    public String getDaoFactoryId()
    {
        return this.mDaoFactoryId;
    }

    public void setDaoFactoryId(String id)
    {
        mDaoFactoryId = id ;
    }

    protected DataAccessObjectFactory getDaoFactory()
    {
        // Used for the overwrite cleanup in both doAction variants.
        return (DataAccessObjectFactory)WebApplicationContextUtils.getBean(getDaoFactoryId());
    }
}
