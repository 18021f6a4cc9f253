/*
 * Builds LSCS deployments in one of two ways: from a descriptor, files and an instance, or by
 * copying an existing deployment through the first factory and then carrying over the rest of its
 * state.
 */
package com.melvaza.livesite.lscs.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.lscs.impl.LSCSDeploymentDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LSCSDeploymentImpl extends AbstractLSCSDeployment {

	private static final long serialVersionUID = 1L;
	
	public static LSCSDeploymentImpl create(LSCSDeploymentDescriptor descriptor, Collection<CSFile> files,
			String instance) {
		LSCSDeploymentImpl lscs= new LSCSDeploymentImpl();
		// The name always comes from the descriptor, so a copy ignores any other name set on its
		// source.
		lscs.setName(descriptor.getName());
		lscs.setFiles(files);
		lscs.setDescriptor(descriptor);
		lscs.setInstance(instance);
		return lscs;
	}

	public static LSCSDeploymentImpl create(LSCSDeploymentImpl deployment) {
		// The copy gets a new ArrayList rather than the source's collection, though both hold the
		// same CSFile objects.
		List<CSFile> files = new ArrayList<CSFile>();
		files.addAll(deployment.getFiles());
		// Throws ClassCastException if the source's descriptor is not an LSCSDeploymentDescriptor.
		LSCSDeploymentImpl d = LSCSDeploymentImpl.create((LSCSDeploymentDescriptor) deployment.getDescriptor(),
				files,deployment.getInstance());
		d.setSimulation(deployment.isSimulation());
		d.setAsynchronous(deployment.isAsynchronous());
		d.setExternalTaskId(deployment.getExternalTaskId());
		d.setTargetEnvironment(deployment.getTargetEnvironment());
		d.setLastExecutionTime(deployment.getLastExecutionTime());
		return d;
	}

}
