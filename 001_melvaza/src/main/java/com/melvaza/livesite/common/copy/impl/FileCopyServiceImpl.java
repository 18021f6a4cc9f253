/*
 * Copies content store files and folders into a destination folder and records the outcomes in a
 * FileOpsResult as successes, warnings or failures. copyFiles keeps each source's name and can
 * overwrite, while copyFilesAndRename always gives the copy a free "name(n)" name. After a copy
 * the code recreates the source's parent associations on the copy, updates DCR URL mappings and
 * copies EC tracking info. It also gives rule and segment copies new ids. For the "contentitems"
 * type, both copy methods first send a templatedata destination into its "data" subfolder,
 * creating that folder when needed. The metadata service and DAO factory are fetched by bean id on
 * each use, so the setters change which beans later calls get.
 */
package com.melvaza.livesite.common.copy.impl;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameStatus;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSOverwriteFailedException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.copy.service.FileCopyService;
import com.melvaza.livesite.common.model.FileOpsResult;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.experiencecenter.impl.ECServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.support.service.util.CSFileUtils;
import com.melvaza.ui.teamsite.g11n.ea.EAUtils;
import com.melvaza.ui.teamsite.util.DCRFURLMappingFileXMLUtils;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileCopyServiceImpl implements FileCopyService {
    /** The Logger. */
    private static final Log LOGGER = LogFactory.getLog(FileCopyServiceImpl.class);
    /** metadata service id. */
    private String metadataServiceId = "teamsite.metadata.MetadataService";
    /** DAO factory id. */
    private String daoFactoryId = "dao.DataAccessObjectFactory";
    /** Slash delimiter. */
    private static final String SLASH = "/";
    
    /**
     * Group 1 holds "/templatedata/<a>/<b>" and group 2 holds any rest of the path;
     * checkAndUpdatePath puts "/data" between them, so ".../templatedata/news/article" becomes
     * ".../templatedata/news/article/data" and ".../templatedata/news/article/sub" becomes
     * ".../templatedata/news/article/data/sub".
     */
    private static final String DCR_PATH_NODATA_REGEX = "(/templatedata/[^/]+/[^/]+)(/.*)?";

    /**
     * @return the metadataServiceId
     */
    public String getMetadataServiceId() {
        return metadataServiceId;
    }
    /**
     * setter for metadata service id.
     * 
     * @param id
     *            id to be set.
     */
    public void setMetadataServiceId(String id) {
        // Read again by getMetadataService on every retag, so a new id takes effect for the next
        // copy.
        this.metadataServiceId = id;
    }
    /**
     * @return the daoFactoryId
     */
    public String getDaoFactoryId() {
        return daoFactoryId;
    }
    /**
     * setter method to set the daoFactory id.
     * 
     * @param id
     *            to be set
     */
    public void setDaoFactoryId(String id) {
        // Read again by getDaoFactory each time overwritten LiveSite files are deleted.
        this.daoFactoryId = id;
    }

    /**
     * Looks up the destination once, then handles each source on its own: a missing source or one
     * already inside the destination gets a warning, and any other source is copied to
     * destVPath/<name>. A per-entry exception becomes a failure and the loop goes on. A
     * CSException thrown outside the per-entry try ends the loop, and the method still returns the
     * partial result.
     */
    @Override
    public FileOpsResult copyFiles(CSClient csClient, List<String> srcVPaths, String destVPath, boolean overwrite, String type) {
    	
    	// The type is compared case-insensitively, and the redirected path replaces destVPath for
    	// every later step, including the DCR URL mapping.
    	if (StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("contentitems")) {
            destVPath = checkAndUpdatePath(destVPath, csClient);
        }
    	
        FileOpsResult result = new FileOpsResult();
        try {           
            // getting the source file name
            CSVPath srcPath = new CSVPath(srcVPaths.get(0));
            String sourceFileName = srcPath.getName();
            String sourceFilePath = srcPath.toString();
            
            CSVPath destPath = new CSVPath(destVPath);
            // An empty destination yields one warning for the first source and copies nothing.
            if (StringUtils.isEmpty(destVPath)) {
               
                    result.addWarning(sourceFileName,
                            sourceFilePath, "fileOperations.copy.invalidDestination");
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn("Invalid destination:" + destVPath);
                    }
            }

            else {
            	CSFile destFile;
            	boolean isDestDirectory;
            	try {
            		destFile = csClient.getFile(destPath);
            		// isDestDirectory later decides whether a DCR's mapped destination is
            		// destVPath/<name> or destVPath itself.
            		isDestDirectory = (csClient.getFile(new CSVPath(destVPath)) instanceof CSDir);
            	} catch (CSException cs) {
            		// Without a destination no entry can be copied, so each one is a failure.
            		for (String srcFilePath : srcVPaths) {
            			result.addFailure(new CSVPath(srcFilePath).getName());
            		}
            		// The rethrow reaches the outer catch, which only logs it, so the caller gets
            		// a result holding one failure per source.
            		throw cs;
            	}
                for( String srcFilePath : srcVPaths) {
                	CSFile srcFile;
                	try {
                		// A source that cannot be read fails alone, and the remaining sources are
                		// still tried.
                		srcFile = csClient.getFile(new CSVPath(srcFilePath));
                	} catch (CSException cs) {
                		result.addFailure(new CSVPath(srcFilePath).getName());
                		if (LOGGER.isErrorEnabled()) {
                			LOGGER.error("Error copying file", cs);
                		}
                		continue;
                	}
                	// A null lookup is reported as a missing file rather than a failure.
                	if(srcFile == null){
                		result.addWarning(new CSVPath(srcFilePath).getName(),
                				srcFilePath, "fileOperations.copy.fileNotExistWarning");
                		continue;
                	}
                    // The parent of the entry being copied is compared with the destination.
                    if (new CSVPath(srcFilePath).getParentPath().toString().equals(destFile.getVPath().toString())) {
                        // copying into the source's own directory is not supported
                        result.addWarning(srcFile.getName(),
                                srcFilePath, "fileOperations.copy.sameSourceAndDestination");
                        if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn("Source and destination paths cannot be same");
                        }
                    } else {
                        try {
                        	
                	        // The copy must exist before associations, dependencies and the URL
                	        // mapping can be applied to it. The success entry is added before the
                	        // later steps, so a later exception adds a failure for the same name
                	        // as well. The LiveSite files an overwrite replaces are read before it.
                	        Map<String,CSVPath> filesToDelete = CommandUtils.getLiveSiteFileMap(
                	                csClient.getFile(destPath.concat(srcFile.getName())));
                	        // With overwrite false, an existing target reaches the
                	        // CSObjectAlreadyExistsException branch below and is not replaced.
                	        srcFile.copy(destPath.concat(srcFile.getName()), overwrite);
                	        createNewAssociations(csClient, srcFile, destPath, srcFile.getName());
                	        // creating a success message with the current file name
                            result.addSuccess(srcFile.getName());
                	        // Runs after addSuccess, so an exception from here on records both a
                	        // success and a failure for the same name.
                	        checkAndUpdateFileDependencies(srcFile, destPath, csClient, overwrite, filesToDelete);
                            String destinationPath = destVPath;
                            if (VPathHelper.getInstance().isDCR(srcFilePath)) {
                            	// Example: a DCR "a.xml" copied into the directory ".../data/news"
                            	// maps to ".../data/news/a.xml". If the destination is not a
                            	// directory, the reset on the next lines leaves destVPath as the
                            	// mapped path.
                            	destinationPath = "";
                                if (isDestDirectory) {
                                    destinationPath = destPath.concat(srcFile.getName())
                                            .toString();
                                } 
                                destinationPath = destinationPath.equals("") ? destVPath : destinationPath;
                                // update the URL mapping for the copied DCR or DCR folder
                                if (srcFile instanceof CSDir){
                                    DCRFURLMappingFileXMLUtils.synchronizeCopyMove(csClient, srcFilePath, destinationPath, true);
                                }else{
                                    DCRFURLMappingFileXMLUtils.copyMoveDCRFurl(csClient, srcFilePath, destinationPath, true);
                                }
                            }
                            ECService ecService = new ECServiceImpl(csClient);
                            // Tracking info moves from the source's path to the new
                            // destVPath/<name> path.
                            ecService.copyECTrackingInfo(srcFile.getVPath(), destPath.concat(srcFile.getName()), "");
                        } catch (CSObjectAlreadyExistsException fileExists) {
                        	// checkLockStatus reads the existing target again. If no other user
                        	// holds a lock on it in its own area, the entry gets a warning asking
                        	// for overwrite; otherwise it is a failure. A CSException from that
                        	// lookup escapes to the outer catch and ends the loop.
                        	boolean lockStatus = checkLockStatus(srcFile, destFile, csClient);
                        	if (lockStatus){
                        		result.addWarning(srcFile.getName(),
                                        srcFilePath, "fileOperations.copy.overwriteNeeded");
                        	}else{
                        		result.addFailure(srcFile.getName());
                        		if (LOGGER.isErrorEnabled()) {
                                    LOGGER.error(destFile.getName() + " is locked by other user", fileExists);
                                }
                        	}
                        } catch (CSOverwriteFailedException noPermissionError){
                        	result.addFailure(srcFile.getName());
                        	if (LOGGER.isErrorEnabled()) {
                                LOGGER.error(srcFile.getName() + " file overwrite failed", noPermissionError);
                            }                  	
                        } catch (CSAuthorizationException auth) {
                            result.addFailure(srcFile.getName());
                            if (LOGGER.isErrorEnabled()) {
                                LOGGER.error(destFile.getName() + " do not has write permission", auth);
                            }
                        } catch (Exception e) {
                            result.addFailure(srcFile.getName());
                            if (LOGGER.isErrorEnabled()) {
                                LOGGER.error("Error occurred", e);
                            }
                        }
                    }
                }
            }
        }
        catch(CSException cs){
        	if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Error copying file", cs);
            }
        }
        
        return result;
    }
    
    
    /**
     * Gives the copy at destPath/destName a child association to each parent association's
     * secondary object, with the same type. Errors are only logged and the copy stays in place.
     */
    private void createNewAssociations(final CSClient csClient, CSFile srcFile,
    		CSVPath destPath, String destName){
    	try{
    	// The copy is read back from the content store because srcFile.copy returns nothing that
    	// is used here.
    	CSFile copiedFile = (CSFile)csClient.getFile(new CSVPath(
    			destPath.concat(destName)));
    	CSAssociation[] associations = srcFile.getParentAssociations(null);
    	for (final CSAssociation association : associations) { 		
			// Each parent association of the source becomes a child association of the copy with
			// the same secondary object and type, so the copy is linked to the same objects as the
			// source.
			copiedFile.createChildAssociations(new CSAssociatable[] { association.getSecondary() },
					association.getType(), true);
        }
    	
        } catch (CSException ce) {
        	if (LOGGER.isErrorEnabled()) {
	   		    LOGGER.error("Error while creating associations", ce);
	   		}
	   	}
    }

    /**
     * Every source is copied into destVPath under the first "name(n)" that no simple file there
     * uses yet. It is always written with overwrite on, then given associations, DCR URL mapping,
     * a new rule or segment id, and EC tracking info. One exception ends the whole loop, and the
     * result keeps the successes made so far.
     */
    @Override
    public FileOpsResult copyFilesAndRename(CSClient csClient, List<String> srcVPaths, String destVPath, String type) {
        
    	if (StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("contentitems")) {
            destVPath = checkAndUpdatePath(destVPath, csClient);
        }

    	FileOpsResult result = new FileOpsResult();
    	
    	try {
    		for (String srcPath : srcVPaths){
                String name = "";
                String fileWithExtension = "";
                
                // The cast means a directory source throws at once and ends the loop through the
                // catch below.
                CSSimpleFile srcFile = (CSSimpleFile) csClient.getFile(new CSVPath(srcPath));
                // The destination is looked up again for every source, and checkFileNameExists
                // lists its children on each probe.
                CSDir dir = NodeHelper.getDir((CSFile)csClient.getFile(new CSVPath(destVPath)));
                String fileName = srcFile.getName();
                name = fileName;
                // The name is split at the last dot: "report.final.xml" gives name "report.final"
                // and fileWithExtension ".xml", while a name without a dot keeps an empty
                // extension.
                if(fileName.lastIndexOf(".") != -1)
                {
                    name = fileName.substring(0, fileName.lastIndexOf("."));
                    String extension = fileName.substring(fileName.lastIndexOf(".")
                            + 1);
                    fileWithExtension = "." + extension;
                }
                // Numbering always starts at 1, even if the plain name is free. For example, with
                // "report(1).html" present, "report.xml" is copied as "report(2).xml", because
                // only base names are compared.
                int count = 1;
                String newFileName = name + "(" + count + ")";
                while (checkFileNameExists(dir, newFileName))
                {
                	count++;
                	newFileName = name + "(" + count + ")";
                	
                }
                String newFilePath = destVPath + SLASH + newFileName + fileWithExtension;
                
                // The copy goes to an area-relative path built from newFilePath, with overwrite
                // on, because the chosen name has already been checked against the directory.
                srcFile.copy(new CSAreaRelativePath(
                        VPathHelper.getInstance().getRelativeVPath(newFilePath)),
                        true);
                createNewAssociations(csClient, srcFile, dir.getVPath(), newFileName + fileWithExtension);
                if (VPathHelper.getInstance().isDCR(srcPath)) {
                    if (srcFile instanceof CSDir){
                        DCRFURLMappingFileXMLUtils.synchronizeCopyMove(csClient, srcPath, newFilePath, true);
                    }else{
                        DCRFURLMappingFileXMLUtils.copyMoveDCRFurl(csClient, srcPath, newFilePath, true);
                    }
                }
                // This is the only id step here. Unlike copyFiles, it does not re-id LiveSite
                // files, retag them or remove PublishDate.
                regenerateID(srcPath, newFilePath, LiveSiteContextServiceFactory.getInstance(csClient));
                ECService ecService = new ECServiceImpl(csClient);
                ecService.copyECTrackingInfo(srcFile.getVPath(), new CSVPath(newFilePath), "");
                result.addSuccess(newFileName + fileWithExtension);
    		}
    	}catch(Exception e) {
    		if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Error while renaming file", e);
            }
    		// The failure holds the exception text, not a file name.
    		result.addFailure(e.toString());
    	}
        return result;
    }
    /**
     * Returns true as soon as any source has at least one child or parent association, depending
     * on type. A type other than "child" or "parent" leaves nothing found for that entry. A lookup
     * that fails, including a null type, is logged and the next source is checked.
     */
    @Override
    public boolean hasAssociations(CSClient csClient, List<String> srcVPaths, String type) {
        CSAssociation[] dependencies = null;
        CSSimpleFile file = null;
        for( String fileVpath : srcVPaths) {
            try {
                file = (CSSimpleFile)csClient.getFile(new CSVPath(fileVpath));
                if (type.equalsIgnoreCase("child")){
                    dependencies = file.getChildAssociations(null, true, false);
                }else if(type.equalsIgnoreCase("parent")){
                    dependencies = file.getParentAssociations(null);
                }
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Exception occurred while getting the dependencies"+e.getMessage());
                }
            }
            if(dependencies != null && dependencies.length > 0){
                return true;
            }
        }
        return false;
    }
    private boolean checkFileNameExists(CSDir dir, String name) throws Exception {
        CSNode[] nodes = dir.getChildren();
        // A linear scan over the directory's children is done for every candidate name, so finding
        // "name(n)" reads the child list n times.
        for (int cnt = 0; cnt < nodes.length; cnt++)
        {
            // kind 1 is a simple file
            if (nodes[cnt].getKind() == 1)
            {
                // Only the part before the last dot is compared, so "report(1)" matches both
                // "report(1).xml" and "report(1).html". Directories are never compared.
                String nodeName = ((CSSimpleFile) nodes[cnt]).getName();
                String baseName = nodeName.lastIndexOf(".") != -1 ? nodeName.substring(0, nodeName.lastIndexOf(".")) : nodeName;
                if (baseName.equals(name))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the target at dest/<source name> is locked in its own area by a user
     * other than the current one. A lock recorded for another area leaves the result true.
     */
    private boolean checkLockStatus(CSFile srcFile, CSFile dest, CSClient client) throws CSException{
        CSFile destFile = client.getFile(dest.getVPath().concat(srcFile.getName()));
        if (destFile.getArea().getVPath().equals(destFile.getLockAreaVPath())
                && CSFileUtils.isFileLockedByOthers((CSSimpleFile) destFile,
                        client.getCurrentUser())) {
            return false;
            
        }
        return true;
    }
    
    // deletes the LiveSite files that were at the destination under the copied item's name,
    // collected before the copy, when the copy overwrites
    private void checkAndUpdateFileDependencies(CSFile src, CSVPath dest, CSClient csClient, boolean overwrite,
            Map<String,CSVPath> filesToDelete) throws CSException {
        
        // dest is a directory, src is the file which is undergoing overwrite
        CSVPath destinationVpath = dest.concat(src.getName());
        // Only a simple file source is read for the id; a directory has none.
        String id = (src instanceof CSSimpleFile) ? EAUtils.getEA((CSSimpleFile) src,
                "TeamSite/LiveSite/Id") : null;
        final LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
        // Only a simple-file source that carries the LiveSite Id attribute gets the re-id, retag
        // and PublishDate removal, so the copy does not share the source's LiveSite identity.
        if (id!=null) {
            new ReIdHelper().reIdFile(destinationVpath.toString(), lsContext);

            // re-tag the file once LiveSite ID and File ID are assigned
            CSSimpleFile destFile = (CSSimpleFile) csClient.getFile(destinationVpath);
            getMetadataService().retagFile(destFile, true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("doActionSimpleFile: retagged LiveSite file: "+destFile.getVPath().toString());
            }
            
            // remove the PublishDate EA from the copy
            try {
                String[] pubDate = { "TeamSite/LiveSite/PublishDate" };
                final CSNameStatus[] attrsDeletionStatus = destFile.deleteExtendedAttributes(pubDate);
                // Only the first status is checked, matching the single attribute name; a non-zero
                // code is silently ignored.
                if (attrsDeletionStatus[0].getPrimaryStatusCode() == 0) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Deleted the EA: TeamSite/LiveSite/PublishDate");
                    }
                }
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Error occurred while trying to remove the EA: TeamSite/LiveSite/PublishDate", e);
                }
            }
        }
        
        // Old LiveSite assets are deleted by id only when the copy was an overwrite and something
        // was found at the target before it.
        if (overwrite && filesToDelete.size() > 0) {
            CommandUtils.deleteAssetsById(filesToDelete, getDaoFactory());
        }
        
        // Runs for every copied entry, with or without a LiveSite Id, because rule and segment ids
        // are stored in the file content and not in attributes.
        regenerateID(src.getVPath().toString(), destinationVpath.toString(), lsContext);
    }
    
    /**
     * A rule or segment is read from the source path, given a fresh UniqueIDGenerator id and
     * written to the destination path, so the two files stop sharing an id. Any other file type is
     * left unchanged.
     */
    private void regenerateID(String srcVPath, String destVPath, LiveSiteContextService lsContext) {
        if (VPathHelper.getInstance().isRuleFile(srcVPath)) {
            final BusinessRules rules = new BusinessRules(lsContext);
            Rule rule = rules.getRule(srcVPath);
            rule.setId(UniqueIDGenerator.newStringID36());
            rules.updateRule(destVPath, rule);
        } else if (VPathHelper.getInstance().isSegmentFile(srcVPath)){
            final BusinessRules rules = new BusinessRules(lsContext);
            Segment segment = rules.getSegment(srcVPath);
            segment.setId(UniqueIDGenerator.newStringID36());
            rules.updateRule(destVPath, segment);
        }
    }

    /**
     * Looked up in the web application context on each call, using the current metadataServiceId.
     */
    private MetadataService getMetadataService() {
        return (MetadataService) WebApplicationContextUtils
                .getBean(getMetadataServiceId());
    }
    /**
     * Looked up on each call, using the current daoFactoryId.
     */
    private DataAccessObjectFactory getDaoFactory() {
        return (DataAccessObjectFactory) WebApplicationContextUtils
                .getBean(getDaoFactoryId());
    }
    /**
     * Redirects a destination of the form ".../templatedata/<a>/<b>" to its "data" child and
     * creates that folder under the given path if it is missing. Any other path, or any error,
     * returns the input unchanged.
     */
    private String checkAndUpdatePath(String path, CSClient csClient) {
        String updatedFolder = path.replaceAll(DCR_PATH_NODATA_REGEX, "$1"+SLASH+"data"+"$2");
        // Only a result ending in "/data" is adopted. A deeper path such as ".../article/data/sub"
        // is left as given.
        // A path that already is the data folder is also left as given.
        if (updatedFolder.endsWith(SLASH.concat("data")) && !path.matches(".*/templatedata/[^/]+/[^/]+/data")) {
            try {
                CSFile csFile = csClient.getFile(new CSVPath(updatedFolder));
                // A target that exists but is not a directory also triggers creation. The cast
                // assumes the original path is a directory; otherwise the exception is logged and
                // the path is left unchanged.
                if (csFile == null || !(csFile instanceof CSDir)) {
                    CSFile dataParentDir = csClient.getFile(new CSVPath(path));
                    ((CSDir) dataParentDir).createChildDirectory("data");
                }
                // Adopted only after the lookup or creation succeeded, so a failure keeps the
                // caller on the original folder.
                path = updatedFolder;
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Error updating path ", e);
                }
            }
        }
        return path;
    }
    
}
