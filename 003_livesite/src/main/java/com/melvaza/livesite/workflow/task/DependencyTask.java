package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.filesys.Spider;
import com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor;
import com.melvaza.livesite.dependency.DependencyProcessor;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.model.DeploymentAudit;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A headless Java web task that takes a task container, determines the
 * dependencies of the files therein and attaches the TeamSite files associated
 * to the task container.
 * 
 * The handleExecution sequence is generally as follows: <br/>
 * <ol>
 * <li>Process all files attached to the task, determining their dependencies
 * and accumulating them into a Set</li>
 * <li>Detach any files attached to the task no longer required (i.e. directory
 * attachments)</li>
 * <li>Attach the newly derived list of files to the task</li>
 * </ol>
 * 
 */
public class DependencyTask extends AbstractHeadlessWebTask {

    /**
     * Name of the workflow variable holding a comma-separated list of target node names. It is
     * read in processDirectory.
     */
    public static final String VAR_TARGET_NODES = "TargetNodes";

    /**
     * The list of processors to be consulted when processing the files attached
     * to the container to determine what files are required to make the
     * dependent list.
     */
    private List<DependencyProcessor> mDependencyProcessors;

    /**
     * Service object to access deployment audit table.
     */
    private DeploymentService mDeploymentService;

    /**
     * @see AbstractHeadlessWebTask#handleExecutionInternal(HeadlessUrlTaskContext)
     */
    @Override
    protected void handleExecutionInternal(HeadlessUrlTaskContext context) throws CSException {

        attachDependencies(context);
    }

    /**
     * Calculates the dependency files for the task container and attaches them
     * to the task container.
     * 
     */
    public void attachDependencies(TaskContext context) {

        CSClient client = context.getClient();
        CSTask task = context.getTask();

        try {

            // Get the list of files associated to the task
            Map<String, CSFile> originalTaskFiles = WorkflowUtils.getTaskFileMap(task, client);

            // Obtain the number of files for logging purposes
            int count = originalTaskFiles.size();

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("handleExecution: task file count: " + count);
            }

            /*
             * Process the list of files attached to this task. All the keys of
             * the dependency map are files that should be attached to the task.
             */
            Set<CSFile> filesToAttach = new HashSet<CSFile>();
            Map<CSFile, Set<CSFile>> dependencyMap = new HashMap<CSFile, Set<CSFile>>();
            // Only directories (kind 2) and simple files (kind 1) are processed. Other kinds
            // attached to the task yield no dependencies.
            for (Map.Entry<String, CSFile> current : originalTaskFiles.entrySet()) {
                CSFile currFile = current.getValue();
                // Seeding the map before processing is required: processDependencies looks up this
                // file's set and adds to it, and processDirectory treats map membership as
                // "already handled", so a file attached directly and also found under an attached
                // directory is processed only once.
                dependencyMap.put(currFile, new HashSet<CSFile>());
                // kind 2: directory, kind 1: simple file
                if (currFile.getKind() == 2) {
                    filesToAttach.addAll(processDirectory(context, dependencyMap, (CSDir) currFile));
                } else if (currFile.getKind() == 1) {
                    filesToAttach.addAll(processFile(context, dependencyMap, currFile));
                }
            }

            /*
             * Now we have a list of files we want to attach, we can calculate
             * the list of attached files we want to now detach from the task.
             * Attached directories are detached; other files directly attached
             * are kept.
             */
            Set<CSFile> filesToDetach = new HashSet<CSFile>();
            for (CSFile currFile : originalTaskFiles.values()) {
                // Every original file was put into the map above, so this test only separates by
                // kind. Directories (kind 2) are always detached and their derived contents
                // attached instead. Simple files and any other kind, such as holes, stay attached.
                if (dependencyMap.containsKey(currFile) && currFile.getKind() != 2) {
                    // File is already attached, no need to detach.
                    continue;
                }
                filesToDetach.add(currFile);
            }

            /*
             * Now we've calculated the list of additional dependencies the
             * files in the task are intended to reference, we can attach the
             * files to the task container.
             */

            detachFiles(context, filesToDetach);
            attachFiles(context, filesToAttach);

        }

        catch (CSException cse) {
            // Any TeamSite failure ends the whole run unchecked, with the cause kept. Nothing is
            // detached or attached if processing failed earlier.
            throw new RuntimeException("Error while communicating with TeamSite server: " + cse.getMessage(), cse);
        }

    }

    /**
     * Processes a hole found among the files of a job. Currently only the hole
     * is logged; no dependencies are derived for it.
     * 
     * @param context The task context, never <code>null</code>
     * @param dependencyMap Mapping of file to set of corresponding dependencies,
     *            never <code>null</code>
     * @param hole the hole, expects never to be <code>null</code>.
     * @return an empty list, never <code>null</code>
     */
    protected List<CSFile> processHole(TaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSHole hole)
            throws CSException {

        List<CSFile> filesToAdd = new ArrayList<CSFile>();

        CSAreaRelativePath relativePath = hole.getVPath().getAreaRelativePath();
        // A previous kind of 2 means the hole replaced a directory. It only affects the log text.
        boolean directoryHole = hole.getPreviousKind() == 2;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("processHole: processing a " + (directoryHole ? "directory" : "file") + " hole: "
                    + relativePath.toString());
        }

        // Always empty: a hole contributes no dependencies.
        return filesToAdd;
    }

    /**
     * Processes a directory contained in the live area. A spider is executed
     * across the directory tree and files are added as per the
     * {@link #processFile(TaskContext, Map, CSFile)} method.
     * 
     * @see #processFile(TaskContext, Map, CSFile)
     */
    protected List<CSFile> processDirectory(TaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSDir directory)
            throws CSException {

        // Set of files to add
        List<CSFile> filesToAdd = new ArrayList<CSFile>();

        // Create a helper to obtain whether we're dealing with a site directory
        VPathHelper vpathHelper = VPathHelper.getInstance();
        String directoryVPath = directory.getVPath().toString();

        String fileKind = null;
        boolean recurseThroughFiles = false;

        // Display the directory being processed
        CSAreaRelativePath relativePath = directory.getVPath().getAreaRelativePath();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("processDirectory: processing directory: " + relativePath.toString() + "]");
        }

        // Determine the target node(s)
        Collection<String> targetNodes = null;
        String targetNodesString = WorkflowUtils.findVariable(context.getTask(), VAR_TARGET_NODES);
        // An unset or blank variable leaves targetNodes null, and then no template is added by the
        // spider. The value is split on commas and the names are trimmed: "dev,prod" and
        // "dev, prod" both give ["dev", "prod"].
        if (targetNodesString != null && !"".equals(targetNodesString.trim())) {
            targetNodes = new ArrayList<String>(5);
            targetNodes.addAll(Arrays.asList(targetNodesString.trim().split("\\s*,\\s*")));
        }

        // Create the spider and process the directory tree - this is the
        // major performance consumer of this task
        DirectoryDependencySpiderProcessor proc = new DirectoryDependencySpiderProcessor(getDeploymentService(),
                targetNodes);
        Spider spider = new Spider(context.getClient(), directory, 4, proc);

        long start = System.currentTimeMillis();
        spider.run();
        long end = System.currentTimeMillis();

        // The file list attached to the workflow / task
        Set<CSFile> files = proc.getFiles();

        // The extra query runs only for directories outside a site. Inside a site, only what the
        // spider collected is used.
        if (!vpathHelper.isInSite(directoryVPath)) {

            // We have to determine whether we're dealing with a site dir, since
            // we don't know at the time of spidering.
            if (VPathHelper.getInstance().isSitesDir(directoryVPath)) {
                // The kind constraint compares against the string form, "2" or "1".
                fileKind = String.valueOf(2);
            } else {
                fileKind = String.valueOf(1);
                recurseThroughFiles = true;
            }

            // Query the directory for the files of the wanted kind, using the
            // filtering capability of the query to exclude other files.

            CSSelector attributeSelector = new CSSelector(null);
            CSSelectorAttribute vpathSelector = new CSSelectorAttribute("vpath", null, null, -1);
            attributeSelector.addAttribute(vpathSelector);

            CSComparisonConstraint fileKindConstraint = new CSComparisonConstraint("kind", null, null, null, null,
                    CSOperator.EQUALS, fileKind);

            CSQuery csQuery = new CSQuery(attributeSelector, fileKindConstraint, null);

            CSIterator directoryIterator = directory.getFiles(csQuery.toString(), 0, -1,
                    recurseThroughFiles);

            while (directoryIterator.hasNext()) {
                CSFile siteDir = (CSFile) directoryIterator.next();
                if (recurseThroughFiles) {
                    files.add(siteDir);
                } else {
                    filesToAdd.add(siteDir);
                }
            }
        }

        // Obtain the number of files for logging purposes
        int count = files.size();

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("processDirectory: found " + count + " candidate dependencies associated with job files in "
                    + (end - start) + "ms.");
        }

        /*
         * Add all the simple files found during traversal and process their
         * dependencies.
         */

        for (CSFile file : files) {
            // Only simple files not yet in the map are taken, so files already handled, such as
            // directly attached ones or ones seen under another directory, are neither added twice
            // nor reprocessed.
            if (file.getKind() == 1 && !dependencyMap.containsKey(file)) {
                // Add file to list of dependencies
                dependencyMap.put(file, new HashSet<CSFile>());
                filesToAdd.add(file);
                // kind 3: hole
                if (file.getKind() == 3) {
                    filesToAdd.addAll(processHole(context, dependencyMap, (CSHole) file));
                } else {
                    // Process the file
                    filesToAdd.addAll(processFile(context, dependencyMap, file));
                }
            }
        }

        // Now find the corresponding hole in the live area.
        CSFile correspondingFile = directory.getCorrespondingFile();
        // A null corresponding file, or one that is not a hole (kind 3), adds nothing. A hole is
        // attached as it is, without processing.
        if (correspondingFile != null && correspondingFile.getKind() == 3) {
            filesToAdd.add(correspondingFile);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("processDirectory: found corresponding hole dependency: "
                        + correspondingFile.getVPath() + " for directory: " + directory.getVPath());
            }
        }

        return filesToAdd;
    }

    /**
     * Processes a single file. All file types use the same method of
     * processing.
     * 
     * @see #processDirectory(TaskContext, Map, CSDir)
     */
    protected Collection<CSFile> processFile(TaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSFile file)
            throws CSException {

        // Set of files to add
        Collection<CSFile> filesToAdd = new ArrayList<CSFile>();

        // Collect the dependencies from all of the processors
        filesToAdd.addAll(processDependencies(context, dependencyMap, file));

        return filesToAdd;
    }

    /**
     * Processes dependency for supplied file.
     * 
     * @param context the task context
     * @param dependencyMap mapping of file to set of its dependencies
     * @param file the file to process
     * @return the newly found dependencies
     * @throws CSException for any communication issues with TeamSite.
     */
    public Collection<CSFile> processDependencies(TaskContext context, Map<CSFile, Set<CSFile>> dependencyMap,
            CSFile file) throws CSException {

        // Set of files to add
        Collection<CSFile> filesToAdd = new ArrayList<CSFile>();
        CSClient client = context.getClient();
        // The file must already be a key of dependencyMap, since the set fetched here is read and
        // added to below. Every caller in this class puts the file into the map before calling.
        Set<CSFile> dependencies = dependencyMap.get(file);

        // Display the file being processed
        CSAreaRelativePath relativePath = file.getVPath().getAreaRelativePath();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("processDependencies: processing file: " + relativePath.toString());
        }

        // Process dependencies
        for (DependencyProcessor proc : getDependencyProcessors()) {
            if (proc.canProcess(file, client)) {
                Set<CSFile> tmp = proc.process(file, client);

                // Duplicates are dropped only against this file's own set. The same dependency
                // found for two different files is returned twice, and the caller's HashSet
                // collapses it.
                for (CSFile currentFile : tmp) {
                    if (!dependencies.contains(currentFile)) {
                        CSAreaRelativePath currentRelativePath = currentFile.getVPath().getAreaRelativePath();
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("processDependencies: adding dependency: "
                                    + currentRelativePath.toString());
                        }

                        // Collect the dependency both in the overall file list
                        // and in the per-file dependency list.
                        filesToAdd.add(currentFile);
                        dependencies.add(currentFile);
                    }
                }
            }
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("processDependencies: processing complete, found " + filesToAdd.size()
                    + " dependencies for file: " + relativePath.toString());
        }

        return filesToAdd;
    }

    /**
     * Builds up the list of those files which are in the given area.
     * 
     * @param area area reference
     * @param files files to filter
     * @return list of files in an area
     * @throws CSException for any communication issues with TeamSite.
     */
    private List<CSFile> buildAreaFileList(CSArea area, Collection<CSFile> files) throws CSException {
        List<CSFile> fileList = new ArrayList<CSFile>();
        for (CSFile file : files) {
            if (file.getArea().getVPath().equals(area.getVPath())) {
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Attaches the specified files to the task container.
     * 
     * Only files in the task's area are attached. Files from other areas are
     * grouped by area and stored as the cross branch dependency map of the
     * workflow.
     */
    public Collection<CSFile> attachFiles(TaskContext context, Collection<CSFile> files) throws CSException {

        // Holds only files whose attach status reported success.
        Set<CSFile> attached = new HashSet<CSFile>(files.size());

        // We need a lookup for determining the files that failed to attach as
        // the task's attachFiles() method returns CSPathStatus[] rather than
        // CSFile objects
        Map<CSAreaRelativePath, CSFile> helper = new HashMap<CSAreaRelativePath, CSFile>();

        Map<CSArea, List<CSFile>> crossBranchFiles = new HashMap<CSArea, List<CSFile>>();

        // We will only ever attach files that are relative to the current
        // transaction area, so filter the entire file list down to the dependent
        // files for that area.
        for (CSFile file : files) {
            // Transaction area check to filter out the files where branch area
            // doesn't match the task's area
            if (file.getArea().getVPath().equals(context.getTask().getArea().getVPath())) {
                helper.put(file.getVPath().getAreaRelativePath(), file);
            } else {
                // Add the area if it isn't collected yet
                CSArea currentFileArea = file.getArea();
                // Each foreign area's list is built once, by rescanning the whole input, when the
                // first file of that area is met. Later files of the same area are already in that
                // list.
                if (!crossBranchFiles.containsKey(currentFileArea)) {
                    crossBranchFiles.put(currentFileArea, buildAreaFileList(currentFileArea, files));
                }
            }
        }
        // Initializes the current transaction cross branch dependency map
        if (!crossBranchFiles.isEmpty()) {
            // The workflow's cross-branch map is set only when at least one file lies outside the
            // task's area.
            WorkflowUtils.setCrossBranchAssetsDependencyMap(crossBranchFiles, context.getTask().getWorkflow());
        }
        // Copy all of the area relative paths into an array for the CSSDK
        CSAreaRelativePath[] paths = new CSAreaRelativePath[helper.size()];
        Iterator<Map.Entry<CSAreaRelativePath, CSFile>> itr = helper.entrySet().iterator();
        for (int i = 0; i < paths.length; i++) {
            paths[i] = (itr.next()).getKey();
        }

        // Attach the files to the task container
        if (paths.length > 0) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("handleExecution: attaching " + paths.length + " files...");
            }
            // Attach files to the task and check the status result
            for (CSPathStatus status : context.getTask().attachFiles(paths)) {
                // Status code 0 means the path was attached. The path maps back to its CSFile
                // through the helper. Failures are only logged, so the returned set holds only the
                // successes.
                if (status.getPrimaryStatusCode() == 0) {
                    attached.add(helper.get(status.getAreaRelativePath()));
                } else {
                    if (mLogger.isErrorEnabled()) {
                        mLogger.error("attachFiles: could not attach file: "
                                + status.getAreaRelativePath().toString() + ", reason: " + status.getStatusMessage());
                    }
                }
            }

            if (attached.size() == files.size()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("handleExecution: successfully attached files to task id: "
                            + context.getTask().getId());
                }
            } else if (mLogger.isErrorEnabled()) {
                mLogger.error("attachFiles: one or more files could not be attached from task id: "
                        + context.getTask().getId());
            }
        }
        return attached;
    }

    /**
     * Detaches the specified files from the task container.
     */
    public Collection<CSFile> detachFiles(TaskContext context, Collection<CSFile> files) throws CSException {

        Set<CSFile> detached = new HashSet<CSFile>(files.size());

        int count = files.size();

        // We need a lookup for determining the files that failed to detach
        // as the task's detachFiles() method returns CSPathStatus[] rather
        // than CSFile objects
        Map<CSAreaRelativePath, CSFile> helper = new HashMap<CSAreaRelativePath, CSFile>();

        // CSAreaRelativePath uniquely identifies a CSFile in a set of files
        // sharing the same area.
        CSAreaRelativePath[] paths = new CSAreaRelativePath[count];
        int i = 0;
        for (CSFile file : files) {
            CSAreaRelativePath path = file.getVPath().getAreaRelativePath();
            paths[i++] = path;
            helper.put(path, file);
        }

        // Detach the files from the task container
        if (paths.length > 0) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("handleExecution: detaching " + paths.length + " files...");
            }
            // Detach files from the task and check the status result
            for (CSPathStatus status : context.getTask().detachFiles(paths)) {
                // As with attaching, code 0 is success. Failures are logged and simply left out of
                // the returned set.
                if (status.getPrimaryStatusCode() == 0) {
                    detached.add(helper.get(status.getAreaRelativePath()));
                } else {
                    if (mLogger.isErrorEnabled()) {
                        mLogger.error("detachFiles: could not detach file: "
                                + status.getAreaRelativePath().toString() + ", reason: " + status.getStatusMessage());
                    }
                }
            }

            if (detached.size() == files.size()) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("handleExecution: successfully detached files to task id: "
                            + context.getTask().getId());
                }
            } else if (mLogger.isErrorEnabled()) {
                mLogger.error("detachFiles: one or more files could not be detached from task id: "
                        + context.getTask().getId());
            }
        }

        return detached;
    }

    /**
     * @return the list of dependency processors or <code>null</code> if none
     *         specified.
     */
    public List<DependencyProcessor> getDependencyProcessors() {
        return mDependencyProcessors;
    }

    /**
     * Sets the list of dependency processors the task will consult when working
     * out what to attach.
     * 
     * @param processors the processors to consult
     */
    public void setDependencyProcessors(List<DependencyProcessor> processors) {
        mDependencyProcessors = processors;
    }

    /**
     * Gets the deployment service for accessing the deployment audit table.
     * 
     * @return the mDeploymentService
     */
    public DeploymentService getDeploymentService() {
        return mDeploymentService;
    }

    /**
     * Sets deployment service for accessing the deployment audit table.
     * 
     * @param service the mDeploymentService to set
     */
    public void setDeploymentService(DeploymentService service) {
        mDeploymentService = service;
    }

    /**
     * Spider processor for processing a directory or set of files submitted for
     * deployment to a target environment.
     */
    public final static class DirectoryDependencySpiderProcessor implements SpiderProcessor {

        /**
         * The Log for this instance.
         */
        protected final Log mLogger = LogFactory.getLog(getClass());

        /**
         * A list of files that are candidate or known dependent files and
         * therefore may be chosen during the execution of
         * {@link #processFile(CSFile, Spider)}.
         */
        private Set<CSFile> mFiles = new HashSet<CSFile>();

        /**
         * The service to retrieve the deployment audit log entries from the
         * database.
         */
        private DeploymentService mDeploymentService;

        /**
         * The target nodes for this deployment, may be <code>null</code>.
         */
        private Collection<String> mTargetNodes;

        /**
         * Sets up a file processor with the necessary service layer to retrieve
         * deployment audit log entries and the target environments for which
         * this processor will perform file deployment logic.
         * 
         * @param service the deployment service, not validated.
         * @param targetNodes the target nodes, may be <code>null</code>.
         */
        public DirectoryDependencySpiderProcessor(DeploymentService service, Collection<String> targetNodes) {
            mDeploymentService = service;
            mTargetNodes = targetNodes;
        }

        /**
         * For a template (or a thumbnail in a templates directory) the file is
         * added if the deployment audit shows it needs deploying to one of the
         * target nodes. Any other simple file is added if it is locally
         * modified.
         * 
         * @param file the content file to consider.
         * @param spider the spider instance in play.
         * @throws CSException for any communication issues with TeamSite.
         */
        public void processFile(CSFile file, Spider spider) throws CSException {

            boolean add = false;
            CSSimpleFile simpleFile = null;

            // Directories and holes reaching the spider are ignored. Only simple files can be
            // collected.
            if (file.getKind() == 1) {

                simpleFile = (CSSimpleFile) file;

                CSExtendedAttribute livesiteTypeEA = simpleFile.getExtendedAttribute("TeamSite/LiveSite/Type");
                CSExtendedAttribute thumbnailTypeEA = simpleFile.getExtendedAttribute("TeamSite/ContentType");

                String eaValue = livesiteTypeEA == null ? null : livesiteTypeEA.getValue();

                String eaContentTypeValue = thumbnailTypeEA == null ? null : thumbnailTypeEA.getValue();
                // check if thumbnail belongs to templates directory
                boolean ifInTemplateDir = simpleFile.getVPath().getAreaRelativePath().toString().contains("/templates/");

                boolean ifThumbnail = eaContentTypeValue == null ? false : eaContentTypeValue
                        .equalsIgnoreCase("thumbnail");
                boolean ifTemplateThumbnail = ifInTemplateDir && ifThumbnail;

                // Templates (LiveSite type "template", ignoring case) and thumbnails under a
                // "/templates/" path are decided only by the deployment audit, never by
                // isModified. With no target nodes such a file is not added, even if it is
                // modified.
                if (null != eaValue
                        && (null == eaValue || eaValue.equalsIgnoreCase("template"))
                        || ifTemplateThumbnail) {
                    // Without target nodes nothing is added
                    if (this.mTargetNodes != null && mTargetNodes.size() > 0) {

                        // The loop stops at the first node that still needs the file, so the file
                        // is added at most once however many nodes are listed.
                        for (String env : mTargetNodes) {

                            add = processDeploymentAudit(simpleFile, env);
                            if (add) {
                                // The file needs deploying to this target
                                // node, so add the file
                                mFiles.add(file);
                                break;
                            }
                        }
                    }
                }
                // Otherwise simply check to see if the file is locally modified
                else if (file.isModified()) {

                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("processFile: adding modified file to job: "
                                + file.getVPath().getPathNoServer().toString());
                    }

                    mFiles.add(file);
                }

            }
        }

        /**
         * Queries the audit database for the last deployment of the specified
         * file to the target node. Returns true if there is no audit, no
         * deployment to the node, or the file was modified since the last
         * deployment to the node.
         * 
         * @param file file for which audit log needs to be queried
         * @param targetNode target node name that will deploy file
         * @return true if file needs to be deployed
         */
        protected boolean processDeploymentAudit(CSSimpleFile file, String targetNode) {

            boolean add = false;
            String currentVpath = file.getVPath().getPathNoServer().toString();

            // Fetch the deployment audit for the template
            DeploymentAudit audit = getDeploymentService().getDeploymentAudit(file);

            // No audit at all means the file is treated as never deployed, so it is added for
            // every node.
            if (audit == null) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("processDeploymentAudit: no deployment audit found for file: " + currentVpath
                            + ", adding to job.");
                }
                add = true;

            } else {
                // The audit is per file and holds one last execution time per node. A node missing
                // from it means the file was never deployed there.
                Date lastDeploymentTimeForNode = audit.getLastExecutionTime(targetNode);
                if (lastDeploymentTimeForNode != null) {

                    try {
                        // if the existing file was modified before last successful
                        // execution, skip the file
                        if (file.getContentModificationDate().after(lastDeploymentTimeForNode)) {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("processDeploymentAudit: file modified since last deployment to node: "
                                        + targetNode + ", vpath: " + currentVpath);
                            }
                            add = true;
                        }
                    } catch (CSException e) {
                        throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
                    }

                }
                // by default include in the deployment
                else {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("processDeploymentAudit: no deployments found for target node: " + targetNode
                                + ", file: " + currentVpath + ", adding to job.");
                    }
                    add = true;
                }

            }
            return add;
        }

        /**
         * Retrieves the files collected by this processor.
         * 
         * @return the set of files held internally.
         */
        public Set getFiles() {
            return mFiles;
        }

        /**
         * Sets the files of this spider.
         * 
         * @param dependentFiles the files to set
         */
        public void setFiles(Set dependentFiles) {
            // This replaces the set that getFiles returns, so any set taken from getFiles earlier
            // no longer receives files added afterwards.
            this.mFiles = dependentFiles;
        }

        /**
         * @return the mDeploymentService
         */
        public DeploymentService getDeploymentService() {
            return mDeploymentService;
        }

        /**
         * @param service the mDeploymentService to set
         */
        public void setDeploymentService(DeploymentService service) {
            mDeploymentService = service;
        }

        /**
         * @return the target nodes
         */
        public Collection<String> getTargetNodes() {
            return mTargetNodes;
        }

        /**
         * @param environments the target nodes to set
         */
        public void setTargetNodes(Collection<String> environments) {
            this.mTargetNodes = environments;
        }

    }

}
