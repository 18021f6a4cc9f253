package com.melvaza.livesite.opendeploy.impl;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.deployment.AbstractDeploymentServiceAdapter;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.impl.BaseDeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.deployment.model.DeploymentTarget;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.opendeploy.OpenDeployService;
import com.melvaza.livesite.opendeploy.model.OpenDeployment;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.filesys.PhantomNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This will create the Open Deployment and the associated Service Adapter
 */
public class OpenDeploymentServiceAdapter extends AbstractDeploymentServiceAdapter {
   public final static String DEFAULT_TARGET_NODE = "LiveSiteRuntime";
   public final static String FILELIST_SUFFIX = ".filelist";

   // this set contains the known internal parameter names associated with the
   // OpenDeployment type, since
   // all other context parameters are treated as custom parameters in
   // buildDeployment().
   protected static Set<String> mInternalParameters = new HashSet<String>();

   private OpenDeployService mOpenDeployService;
   private Map<String, List<DeploymentTarget>> mDeploymentTargetMap;
   private boolean mLscsEnable;
   private Set<String> mUnsupportedTargetNodes;

   static {
      mInternalParameters.add("cacheArea");
      mInternalParameters.add("cacheFileList");
      mInternalParameters.add("fileList");
      mInternalParameters.add("area");
      mInternalParameters.add("areaFileSystemPath");
      mInternalParameters.add("target");
      mInternalParameters.add("targetNode");
      mInternalParameters.add("targetArea");
   }

   protected Deployment buildDeployment(DeploymentContext context, String targetNode, CSVPath areaVpath, List<CSFile> areaFiles,
         DeploymentDescriptor descriptor) {
      OpenDeployment deployment = null;

      // generates the instance name used in the names of the deployment's file lists
      String instance = generateInstance(context);

      deployment = OpenDeployment.create((OpenDeploymentDescriptor) descriptor, areaFiles, instance);
      deployment.setServiceAdapter(this); // set service adapter
      // Spaces in the deployment name become underscores. For example, name "My Site" and instance
      // "42" give "My_Site.42", the filelist "My_Site.42.filelist", the cache file
      // "cache.My_Site.42" and the cache filelist "cache.My_Site.42.filelist".
      String baseName = deployment.getName().replace(' ', '_') + "." + instance;
      String listFileName = baseName + FILELIST_SUFFIX;
      String cacheFileName = "cache." + baseName;
      String cacheFileListName = cacheFileName + FILELIST_SUFFIX;

      // add sites and pages as "cache" deployment, adding an extra file to the
      // filelist if no sites and pages
      Set<CSFile> auxFiles = new HashSet<CSFile>();
      Collection<CSFile> sitesAndPages = WorkflowUtils.filterSitesAndPages(deployment.getFiles());
      int siteAndPageCount = sitesAndPages.size();
      boolean shouldCreateEmptycacheFile = WorkflowUtils.isEmptyFileNeeded(deployment.getFiles());
      // write out the sites and pages to a file path with the pattern of
      // cache.{deployment-pattern}
      if (siteAndPageCount > 0 || shouldCreateEmptycacheFile) {
         File cacheFile = WorkflowUtils.createFileList(context, cacheFileName, sitesAndPages);
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("buildDeployments: deployment: " + deployment.getName() + ", wrote " + siteAndPageCount + " files to cache file: "
                  + cacheFile.getAbsolutePath());
         }
         // The cache filelist lists a single phantom entry whose vpath is the cache file's name,
         // not the sites and pages themselves.
         CSFile tmpFile = new PhantomNode(new CSVPath(cacheFileName));
         auxFiles.add(tmpFile);
         // Backslashes become '/' so that every path parameter uses forward slashes whatever the
         // platform.
         deployment.setParameter("cacheArea", cacheFile.getParentFile().getAbsolutePath().replace('\\', '/'));
      }

      // write out the deployment files to a file path with {deployment-pattern}.filelist
      File fileList = WorkflowUtils.createFileList(context, listFileName, deployment.getFiles());
      if (mLogger.isDebugEnabled()) {
         mLogger.debug("buildDeployments: deployment: " + deployment.getName() + ", wrote " + deployment.getFiles().size() + " files to filelist: "
               + fileList.getAbsolutePath());
      }

      // auxFiles is filled only in the cache branch above, so "cacheFileList" is set only together
      // with "cacheArea".
      if (!auxFiles.isEmpty()) {
         File auxFileList = WorkflowUtils.createFileList(context, cacheFileListName, auxFiles);
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("buildDeployments: deployment: " + deployment.getName() + ", wrote " + auxFiles.size() + " files to cache file list: "
                  + auxFileList.getAbsolutePath());
         }
         deployment.setParameter("cacheFileList", auxFileList.getAbsolutePath().replace('\\', '/'));
      }

      // add standard parameters
      deployment.setParameter("fileList", fileList.getAbsolutePath().replace('\\', '/'));
      String fileSystemAreaPath = VPathHelper.vpathToFileSystemPath(areaVpath.toString());
      deployment.setParameter("areaFileSystemPath", fileSystemAreaPath.replace('\\', '/'));
      deployment.setParameter("area", areaVpath.toString());

      // logs the parameters for debug info
      if (mLogger.isDebugEnabled()) {
         for(String paramKey : deployment.getParameterMap().keySet()) {
            mLogger.debug("buildDeployments: " + paramKey + " deployment param: " + deployment.getParameterMap().get(paramKey));
         }
         for(String paramKey : context.getCustomParameters().keySet()) {
            mLogger.debug("buildDeployments: " + paramKey + " context param: " + context.getCustomParameters().get(paramKey));
         }
      }

      // add the custom parameters, being sure to ignore internal parameter
      // names
      for(Map.Entry<String, String> customParameter : context.getCustomParameters().entrySet()) {
         if (!mInternalParameters.contains(customParameter.getKey())) {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("buildDeployment: adding custom parameter: " + customParameter.getKey() + ", value: " + customParameter.getValue());
            }
            deployment.setParameter(customParameter.getKey(), customParameter.getValue());
         }
      }
      return deployment;
   }

   /**
    * Builds the deployments, with one deployment created per unique
    * combination of target node, deployment target and area.
    * 
    * @param context - DeploymentContext
    * @return List of Deployments
    */
   @Override
   public List<Deployment> buildDeployments(DeploymentContext context) {
      List<Deployment> deployments = new ArrayList<Deployment>();
      Map<CSVPath, List<CSFile>> areaFileMap = null;

      Collection<String> targetNodes = context.getTargetNodes();
      Map<String, String> parameters = context.getCustomParameters();

      // With LSCS enabled, deployments are built only when the custom parameter "ParentDeployment"
      // is exactly "lscs."; if it is absent or holds any other value, an empty list is returned.
      if (isLscsEnable() && !"lscs.".equals(parameters.get("ParentDeployment"))) { return deployments; }

      //The WF variable containing the deployable.files list per deployment target
      Map<String, List<CSFile>> deploymentFileListMap = null;
      try {
         // if we don't have any target nodes to deploy to, we have no deployments to create
         if (targetNodes.size() > 0) {
            // for each known deployment type
            for(DeploymentDescriptor descriptor : context.getDescriptors()) {
               // if this adapter can handle the current deployment type
               if (canProcess(descriptor)) {
                  // The area grouping is computed once and reused for every descriptor this
                  // adapter can process.
                  if (areaFileMap == null) areaFileMap = WorkflowUtils.filterByArea(context.getFiles());
                  deploymentFileListMap = getDeploymentFileListMap(context);
                  // for each area that contains one or more of the selected files
                  for(CSVPath areaVpath : areaFileMap.keySet()) {
                     // for each of the targets for this deployment type
                     for(String node : targetNodes) {
                        // if the current target node is supported for this Service Adapter
                        if (!getUnsupportedTargetNodes().contains(node)) {
                           // Each deployment takes its files from the per-target list in
                           // deploymentFileListMap; areaFileMap only supplies the areas to match
                           // against, so the same target list can be deployed once for each
                           // matching area.
                           for(String deploymentTarget : deploymentFileListMap.keySet()) {
                              DeploymentTarget target = getDeploymentTarget(node, areaVpath.toString(), deploymentTarget);
                              if (target != null) {
                                 //get the deployment Target Information for the Files selected.
                                 mLogger.error("obtained target  " + target.getTargetNode() + "\n for" + areaVpath.toString());
                                 OpenDeployment deployment = (OpenDeployment) buildDeployment(context, node, areaVpath,
                                       deploymentFileListMap.get(deploymentTarget), descriptor);
                                 // targetNode and targetArea are set after buildDeployment, so
                                 // these values replace anything buildDeployment could have set
                                 // under those names.
                                 deployment.setParameter("targetNode", target.getTargetNode());
                                 deployment.setParameter("targetArea", target.getTargetDirectory());
                                 deployment.setTargetEnvironment(node);
                                 deployment.setExternalTaskId(context.getExternalTaskId());
                                 deployments.add(deployment);
                              } else {
                                 mLogger.warn("no target for " + areaVpath.toString());
                              }
                           }
                        }
                     }
                  }

                  // Process the Cross Branching Dependency
                  long extTaskId = context.getExternalTaskId();
                  CSTask task = context.getCSClient().getTask(new Long(extTaskId).intValue());
                  // Cross-branch deployments use the dependency files of each foreign area, while
                  // deploymentFileListMap supplies only the target names to match.
                  Map<CSArea, List<CSFile>> crossBranchFilesMap = WorkflowUtils.getCrossBranchAssetsDependencyMap(task.getWorkflow(),
                        context.getCSClient());
                  if (null != crossBranchFilesMap) {
                     for(CSArea area : crossBranchFilesMap.keySet()) {
                        for(String node : targetNodes) {
                           if (getUnsupportedTargetNodes().contains(node)) continue;
                           for(String deploymentTarget : deploymentFileListMap.keySet()) {
                              DeploymentTarget target = getDeploymentTarget(node, area.getVPath().toString(), deploymentTarget);
                              if (target != null) {
                                 OpenDeployment deployment = (OpenDeployment) buildDeployment(context, node, area.getVPath(),
                                       crossBranchFilesMap.get(area), descriptor);
                                 deployment.setParameter("targetNode", target.getTargetNode());
                                 deployment.setParameter("targetArea", target.getTargetDirectory());
                                 deployment.setTargetEnvironment(node);
                                 deployment.setExternalTaskId(context.getExternalTaskId());
                                 deployments.add(deployment);
                                 if (mLogger.isDebugEnabled()) {
                                    for(CSFile file : deployment.getFiles()) {
                                       mLogger.debug("buildDeployments: done creating, checking file list: " + file.getVPath().toString());
                                    }
                                 }

                              }
                           }
                        }
                     }
                  }
               } else {
                  // this is a paranoia clause
                  throw new IllegalArgumentException("This adapter cannot process deployments of type: " + descriptor.getDeploymentClass().getName());
               }
            }
         }
      } catch(CSException cse) {
         // CSException from task, workflow or file lookups is rethrown unchecked, so callers get
         // no partial list.
         throw new RuntimeException("Error in getting Deployment Target Information for the Files selected..", cse);
      }
      return deployments;

   }

   /**
    * Maps each deployment target name from the workflow variable "deployable.files" (JSON of name
    * to area-relative paths) to its files in the task's workarea. Optimost files found among the
    * selected or task files are appended to every target's list.
    */
   private Map<String, List<CSFile>> getDeploymentFileListMap(DeploymentContext context) throws CSException {

      Map<String, List<CSFile>> deploymentTargetFileMap = new HashMap<String, List<CSFile>>();
      Map<String, List> wfModelMap = new HashMap<String, List>();
      long extTaskId = context.getExternalTaskId();
      CSTask task = context.getCSClient().getTask(new Long(extTaskId).intValue());
      String jsonWF = WorkflowUtils.getLargeVariable("deployable.files", task.getWorkflow());

      // parse the deployable files per deployment target from the workflow variable
      JsonUtils.fromJson(jsonWF, wfModelMap);
      CSAreaRelativePath relativePaths[] = null;
      // use the selected files, or the task's files if none are selected
      if (context.getFiles() != null && context.getFiles().size() > 0) {
         Collection<CSFile> csFiles = context.getFiles();
         Iterator<CSFile> iterator = csFiles.iterator();
         List<CSAreaRelativePath> areaRaltivePaths = new ArrayList<CSAreaRelativePath>();
         while (iterator.hasNext()) {
            CSFile csFile = iterator.next();
            CSAreaRelativePath relpath = csFile.getVPath().getAreaRelativePath();
            areaRaltivePaths.add(relpath);
         }
         relativePaths = areaRaltivePaths.toArray(new CSAreaRelativePath[0]);
      } else {
         relativePaths = task.getFiles();
      }
      List optimostJSFileList = new ArrayList();
      //To get the list of Optimost files included in the files to deploy
      for(CSAreaRelativePath path : relativePaths) {
         // This is a plain substring test on the area-relative path, so the folder may appear
         // anywhere in it.
         if (path.toString().contains("iwov-resources/optimost/")) {
            optimostJSFileList.add(path);
         }
      }

      CSAreaRelativePath[] optimostJSFilePathArray = new CSAreaRelativePath[optimostJSFileList.size()];
      optimostJSFileList.toArray(optimostJSFilePathArray);

      // Every path is resolved against the task's area, which must be a workarea, whatever area
      // the selected files came from.
      CSWorkarea wa = (CSWorkarea) task.getArea();
      for(String deploymentTarget : wfModelMap.keySet()) {
         List<String> deploymentTargetFiles = wfModelMap.get(deploymentTarget);
         // For example, a target with 2 listed paths plus 1 Optimost file needs an array of 3.
         CSAreaRelativePath[] deployableFileRelPaths = new CSAreaRelativePath[deploymentTargetFiles.size() + optimostJSFilePathArray.length];
         int i = 0;
         for(String fileRelPath : deploymentTargetFiles) {
            deployableFileRelPaths[i++] = new CSAreaRelativePath(fileRelPath);
         }

         // Optimost paths are copied in after the target's own paths, starting at index i.
         System.arraycopy(optimostJSFilePathArray, 0, deployableFileRelPaths, i, optimostJSFilePathArray.length);
         CSFile fileArray[] = wa.getFiles(deployableFileRelPaths);
         deploymentTargetFileMap.put(deploymentTarget, Arrays.asList(fileArray));
      }

      return deploymentTargetFileMap;
   }

   /**
    * Determines if the descriptor's deployment class is OpenDeployment
    * 
    * @param desc - a deployment descriptor
    * @return true if a deployment of a supported type, false otherwise.
    */
   @Override
   public boolean canProcess(DeploymentDescriptor desc) {
      return OpenDeployment.class.equals(desc.getDeploymentClass());
   }

   @Override
   public ServiceResponse execute(Deployment deployment) {
      // The response is created up front so the catch block has one to fill in.
      BaseDeploymentServiceResponse response = new BaseDeploymentServiceResponse();
      try {
         // call the OpenDeploy client
         response = (BaseDeploymentServiceResponse) getOpenDeployService().startDeployment(deployment);
      } catch(Exception e) {
         response.addMessage("Caught " + e.getClass().getSimpleName() + " while executing deployment: " + deployment.toString() + ", error: "
               + e.getMessage());
         response.setStatusCode(ServiceResponse.ERROR);
         response.setDeployment(deployment);
      }
      return response;
   }

   /**
    * Gets the deployment target for a target environment whose filter patterns
    * match the given vpath and whose name matches the given deployment target name.
    * 
    * @param targetEnvironment
    * @param vpath
    * @param deploymentTargetName
    * @return the matching deployment target, or null if none matches.
    */
   protected DeploymentTarget getDeploymentTarget(String targetEnvironment, String vpath, String deploymentTargetName) {
      DeploymentTarget target = null;
      // get the list of deployment targets by destination node
      Map<String, List<DeploymentTarget>> targetMap = getDeploymentTargetMap();
      Collection<DeploymentTarget> targets = targetMap.get(targetEnvironment);
      if (targets != null) {
         for(DeploymentTarget currentTarget : targets) {
            // process each pattern until we find a match for the current VPath
            if (PatternWrapper.processPatterns(vpath, currentTarget.getFilterPatterns())) {
               if (deploymentTargetName.equals(currentTarget.getTargetName())) {
                  target = currentTarget;
                  if (mLogger.isDebugEnabled()) {
                     mLogger.debug("Deployment Target Obtained is : " + target.getTargetNode());
                  }
                  break; // Stop processing if the deployment target is obtained
               }
            }
         }
      } else {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("getRuntimeHome: no deployment targets found for node: " + targetEnvironment);
         }
      }
      return target;
   }

   /**
    * Returns a map of DeploymentTarget objects that specify the name,
    * directory and optional set of filter patterns that are used to identify
    * a target deployment directory.
    * @return Map of DeploymentTargets keyed by destination node
    */
   public Map<String, List<DeploymentTarget>> getDeploymentTargetMap() {
      return mDeploymentTargetMap;
   }

   /**
    * Gets the OpenDeploy service.
    * 
    * @return the OpenDeploy service
    */
   public OpenDeployService getOpenDeployService() {
      return mOpenDeployService;
   }

   /**
    * This set must be set before buildDeployments runs with target nodes, because it is read
    * without a null check.
    */
   public Set getUnsupportedTargetNodes() {
      return mUnsupportedTargetNodes;
   }

   public boolean isLscsEnable() {
      return mLscsEnable;
   }

   /**
    * Sets the DeploymentTarget info map.
    */
   public void setDeploymentTargetMap(Map<String, List<DeploymentTarget>> targetMap) {
      mDeploymentTargetMap = targetMap;
   }

   public void setOpenDeployService(OpenDeployService service) {
      mOpenDeployService = service;
   }

   public void setLscsEnable(boolean lscsEnable) {
      mLscsEnable = lscsEnable;
   }

   public void setUnsupportedTargetNodes(Set unsupportedTargetNodes) {
      mUnsupportedTargetNodes = unsupportedTargetNodes;
   }
}
