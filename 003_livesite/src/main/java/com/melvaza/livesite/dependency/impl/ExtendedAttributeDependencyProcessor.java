/*
 * Treats configured extended attributes of a simple file as delimiter-separated lists of
 * area-relative paths. Each path is resolved to a file in the source file's area and added as a
 * dependency, optionally only when that file is modified. Optionally, the same attribute is
 * followed recursively on each simple-file dependency. process runs processDependentURIs once for
 * each configured attribute name, and all runs share one result set.
 */
package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;
import com.melvaza.livesite.util.NodeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExtendedAttributeDependencyProcessor
    extends AbstractDependencyProcessor {

    /**
     * The delimiter is passed to String.split, which treats it as a regular expression, so
     * characters such as "|" or "." must be escaped. "a.html;b.html" splits into two paths.
     */
    public static final String DEFAULT_PATH_DELIMITER = ";";
    public static final boolean DEFAULT_MODIFIED_FILES_ONLY = true;

    private String mPathDelimiter = DEFAULT_PATH_DELIMITER;
    /**
     * Attribute names, read as Strings when iterated in process.
     */
    private List mExtendedAttributes = new ArrayList();
    /**
     * Recursion is off by default, while modified-only defaults to true.
     */
    private boolean mRecursive;
    private boolean mModifiedFilesOnly = DEFAULT_MODIFIED_FILES_ONLY;

    public ExtendedAttributeDependencyProcessor() {
    }

    /**
     * @see DependencyProcessor#canProcess(CSFile, CSClient)
     */
    public boolean canProcess(CSFile file, CSClient client) {
        try {
            // kind 1 is a simple file
            return (file.getKind() == 1 &&
                    super.canProcess(file, client));
        } catch (CSException e) {
            throw new RuntimeException("Error while communicating with " +
                                       "TeamSite: " + e.getMessage(), e);
        }
    }

    /**
     * @see DependencyProcessor#process(com.melvaza.cssdk.filesys.CSFile,
           com.melvaza.cssdk.common.CSClient)
     */
    public Set<CSFile> process(CSFile file, CSClient client) {
        Set<CSFile> dependencies = new HashSet<CSFile>();
        Iterator it = getExtendedAttributes().iterator();
        String ea;
        while (it.hasNext()) {
            ea = (String)it.next();
            // The cast assumes a simple file, which canProcess checks through kind 1.
            processDependentURIs((CSSimpleFile)file, ea, client, dependencies,
                                 isRecursive());
        }
        return dependencies;
    }

    protected Set<CSFile> processDependentURIs(CSSimpleFile file, String ea,
                                       CSClient client,
                                       Set<CSFile> dependencies,
                                       boolean recursive) {
        String delim = getPathDelimiter();
        // A null or blank configured delimiter falls back to ";".
        if ( delim == null || "".equals( delim.trim() ) ) {
            delim = DEFAULT_PATH_DELIMITER;
        }
        String uris;
        try {
            uris = NodeHelper.getStringEA(file, ea);
            String split[], uri;
            // A missing or blank attribute adds nothing, and the set is returned unchanged.
            if ( uris != null && !"".equals( uris.trim() ) ) {
                CSVPath areaVPath = file.getArea().getVPath();
                split = uris.split(delim);
                CSFile currentFile;
                for (int i = 0; i < split.length; i++) {
                    uri = split[i];
                    // Each piece is appended to the area vpath as it is, without trimming, so
                    // spaces around a delimiter become part of the path.
                    currentFile = client.getFile(areaVPath.concat(uri));
                    if (currentFile != null) {
                        // A file is added and recursed into only when it is new to the set, which
                        // is how cycles end. The source file is not put into the set in advance.
                        // If A lists B and B lists A, then with recursion on both A and B end up
                        // in the set. With modified-only on, an unmodified file is neither added
                        // nor recursed into.
                        if ((!mModifiedFilesOnly || currentFile.isModified()) &&
                             !dependencies.contains(currentFile)) {
                            dependencies.add(currentFile);
                            if(mLogger.isDebugEnabled()) {
                                mLogger.debug("processDependentURIs: added dependency: "
                                      + uri
                                      + ", for file: "
                                      + file.getVPath().toString());
                            }
                            if (recursive) {
                                // Only simple files (kind 1) are searched for the same attribute.
                                if (currentFile.getKind() == 1) {
                                    processDependentURIs((CSSimpleFile)currentFile, ea,
                                                       client, dependencies, recursive);
                                }
                            }
                        }
                    } else {
                        // A path that resolves to no file is logged as a warning and skipped, and
                        // the loop continues with the next path.
                        if(mLogger.isWarnEnabled()) {
                            mLogger.warn("processDependentURIs: dependency does not exist: "+
                                          uri + ", for file: " +
                                          file.getVPath().toString());
                        }
                    }
                }
            }
            return dependencies;
        } catch ( CSException cse ) {
            // A CSException at any recursion depth aborts the whole run.
            throw new RuntimeException( "Error while communicating with " +
                                        "TeamSite: "+cse.getMessage(), cse );
        }
    }

    public String getPathDelimiter() {
        return mPathDelimiter;
    }
    public void setPathDelimiter( String delim ) {
        mPathDelimiter = delim;
    }
    public List getExtendedAttributes() {
        return mExtendedAttributes;
    }
    public void setExtendedAttributes( List attributes ) {
        mExtendedAttributes = attributes;
    }
    public boolean isRecursive() {
        return mRecursive;
    }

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
