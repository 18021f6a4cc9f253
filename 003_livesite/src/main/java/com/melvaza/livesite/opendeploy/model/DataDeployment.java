/*
 * Builds DataDeployment objects from a data deployment descriptor, a file collection and an
 * instance name, and copies an existing one into a new object. The copy gets its own file list,
 * the same descriptor object and instance, and the source's target environment and last execution
 * time.
 */
package com.melvaza.livesite.opendeploy.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.opendeploy.impl.DataDeploymentDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataDeployment extends AbstractOpenDeployDeployment {

    private static final long serialVersionUID = 1L;

    public static DataDeployment create(DataDeploymentDescriptor descriptor, Collection<CSFile> files, String instance) {
        DataDeployment dd = new DataDeployment();
        dd.setName(descriptor.getName());
        dd.setFiles(files);
        dd.setDescriptor(descriptor);
        dd.setInstance(instance);

        return dd;
    }

    public static DataDeployment create(DataDeployment deployment) {
        List<CSFile> files = new ArrayList<CSFile>();
        files.addAll(deployment.getFiles());
        // The cast requires the source's descriptor to be a DataDeploymentDescriptor; any other
        // descriptor type throws ClassCastException.
        DataDeployment d = create((DataDeploymentDescriptor)deployment.getDescriptor(), files, deployment.getInstance());
        d.setTargetEnvironment(deployment.getTargetEnvironment());
        d.setLastExecutionTime(deployment.getLastExecutionTime());
        return d;
    }
}
