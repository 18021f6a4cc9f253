package com.melvaza.livesite.deployment;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSFile;

import java.util.Collection;
import java.util.Map;

/**
 * Interface describing the deployment context, which is the details of a
 * deployment including list of files to be deployed, target nodes and
 * deployment descriptors to be used during deployment.
 */
public interface DeploymentContext
{
    /**
     * Returns an ordered collection of target nodes identified by their URL.
     *
     * @return TargetNodes
     */
    Collection<String> getTargetNodes();

    /**
     * Adds a target node to the list of nodes targeted for deployment.
     *
     * @param url Node URL
     */
    void addTargetNode(String url);

    /**
     * Returns the associated CSClient to be used by the deployment service or any
     * dependant adapters.
     *
     * @return CSClient
     */
    CSClient getCSClient();

    /**
     * Returns the collection of CSFile instances the deployment service will
     * use as the source of the deployment process.
     *
     * @return Files
     */
    Collection<CSFile> getFiles();

    /**
     * Adds a new file to the collection of files contained in this context.
     *
     * @param file CSFile
     */
    void addFile(CSFile file);

    /**
     * Returns the collection of deployment descriptors the deployment service
     * should attempt to deploy.
     *
     * @return Descriptors
     */
    Collection<DeploymentDescriptor> getDescriptors();

    /**
     * Adds a new deployment descriptor to this context.
     *
     * @param descriptor DeploymentDescriptor
     */
    void addDescriptor(DeploymentDescriptor descriptor);

    /**
     * Returns the globally unique ID identifying this deployment execution.
     *
     * @return ExecID
     */
    String getExecutionId();

    /**
     * Determines whether this deployment is in simulation mode or not. In simulation
     * mode, no deployment shall be physically performed.
     *
     * @return True/false
     */
    boolean isSimulation();

    /**
     * Toggles the simulation mode for this deployment on or off.
     *
     * @param simulation Simulation flag
     */
    void setSimulation(boolean simulation);

    /**
     * Determines whether or not this deployment context is to be processed
     * asynchronously or returned as a synchronous result.
     *
     * @return true/false
     */
    boolean isAsynchronous();

    /**
     * Sets the asynchronous flag for this deployment context.
     *
     * @param asynchronous True for async, false for sync
     */
    void setAsynchronous(boolean asynchronous);

    /**
     * Sets the values of the custom parameters to use for the deployment.
     *
     * @param customParams Map<String,String>
     */
    void setCustomParameters(Map<String, String> customParams);

    /**
     * Returns the collection of custom parameters, if any, associated with
     * this deployment context.
     *
     * @return Custom params
     */
    Map<String, String> getCustomParameters();

    /**
     * Adds a name,value pair to the collection of custom parameters.
     *
     * @param name Parameter name
     * @param value Parameter value
     */
    void addCustomParameter(String name, String value);

    /**
     * Removes the custom parameter with the name given
     *
     * @param name Parameter name to remove
     * @return true if a parameter was removed
     */
    boolean removeCustomParameter(String name);

    /**
     * Returns a collection of all callbacks invoked during a deployment.
     *
     * @return Callbacks
     */
    Collection<DeploymentCallback> getCallbacks();

    /**
     * Adds a callback to this deployment context.
     *
     * @param callback DeploymentCallback
     */
    void addCallback(DeploymentCallback callback);

    /**
     * Removes callback
     *
     * @param callback Callback not to be invoked after being removed
     * @return True if the callback was removed, false otherwise
     */
    boolean removeCallback(DeploymentCallback callback);

    /**
     * Returns the task id of the external task, if any is associated with
     * this deployment context.
     *
     * @return Task id
     */
    long getExternalTaskId();

    /**
     * Returns the CSArea which the deployment context is working on.
     *
     * @return Area
     */
    CSArea getArea();

}
