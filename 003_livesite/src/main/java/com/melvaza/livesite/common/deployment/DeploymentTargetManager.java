/*
 * Builds the OpenDeployment for one workflow execution and groups deployable files by the
 * deployment target of the sites they belong to. buildDeployment names its file lists after the
 * deployment and execution ID, creates them in the execution's scratch directory and passes their
 * paths as deployment parameters. getDeploymentFileListMap first maps each site under the area's
 * sites directory to its target, optionally expands directories into files, and then assigns each
 * file to the targets of the sites it refers to. The two public methods share no state beyond the
 * logger and can be called in any order.
 */
package com.melvaza.livesite.common.deployment;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.opendeploy.impl.OpenDeploymentDescriptor;
import com.melvaza.livesite.opendeploy.model.OpenDeployment;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.filesys.PhantomNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class is responsible for creating deployment instances related to a
 * deployment and manage the scratch area for a moment of deployment.
 */

public class DeploymentTargetManager 
{
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * Any IOException raised while creating the scratch files is rethrown as a RuntimeException,
	 * so callers see no checked exception from this method.
	 */
	public Deployment buildDeployment(
		CSClient client,
		DeploymentContext deploymentContext,
		OpenDeploymentDescriptor descriptor,
		CSVPath areaVpath,
		String targetNode,
		String targetDirectory,
		List<CSFile> areaFiles)
	{
		try 
		{
			OpenDeployment deployment = OpenDeployment.create(descriptor, areaFiles, deploymentContext.getExecutionId());

	        // Every scratch name derives from this base: a deployment named "Site Push" in
	        // execution 42 gives "Site_Push.42.filelist", cache name "cache.Site_Push.42" and
	        // cache list "cache.Site_Push.42.filelist".
	        String baseName = deployment.getName().replace(' ', '_') + "."
	            + deploymentContext.getExecutionId();
	        
	        String listFileName = baseName + ".filelist";
	        String cacheFileName = "cache." + baseName;
	        String cacheFileListName = cacheFileName + ".filelist";
	        
	        File root = WorkflowUtils.getDeploymentScratchDir(
	            client,
	            deploymentContext.getExecutionId());
	        
	        File fileList = new File(root, listFileName);
	
	        // createNewFile returns false when the file already exists; that case is only logged,
	        // and the same path is still passed on as the fileList parameter.
	        if (!fileList.createNewFile()) {
	        	mLogger.error("failed to create " + fileList.getAbsolutePath());
	        }
	        
	        if (mLogger.isDebugEnabled()) {
	        	mLogger.debug("File List: " + fileList.getAbsolutePath());
	        }
	
	        // The following code handles creating a cache space:
            // any site or page content is in addition listed in a cache file list.
            Set<CSFile> auxFiles = new HashSet<CSFile>();
		    // In addition, an auxiliary file list is provided to the deployment as well with the following naming:
            // 'cache.<DEPLOYMENT_NAME>.<EXECUTION_ID>.filelist'.
	        Collection<CSFile> sitesAndPages = WorkflowUtils.filterSitesAndPages(deployment.getFiles());
	        // The cache list is written only when the deployment's files include sites or pages;
	        // otherwise no cache parameters are set at all.
	        if(sitesAndPages.size()>0)
	        {
	        	File cacheFile = WorkflowUtils.createFileList(deploymentContext, cacheFileName, sitesAndPages);
	        	if (mLogger.isDebugEnabled()) {
	        		mLogger.debug("Cache file: " + cacheFile.getAbsolutePath());
	        	}	
	        	// create a placeholder element for the cache file to be added to this list.
	        	CSFile tmpFile = new PhantomNode(new CSVPath(cacheFileName));
	        	// The placeholder carries only the cache file name as its vpath, which lets the
	        	// cache file itself be listed in the auxiliary file list below.
	        	auxFiles.add(tmpFile);
	        	
	        	// pass on the location of this cache as a deployment parameter.
	        	deployment.setParameter("cacheArea", cacheFile.getParentFile().getAbsolutePath());
	        }
	        // auxFiles is filled only by the branch above, so cacheFileList is set exactly when
	        // cacheArea is set.
	        if(auxFiles.size()>0)
	        {
	        	File auxFileList = WorkflowUtils.createFileList(deploymentContext, cacheFileListName, auxFiles);
	        	if (mLogger.isDebugEnabled()) {
	        		mLogger.debug("Cache File List: " + auxFileList.getAbsolutePath());
	        	}	
	        	deployment.setParameter("cacheFileList", auxFileList.getAbsolutePath());
	        }
	        
	        deployment.setParameter("fileList", fileList.getAbsolutePath());

	        // The area is passed twice, as its vpath and as the matching file system path, after
	        // the list parameters.
	        String fileSystemAreaPath = VPathHelper.vpathToFileSystemPath(areaVpath.toString());
	
	        deployment.setParameter("areaFileSystemPath", fileSystemAreaPath);
	        deployment.setParameter("area", areaVpath.toString());
	        deployment.setParameter("targetNode", targetNode);
	        deployment.setParameter("targetArea", targetDirectory);

	        return deployment;
	    }
	    
	    catch ( IOException e ) 
	    {
	        throw new RuntimeException("failed to create cache reset deployment", e);
	    }
	}

    /**
     * Treats each kind-2 child of the area's sites directory as a site folder, reads its
     * default.site and maps the site name taken from that file's vpath to the target named in the
     * parsed Site; a later folder with the same site name overwrites the earlier entry.
     */
    private Map<String,String> getSitesTargetMap(CSClient client, CSVPath areaVpath) throws CSException
    {
        //Read each site and map its name to its deployment target
        Map<String,String> siteDeploymentTargetMap = new HashMap<String,String>();

        CSVPath sitesDirVpath = areaVpath.concat("sites");
        CSSimpleFile siteFile;
        String siteName;
        CSDir sitesDirectory = (CSDir) client.getFile(sitesDirVpath);
        CSNode[] directoryNodes = sitesDirectory.getChildren();
        for(CSNode fileNode: directoryNodes)
        {
            // kind 2: directory
            if(fileNode.getKind()==2)
            {
                siteFile = (CSSimpleFile) client.getFile(fileNode.getVPath().concat("default.site"));
                siteName = VPathHelper.getInstance().getSiteName(siteFile.getVPath().toString());
                Site site = new Site(siteName,NodeHelper.readFileData(siteFile, -1L));
                siteDeploymentTargetMap.put(siteName, site.getDeploymentTargetName());
            }
        }
        return siteDeploymentTargetMap;
    }
    
    /**
     * A file inside a site yields just that site; any other file yields the sites of the
     * secondaries of its "Sitepub.Deployable" child associations that lie in a site, and an empty
     * set when there are none.
     */
    private Set<String> getSitesReferred(CSFile deployableFile) throws CSException
    {
        VPathHelper vpathHelper = VPathHelper.getInstance();
        String deployableFileVpath = deployableFile.getVPath().toString();
        Set<String> siteNameSet = new HashSet<String>();

        if(vpathHelper.isInSite(deployableFileVpath))
        {
            siteNameSet.add(vpathHelper.getSiteName(deployableFileVpath));
        }
        //Otherwise collect the sites of the file's deployable associations
        else
        {
            CSAssociation[] childAssociations = deployableFile.getChildAssociations("Sitepub.Deployable", false, false);
            for(CSAssociation association:childAssociations)
            {
                CSFile associatedFile = (CSFile) association.getSecondary();
                String associatedFileVPath = associatedFile.getVPath().toString();
                if(vpathHelper.isInSite(associatedFileVPath))
                    siteNameSet.add(vpathHelper.getSiteName(associatedFileVPath));
            }
        }

        return siteNameSet;
    }
    
	/**
	 * Lists the files under the directory whose kind equals fileType by querying on the vpath
	 * attribute with an equality constraint on kind; recurseStatus decides whether subdirectories
	 * are searched.
	 */
	private List<CSFile> getAllFilesInDir(CSDir directory, int fileType, boolean recurseStatus) throws CSException
	{
		List<CSFile> fileList = new ArrayList<CSFile>();
		CSSelector attributeSelector = new CSSelector(null);
		attributeSelector.addAttribute(new CSSelectorAttribute("vpath", null,
				null, -1));
		
		/*
		 * Filter out the result based on the file type
		 */
		int limit = -1, offset = 0;
		CSComparisonConstraint fileKindConstraint = new CSComparisonConstraint(
				"kind", null, null, null, null, CSOperator.EQUALS, String
						.valueOf(fileType));
		CSQuery csQuery = new CSQuery(attributeSelector, fileKindConstraint,
				null);
		CSIterator directoryIterator = directory.getFiles(csQuery.toString(),
				offset, limit, recurseStatus);
		while (directoryIterator.hasNext())
		{
			CSFile file = (CSFile) directoryIterator.next();
			fileList.add(file);
		}
		
		return fileList;
	}
	
    /**
     * Returns target name to files. For example, with sites A to T1 and B to T2, a file in A lands
     * only in T1's list, while a file referring to no site lands in both T1 and T2. A file is
     * added once per referred site, so two sites sharing a target add it twice to that list, and a
     * site name missing from the map yields a null key.
     */
    public Map<String,List<CSFile>> getDeploymentFileListMap (CSClient client, List<CSFile> areaFiles, CSVPath areaVpath, boolean replaceDirStatus) throws CSException
    {
        Map<String,List<CSFile>> deploymentFileListMap = new HashMap<String,List<CSFile>>();
        Set<String> siteNameSet = new HashSet<String>();
        List<CSFile> deploymentFileList = null;

        //readSites
        Map<String,String> siteDeploymentTargetMap = getSitesTargetMap(client,areaVpath);

        // Expansion happens before the loop so that site lookups run on individual files rather
        // than on directories.
        if(replaceDirStatus)
            areaFiles = replaceDirWithFiles(areaFiles);

        for(CSFile deployableFile: areaFiles)
        {
            //For each referred site create object of the deployment
            siteNameSet = getSitesReferred(deployableFile);

            //No site reference
            if(siteNameSet.isEmpty())
            {
                // Falls back to every known site, so unreferenced files go to all deployment
                // targets.
                siteNameSet = siteDeploymentTargetMap.keySet();
            }
            for(String siteName : siteNameSet)
            {
                String deploymentTargetName = siteDeploymentTargetMap.get(siteName);

                // The list is fetched or created and then put back; the put matters only for a
                // newly created list.
                if(deploymentFileListMap.containsKey(deploymentTargetName))
                    deploymentFileList = deploymentFileListMap.get(deploymentTargetName);
                else
                    deploymentFileList = new ArrayList<CSFile>();

                deploymentFileList.add(deployableFile);
                deploymentFileListMap.put(deploymentTargetName, deploymentFileList);
            }
        }
        return deploymentFileListMap;
    }

    /**
     * Simple files are kept as given; a sites directory is replaced by its direct kind-2 children,
     * the site folders, without recursion, and any other directory by all simple files found
     * recursively beneath it.
     */
    private List<CSFile> replaceDirWithFiles(List<CSFile> areaFiles) throws  CSException
    {
        List<CSFile> fileList = new ArrayList<CSFile>();
        for(CSFile file: areaFiles)
        {
            int filetype = file.getKind();
            // kind 1: simple file
            if(filetype == 1)
            {
                fileList.add(file);
            }
            else
            {
                //Site directories can be added without recursion
                String fileVPath = file.getVPath().toString();
                VPathHelper vpathHelper = VPathHelper.getInstance();

                if(file.getKind()==2 && vpathHelper.isSitesDir(fileVPath))
                    fileList.addAll(getAllFilesInDir((CSDir) file, 2, false));
                else
                    fileList.addAll(getAllFilesInDir((CSDir) file, 1,true));
            }
        }
        return fileList;
    }
}
