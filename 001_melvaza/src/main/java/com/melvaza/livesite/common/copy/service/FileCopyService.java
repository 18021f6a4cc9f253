package com.melvaza.livesite.common.copy.service;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.model.FileOpsResult;

import java.util.List;

/**
 * Service interface for the File & Folder Copy operation
 */
public interface FileCopyService {
    
    /**
     * These are message keys in the same dotted form DeleteOpsServiceImpl passes to
     * FileOpsResult.addWarning, not display text, so the exact string is what has to match
     * wherever the key is resolved.
     */
    public static final String INVALID_DESTINATION = "fileOperations.copy.invalidDestination";
    public static final String ASSET_DOES_NOT_EXIST = "fileOperations.copy.fileNotExistWarning";
    public static final String SAME_SOURCE_AND_DESTINATION = "fileOperations.copy.sameSourceAndDestination";
    /**
     * Like the keys above, this is meant for result entries rather than for an exception;
     * copyFiles receives the overwrite flag, and copyFilesAndRename has no such parameter.
     */
    public static final String OVERWRITE_NEEDED = "fileOperations.copy.overwriteNeeded";
    /**
     * Unlike the constants above, this value is a plain lowercase word, not a dotted
     * fileOperations key.
     */
    public static final String CONTENT_ITEMS = "contentitems";

    /**
     * Copies source files/folders specified in srcVPaths to the given
     * destination folder destVPath.
     * 
     * @param csClient
     *            CSClient
     * @param srcVPaths 
     *            List<String> - source list of files/folders
     * @param destVPath 
     *            String - Destination folder where files/folders to be copied 
     * @param overwrite 
     *            boolean - The files should be overwritten when the same file is present at the destination
     * @param workArea 
     *            String - The workarea of the source files
     * @return FileOpsResult - Success/Warning/Error of all source files
     */
    FileOpsResult copyFiles(CSClient csClient, List<String> srcVPaths, String destVPath,  boolean overwrite, String workArea);
    
    /**
     * Copies the source file specified in srcVPath to the given destination folder
     * and renames to the new file name provided
     *
     * @param csClient
     *            CSClient
     * @param srcVPaths 
     *            List<String> - source list of file/folder (single element)
     * @param destVPath 
     *            String - Destination folder where file/folder to be copied 
     * @param newFileName
     *            String - rename to filename to be copied
     * @return FileOpsResult - Success/Warning/Error of the source files
     */
    FileOpsResult copyFilesAndRename(CSClient csClient, List<String> srcVPaths, String destVPath, String newFileName);
    
    /**
     * Determines whether the given files have associations
     * 
     * @param client
     *            CSClient
     * @param srcVPaths 
     *            List<String> - the pathnames of files whose associations need to be checked. 
     * @param workarea 
     *            String - the workarea of the source files. 
     * @return true or false
     */
    boolean hasAssociations(CSClient client, List<String> srcVPaths, String workarea);
    
}
