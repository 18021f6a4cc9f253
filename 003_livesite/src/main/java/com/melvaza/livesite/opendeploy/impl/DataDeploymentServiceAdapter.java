package com.melvaza.livesite.opendeploy.impl;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.opendeploy.model.DataDeployment;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds one DataDeployment per area and matching target node for every descriptor it can process.
 */
public class DataDeploymentServiceAdapter extends OpenDeploymentServiceAdapter {

    /**
     * When true, canProcess refuses every descriptor, so buildDeployments throws for the first
     * descriptor it sees.
     */
    private boolean mDisabled;




    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.opendeploy.OpenDeployServiceAdapter#canProcess(com.melvaza.livesite.deployment.DeploymentDescriptor)
     */
    @Override
    public boolean canProcess(DeploymentDescriptor desc) {
        if (!mDisabled) {
            // isAssignableFrom also accepts subclasses of DataDeployment.
            return DataDeployment.class.isAssignableFrom(desc.getDeploymentClass());
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("canProcess: this adapter is currently disabled; unable to process deployment descriptor: " +
                        desc.toString());
            }
            return false;
        }
    }


    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.opendeploy.OpenDeployServiceAdapter#buildDeployments(com.melvaza.livesite.deployment.DeploymentContext)
     */
    @Override
    public List<Deployment> buildDeployments(DeploymentContext context) {
        List<Deployment> deployments = new ArrayList<Deployment>();

        // Built at most once, on the first processable descriptor, and reused for all later
        // descriptors.
        Map<CSVPath, List<CSFile>> areaFileMap = null;

        Collection<String> targetNodes = context.getTargetNodes();

        // With no target nodes the result is an empty list, and descriptors are not checked at
        // all.
        if (targetNodes.size() > 0) {

            // Build deployment objects for each deployment descriptor.
            for (DeploymentDescriptor descriptor : context.getDescriptors()) {

                // Make sure that this service adapter can process this type of deployment.
                if (canProcess(descriptor)) {
                    // Break down the files by area and build a deployment for each area.
                    if (areaFileMap == null) {
                        // Get all the area VPaths for the workarea.
                        areaFileMap = WorkflowUtils.filterByArea(context.getFiles());
                    }

                    // Go through each area build all deployments.
                    for (CSVPath areaVpath : areaFileMap.keySet()) {
                        List<CSFile> areaFiles = areaFileMap.get(areaVpath);

                        int count = areaFiles.size();
                        // Areas without files produce no deployment.
                        if (count > 0) {
                            // Now build deployments for each target node.
                            DataDeployment deployment = null;
                            for (String node : targetNodes) {

                                // Make sure the descriptor is configured for this target node.
                                List descriptorTargetNodes = ((DataDeploymentDescriptor) descriptor).getTargetNodes();
                                // An empty descriptor list matches every node. The cast requires
                                // every processable descriptor to be a DataDeploymentDescriptor.
                                if ((descriptorTargetNodes.size() == 0) || descriptorTargetNodes.contains(node)) {
                                    // The first target node builds the deployment; later nodes get a copy of it
                                    // with a new instance.
                                    if (deployment == null) {
                                        // Only the first matching node calls buildDeployment, so
                                        // one file list file is written per area and shared by the
                                        // copies.
                                        deployment = (DataDeployment) buildDeployment(context, node, areaVpath,
                                                areaFiles, descriptor);
                                    } else {
                                        // The copy starts from the previous node's deployment, so
                                        // the "target" and node values below must be reset on each
                                        // pass.
                                        deployment = DataDeployment.create(deployment);
                                        deployment.setInstance(generateInstance(context));
                                    }
                                    // For example, node "prod1" gives "livesite-prod1".
                                    deployment.setParameter("target", "livesite-" + node);
                                    deployment.setTargetEnvironment(node);

                                    // Now we can add any custom parameters.
                                    for (Map.Entry<String,String> customParameter : context.getCustomParameters().entrySet()) {
                                        // But check to make sure that we are not overwriting an internal parameter.
                                        if (! mInternalParameters.contains(customParameter.getKey())) {
                                            if (mLogger.isDebugEnabled()) {
                                                mLogger.debug("buildDeployments: adding custom parameter: " +
                                                        customParameter.getKey() +
                                                        ", value: " +
                                                        customParameter.getValue());
                                            }

                                            // Custom parameters are applied last, but names in
                                            // mInternalParameters are skipped silently, so they
                                            // cannot replace internal values.
                                            deployment.setParameter(customParameter.getKey(), customParameter.getValue());
                                        }
                                    }
                                } else {
                                    if (mLogger.isDebugEnabled()) {
                                        mLogger.debug("buildDeployments: skipping target node: " + node +
                                                ", descriptor: " + descriptor + " is only configured for nodes: " +
                                                descriptorTargetNodes);
                                    }
                                    // Skips setting the task id and adding the deployment. The
                                    // previous deployment stays as the source for later copies.
                                    continue;
                                }

                                deployment.setExternalTaskId(context.getExternalTaskId());

                                // Add the deployment.
                                deployments.add(deployment);
                            }
                        } else {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("buildDeployments: deployment: " + descriptor.getName() +
                                        ", no files found " +
                                        "for area: " + areaVpath.toString() +
                                        ", skipping deployment.");
                            }
                        }
                    }
                } else {
                    // Deployments already built for earlier descriptors are discarded with this
                    // exception.
                    throw new IllegalArgumentException(
                            "This adapter cannot process deployments of type: " +
                                    descriptor.getDeploymentClass().getName()
                    );
                }
            }
        }

        return deployments;
    }




    @Override
    protected Deployment buildDeployment(DeploymentContext context, String targetNode, CSVPath areaVpath,
            List<CSFile> areaFiles, DeploymentDescriptor descriptor) {
        DataDeployment deployment = null;
        
        // The same instance value is part of the file list name, tying the list file to this
        // deployment.
        String instance = generateInstance(context);

        // Create a deployment object for the area files.
        deployment = DataDeployment.create(
                (DataDeploymentDescriptor) descriptor, areaFiles, instance
        );
        deployment.setServiceAdapter(this);
        
        // Only spaces are replaced. For example, name "My Site" with instance "42" gives
        // "My_Site.42" and the file "My_Site.42.filelist".
        String baseName = deployment.getName().replace(' ', '_') + '.' + instance;
        
        String listFileName = baseName + ".filelist";
        // Sorts a copy so the deployment's own file order is unchanged. Collections.sort is
        // stable, so files keep their relative order within each group.
        List<CSFile> sortedFiles = new LinkedList<CSFile>(deployment.getFiles());

        // Sort the list of files, putting holes first. File "holes" are pseudo files that
        // represent deleted files. We put deletes first so that if the same filesystem path is
        // deleted and then added back, we don't get rid of the newly added file.
        Collections.sort(sortedFiles, new HoleFirstFileComparator());
        
        File fileList = WorkflowUtils.createFileList(context, listFileName, sortedFiles);

        String areaFileSystemPath = VPathHelper.vpathToFileSystemPath(areaVpath.toString());

        deployment.setParameter("iwdd", deployment.getName());
        deployment.setParameter("area", areaVpath.toString());

        // For example, "C:\a\b" becomes "C:/a/b".
        deployment.setParameter("areaFileSystemPath", areaFileSystemPath.replace('\\', '/'));
        deployment.setParameter("fileList", fileList.getAbsolutePath());
        deployment.setParameter("user", context.getCSClient().getCurrentUser().getName());

        if (mLogger.isDebugEnabled()) {
            // Only getCanonicalPath can throw here. The error is logged and the deployment is
            // still returned.
            try {
            mLogger.debug("buildDeployments: building deployment for area: " + areaVpath +
                    ", file count: " + areaFiles.size() +
                    ", filelist: " + fileList.getCanonicalPath());
            } catch (IOException e) {
                mLogger.error("Caught IOException, message: " + e.getMessage(), e);
            }
        }
        return deployment;
    }


    public boolean isDisabled() {
        return mDisabled;
    }


    public void setDisabled(boolean flag) {
        mDisabled = flag;
    }

    // ==== Helper classes ====

    /**
     * Helper class to sort the "hole-first" i.e. the pseudo file objects that represent deletes get listed first. We do this
     * so that if a file is deleted and then added back, we do not remove from the filesystem the newly added file when
     * we process the "hole".
     */
    static class HoleFirstFileComparator implements Comparator {

        /**
         * Two holes or two non-holes compare equal, so the stable sort keeps their original order.
         */
        public int compare(Object obj1, Object obj2) {
            int ret = 0;
            CSFile file1 = (CSFile) obj1;
            CSFile file2 = (CSFile) obj2;
            try {
                // Kind 3 is a hole.
                if (file1.getKind() == 3) {
                    if (file2.getKind() != 3) {
                        ret = -1;
                    }
                } else if (file2.getKind() == 3) {
                    ret = 1;
                }
            } catch (CSException e) {
                // compare cannot throw a checked exception. The error escapes Collections.sort and
                // aborts buildDeployment.
                throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
            }
            return ret;
        }
    }

}
