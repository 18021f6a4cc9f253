/*
 * Declares a configurable map from sets of regular expressions to sets of area-relative paths.
 * When a simple file's full vpath matches any pattern in a set, every existing file at that set's
 * paths in the file's area becomes a dependency. process checks for kind 1 and delegates to
 * getDependentFiles. getDependentFiles reads the map without a null check, so the map must be set
 * before process is called.
 */
package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilePatternDependencyProcessor 
    extends AbstractDependencyProcessor {
    
    protected final Log mLogger = LogFactory.getLog(getClass());
    /**
     * Keys are sets of patterns; each value holds paths relative to the area of the file being
     * processed.
     */
    private Map<Set<Pattern>, Set<String>> mFilePatternDependencyMap;

    public Set<CSFile> process( CSFile file, CSClient client ) {
        Set<CSFile> dependencies = new HashSet<CSFile>();
        try {
            // kind 1 is a simple file
            if (file.getKind() == 1) {
                // Files of any other kind give an empty set.
                dependencies.addAll(getDependentFiles(file, client));
            }
        } catch (CSException e ) {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
        
        return dependencies;
    }
    
    protected Set<CSFile> getDependentFiles(CSFile file, CSClient client ) throws CSException {
        Set<CSFile> dependencies = new HashSet<CSFile>();
        // Records the pattern sets that have already contributed. A set in which two patterns
        // match the same file then adds its paths only once, and the second match is only logged.
        Set<Set<Pattern>> usedPatternSet = new HashSet<Set<Pattern>>();
        // iterate over all the sets of patterns
        for(Set<Pattern> patternSet : mFilePatternDependencyMap.keySet()) {
            // iterate over the patterns in the set
            for(Pattern p : patternSet) {
                // if the current file matches the pattern
                if(p.matcher(file.getVPath().toString()).matches())  {
                    if(mLogger.isDebugEnabled()) {
                        mLogger.debug("getDependentFiles: file: "+file.getVPath()+" matches pattern: "+p.pattern());    
                    }
                    // skip sets whose dependent files have already been added
                    if(usedPatternSet.contains(patternSet)) {
                        if(mLogger.isDebugEnabled()) {
                            mLogger.debug("getDependentFiles: all dependent files have already been added for file: "+file.getVPath());    
                        }
                    } else {
                        // iterate over the area relative dependency paths
                        for(String areaRelativeFilePath : mFilePatternDependencyMap.get(patternSet)) {
                            // The dependency path is built as the area vpath text, then "/", then
                            // the configured path.
                            String absoluteFileVpath = file.getVPath().getArea().toString() + "/" + areaRelativeFilePath;
                            // construct the CSFile object
                            CSFile dependentFile = client.getFile(new CSVPath(absoluteFileVpath));
                            // check for existence (kind 3 is a hole)
                            if(dependentFile == null || dependentFile.getKind() == 3) {
                                if(mLogger.isDebugEnabled()) {
                                    mLogger.debug("getDependentFiles: dependency does not exist: "+absoluteFileVpath+". skipping dependency for file: "+file.getVPath().getPathNoServer().toString());
                                }
                            } else {
                                if(mLogger.isDebugEnabled()) {
                                    mLogger.debug("getDependentFiles: added dependency: "+dependentFile.getVPath().getPathNoServer().toString()+" for file: "+file.getVPath().getPathNoServer().toString());
                                }
                                if(!dependencies.contains(dependentFile)) {
                                    dependencies.add(dependentFile);
                                }
                            }
                        }
                        // The set is marked only after all its paths are handled, so later
                        // matching patterns in the same set take the logging branch above.
                        usedPatternSet.add(patternSet);
                    }
                    
            
                } 
            } // end iteration over regex patterns
        } // end iteration over sets of patterns
        return dependencies;
    }

    public Map<Set<Pattern>, Set<String>> getFilePatternDependencyMap() {
        return mFilePatternDependencyMap;
    }

    public void setFilePatternDependencyMap(
           Map<Set<Pattern>, Set<String>> map) {
        mFilePatternDependencyMap = map;
    }
}
