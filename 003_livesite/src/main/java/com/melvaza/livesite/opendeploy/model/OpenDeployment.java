/*
 * Describes a deployment that carries a target directory alongside the shared OpenDeploy flags,
 * with factories that build one from a descriptor and files or copy an existing one. The copy
 * takes a new file list and the source's instance, target directory and last execution time. The
 * simulation, asynchronous and external task settings are not copied, so the copy starts with
 * false, false and -1.
 */
package com.melvaza.livesite.opendeploy.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.opendeploy.impl.OpenDeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Domain object
 *
 */
public class OpenDeployment extends AbstractOpenDeployDeployment {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    /** Target directory for deployment files. */
    private String mTargetDirectory;

    /**
     * Getter for target directory for deployment files.
     * @return
     */
    public String getTargetDirectory() { return mTargetDirectory; }

    /**
     * Setter for target directory for deployment files.
     * @param directory
     */
    public void setTargetDirectory(String directory) { mTargetDirectory = directory; }

    public static OpenDeployment create(OpenDeploymentDescriptor descriptor, List<CSFile> files) {
        // Passes a null instance, so the deployment is built with no instance set.
        return create(descriptor, files, null);
    }

    public static OpenDeployment create(OpenDeploymentDescriptor descriptor, List<CSFile> files, String instance) {
        OpenDeployment od = new OpenDeployment();
        od.setName(descriptor.getName());
        od.setFiles(files);
        od.setDescriptor(descriptor);
        od.setInstance(instance);

        return od;
    }

    public static OpenDeployment create(OpenDeployment deployment) {
        List<CSFile> files = new ArrayList<CSFile>();
        files.addAll(deployment.getFiles());
        // The cast requires the source's descriptor to be an OpenDeploymentDescriptor; any other
        // descriptor type throws ClassCastException.
        OpenDeployment od = create((OpenDeploymentDescriptor)deployment.getDescriptor(), files, deployment.getInstance());
        od.mTargetDirectory = deployment.getTargetDirectory();
        od.mLastExecutionTime = deployment.getLastExecutionTime();
        return od;
    }
}
