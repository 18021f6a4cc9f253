/*
 * Turns a deployment context into LSCS deployments, one per area and eligible target node, and
 * runs them through the LSCS service. buildDeployments groups the context's files by area. For
 * each area and node it calls buildDeployment once, then clones that result for every further
 * node. buildDeployment asks the web root adapter for its deployments, writes an instance-specific
 * commit config file from a template under the service's home, and passes each file to the
 * descriptor's attribute processor to build the override manifest and file count. execute starts a
 * deployment, then deletes its commit config file. The LSCS service and web root adapter must be
 * set first, and nothing is built unless the adapter is enabled.
 */
package com.melvaza.livesite.lscs.impl;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.AbstractDeploymentServiceAdapter;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.impl.BaseDeploymentContext;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.lscs.LSCSService;
import com.melvaza.livesite.lscs.model.LSCSDeploymentImpl;
import com.melvaza.livesite.lscs.processor.LSCSContentHelper;
import com.melvaza.livesite.lscs.processor.LSCSXmlHelper;
import com.melvaza.livesite.lscs.processor.StandardAttributeProcessor;
import com.melvaza.livesite.opendeploy.impl.OpenDeploymentServiceAdapter;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.filesys.PhantomNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LSCSDeploymentServiceAdapter extends AbstractDeploymentServiceAdapter
{
	private LSCSService mLscsService;
	
	/**
	 * When false, buildDeployments returns an empty list without looking at the context.
	 */
	private boolean mLscsEnable;
	
	private String mLscsHome = "";
	
	/**
	 * getOdHome overwrites this on every call before returning it, so the stored value is only a
	 * cache of the service's answer.
	 */
	private String mOdHome = "";

	private OpenDeploymentServiceAdapter mWebrootAdapter;
	
	/**
	 * This path is relative to <odHome>/conf. The template is this path plus .xml, and each
	 * instance's copy adds _<instance>.xml.
	 */
	private static final String LSCS_COMMIT_CONFIG_FILE = "lscs/commit-deploy-plc"; 	
	
	private boolean mDisabled;
    
	public Collection<Deployment> buildDeployments( DeploymentContext context )
	{
		List<Deployment> deployments = new ArrayList<Deployment>();	
		
		if (!isLscsEnable())
		{
			return deployments;
		}
					
		Map<CSVPath, List<CSFile>> areaFileMap = null;
	
		Collection<String> targetNodes = context.getTargetNodes();
		// With no target nodes the descriptor loop is skipped and an empty list is returned, even
		// if some descriptor could not be processed.
		if( targetNodes.size() > 0)
		{
		    for( DeploymentDescriptor descriptor : context.getDescriptors() )
		    {
		        if( canProcess( descriptor ))
		        {

					if( areaFileMap == null )
					{ 
						// lazily filter files by areas
						areaFileMap = WorkflowUtils.filterByArea( context.getFiles() );
					}
					
					for( CSVPath areaVpath : areaFileMap.keySet() )
					{
                        List<CSFile> areaFiles = areaFileMap.get( areaVpath );
					    int count = areaFiles.size();

					    if( count > 0)
					    {
									 
 						  LSCSDeploymentImpl deployment = null;

						  for (String node : targetNodes) {
								// A non-empty descriptor list restricts the eligible nodes. For
								// example, with context nodes [A, B, C] and descriptor nodes [B,
								// C], node A is skipped, B runs buildDeployment, and C gets a
								// clone.
								List descriptorTargetNodes = ((LSCSDeploymentDescriptor) descriptor).getTargetNodes();
								if (descriptorTargetNodes.size() != 0) {
									if (descriptorTargetNodes.contains(node) == false) {
										if (mLogger.isDebugEnabled()) {
											mLogger.debug("buildDeployments: skipping target node: " + node + ", descriptor: " + descriptor + " is only configured for nodes: " + descriptorTargetNodes);
										}
										continue;
									}
								}
							 // build the deployment once, then copy it for each further node
							 if( deployment == null){
                                         // Only the first eligible node runs buildDeployment, so
                                         // the manifest and commit file are built once per area.
                                         // Later nodes get copies with a fresh instance and
                                         // their own copy of the commit file.
                                         deployment = (LSCSDeploymentImpl)buildDeployment(context, node, areaVpath, areaFiles, descriptor);
							}
							else{
							    // Resolved from the previous deployment's instance before the
							    // clone gets a new instance; this file is the source of the
							    // clone's copy.
							    File sourceCommitConfig = commitConfigFile( deployment );
							    // spawn a new one from the original, with its parameters and adapter
							    LSCSDeploymentImpl original = deployment;
							    // The clone carries over the original's parameter map, including
							    // the override manifest and FILE_COUNT, so no rebuild is needed.
							    // The new instance gives it its own commit file name.
							    deployment = LSCSDeploymentImpl.create( deployment );
							    deployment.setParameters( original.getParameterMap() );
							    deployment.setServiceAdapter( this );
							    // replace the instance
							    deployment.setInstance( generateInstance( context ));
							    copyCommitConfigFile( deployment, sourceCommitConfig );
							}
							// These are set after building or cloning, so each deployment names
							// its own node and the context's task id.
							deployment.setParameter("target", node);
							deployment.setTargetEnvironment(node);
							deployment.setExternalTaskId(context.getExternalTaskId());
							// only create a deployment if there is something to deploy
								int fileCount = (Integer)deployment.getParameter(LSCSService.FILE_COUNT);
								if (fileCount > 0) {
									deployments.add(deployment);
								} else {
									// A dropped deployment is not returned, so its commit file is
									// removed here. A later node's clone then finds no source file
									// and copyCommitConfigFile skips the copy.
									commitConfigFile(deployment).delete();
								}
							}
					    }
                        else if (mLogger.isDebugEnabled()) {
                            mLogger.debug("buildDeployments: deployment: " + descriptor.getName() + ", no files found for area: " + areaVpath.toString() + ", skipping deployment.");
                        }
					}
                }
                else
                {
		            // A descriptor of another deployment class, or any descriptor while the
		            // adapter is disabled, aborts the whole call instead of being skipped.
		            throw new IllegalArgumentException( "This adapter cannot process deployments of type: " + descriptor.getDeploymentClass().getName() );
                }
		    }
		
	    }

		return deployments;
	    
	}
	
	/** The temporary commit config file of the deployment's instance. */
	private File commitConfigFile( Deployment deployment )
	{
		// For example, an instance of 42 gives <odHome>/conf/lscs/commit-deploy-plc_42.xml.
		return new File( getOdHome() + "/conf/" + LSCS_COMMIT_CONFIG_FILE + "_" + deployment.getInstance() + ".xml" );
	}

	private void copyCommitConfigFile( LSCSDeploymentImpl deployment, File source )
	{
		// No copy is made when the original had no web root deployments (parameter unset) or its
		// file is already gone.
		if( deployment.getParameter( "DeploymentCommitConfigFile" ) == null || !source.exists() ) {
			return;
		}
		// Stored relative to conf and without .xml, the same form buildDeployment uses.
		deployment.setParameter( "DeploymentCommitConfigFile", LSCS_COMMIT_CONFIG_FILE + "_" + deployment.getInstance() );
		try {
			FileUtil.writeText( commitConfigFile( deployment ), FileUtil.readText( source ) );
		} catch (IOException ex) {
			throw new RuntimeException( "copyCommitConfigFile: Error while copying the deployment config file: " + ex.getMessage(), ex );
		}
	}

	/**
	 * IO and CS errors are rethrown unchecked, so the caller gets no deployment with a partial
	 * manifest or without its commit config file.
	 */
	protected Deployment buildDeployment( DeploymentContext context,
			                              String targetNode,
										  CSVPath areaVpath,
                                          List<CSFile> areaFiles,
										  DeploymentDescriptor descriptor )
	{
		LSCSDeploymentImpl deployment = null;	
		String instance = generateInstance( context );
		
		deployment = LSCSDeploymentImpl.create((LSCSDeploymentDescriptor) descriptor, areaFiles, instance);
		deployment.setServiceAdapter( this );
		
		deployment.setParameter( "ast_branch_name",  areaVpath.getBranchName() );
		deployment.setParameter( "BranchVpath",  areaVpath.getBranch().toString() );
	    
	    // Add the CSClient to the deployment's parameters
	    deployment.setParameter(LSCSService.CSCLIENT_NAME, context.getCSClient());
		    
		LSCSDeploymentDescriptor lscsDescriptor = (LSCSDeploymentDescriptor)descriptor;
		
		LSCSXmlHelper lscshelper = new LSCSXmlHelper();
		
		Properties cmdLineParams = new Properties();
		cmdLineParams.put("area", areaVpath.toString());
		cmdLineParams.put("IWCurrentDeploymentName", descriptor.getName());
		
		List<CSFile> sortedFiles = new LinkedList<CSFile>(deployment.getFiles());
		// Files whose getKind() is 3 move ahead of all others. Collections.sort is stable and the
		// other pairs compare equal, so for example kinds [1, 3, 2, 3] become [3, 3, 1, 2].
		Collections.sort(sortedFiles, new HoleFirstFileComparator());	
	    
		List<CSFile>        ruleFiles     = new LinkedList<CSFile>();
		List<Deployment>    odDeploymentList   = null;
		try {
			// build the OpenDeploy deployments of the web root adapter for this descriptor
			BaseDeploymentContext tmpContext = new BaseDeploymentContext(context);
			List<DeploymentDescriptor> tmpDescriptors = new LinkedList<DeploymentDescriptor>();
	    	LSCSDeploymentDescriptor lscsDepDescriptor =
	    		(LSCSDeploymentDescriptor)descriptor;
	    	Map<String, String> parameters = new HashMap<String, String>();
	    	tmpDescriptors.add(lscsDepDescriptor.getOdDescriptor());
	    	tmpContext.setDescriptors(tmpDescriptors);
	    	parameters.put("ParentDeployment","lscs.");
	    	tmpContext.setCustomParameters(parameters);
	    	
	    	odDeploymentList = getWebrootAdapter().buildDeployments( tmpContext );
	    	if (!odDeploymentList.isEmpty()) {
				String commitConfigFileName = 
		    			LSCS_COMMIT_CONFIG_FILE + "_" + deployment.getInstance();	    			
				String commitTemplateFileName = getOdHome() + "/conf/" + 
												LSCS_COMMIT_CONFIG_FILE + ".xml";					
				// This equals commitConfigFile(deployment), the file that execute later deletes.
				String tmpConfigFileName = getOdHome() + "/conf/" + commitConfigFileName + ".xml";		    	
		    	File tmpLscsConfigFile = new File(tmpConfigFileName);
		    	File commitTemplateFile = new File(commitTemplateFileName);
	    		String content = FileUtil.readText(commitTemplateFile);
	    		String updatedcontent = null;
		    	if( mLogger.isDebugEnabled() )
		            mLogger.debug( "buildDeployments: created file " + tmpConfigFileName );	
		    	
		    	deployment.setParameter( "DeploymentCommitConfigFile", commitConfigFileName);
		    	LSCSContentHelper lscsContentHelper = new LSCSContentHelper(content);
		    	// The template text is rewritten from the web root deployments before it is
		    	// written to the instance file.
		    	updatedcontent = lscsContentHelper.updateContent(odDeploymentList);
		    	FileUtil.writeText( tmpLscsConfigFile, updatedcontent );
		    	
		    	// Each non-null value overwrites the previous one, so with several web root
		    	// deployments the last one that sets a key wins.
		    	for (Deployment d : odDeploymentList) {
		    		String value = (String)d.getParameter("fileList");
		    		if (null != value) {
		    			deployment.setParameter("fileList", value);
		    		}
		    		
		    		value = (String)d.getParameter("area");
		    		if (null != value) {
		    			deployment.setParameter("area", value);
		    		}
		    		
		    		value = (String)d.getParameter("areaFileSystemPath");
		    		if (null != value) {
		    			deployment.setParameter("areaFileSystemPath", value);
		    		}
		    		
		    		value = (String)d.getParameter("targetArea");
		    		if (null != value) {
		    			deployment.setParameter("targetArea", value);
		    		}		    		
		        }
			} else {
				// In this branch no commit config file is written and DeploymentCommitConfigFile
				// stays unset.
				if (mLogger.isDebugEnabled()) {
		            mLogger.debug( "No Web Root Adapter configured." );	
				}				
			}
	    	
	    	if (sortedFiles != null) {
				Iterator fileItr = sortedFiles.iterator();
				while (fileItr != null && fileItr.hasNext()) {
					Hashtable inputHash = new Hashtable();
					CSFile tmpfile = (CSFile)fileItr.next();
					// Files of kind 2 and PhantomNode entries are not passed to the processor.
					if ((tmpfile.getKind() != 2) && !(tmpfile instanceof PhantomNode)) {
						String fileVPath = tmpfile.getVPath().toString();
						String areaRelativePath = VPathHelper.getInstance().getRelativeVPath(fileVPath);
						// cmdLineParams is shared across files; AreaRelativePath is replaced for
						// each file before the processor runs.
						cmdLineParams.put("AreaRelativePath", areaRelativePath);
						lscsDescriptor.getEaProcessor().init(context.getCSClient());
		            	lscsDescriptor.getEaProcessor().preProcessAttributes(tmpfile, 
														                     lscshelper, 
														                     inputHash, 
														                     cmdLineParams);
					}
				}
	    	}	    		    		
		} catch (IOException ex) {
			// IO and CS failures abort the build unchecked, which also aborts the buildDeployments
			// call that triggered it.
			throw new RuntimeException("buildDeployment: Error while reading/writing the deployment config file: " + ex.getMessage(), ex);
		} catch (CSException ex) {
			throw new RuntimeException("buildDeployment: Error while obtaining rule dependencies: "  +ex.getMessage(), ex);
		}
		if (!ruleFiles.isEmpty()) {
			Iterator rulefileItr = ruleFiles.iterator();
			while (rulefileItr != null && rulefileItr.hasNext()) {
				Hashtable inputHash = new Hashtable();
				CSFile tmpfile = (CSFile)rulefileItr.next();
				String fileVPath = tmpfile.getVPath().toString();
				String areaRelativePath = VPathHelper.getInstance().getRelativeVPath(fileVPath);
				cmdLineParams.put("AreaRelativePath", areaRelativePath);
				StandardAttributeProcessor eaProcessor = new StandardAttributeProcessor();
				eaProcessor.init(context.getCSClient());
            	eaProcessor.preProcessAttributes(tmpfile, 
								                     lscshelper, 
								                     inputHash, 
								                     cmdLineParams);
			}
		}
		// The helper has collected entries from every processed file. Its XML becomes the override
		// manifest, and its count becomes the FILE_COUNT that buildDeployments tests.
		String xmlResult = lscshelper.toXml();
        
		deployment.setParameter( LSCSService.OVERRIDE_MANIFEST_FILE, xmlResult);
		
		deployment.setParameter(LSCSService.FILE_COUNT, new Integer(lscshelper.getNumberofFiles()));

	    if( getLscsHome() != null){
	        deployment.setParameter( "lscs.home", getLscsHome() );
	    }else{
	    	deployment.setParameter( "lscs.home", "");
	    }	    
	    
	    if( mLogger.isDebugEnabled() )
	        mLogger.debug( "buildDeployments: building deployment for area: " + areaVpath + ", file count: " + areaFiles.size());	   
	    
	    return deployment;
	}
	
    public boolean canProcess( DeploymentDescriptor desc )
    {
	      // While disabled this returns false for every descriptor, which buildDeployments turns
	      // into an IllegalArgumentException.
	      if(! mDisabled ){

	           return LSCSDeploymentImpl.class.isAssignableFrom( desc.getDeploymentClass() );       	
	        }else{
            if( mLogger.isDebugEnabled()){
                mLogger.debug( "canProcess: this adapter is currently disabled; unable to process deployment descriptor: " + desc.toString() );
            }
	        	return false;
	        }


	}
    
	public boolean isDisabled(){
	    return mDisabled;
	}
    
    /**
     * Assigns a boolean value to the disabled flag. If TRUE, this service adapter will refuse to process deployment descriptors.
     * A message in the log will trace this event.
     * @param flag
     */
    public void setDisabled( boolean flag ){
        mDisabled = flag;
    }

	public ServiceResponse execute(Deployment deployment) {
		// The commit config file is deleted after startDeployment returns, whatever the response.
		// If the call throws, the file stays.
		ServiceResponse lscsServiceResponse =getLscsService().startDeployment(deployment);
		File tmpLscsCommitConfigFile = commitConfigFile(deployment);
		if (tmpLscsCommitConfigFile.exists()) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Deployment Config File " + 
						tmpLscsCommitConfigFile.getPath() + " is getting deleted.");
			}
			tmpLscsCommitConfigFile.delete();
		}		
		return lscsServiceResponse;
	}
	
	public void setLscsService(LSCSService lscsService) {
		this.mLscsService = lscsService;
	}

	public LSCSService getLscsService() {
		return mLscsService;
	}
	
	public void setLscsHome(String lscsHome) {
		// A null home is ignored, keeping the previous value, which starts as "".
		if( lscsHome != null){
			this.mLscsHome = lscsHome;
		}
	}

	public String getLscsHome() {
		return mLscsHome;
	}	
	
	public void setLscsEnable(boolean lscsEnable) {
		this.mLscsEnable = lscsEnable;
	}

	public boolean isLscsEnable() {
		return mLscsEnable;
	}
      
	/**
	 * Orders files so that kind 3 comes first. Other pairs compare as equal, and CS errors from
	 * getKind are rethrown unchecked.
	 */
	static class HoleFirstFileComparator implements Comparator
	{
		public int compare (Object obj1, Object obj2)
		{
			int ret = 0;
			CSFile file1 = (CSFile) obj1;
			CSFile file2 = (CSFile) obj2;
			try {
				if (file1.getKind() == 3) {
					if (file2.getKind() == 3) {
						return 0;
					} else {
						return -1;
					}
				} else {
					if (file2.getKind() == 3) {
						return 1;
					} else {
						return 0;
					}
				}
			} catch (CSException e) {
				throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
			}	
		}
	}

	public OpenDeploymentServiceAdapter getWebrootAdapter() {
		return mWebrootAdapter;
	}
	public void setWebrootAdapter(
			OpenDeploymentServiceAdapter webrootAdapter) {
		this.mWebrootAdapter = webrootAdapter;
	}
	public String getOdHome() {
		// This asks the LSCS service on every call, so the service must be set before any commit
		// config path is built.
		mOdHome = getLscsService().getOdHome();
		return mOdHome;
	}
	
}
