/*
 * Extends the framework's workarea update command with LiveSite follow-up work on the files it
 * copies. After the inherited execute returns SUCCESS and the source area's kind is neither 11 nor
 * 12, execute walks the RecordContext's record entries and retags each simple file that carries a
 * non-blank LiveSite id through the metadata service. doUpdate runs the workarea update with a
 * flag taken from OverwriteContext, renames copied ci-furl.mapping files to a project-specific
 * name, and gives copied rule and segment files fresh ids. The nested CopyToWorkarea adds license
 * and per-node permission checks, rejects the whole run when any selected node fails them, and
 * re-ids taxonomy files after the retag pass.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSFileCmpResult;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSRecord;
import com.melvaza.cssdk.filesys.CSRecordEntry;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSUpdateResult;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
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
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.OverwriteContext;
import com.melvaza.ui.teamsite.filesys.log.RecordContext;
import com.melvaza.ui.teamsite.util.DCRFURLMappingFileXMLUtils;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class UpdateWorkareaCommand.
 */
public class UpdateWorkareaCommand extends com.melvaza.ui.teamsite.filesys.ops.UpdateWorkareaCommand { 
	
	/** The Constant LOGGER. */
	private static final Log LOGGER = LogFactory.getLog(UpdateWorkareaCommand.class);
    
    /** The Constant DAO_FACTORY_ID. */
    public static final String DAO_FACTORY_ID = "dao_factory_id";
    
    /** The Constant METADATA_SERVICE_ID_PARAM. */
    public static final String METADATA_SERVICE_ID_PARAM = "metadata_service_id";
    
    /** The Constant DEPLOYMENT_SERVICE_ID_PARAM. */
    public static final String DEPLOYMENT_SERVICE_ID_PARAM = "deployment_service_id";
    
    /** The m metadata service id. */
    private String mMetadataServiceId;
    
    /** The m deployment service id. */
    private String mDeploymentServiceId;
    
    /** The m dao factory id. */
    private String mDaoFactoryId;
    
    /**
     * The Class CopyToWorkarea.
     */
    public static class CopyToWorkarea extends UpdateWorkareaCommand {
        
        /** The m parent. */
        private com.melvaza.ui.teamsite.filesys.ops.UpdateWorkareaCommand.CopyToWorkarea mParent = 
            new com.melvaza.ui.teamsite.filesys.ops.UpdateWorkareaCommand.CopyToWorkarea();
        
        /**
         * Instantiates a new copy to workarea.
         * 
         * @param params
         *            the parameters
         */
        public CopyToWorkarea(CommandParameters params) {
            // The outer constructor reads the three service-id parameters for this instance; the
            // framework CopyToWorkarea held in mParent is built separately with no parameters and
            // is used only for the container check and the source area.
            super(params);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.melvaza.ui.base.command.Command#canHandle(com.melvaza.ui .base.context.ContextSet, java.lang.Object)
         */
        @Override
		public CommandForward canHandle(ContextSet contextSet,
            Object currentObject) {
            // Without the SitePublisher license the command is not offered at all; with it, the
            // framework's own handling decision is returned unchanged.
            if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
                return Command.CANTHANDLE;
            }
            return super.canHandle(contextSet, currentObject);
        }
        
        /**
         * Container variant of the license gate: an unlicensed install gets CANTHANDLE, and
         * otherwise the result of super.canHandle is returned.
         */
        public CommandForward canHandleContainer(ContextSet contextSet,
            Object currentObject) {
            if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
                return Command.CANTHANDLE;
            }
            return super.canHandle(contextSet, currentObject);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.melvaza.ui.teamsite.filesys.ops. UpdateWorkareaCommand.CopyToWorkarea#isAllowed()
         */
        @Override
        public int isAllowed(ContextSet contextSet, CSNode node)
            throws CSException {
            // only files and workareas can be copied
            if (!(node instanceof CSFile) && !(node instanceof CSWorkarea)) {
                // Any node that is neither a file nor a workarea gets 3, the same value the path
                // check below yields on refusal; a null node also ends here because instanceof is
                // false for null.
                return 3;
            }
            // Nodes matching CSArea or CSFile start at 1 and go on to the path check; any other
            // node gets 2, which skips that check and the master override entirely.
            int allowed = (isNodeOfType(node, new Class[] {CSArea.class,
                CSFile.class})) ? 1 : 2;
            if (allowed == 1) {
                CSClientContext ctx = (CSClientContext) contextSet
                    .getContext(CSClientContext.class);
                // A candidate at 1 is narrowed by FileCommandUtils.fileOpsAllowed on the node's
                // full vpath string, and a refusal turns it into 3.
                allowed = (node == null || FileCommandUtils
                    .fileOpsAllowed(node.getVPath().toString())) ? 1
                    : 3;
                // Only a path refusal can be overridden: a master user turns 3 back into 1, and
                // each such override is logged at info level with the user name and the
                // server-less path.
                if (allowed != 1) {
                    // allow master
                    if (ctx.getCSClient().getCurrentUser().isMaster()) {
                    	
                    	if ( LOGGER.isInfoEnabled() ) {
			                	LOGGER.info("isAllowed: "
	                							+ "granting copyto operation permission"
	                							+ " to master: "
				                				+ ctx.getCSClient().getCurrentUser().getName()
	                							+ ", on node: " + node.getVPath().getPathNoServer().toString());
	                    }
	                    
                        allowed = 1;
                    }
                }
            }
            return allowed;
        }
        
        /**
         * Starts from the framework CopyToWorkarea's verdict on the container; only a 1 from it is
         * refined further, so any other parent value is returned as is.
         */
        public int isAllowedOnContainer(ContextSet contextSet,
            CSNode node) throws CSException {
        	
        	int allowed = mParent.isAllowedOnContainer(contextSet, node);
        	
        	if ( allowed == 1 ) {
        		
        		CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
        		
        		// Unlike isAllowed, this check passes the node itself to
        		// fileOpsAllowedOnContainer; a refusal gives 3 unless the current user is a
        		// master, in which case it becomes 1 again and the override is logged.
        		allowed = (node == null || FileCommandUtils.fileOpsAllowedOnContainer(node)) ? 1 : 3;
        		
        		if ( allowed != 1 ) {
        			
        			// allow master
        			if ( ctx.getCSClient().getCurrentUser().isMaster() ) {
        				
        				if ( LOGGER.isInfoEnabled() ) {
        					
            				LOGGER.info("isAllowedOnContainer: granting copyto operation permission to master: " 
            	            		+ ctx.getCSClient().getCurrentUser().getName() 
            	            		+ ", on node: " + node.getVPath().getPathNoServer().toString());
        				}
        				
        				allowed = 1;
        			}
        		}
        	}
            
            return allowed;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.melvaza.ui.teamsite.filesys.ops. UpdateWorkareaCommand.CopyToWorkarea#getSource()
         */
        @Override
        public CSArea getSource(ContextSet contextSet)
            throws CSObjectNotFoundException {
            // Delegates to the framework CopyToWorkarea; because getSource is overridden here, the
            // outer execute and the re-id step below also see this source area when running
            // through this subclass.
            return mParent.getSource(contextSet);
        }
        
        /**
         * Checks every selected node before copying: each vpath is looked up and each node whose
         * isAllowed result is not 1 adds a NotAllowed message naming its area-relative path. The
         * outer execute, which runs the update and metadata retag, is reached only when
         * ErrorContext holds no errors at all, counting any added before this call; otherwise
         * ERROR is returned and nothing is copied.
         */
        @Override
		public CommandForward execute(ContextSet contextSet) throws Exception {
        	
        	MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
        	
        	CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
        	ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
        	
        	CSVPath[] vpaths = getVPaths(contextSet);
        	
        	// With no vpaths the lookup and checks are skipped, so the copy goes ahead as long as
        	// ErrorContext is otherwise empty.
        	if ( vpaths.length > 0 ) {
        		CSNode[] nodes = ctx.getCSClient().getRoot().lookupByVPaths(vpaths);
        		
        		for ( CSNode node : nodes ) {
        			if ( isAllowed(contextSet, node) != 1 ) {
        				errorContext.addError(msgs.getMessage("FileSystem.CopyToArea.NotAllowed", new Object[] {node.getVPath().getAreaRelativePath().toString()}), null);
        			}
        		}
        	}
        	
        	CommandForward fwd = 
        		(errorContext.getErrors().length==0) ? super.execute(contextSet) : CommandForward.ERROR;
        		
        	// Re-id runs only on SUCCESS, and therefore always after the outer execute has already
        	// done its metadata retag for the same record.
        	if ( fwd.equals(UpdateWorkareaCommand.SUCCESS) ) {
                CSArea sourceArea = getSource(contextSet);

                // Source areas of kind 12 or 11 skip the re-id step, the same kinds for which the
                // outer execute skips its retag.
                if ( !( sourceArea.getKind() == 12 || sourceArea.getKind() == 11 ) ) {

                    // get the record
                    RecordContext recordCtx = (RecordContext)contextSet.getContext(RecordContext.class);
                    CSRecord record = recordCtx.getRecord();

                    // get files from the record
                    CSRecordEntry[] entries = record.getRecordEntries();
                    // Every record entry is checked regardless of file kind; only paths that
                    // VPathHelper reports as taxonomy files are re-id'ed through ReIdHelper, each
                    // with a LiveSiteContext obtained from the same ContextSet.
                    for ( int i = 0; i < entries.length; i++ ) {
			
                        CSFile file = entries[i].getFile();
			
                        String fileVpath = file.getVPath().toString();
			
                        if ( VPathHelper.getInstance().isTaxonomyFile(fileVpath) ) {
                            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
                            new ReIdHelper().reIdFile(fileVpath, lsContext);
                        }
                    }
                }
                else if ( LOGGER.isDebugEnabled() ) {
                    
                    LOGGER.debug("execute: source area is STAGING or EDITION: " +
                                 sourceArea.getVPath().getPathNoServer().toString() +
                                 ", skipping re-id.");
                }
                
            }
        	
        	return fwd;
        }
    }
    
    /**
     * Instantiates a new update workarea command.
     * 
     * @param params
     *            the parameters
     */
    public UpdateWorkareaCommand(CommandParameters params) {
        // A blank id is only logged, so construction still succeeds and the gap shows up later,
        // when the matching getter hands the id to WebApplicationContextUtils.getBean; the setters
        // below can replace any id after construction.
        mMetadataServiceId = params.getParameter(METADATA_SERVICE_ID_PARAM);
        if ( StringUtils.isBlank(mMetadataServiceId) ) {
        	LOGGER.error("UpdateWorkareaCommand: invalid metadata service id: " + mMetadataServiceId + ", check required parameter: " + METADATA_SERVICE_ID_PARAM );
        }
        mDeploymentServiceId = params.getParameter(DEPLOYMENT_SERVICE_ID_PARAM);
        if ( StringUtils.isBlank(mDeploymentServiceId ) ) {
        	LOGGER.error("UpdateWorkareaCommand: invalid deployment service id: " + mDeploymentServiceId + ", check required parameter: " + DEPLOYMENT_SERVICE_ID_PARAM );
        }
        mDaoFactoryId = params.getParameter(DAO_FACTORY_ID);
        if ( StringUtils.isBlank(mDaoFactoryId) ) {
        	LOGGER.error("UpdateWorkareaCommand: invalid dao factory id: " + mDaoFactoryId + ", check required parameter: " + DAO_FACTORY_ID);
        }
    }
    
    /**
     * Runs the inherited update first and returns its forward unchanged; the retag work below
     * happens only when that forward equals SUCCESS.
     */
    public CommandForward execute(ContextSet contextSet) throws Exception {
        CommandForward fwd = super.execute(contextSet);
        
        if ( fwd.equals( SUCCESS ) ) {
            CSArea sourceArea = getSource(contextSet);

            // For a source of kind 12 or 11 nothing is retagged; for any other source the files
            // touched by the update are taken from the record held in RecordContext.
            if ( !( sourceArea.getKind() == 12 || sourceArea.getKind() == 11 ) ) {
		
                // get the record
                RecordContext recordCtx = (RecordContext)contextSet.getContext(RecordContext.class);
                CSRecord record = recordCtx.getRecord();

                // get files from the record
                CSRecordEntry[] entries = record.getRecordEntries();
                for ( int i = 0; i < entries.length; i++ ) {

                    // The kind check on the next line guards the CSSimpleFile casts used to read
                    // the LiveSite id before and after retagging.
                    CSFile file = entries[i].getFile();
                    // only simple files are retagged
                    if ( file.getKind() == 1 ) {                
                        // get the LiveSite id of the file
                        String id = FileCommandUtils.getLiveSiteId((CSSimpleFile)file);

                        // Files with no LiveSite id, or an id made only of whitespace, are
                        // skipped; each remaining file is passed to retagFile with false, using
                        // the metadata service bean looked up on this call.
                        if ( id != null && !"".equals( id.trim() ) ) {

                            if ( LOGGER.isDebugEnabled() ) {
                                LOGGER.debug("execute: processing file: " + file.getVPath().getPathNoServer() +
                                             ", id: " + id);
                            }

                            // retag file
                            getMetadataService().retagFile(file, false);
                            
                            // The id is read a second time only when debug logging is on, so the
                            // extra lookup costs nothing otherwise.
                            if ( LOGGER.isDebugEnabled() ) {
                                // get newly tagged id
                                String newId = FileCommandUtils.getLiveSiteId((CSSimpleFile)file);
                                LOGGER.debug("execute: successfully retagged file: " + file.getVPath().getPathNoServer() +
                                             ", new id: " + newId);
                            }
                        }
                    }
                }
            }
            else if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("execute: source area is STAGING or EDITION: " +
                             sourceArea.getVPath().getPathNoServer().toString() +
                             ", skipping metadata retag.");
            }            
        }
        
        return fwd;
    }    
    
    /**
     * Do update.
     * 
     * @param destWa
     *            the dest wa
     * @param areaRelatedPaths
     *            the area related paths
     * @param sourceArea
     *            the source area
     * @param contextSet
     *            the context set
     * @return the CS update result
     * @throws CSException
     *             the CS exception
     */
    protected CSUpdateResult doUpdate(CSWorkarea destWa,
        CSAreaRelativePath[] areaRelatedPaths, CSArea sourceArea, ContextSet contextSet )
        throws CSException {
    	
    	// Copies the paths from sourceArea into destWa first, passing flag 3 when OverwriteContext
    	// asks for overwrite and 0 otherwise. The CSUpdateResult from that call is what every exit
    	// of this method returns, after the steps below have adjusted the copied files.
    	OverwriteContext oCtx = (OverwriteContext)contextSet.getContext(OverwriteContext.class);
    	int overwriteFlag = oCtx.isOverwrite() ? 3 : 0;
    	CSUpdateResult updateResult = destWa.update(areaRelatedPaths, sourceArea,
                overwriteFlag);
    	
    	// Branches are compared as the CSVPath branch values of the two areas' vpaths.
    	CSVPath sourceBranch = sourceArea.getVPath().getBranch();
    	CSVPath destBranch = destWa.getVPath().getBranch();
    	//if we are performing a copy within the same branch, and the source
    	//is an Edition or a Staging area, then the ids of rule/segment files
    	//should inherit from its parents and should not be regenerated.
    	if (sourceBranch.equals(destBranch) && 
    			(sourceArea.getKind() == 11 ||
    			 sourceArea.getKind() == 12)) {
    		if (LOGGER.isDebugEnabled())
    			LOGGER.debug("source area \"" + sourceArea.getVPath() + 
                        "\" is an Edition or a Staging area, and destination " +
                        "workarea \"" + destWa.getVPath() + 
                        "\" is in the same branch, no rule/segment id regeneration is required.");
    		return updateResult;
    	}
    	
    	// Each per-file comparison result from the update drives two independent steps: the
    	// mapping-file rename and the rule or segment id regeneration.
    	CSFileCmpResult[] status = updateResult.getResultOfUpdate();
    	if (LOGGER.isDebugEnabled())
    		LOGGER.debug("CopyToCommand.doUpdate(): got totally " + status.length + " update status results");
    	for (CSFileCmpResult fileStatus : status) {
    		
    		CSAreaRelativePath fileAreaRelPath = fileStatus.getAreaRelativePath();
    		String fileAreaRelPathStr = fileAreaRelPath.toString();
    		
            // A path ending in ci-furl.mapping is resolved in the destination workarea: for a
            // relative path a/b/ci-furl.mapping the absolute path is the workarea vpath plus
            // /a/b/ci-furl.mapping, its parent directory is kept, and the name from
            // getDCRMappingFileNameWithProject is joined onto that directory. The copied file is
            // renamed only when no file exists yet at the new path, so an existing project mapping
            // file is left in place.
            if (fileAreaRelPathStr.endsWith("ci-furl.mapping")) {
            	CSWorkarea workarea = getDestination(contextSet);
            	if (workarea != null) {
            		String fileAbsolutePath = workarea.getVPath() + "/" + fileAreaRelPathStr;
            		String dcrFULRMappingFile = DCRFURLMappingFileXMLUtils.getDCRMappingFileNameWithProject(fileAbsolutePath);
            		CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
            		String parentDirectory = fileAbsolutePath.substring(0, fileAbsolutePath.lastIndexOf("/"));
            		String newFileAbsolutePath = parentDirectory + "/" + dcrFULRMappingFile;
            		if (ctx.getCSClient().getFile(new CSVPath(newFileAbsolutePath)) == null) {
            			CSFile dcrMappingFileInNewProject = ctx.getCSClient().getFile(new CSVPath(fileAbsolutePath));
            			dcrMappingFileInNewProject.rename(dcrFULRMappingFile, false);
            		}
            	}
            }
            
    		if (LOGGER.isDebugEnabled())
    			LOGGER.debug("CopyToCommand.doUpdate(): examining file "
                        +"update status of " + fileAreaRelPathStr);
    		
    		//determines whether the current file is a rule or segment
    		//file
    		boolean isRuleFile = VPathHelper.getInstance().isRuleFile(fileAreaRelPathStr);
    		boolean isSegmentFile = VPathHelper.getInstance().isSegmentFile(fileAreaRelPathStr);
    		
    		if (isRuleFile || isSegmentFile) {
    			
    			if (LOGGER.isDebugEnabled())
    				LOGGER.debug("CopyToCommand.doUpdate(): found rule or "
                            + "segment file " + fileAreaRelPathStr);
    			
    			// Conflicting files keep the id they were copied with; only non-conflicting rule
    			// or segment files have their id regenerated.
    			if (!fileStatus.isConflict()) {
    				
    				// The vpath is built from destWa and the area-relative path, so BusinessRules
    				// reads and rewrites the copy in the destination workarea, not the source
    				// file.
    				String destVpath = destWa.getVPath().concat(fileAreaRelPathStr).toString();
    				
    				if (LOGGER.isDebugEnabled())
    					LOGGER.debug("CopyToCommand.doUpdate(): regenerating id for "+destVpath);
    				
    				LiveSiteContext lsCtx = LiveSiteContext.getInstance(contextSet);
                    BusinessRules rules = new BusinessRules(lsCtx);
    				
                    // A rule is loaded, given a new id from UniqueIDGenerator.newStringID36 and
                    // written back to the same vpath; a segment follows the same steps, loaded
                    // through getSegment and written through updateRule.
                    if (isRuleFile) {
	    				Rule rule = rules.getRule(destVpath);
            			rule.setId(UniqueIDGenerator.newStringID36());
	        			rules.updateRule(destVpath, rule);	
                    }
                    else {
    					Segment segment = rules.getSegment(destVpath);
    					segment.setId(UniqueIDGenerator.newStringID36());
    					rules.updateRule(destVpath, segment);
                    }
    			}
    			else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("CopyToCommand.doUpdate(): found conflict "
                            + "in " + fileAreaRelPathStr);
    			}
    		}
    	}
        
        return updateResult;
    }
    
    /**
     * Gets the metadata service.
     * 
     * @return the metadata service
     */
    protected MetadataService getMetadataService() {
        // The bean is looked up by the configured id on every call and nothing is cached, so a
        // setMetadataServiceId change takes effect on the next lookup.
        return (MetadataService) WebApplicationContextUtils
            .getBean(mMetadataServiceId);
    }
    
    /**
     * Gets the metadata service id.
     * 
     * @return the metadata service id
     */
    public String getMetadataServiceId() {
        return mMetadataServiceId;
    }
    
    /**
     * Sets the metadata service id.
     * 
     * @param id
     *            the new metadata service id
     */
    public void setMetadataServiceId(String id) {
        mMetadataServiceId = id;
    }
    
    /**
     * Gets the deployment service id.
     * 
     * @return the deployment service id
     */
    public String getDeploymentServiceId() {
        return mDeploymentServiceId;
    }
    
    /**
     * Sets the deployment service id.
     * 
     * @param id
     *            the new deployment service id
     */
    public void setDeploymentServiceId(String id) {
        mDeploymentServiceId = id;
    }
    
    /**
     * Gets the deployment service.
     * 
     * @return the deployment service
     */
    protected DeploymentService getDeploymentService() {
        // Looked up on every call from the current deployment service id, like the metadata
        // service.
        return (DeploymentService) WebApplicationContextUtils
            .getBean(mDeploymentServiceId);
    }
    
    /**
     * Gets the dao factory id.
     * 
     * @return the dao factory id
     */
    public String getDaoFactoryId() {
        return mDaoFactoryId;
    }
    
    /**
     * Sets the dao factory id.
     * 
     * @param id
     *            the new dao factory id
     */
    public void setDaoFactoryId(String id) {
        mDaoFactoryId = id;
    }
    
    /**
     * Gets the dao factory.
     * 
     * @return the dao factory
     */
    protected DataAccessObjectFactory getDaoFactory() {
        // Reads the id through getDaoFactoryId rather than the field, so an overriding getter
        // changes which bean is returned.
        return (DataAccessObjectFactory) WebApplicationContextUtils
            .getBean(getDaoFactoryId());
    }
}
