package com.melvaza.livesite.lscs;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;

import java.util.Collection;

/**
 * Service that starts deployments through LSCS. The constants are parameter names that a
 * deployment carries.
 */
public interface LSCSService
{
    /** property name for the override manifest of the deployment */
    public static final String OVERRIDE_MANIFEST_FILE = "StartDeploy_OverrideManifest";

    /**property name for the deployment mode: "Normal", "Dependent", "Delta", "Delete" */
    public static final String DEPLOYMENT_MODE = "StartDeploy_DeploymentMode";

    /**property name for the deployment's configuration file (plc file) */
    public static final String DEPLOY_CONFIG_FILE = "StartDeploy_DeployConfigFile";

    /**property name for the deployment commit configuration file */
    public static final String COMMIT_CONFIG_FILE = "StartDeploy_CommitConfigFile";
    
    /**property name for the deployment rollback configuration file */
    public static final String ROLLBACK_CONFIG_FILE = "StartDeploy_RollBackConfigFile";

    /** use this constant as a parameter name for the deployment to retrieve file count */
    public static final String FILE_COUNT = "FileCount";

    /**used as a parameter name for the CSClient if the OpenDeploy invoked by LSCS instead of OpenDeploy Servlet */
    public static final String CSCLIENT_NAME = "CSCLIENT";

    public static final String LSCS_PREFIX = "lscs.";
    
    /**
     * Same name the adapter sets on every deployment. It holds an empty string when no home is
     * configured.
     */
    public static final String LSCS_HOME = "lscs.home";    	
    
    public String getServiceDescription();

    public Collection<ServiceResponse> startDeployments(Collection<Deployment> deployments);

	/**
	 * The adapter calls this first, then deletes the deployment's per-instance commit config file.
	 */
	public ServiceResponse startDeployment(Deployment deployment);
	
	/**
	 * The adapter reads the commit template from this directory's conf folder and writes
	 * per-instance commit files there.
	 */
	public String getOdHome();
}
