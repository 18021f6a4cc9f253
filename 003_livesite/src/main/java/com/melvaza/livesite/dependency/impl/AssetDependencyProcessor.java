/*
 * Collects the files linked to a simple file through its parent associations. DCR files, as
 * identified by FormsPubUtils, use the "image-dcr" association type; other files use
 * "Sitepub.Deployable". process resets the visited-path set and calls processDependencies, which
 * walks each associated file. It maps associated files on the same branch onto the source file's
 * own area, filters by branch, edition or staging, the modified-only flag and the
 * canIncludeAssociation hook, and recurses into simple files when recursion is on and
 * canProcessAssociation allows it. The dependency set and the visited set are shared across every
 * level of one process call.
 */
package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.util.FormsPubUtils;

import java.util.HashSet;
import java.util.Set;

public class AssetDependencyProcessor extends AbstractDependencyProcessor {
    /**
     * Recursion is on by default, and files are included whether or not they are modified.
     */
    private boolean mRecursive = true;
    private boolean mModifiedFilesOnly = false;
    /**
     * String vpaths of associated files already handled in the current process call. Each call to
     * process replaces this set, so it is instance state tied to one walk.
     */
    private Set<String> mProcessedFiles;

    /**
     * @see DependencyProcessor#canProcess(com.melvaza.cssdk.filesys.CSFile,com.melvaza.cssdk.common.CSClient)
     */
    public boolean canProcess(CSFile file, CSClient client) {
        // Requires kind 1, which is a simple file, and the base class check. A CSException is
        // wrapped in a RuntimeException.
        try {
            // kind 1 is a simple file
            return (file.getKind() == 1 &&
                    super.canProcess(file, client));

        } catch (CSException e) {
            throw new RuntimeException("Error while communicating with TeamSite",
                                       e);
        }
    }

    /**
     * @see DependencyProcessor#process(com.melvaza.cssdk.filesys.CSFile,com.melvaza.cssdk.common.CSClient)
     */
    public Set<CSFile> process(CSFile file, CSClient client) {
        Set<CSFile> dependencies = new HashSet<CSFile>();
        mProcessedFiles = new HashSet<String>();
        if(mLogger.isDebugEnabled()) {
            mLogger.debug("process: about to process dependencies for: " + file.getVPath().toString());
        }
        // The cast relies on the file being a simple file, which canProcess checks through kind 1.
        processDependencies((CSSimpleFile)file,client,dependencies);
        return dependencies;
    }

    protected void processDependencies(CSSimpleFile file,CSClient client,Set<CSFile> dependencies) {
        CSAssociation[] associations;
        VPathHelper vpathHelper = VPathHelper.getInstance();
        try {
            if (FormsPubUtils.isFileDCR(file)) {
                associations = file.getParentAssociations("image-dcr");
            } else {
                associations = file.getParentAssociations("Sitepub.Deployable");
            }
            // The source file's branch, compared below with each candidate's branch.
            CSVPath branchInfo = file.getVPath().getBranch();
            for (CSAssociation association : associations) {
		        if (association.getSecondary() instanceof CSFile) {
		            CSFile  currentFile = (CSFile)association.getSecondary();
		            String currentFileVPath = currentFile.getVPath().toString();
                    CSFile currentFileToUse;
                    // An associated file on another branch is used as it is. On the same branch,
                    // its area-relative path (from VPathHelper.getRelativeVPath) is looked up in
                    // the source file's area, so the copy in the source's own area becomes the
                    // candidate.
                    if (!file.getVPath().getBranch().equalsIgnoreCase(currentFile.getVPath().getBranch())) {
                        currentFileToUse = currentFile;
                    } else {
                        currentFileToUse = file.getArea().getFile(new CSAreaRelativePath(vpathHelper.getRelativeVPath(currentFileVPath)));
                    }
                    String currentFileToUseVPath = currentFileToUse.getVPath().toString();
		            // if this file is not already a dependency
		            // if the current file to include as a dependency does not already have the same vpath
		            // as the current file
		            // check if the current file has already been processed: addresses infinite-loop (for recursive call)
		            if( !dependencies.contains(currentFileToUse)
		                    && !(file.getVPath().equals(currentFileToUse.getVPath()))
                            && !mProcessedFiles.contains(currentFileVPath ) ) {

                        // Records the associated file's original vpath, not the remapped one,
                        // before any recursion, so a cycle that leads back to it is skipped on the
                        // next visit.
                        mProcessedFiles.add(currentFileVPath);
                        CSVPath currentFileBranchInfo = currentFileToUse.getVPath().getBranch();
                        // The candidate is considered only if it is on the source file's branch,
                        // or VPathHelper reports its vpath as being in an edition or in staging.
                        // Otherwise it is neither added nor recursed into.
                        if ( currentFileBranchInfo.equalsIgnoreCase(branchInfo) ||
                            vpathHelper.isInEdition( currentFileToUse.getVPath().toString() ) ||
                            vpathHelper.isInStaging( currentFileToUse.getVPath().toString() ) ) {
                            // check if there are further constraints with
                            // canIncludeAssociation
                            if ( ( !mModifiedFilesOnly || (currentFileToUse.isModified() && mModifiedFilesOnly) )
                                    && canIncludeAssociation( currentFileToUse ) ) {
                                // The modified test reduces to "not modified-only, or modified".
                                // canIncludeAssociation is evaluated only when that test holds.
                                // For example, with modifiedFilesOnly true, an unmodified file is
                                // not added.
                                dependencies.add( currentFileToUse );
                                if(mLogger.isDebugEnabled()) {
                                    mLogger.debug("processDependencies: File modified "
                                        + "Or modifiedFilesOnly = false, adding dependency: "
								        + currentFileToUse + ", for file: "
								        + file.getVPath().toString());
                                }

                             } else {
                                 if(mLogger.isDebugEnabled()) {
                                     mLogger.debug("processDependencies: File unmodified, NOT adding dependency: "
                                                   + currentFileToUse + ", for file: " + file.getVPath().toString());
                                 }
                            }
                            // allow configuration of processing recursively:
                            if ( mRecursive ) {
                                // Recursion does not depend on whether the file was added, so the
                                // associations of an unmodified or excluded file are still walked.
                                // This requires a simple file (kind 1) and canProcessAssociation
                                // returning true.
                                if ( ( currentFileToUse.getKind() == 1) &&
                                     canProcessAssociation( currentFileToUse ) ) {
                                    // process dependencies for dependencies recursively
                                    if(mLogger.isDebugEnabled()) {
                                        mLogger.debug("processDependencies: Recursively checking for dependencies for file: " +
                                                  currentFileToUseVPath);
                                    }

                                    processDependencies((CSSimpleFile)currentFileToUse, client, dependencies);
                                }
                            }
                        }
                    }
                }
            }
        } catch (CSException cse) {
            // A CSException at any depth aborts the whole walk, including the levels above it, and
            // any dependencies gathered so far are not returned.
            throw new RuntimeException("Error occured while processing " +
                    "dependencies: ", cse);
        }

    }

	/**
	 * Hook for subclasses to exclude an associated file from the dependencies.
	 *
	 * @param currentWorkareaFile the associated file
	 * @return true if the file may be added as a dependency
	 */
	public Boolean canIncludeAssociation(CSFile currentWorkareaFile) {
		return true;
	}

    /**
     * Hook for subclasses to stop recursive processing of an associated file.
     *
     * @param currentWorkareaFile the associated file
     * @return true if the file's own dependencies may be processed
     */
    public Boolean canProcessAssociation(CSFile currentWorkareaFile) {
        return true;
    }

    public boolean isRecursive() {
        return mRecursive;
    }

    /**
     * When false, only the source file's direct associations are collected.
     */
    public void setRecursive(boolean flag) {
        mRecursive = flag;
    }

    public boolean isModifiedFilesOnly() {
        return mModifiedFilesOnly;
    }

    public void setModifiedFilesOnly(boolean flag) {
        mModifiedFilesOnly = flag;
    }
}
