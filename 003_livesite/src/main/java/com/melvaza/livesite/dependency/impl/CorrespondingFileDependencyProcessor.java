/*
 * For a simple file, returns a set holding its corresponding file as reported by
 * getCorrespondingFile. Any other kind of file, or a null corresponding file, gives an empty set.
 * A CSException is rethrown as a RuntimeException that carries the original message.
 */
package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;

import java.util.HashSet;
import java.util.Set;

public class CorrespondingFileDependencyProcessor 
    extends AbstractDependencyProcessor {

    /**
     * @see DependencyProcessor#process(com.melvaza.cssdk.filesys.CSFile,com.melvaza.cssdk.common.CSClient)
     */
    public Set process( CSFile file, CSClient client ) {
        Set dependencies = new HashSet();
        
        // Only CSSimpleFile instances are looked up; directories and other kinds return the empty
        // set.
        if(file instanceof CSSimpleFile) {
            try {
                CSFile corresponding;
                corresponding = file.getCorrespondingFile();
                if(corresponding != null) {
                    if(mLogger.isDebugEnabled()) {
                        // The log labels kind 3 as a hole and any other kind as a simple file.
                        mLogger.debug("process: found corresponding file: "
                                + corresponding.getVPath().toString()
                                + " of type: "+(corresponding.getKind() == 3 ? "hole" : "simplefile")
                                + " for source file: " + file.getVPath().toString());    
                    }
                    // The corresponding file is added whatever its kind, so a hole is also
                    // returned as a dependency.
                    dependencies.add(corresponding);
                }
            } catch(CSException cse) {
                throw new RuntimeException("Error while communicating with "
                                           + "TeamSite: " + cse.getMessage(), cse);
            }
        }
        return dependencies;
    }
}
