/*
 * Read-only view of a deployment: its patterns, files, descriptor, parameters, instance, target
 * environment and last execution time; MutableDeployment adds the parameter setters.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.model.NamedModel;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A non-mutable deployment.
 */
public interface Deployment extends NamedModel
{
    /**
     * Untyped list; AbstractDeployment keeps PatternWrapper items in it.
     */
    List getPatternList();
    
    Collection<CSFile> getFiles();

    DeploymentDescriptor getDescriptor();

    Object getParameter(String key);

    Map<String, Object> getParameterMap();

    String getInstance();
    
    String getTargetEnvironment();
    
    Date getLastExecutionTime();
}
