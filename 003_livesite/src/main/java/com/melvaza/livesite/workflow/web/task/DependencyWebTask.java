package com.melvaza.livesite.workflow.web.task;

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
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.cssdk.filesys.SimpleFileProcessor;
import com.melvaza.livesite.common.cssdk.filesys.Spider;
import com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor;
import com.melvaza.livesite.dependency.DependencyProcessor;
import com.melvaza.livesite.deployment.DeploymentService;
import com.melvaza.livesite.deployment.model.DeploymentAudit;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.teamsite.filesys.PhantomNode;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * WebTask intended to intelligently determine the files to assign to an autoexecution task based
 * on various metrics.
 * 
 */
public class DependencyWebTask extends AbstractAjaxWebTask
{
    
    /**
     * The variable name used to store the input for the collection of Deployment Targets 
     * into the task metadata.
     */
    public static final String VAR_TARGET_NODES = "TargetNodes";
    
    /**
     * The collection of DependencyProcessor instances used to determine file dependencies
     */
    private List<DependencyProcessor> mDependencyProcessors;
    
    /**
     * Read by the spider processor when target nodes are given; a null service then fails at the
     * first audit lookup.
     */
    private DeploymentService mDeploymentService;
    
    /**
     * The primary method through which this WebTask traverses the TeamSite branch for
     * candidate dependencies, processes them, and attaches them to the job.
     */
    @SuppressWarnings("unchecked")
	public void attachDependencies(WebTaskContext context, 
                                   HttpServletRequest request, 
                                   HttpServletResponse response)
    {
        AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext) context;
        CSClient client = context.getClient();
        CSTask task = context.getTask();
        try
        {
	        // Get original file list from the task
        	Map<String, CSFile> originalTaskFiles = WorkflowUtils.getTaskFileMap(task, client);
	        
	        // The count is taken before any detach or attach, so it is the baseline for the
	        // FileCount attribute.
	        int count = originalTaskFiles.size();
	        if ( mLogger.isDebugEnabled() ) mLogger.debug("handleExecution: task file count: " + count);
	        	        
	        // Keep track of files to add to job
	        Set<CSFile> filesToAttach = new HashSet<CSFile>();
	        
	        // Keep a map of discovered dependencies
	        Map<CSFile, Set<CSFile>> dependencyMap = new HashMap<CSFile, Set<CSFile>>();
	        
	        // Process the set of incoming files, discover dependencies as needed, attach to job
	        for ( Iterator<Map.Entry<String, CSFile>> itr = originalTaskFiles.entrySet().iterator(); itr.hasNext(); )
	        {
	            Map.Entry<String, CSFile> current = itr.next();
	            CSFile currFile = current.getValue();
	            
	            // Save file with empty dependency set - avoid NPE while processing
                dependencyMap.put(currFile, new HashSet<CSFile>());
	            
	            // Kind 2 is a directory, kind 1 a simple file
	            if ( currFile.getKind() == 2 )
	            {
	                // Results from directories and files are gathered into one set, so a file
	                // reached from several originals is attached once.
	                filesToAttach.addAll(processDirectory(context, dependencyMap, (CSDir) currFile));
	            }
	            else if ( currFile.getKind() == 1 )
	            {
                    filesToAttach.addAll(processFile(context, dependencyMap, currFile));
	            }
	        }
	        
	        // Determine which files to remove from the job
	        Set<CSFile> filesToDetach = new HashSet<CSFile>();
	        for ( Iterator<CSFile> itr = originalTaskFiles.values().iterator(); itr.hasNext(); )
	        {
	            CSFile currFile = itr.next();
	            // Every original file was put in dependencyMap when the loop above started, so
	            // this test keeps only simple files. Directories and any other kinds are always
	            // detached, and their discovered contents take their place.
	            if ( dependencyMap.containsKey(currFile) && currFile.getKind() != 2 )
	            {
	                continue;
	            }
	            
	            filesToDetach.add(currFile);
	        }
	        
	        // Update task
	        Collection<CSFile> detached = detachFiles(context, filesToDetach);
	        // This runs after the detach above. If it throws, the detached files stay detached,
	        // and the CSException becomes a RuntimeException with no restore step.
	        Collection<CSFile> attached = attachFiles(context, filesToAttach);
	        
	        Document doc = ajaxContext.getResponseDocument();
            
	        // Count the files in the task after the update
	        int detachCount = detached.size();
	        int attachCount = attached.size();
	        // This is the original count adjusted by the successful detaches and attaches. For
	        // example, 5 original files with 1 directory detached and 3 files attached gives 5 - 1
	        // + 3 = 7. Cross-branch files are never in the attached set, so they are not counted.
	        int taskFileCount = (count - detachCount + attachCount);
	        
	        Element root = doc.getRootElement();
            Element fileListElement = root.addElement("Files");
            fileListElement.addAttribute("FileCount", Integer.toString(taskFileCount));
	        // Original files keep their entry. Only the successfully detached ones get a Status
	        // attribute; originals left in place have none.
	        for ( Iterator<CSFile> itr = originalTaskFiles.values().iterator(); itr.hasNext(); )
	        {
	            CSFile file = itr.next();
	            fileListElement.add(CSXmlUtils.toElement(file));
	            // add() appends, so the last node in content() is the element just built for this
	            // file. The Status attribute depends on that order.
	            Element fileElement = (Element) fileListElement.content().get(fileListElement.content().size() - 1);
	            if ( detached.contains(file) )
	            {
                    fileElement.addAttribute("Status", "detached");
	            }
	        }
	        
            // Newly attached files follow the originals, each marked "attached". Files that failed
            // to attach are only logged.
            for ( Iterator<CSFile> itr = attached.iterator(); itr.hasNext(); )
	        {
	            CSFile file = itr.next();
	            fileListElement.add(CSXmlUtils.toElement(file));
                Element fileElement = (Element) fileListElement.content().get(fileListElement.content().size() - 1);
                fileElement.addAttribute("Status", "attached");
	        }
        }
        catch ( CSException cse )
        {
            // TeamSite failures reach the caller unchecked, and no response document entries are
            // written for this request.
            throw new RuntimeException("Error while communicating with TeamSite server: " + cse.getMessage(), cse);
        }
        
    }
    
    /**
     * This method logs the specified hole; it currently adds no files.
     * 
     * @param context The WebTaskContext
     * @param dependencyMap The map of discovered dependencies
     * @param hole The CSHole to process
     * @return An empty list
     */
    protected List<CSFile> processHole(WebTaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSHole hole)
    throws CSException
    {
        List<CSFile> filesToAdd = new ArrayList<CSFile>();

        CSAreaRelativePath relativePath = hole.getVPath().getAreaRelativePath();
        // A previous kind of 2 means the hole was a directory; this only affects the log text.
        boolean directoryHole = hole.getPreviousKind() == 2;

        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug("processHole: processing a " + (directoryHole ? "directory" : "file") + " hole: " + relativePath.toString());
        }
        
        return filesToAdd;
    }
    
    protected List<CSFile> processDirectoryHole(WebTaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSHole hole)
    throws CSException
    {
        List<CSFile> filesToAdd = new ArrayList<CSFile>();

        // The staging path is built from the hole's branch, then STAGING, then the hole's
        // area-relative path. The directory's former contents are then looked up there.
        String stagingAreaPath = hole.getVPath().getBranch().toString() + "/STAGING/" + hole.getVPath().getAreaRelativePath().toString();
        CSFile stagingFile = context.getClient().getFile(new CSVPath(stagingAreaPath));
        // If staging has nothing at that path, or it is not a directory, no files are added.
        if ( stagingFile != null && 
                stagingFile.getKind() == 2 )
        {
            if ( mLogger.isDebugEnabled() )
            {
                mLogger.debug("processHole: found directory hole.");
            }
            
            CSDir dir = (CSDir) stagingFile;
            SimpleFileProcessor proc = new SimpleFileProcessor();
            Spider spider = new Spider(context.getClient(), dir, 4, proc);
            long start = System.currentTimeMillis();
            spider.run();
            long end = System.currentTimeMillis();
            
            CSSimpleFile[] files = proc.getFiles();
            int count = files.length;
            if ( mLogger.isDebugEnabled() )
            {
                mLogger.debug("processHole: found " + count + " deleted files in " + (end - start) + " ms.");
            }
            
            for ( int i = 0; i < count; i++ )
            {
                // Each staging file becomes a PhantomNode at the same relative path inside the
                // hole's own area. This stands for a file deleted with the directory.
                CSFile tmpHole = new PhantomNode(hole.getArea().getVPath().concat(files[i].getVPath().getAreaRelativePath().toString()));
                CSAreaRelativePath currRelativePath = tmpHole.getVPath().getAreaRelativePath();
                // The map check stops a deleted file already known from being added twice.
                if ( !dependencyMap.containsKey(tmpHole) )
                {
                    if ( mLogger.isDebugEnabled() )
                    {
                        mLogger.debug("processHole: added deleted file ( as a hole ) to dependency map: " + currRelativePath.toString());
                    }
                    
                    dependencyMap.put(tmpHole, new HashSet<CSFile>());
                    filesToAdd.add(tmpHole);
                }
            }
        }
        
        return filesToAdd;
    }
    
    /**
     * This method processes the specified directory for other files
     * 
     * @param context The WebTaskContext
     * @param dependencyMap The map of discovered dependencies
     * @param directory The CSDir
     * @throws CSException
     */
    @SuppressWarnings("unchecked")
	protected List<CSFile> processDirectory(WebTaskContext context, 
    								        Map<CSFile, Set<CSFile>> dependencyMap, 
    								        CSDir directory)
    throws CSException
    {
        List<CSFile> filesToAdd = new ArrayList<CSFile>();
        
        VPathHelper vpathHelper = VPathHelper.getInstance();
        String directoryVPath = directory.getVPath().toString();
        
        String fileKind = null;
        boolean recurseThroughFiles = false;
        CSAreaRelativePath relativePath = directory.getVPath().getAreaRelativePath();
        
        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug("processDirectory: processing directory: " + relativePath.toString() + "]");
        }
        
        Collection<String> targetNodes = null;
        String targetNodesString = WorkflowUtils.findVariable(context.getTask(), VAR_TARGET_NODES);
        // A missing, empty or whitespace-only TargetNodes value leaves targetNodes null, and the
        // spider then collects only modified files. Entries are split on commas, and spaces
        // around each entry are dropped. For example, "dev,prod" and "dev, prod" both give "dev"
        // and "prod".
        if ( targetNodesString != null && !"".equals(targetNodesString.trim()) )
        {
	        targetNodes = new ArrayList<String>(5);
	        targetNodes.addAll(Arrays.asList(targetNodesString.trim().split("\\s*,\\s*")));
        }
        
        // Process the current directory
		DirectoryDependencySpiderProcessor proc = new DirectoryDependencySpiderProcessor(getDeploymentService(),
		            																   targetNodes);
		Spider spider = new Spider(context.getClient(), directory, 4, proc);
		long start = System.currentTimeMillis();
        spider.run();
        long end = System.currentTimeMillis();
        
        Set<CSFile> files = proc.getFiles();
        
        // Outside of a site, also query the directory for files of a given kind
        if ( ! vpathHelper.isInSite(directoryVPath) )
        {
            if ( VPathHelper.getInstance().isSitesDir(directoryVPath) )
            {
                // Return the immediate child directories ( w/o recursing ) - could be sites or groups
                fileKind = String.valueOf(2);
            }
            else 
            {
                // Return site-level files ( and recurse through all children elements )
                fileKind = Integer.toString(1);
                recurseThroughFiles = true;
            }
            
            CSSelector attributeSelector = new CSSelector(null);
            attributeSelector.addAttribute(new CSSelectorAttribute("vpath", 
                                                                   null, null, 
                                                                   -1));
            CSComparisonConstraint fileKindConstraint = new CSComparisonConstraint("kind",
                                                                                   null, null, null, null,
                                                                                   CSOperator.EQUALS,
                                                                                   fileKind);
    		CSQuery csQuery = new CSQuery(attributeSelector, fileKindConstraint, null);
    		
    		CSIterator directoryIterator = directory.getFiles(csQuery.toString(), 0, -1, recurseThroughFiles);
            while ( directoryIterator.hasNext() )
            {
                CSFile siteDir = (CSFile) directoryIterator.next();
                if ( recurseThroughFiles )
                {
                    // files is the set held by the spider processor itself, so this adds to that
                    // set.
                    files.add(siteDir);
                }
                else
                {
                    filesToAdd.add(siteDir);
                }
            }
        }
        
        int count = files.size();
        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug("processDirectory: found " + count + " candidate dependencies associated with job files in " + (end - start) + "ms.");
        }
        
        // Only simple files not yet in the map are added. Their map entry is created before
        // dependency processing because processDependencies requires it. The map check also stops
        // the same file from being processed twice across several directories.
        for ( Iterator<CSFile> itr = files.iterator(); itr.hasNext(); )
        {
            CSFile file = itr.next();
            
            if ( file.getKind() == 1 )
            {
            	if ( ! dependencyMap.containsKey(file) )
            	{
                    dependencyMap.put(file, new HashSet<CSFile>());
            		filesToAdd.add(file);
            		
            		if ( file.getKind() == 3 )
                    {
            		    filesToAdd.addAll(processHole(context, dependencyMap, (CSHole) file));
                    }
            		else
            		{
                		filesToAdd.addAll(processFile(context, dependencyMap, file));
            		}
            	}
            }
        }
        
        // Kind 3 is a hole
        CSFile corresponding = directory.getCorrespondingFile();
        // A corresponding hole is added without a dependencyMap entry, so it is never run through
        // the dependency processors.
        if ( corresponding != null && corresponding.getKind() == 3 )
        {
            filesToAdd.add(corresponding);
            if ( mLogger.isDebugEnabled() )
            {
                mLogger.debug("processDirectory: found corresponding hole dependency: " + 
                              corresponding.getVPath() + " for directory: " + directory.getVPath());
            }
        }
        
        return filesToAdd;
    }
    
    /**
     * This method processes the specified file for other files
     * 
     * @param context The WebTaskContext
     * @param dependencyMap The map of discovered dependencies
     * @param file The CSFile
     * @throws CSException
     */
    @SuppressWarnings("unchecked")
	protected Collection<CSFile> processFile(WebTaskContext context, 
                                             Map<CSFile, Set<CSFile>> dependencyMap, 
                                             CSFile file)
    throws CSException
    {
        Collection<CSFile> filesToAdd = new ArrayList<CSFile>();

        filesToAdd.addAll(processDependencies(context, dependencyMap, file));

        return filesToAdd;
    }
    
	/**
	 * This method retrieves a list of files that any of the supported DependencyProcessors suggest
	 * are qualifying dependencies.
	 * 
	 * @param context The WebTaskContext
	 * @param dependencyMap The map of discovered dependencies
	 * @param file Current file
	 * @return The newly found dependencies of the file
	 * @throws CSException
	 */
	@SuppressWarnings("unchecked")
	public Collection<CSFile> processDependencies(WebTaskContext context, Map<CSFile, Set<CSFile>> dependencyMap, CSFile file)
	throws CSException
	{
		Collection<CSFile> filesToAdd = new ArrayList<CSFile>();
		
		CSClient client = context.getClient();
		
		// Precondition: the file must already be a key in dependencyMap. Otherwise dependencies is
		// null and the contains() call below throws a NullPointerException. Every caller puts an
		// empty set first for this reason.
		Set<CSFile> dependencies = dependencyMap.get(file);
		CSAreaRelativePath relativePath = file.getVPath().getAreaRelativePath();
		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug("processDependencies: processing file: " + relativePath.toString());
		}
		
		List<DependencyProcessor> processors = getDependencyProcessors();
		// Processors run in list order, and a dependency already recorded for this file is not
		// returned again. The returned dependencies are not processed themselves, so only one
		// level of dependencies is found per file. The processor list must be injected, or this
		// loop throws a NullPointerException.
		for ( Iterator<DependencyProcessor> itr = processors.iterator(); itr.hasNext(); )
		{
			DependencyProcessor proc = itr.next();
			if ( proc.canProcess(file, client) )
			{
				Set<CSFile> tmp = proc.process(file, client);
				for ( Iterator<CSFile> itrTmp = tmp.iterator(); itrTmp.hasNext(); )
				{
					CSFile currentFile = itrTmp.next();
					if ( ! dependencies.contains(currentFile) )
					{
						CSAreaRelativePath currentRelativePath = currentFile.getVPath().getAreaRelativePath();
						if ( mLogger.isDebugEnabled() )
						{
							mLogger.debug("processDependencies: adding dependency: " + currentRelativePath.toString());
						}
						filesToAdd.add(currentFile);
						dependencies.add(currentFile);
					}
				}
			}
		}
		
		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug("processDependencies: processing complete, found " + filesToAdd.size() + " dependencies for file: " + relativePath.toString());
		}
		
		return filesToAdd;
	}
	
	/**
	 * This method does the work in the WebTask of attaching the files retrieved and processed
	 * by the various supported DependencyProcessor instances.
	 * 
	 * @param context The WebTaskContext
	 * @param files The collection of new task files to be assigned to the job
	 * @throws CSException
	 */
	public Collection<CSFile> attachFiles(final WebTaskContext context, Collection<CSFile> files)
	throws CSException 
	{
		Set<CSFile> attached = new HashSet<CSFile>(files.size());
		
		Map<CSAreaRelativePath, CSFile> helper = new HashMap<CSAreaRelativePath, CSFile>();
		Map<CSArea, List<CSFile>> crossBranchFiles = new HashMap<CSArea, List<CSFile>>();
		for ( Iterator<CSFile> itr = files.iterator(); itr.hasNext(); )
		{
			CSFile file = itr.next();
            // Files in the task's own area are attached by area-relative path. Two such files with
            // the same relative path collapse to the last one seen. Files from other areas are not
            // attached; they are grouped by area and handed to the workflow as cross-branch
            // dependencies.
            if ( file.getArea().getVPath().equals(context.getTask().getArea().getVPath()) )
            {
        		helper.put(file.getVPath().getAreaRelativePath(), file);	
            }
            else 
            {
                CSArea currentFileArea = file.getArea();
                // This guard makes sure each distinct area's file list is built only once, even
                // though buildAreaFileList scans the whole input collection.
                if ( ! crossBranchFiles.containsKey(currentFileArea) )
                {
                    crossBranchFiles.put(currentFileArea, buildAreaFileList(currentFileArea, files));
                }
            }
		}
        
        if ( ! crossBranchFiles.isEmpty() )
        {
        	WorkflowUtils.setCrossBranchAssetsDependencyMap(crossBranchFiles, context.getTask().getWorkflow());
        }
		
		CSAreaRelativePath[] paths = new CSAreaRelativePath[helper.size()];
		Iterator<Map.Entry<CSAreaRelativePath, CSFile>> itr = helper.entrySet().iterator();
		// The iterator is advanced exactly helper.size() times, matching the array length.
		for ( int i = 0; i < paths.length; i++ )
		{
			Map.Entry<CSAreaRelativePath, CSFile> current = itr.next();
			paths[i] = current.getKey();
		}
		
		// With no same-area files, the task is not called and an empty set is returned.
		if ( paths.length > 0 )
		{
			if ( mLogger.isDebugEnabled() ) mLogger.debug("handleExecution: attaching " + paths.length + " files...");
	        
    		CSPathStatus[] statuses = context.getTask().attachFiles(paths);

    		for ( int i = 0; i < statuses.length; i++ )
    		{
    			CSPathStatus status = statuses[i];
   
    			int code = status.getPrimaryStatusCode();
    			// Only a primary status code of 0 counts as attached. The file is recovered from
    			// helper by the relative path reported in the status.
    			if ( code == 0 )
    			{
    				attached.add(helper.get(status.getAreaRelativePath()));
    			}
    			else if ( mLogger.isErrorEnabled() )
    			{
					mLogger.error("attachFiles: could not attach file: " + status.getAreaRelativePath().toString() + ", reason: " + status.getStatusMessage());
    			}
    		}
	        
	        if ( attached.size() == files.size() )
	        {
	            if ( mLogger.isDebugEnabled() ) mLogger.debug("handleExecution: successfully attached files to task id: " + context.getTask().getId());
	        }
	        else if ( mLogger.isErrorEnabled() )
	        {
                mLogger.error("attachFiles: one or more files could not be attached from task id: " + context.getTask().getId());
	        }
		}
		
		return attached;
	}
    
    private List<CSFile> buildAreaFileList(CSArea area, Collection<CSFile> files)
    throws CSException
    {
        List<CSFile> fileList = new ArrayList<CSFile>();
        
        for ( Iterator<CSFile> itr = files.iterator(); itr.hasNext(); )
        {
            CSFile file = itr.next();
            if ( file.getArea().getVPath().equals(area.getVPath()) )
            {
                fileList.add(file);
            }
        }
        
        return fileList;
    }
	
	/**
	 * This method detaches the specified files from the task.
	 * 
	 * @param context The WebTaskContext
	 * @param files The collection of task files to be removed from the job
	 * @throws CSException
	 */
	public Collection<CSFile> detachFiles(final WebTaskContext context, Collection<CSFile> files)
	throws CSException
	{
		Set<CSFile> detached = new HashSet<CSFile>(files.size());

		int count = files.size();
		
		Map<CSAreaRelativePath, CSFile> helper = new HashMap<CSAreaRelativePath, CSFile>();
		// Paths are sized to the input count and filled in iteration order, so every input file is
		// sent to detachFiles.
		CSAreaRelativePath[] paths = new CSAreaRelativePath[count];
		int i = 0;
		for ( Iterator<CSFile> itr = files.iterator(); itr.hasNext(); )
		{
			CSFile file = itr.next();
			CSAreaRelativePath path = file.getVPath().getAreaRelativePath();
			paths[i++] = path;
			helper.put(path, file);
		}
		
		if ( paths.length > 0 )
		{
			if ( mLogger.isDebugEnabled() ) mLogger.debug("handleExecution: detaching " + paths.length + " files...");
	        
    		CSPathStatus[] statuses = context.getTask().detachFiles(paths);

    		for ( i = 0; i < statuses.length; i++ )
    		{
    			CSPathStatus status = statuses[i];
   
    			int code = status.getPrimaryStatusCode();
    			// As in attachFiles, only a primary status code of 0 counts as detached. The file
    			// is mapped back through the relative path in the status.
    			if ( code == 0 )
    			{
    				detached.add(helper.get(status.getAreaRelativePath()));
    			}
    			else if ( mLogger.isErrorEnabled() )
    			{
					mLogger.error("detachFiles: could not detach file: " + status.getAreaRelativePath().toString() + ", reason: " + status.getStatusMessage());
    			}
    		}
	        
	        if ( detached.size() == files.size() )
	        {
	            if ( mLogger.isDebugEnabled() ) mLogger.debug("handleExecution: successfully detached files to task id: " + context.getTask().getId());
	        }
	        else if ( mLogger.isErrorEnabled() )
	        {
                mLogger.error("detachFiles: one or more files could not be detached from task id: " + context.getTask().getId());
	        }
		}
		
		return detached;
	}
	
	/**
	 * This method retrieves the collection of DependencyProcessor instances to inquire
	 * 
	 * @return The collection of DependencyProcessor instances
	 */
	public List<DependencyProcessor> getDependencyProcessors()
	{
		return mDependencyProcessors;
	}
	
	/**
	 * IoC injection point for a collection of DependencyProcessor instances
	 * 
	 * @param processors The collection of DependencyProcessor instances
	 */
	public void setDependencyProcessors(List<DependencyProcessor> processors)
	{
		mDependencyProcessors = processors;
	}
	
	/**
	 * Retrieves the DeploymentService interface implementation
	 * 
	 * @return The DeploymentService interface implementation
	 */
	public DeploymentService getDeploymentService()
	{
	    return mDeploymentService;
	}
	
	/**
	 * IoC injection point for a DeploymentService interface implementation.
	 * 
	 * @param service The DeploymentService interface implementation
	 */
	public void setDeploymentService(DeploymentService service)
	{
	    mDeploymentService = service;
	}
	
	
	
	/**
	 * Simple implementation of a SpiderProcessor to collect the modified files in the branch and
	 * the files changed since their last deployment to one of the target nodes.
	 * 
	 */
	public static final class DirectoryDependencySpiderProcessor implements SpiderProcessor
	{
	    /**
	     * A logger is created per instance from the runtime class.
	     */
	    protected final Log mLogger = LogFactory.getLog(getClass());
	    
	    private Set<CSFile> mFiles = new HashSet<CSFile>();
	    
	    private DeploymentService mDeploymentService;
	    
	    private Collection<String> mTargetNodes;
	    
	    public DirectoryDependencySpiderProcessor(DeploymentService service, 
	                                             Collection<String> targetNodes)
	    {
	        mDeploymentService = service;
	        mTargetNodes = targetNodes;
	    }
	    
	    /**
	     * @see com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor#processFile(com.melvaza.cssdk.filesys.CSFile, com.melvaza.livesite.common.cssdk.filesys.Spider)
	     */
	    public void processFile(CSFile file, Spider spider)
	    throws CSException
	    {
	    	boolean add = false;
	    	// Only simple files are considered. A modified file is always collected, whatever the
	    	// target nodes. An unmodified file is collected only when target nodes are set and one
	    	// of them needs it. The first node that needs it ends the loop.
	    	if ( file.getKind() == 1 )
	    	{
		        if ( file.isModified() )
		        {
		            if ( mLogger.isDebugEnabled() )
		            {
		                mLogger.debug("processFile: adding modified file to job: " + file.getVPath().getPathNoServer().toString());
		            }
		            mFiles.add(file);
		        }
		        else if ( mTargetNodes != null && mTargetNodes.size() > 0 )
		        {
			        for ( Iterator itr = mTargetNodes.iterator(); itr.hasNext(); )
			        {
	        		    String env = (String) itr.next();
			            
			        	// The cast is valid because this branch only runs for kind 1, simple
			        	// files.
			        	add = processDeploymentAudit((CSSimpleFile) file, env);
			        	if ( add )
			        	{
				            mFiles.add(file);
			        		return;
			        	}
			        }
		        }
	    	}
	    }
	    
	    protected boolean processDeploymentAudit(CSSimpleFile file, String targetNode)
	    {
	    	boolean add = false;
	    	
	    	String currentVpath = file.getVPath().getPathNoServer().toString();
	        // The audit is fetched per file, so it is looked up again for each target node tried.
	        DeploymentAudit audit = getDeploymentService().getDeploymentAudit(file);
	        
	        // No audit history, must be added
	        if ( audit == null )
	        {
				if ( mLogger.isDebugEnabled() )
				{
					mLogger.debug("processDeploymentAudit: no deployment audit found for file: " + currentVpath + ", adding to job.");
				}
				
				add = true;
	        }
	        else
	        {
		        Date lastDeploymentTimeForNode = audit.getLastExecutionTime(targetNode);
		        
		        if ( lastDeploymentTimeForNode != null )
		        {
		            try
		            {
	                    // Only strictly newer content counts. A file modified at exactly the last
	                    // deployment time is not collected. The CSException is wrapped because
	                    // this method declares no checked exceptions.
	                    if ( file.getContentModificationDate().after(lastDeploymentTimeForNode) )
	                    {
	                        if ( mLogger.isDebugEnabled() )
	                        {
	                            mLogger.debug("processDeploymentAudit: file modified since last deployment to node: " + targetNode + ", vpath: " + currentVpath);
	                        }
	                        
	                        add = true;
	                    }
		            }
		            catch ( CSException e )
		            {
		                throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		            }
		        }
		        else
		        {
					if ( mLogger.isDebugEnabled() )
					{
						mLogger.debug("processDeploymentAudit: no deployments found for target node: " + targetNode + ", file: " + currentVpath + ", adding to job.");
					}
					
					add = true;
		        }
	        }
	        
	        return add;
	    }
	    
	    /**
	     * @return Returns the dependentFiles.
	     */
	    public Set getFiles()
	    {
	        return mFiles;
	    }
	    
	    /**
	     * @param dependentFiles The dependentFiles to set.
	     */
	    public void setFiles(Set dependentFiles)
	    {
	        mFiles = dependentFiles;
	    }
	    
	    /**
	     * @return Returns the deploymentService.
	     */
	    public DeploymentService getDeploymentService()
	    {
	        return mDeploymentService;
	    }
	    
	    /**
	     * @param service The deploymentService to set.
	     */
	    public void setDeploymentService(DeploymentService service)
	    {
	        mDeploymentService = service;
	    }
	    
	    /**
	     * @return Returns the environments.
	     */
	    public Collection<String> getTargetNodes()
	    {
	        return mTargetNodes;
	    }
	    
	    /**
	     * @param environments The environments to set.
	     */
	    public void setTargetNodes(Collection<String> environments)
	    {
	        mTargetNodes = environments;
	    }
	}
}
