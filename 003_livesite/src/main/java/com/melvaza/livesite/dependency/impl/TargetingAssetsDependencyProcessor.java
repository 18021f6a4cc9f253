package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;
import com.melvaza.livesite.dependency.targeting.TargetingDependencyUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds the targeted assets that have been previously associated as dependencies. This processor
 * uses a helper method to look up and return the parent targeted associations.
 *@see com.melvaza.livesite.dependency.targeting.TargetingDependencyUtils
 */
public class TargetingAssetsDependencyProcessor extends AbstractDependencyProcessor {
    private static final transient Log LOGGER = LogFactory.getLog(TargetingAssetsDependencyProcessor.class);
    /**
     * Find the dependent assets for targeted dependencies. The processing is delegated to the 
     * processDependencies method.
     *
     * @param csFile The file to find the dependencies for
     * @param client The CS Client 
     * @return A set containing the dependent targeted assets
     */
    public Set<CSFile> process(CSFile csFile, CSClient client) {
        // Any failure, including a non-simple file failing the cast, is logged. The set is still
        // returned, holding whatever was added before the failure.
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Finding targeted dependencies for "+csFile.getVPath().toString());
        }
        Set<CSFile> dependencies = new HashSet<CSFile>();
        try {
            processDependencies((CSSimpleFile)csFile,client,dependencies);
            
        } catch (Exception e) { // any error is logged, not rethrown
            LOGGER.error("Exception while processing targeted dependencies",e);
        }
        return dependencies;
    }
    
    /**
     * Find the target associations and add them as dependencies. The actual processing is delegated.
     * @param file The file to find targeted dependencies for
     * @param client The CS Client
     * @param dependencies the dependencies to add to
     */
    protected void processDependencies(CSSimpleFile file, CSClient client, Set<CSFile> dependencies) {
        // When processDependencies is called directly rather than through process, CSException
        // reaches the caller as a RuntimeException.
        try {
            List<CSFile>  targetedDependencies = TargetingDependencyUtils.getParentTargetedAssociations(client, file);
            dependencies.addAll(targetedDependencies);
        }catch(CSException ce){
            throw new RuntimeException("Error while procession targeting dependencies",ce);
        }
    }
}
