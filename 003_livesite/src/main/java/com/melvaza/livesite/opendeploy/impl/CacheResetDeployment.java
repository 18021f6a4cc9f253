/*
 * Deploys a set of files to each target node they belong to, through an injected OpenDeploy
 * service, descriptor and target directory. deployCacheFile groups the files by target node,
 * builds one Deployment per node against a single shared context, and starts each in turn. A
 * failed node is logged and makes the result false without stopping the other nodes. The three
 * setters must run before any deployment; getInstance returns the bean configured under
 * SPRING_BEAN_ID.
 */
package com.melvaza.livesite.opendeploy.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.deployment.DeploymentTargetManager;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.impl.BaseDeploymentContext;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.opendeploy.OpenDeployService;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Deploys cache files to the target nodes through the OpenDeploy service.
 */
public class CacheResetDeployment {
    public static final String SPRING_BEAN_ID = "teamsite.CacheResetDeployment";

    protected final Log   mLogger = LogFactory.getLog(getClass());
    private OpenDeployService mOpenDeploymentService;
    private OpenDeploymentDescriptor mOpenDeploymentDescriptor;
    private String mTargetDirectory;

    public static CacheResetDeployment getInstance(){
        return (CacheResetDeployment)WebApplicationContextUtils.getBean(SPRING_BEAN_ID);
    }

    /**
     * Dependency injection.
     * @param service
     */
    public void setOpenDeploymentService(OpenDeployService service) {
        mOpenDeploymentService = service;
    }


    /**
     * Dependency injection.
     * @param openDeploymentDescriptor
     */
    public void setOpenDeploymentDescriptor(OpenDeploymentDescriptor openDeploymentDescriptor) {
        mOpenDeploymentDescriptor = openDeploymentDescriptor;
    }


    /**
     * Dependency injection
     * @param targetDirectory
     */
    public void setTargetDirectory(String targetDirectory) {
        mTargetDirectory = targetDirectory;
    }


    public boolean isODAvailable()
    {
        // Requires the service to have been injected first.
        return mOpenDeploymentService.isServiceRunning();
    }


    /**
     * Deploys the given files to each of their target nodes.
     * @return false if any deployment failed
     */
    public boolean deployCacheFile(CSClient client, CSVPath areaVpath, List<CSFile> files) {
        // Starts true, so an empty file list with no target nodes reports success.
        boolean success = true;
        try {
            DeploymentTargetManager depTargetManager = new DeploymentTargetManager();
            // Keys are target node names; each value lists the files that go to that node.
            Map<String, List<CSFile>> deploymentFileListMap = depTargetManager.getDeploymentFileListMap(client, files, areaVpath, true);

            // One context, created with two empty lists, is reused for every node's deployment.
            DeploymentContext deploymentContext = new BaseDeploymentContext(client, new ArrayList(), new ArrayList());
            for (String targetNode : deploymentFileListMap.keySet()) {
                Deployment d = depTargetManager.buildDeployment(client, deploymentContext, mOpenDeploymentDescriptor, areaVpath, targetNode, mTargetDirectory, deploymentFileListMap.get(targetNode));

                ServiceResponse sr = mOpenDeploymentService.startDeployment(d);
                // Only the ERROR status counts as failure; for example, if files map to nodes A
                // and B and A errors, B is still deployed and the method returns false.
                if (sr.getStatusCode() == ServiceResponse.ERROR) {
                    // Puts the response's XML under a new document root so it can be logged as one
                    // string.
                    Element e = Dom4jUtils.newDocument().getRootElement();
                    e.add(sr.toElement());
                    mLogger.error(Dom4jUtils.toString(e));
                    success = false;
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining nodes, but deployments already started are not
            // undone.
            success = false;
            mLogger.error("failed to deploy cache file", e);
        }
        return success;
    }
}
