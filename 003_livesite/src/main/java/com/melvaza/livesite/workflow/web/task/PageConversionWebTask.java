/*
 * Turns the pages attached to a workflow job into generated output files and attaches the new ones
 * back to the job. The default action, unspecified, requires the suffix workflow variable and
 * exposes it and its upper-cased extension as request attributes. convertPages builds a fresh
 * response document and groups the job's page files by site through buildSitePageMap, which
 * applies the optional patterns from buildFilterPatterns. It then generates pages site by site
 * with the business page generator and lists each site's outputs in an OutputFiles element. The
 * bean properties hold the names of workflow variables to look up, not their values.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.PageConversionTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Converts the pages attached to the job and attaches the generated output files.
 */
public class PageConversionWebTask extends AbstractAjaxWebTask {
    
    /**
     * Request attribute names under which unspecified publishes the suffix and its derived output
     * type.
     */
    public static final String ATTRIB_SUFFIX = "PageConversionWebTask.SUFFIX";
    public static final String ATTRIB_OUTPUT_TYPE = "PageConversionWebTask.OUTPUT_TYPE";
    
    /** Extended attribute name for the source page. */
    public static final String EA_SOURCE_PAGE = "TeamSite/LiveSite/SourcePage";
    
    /** Default delimiter for the list of values provided in the filter pattern task variable. */
    public final static String DEFAULT_FILTER_PATTERN_DELIM = ",";
    
    /** Element name used for generated output files. */
    public static final String ELEMENT_OUTPUT_FILES = "OutputFiles";
        
    /**
     * Each bean property names a workflow variable that is looked up with
     * WorkflowUtils.findVariable on every request.
     */
    private String mSuffixVariableName;
    private String mProcessorVariableName;
    private String mDestinationDirectoryVariableName;
    private String mFilterPatternVariableName;
    private String mFilterPatternDelimiterVariableName;
    
    @Override
	public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
		// The parent's default handling runs before the suffix is checked, so a missing suffix
		// still throws after that handling has taken place.
		super.unspecified(context, request, response);
		CSTask task = context.getTask();
		String suffix = WorkflowUtils.findVariable(task, getSuffixVariableName());
		if (suffix != null && ! "".equals(suffix.trim())) {
			// output type is the suffix's extension, upper-cased
			String outputType = suffix.replaceFirst("^.*\\.(.*)$", "$1").toUpperCase();
			
			// Worked example of the extension derived above: the greedy ".*" matches up to the
			// last dot, so "page.en.pdf" gives "PDF". A suffix with no dot, such as "html", does
			// not match, so replaceFirst leaves it whole and it becomes "HTML".
			request.setAttribute(ATTRIB_SUFFIX, suffix);
			request.setAttribute(ATTRIB_OUTPUT_TYPE, outputType);	
		} else {
		    // A null or whitespace-only suffix variable fails the request with an unchecked
		    // exception.
		    throw new RuntimeException("Missing required workflow variable: " + getSuffixVariableName());
		}
	}
	     
    public void convertPages(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        // A new base document is built and set on the context, and all output and error elements
        // below go under its root.
        Document doc = createBaseResponseDocument(context);
        ((AjaxWebTaskContext) context).setResponseDocument(doc);
        Element rootElement = doc.getRootElement();
        
        // Processor, suffix and destination directory are read once and passed unchanged to every
        // site's generation; none of them is checked for null here.
        String processorName = WorkflowUtils.findVariable(context.getTask(), getProcessorVariableName());
        String suffix = WorkflowUtils.findVariable(context.getTask(), getSuffixVariableName());
        String destinationDirectory = WorkflowUtils.findVariable(context.getTask(), getDestinationDirectoryVariableName());
        		        
        try {
            // The area vpath, without its server part, is passed to getPageGenerations with the
            // other values.
            String areaVpath = context.getTask().getArea().getVPath().getPathNoServer().toString();
            
            // The task file map is reused below to decide which generated files are already
            // attached to the job.
            Map<String, CSFile> taskFiles = WorkflowUtils.getTaskFileMap(context.getTask(), context.getClient());
            Map<String, List> sitePageMap = buildSitePageMap(context, taskFiles);
            
            // With no matching pages, the response holds only the base document and no OutputFiles
            // element.
            if (sitePageMap.size() > 0) {
                LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);                
                BusinessPageGenerator bizGenerator = liveSiteContext.getBusinessPageGenerator();
                // Request parameters under the "param." prefix, as parsed by PageConversionTask,
                // are passed as component parameters to every site's generation.
                Map componentParams = PageConversionTask.parsePrefixedParameters("param.", request.getParameterMap());
                
                // Sites are processed one at a time in HashMap order. If a later site throws
                // PageGenerationException, the outputs of earlier sites have already been
                // generated, listed and attached.
                for (Map.Entry<String, List> entry : sitePageMap.entrySet()) {
                    Site site = liveSiteContext.getBusinessSite().getSite(entry.getKey());
                    
                    if (mLogger.isDebugEnabled()) {
						mLogger.debug("convertPages: generating pages for site: " + site.getName());
					}
                    // The site's page vpaths, collected as strings by buildSitePageMap, are copied
                    // into an array for the generator.
                    List<PageGeneration> pageGenerations = bizGenerator.getPageGenerations(
                            (String[])entry.getValue().toArray(new String[0]), 
                            suffix, 
                            destinationDirectory, 
                            areaVpath, 
                            processorName
                    );
                    
                    List<CSFile> savedPages = bizGenerator.generatePages(pageGenerations, site, componentParams);                    
                    List areaRelativePathsToAttach = new ArrayList();                
                    // Each site gets its own OutputFiles element, so a job spanning two sites
                    // yields two sibling OutputFiles elements under the root.
                    Element output = rootElement.addElement(ELEMENT_OUTPUT_FILES);
                    for (int i=0; i < savedPages.size(); i++) {
                        CSFile file = savedPages.get(i);
                        output.add(CSXmlUtils.toElement(file));
                        
                        CSAreaRelativePath relativePath = file.getVPath().getAreaRelativePath();
                        // Only outputs whose area-relative path string is not already a key of the
                        // task file map are attached, so regenerating a file already on the job
                        // does not attach it again.
                        if (taskFiles.get(relativePath.toString()) == null) {
                            areaRelativePathsToAttach.add(relativePath);
                        }
                    }
                    if (mLogger.isDebugEnabled()) {
						mLogger.debug("convertPages: converted " + savedPages.size() + " pages for site: " + site.getName());
					}
                    
                    if (areaRelativePathsToAttach.size() > 0) {
                        // All new outputs for this site are attached in one call, after that
                        // site's generation has finished.
                        context.getTask().attachFiles((CSAreaRelativePath[])areaRelativePathsToAttach.toArray(new CSAreaRelativePath[0]));
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("convertPages: attached " + areaRelativePathsToAttach.size() + " output files to the job.");
                        }
                    }
                }
            }
        } catch (PageGenerationException e) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("convertPages: the following pages cannot be generated: ");
            }
            // One error collects every failing page and is tagged with the workflow and task ids
            // of this step.
            LiveSiteError error = new WorkflowError(
            		context.getWorkflow().getId(), 
            		context.getTask().getId(), 
            		"The following pages cannot be generated:"
            );
            
            // Pages reported as component collisions, and then pages reported as unwritable, are
            // each listed with a reason in brackets. The same text goes both into the error and
            // into the log.
            Collection<CSSimpleFile> overlapping = e.getPages(BusinessErrors.PAGE_COLLISIONS);
            for (CSSimpleFile page : overlapping) {
                error.getMessages().add(page.getVPath().getAreaRelativePath().toString() + " (overlapping components)");
                mLogger.error("convertPages: " + page.getVPath().getAreaRelativePath().toString() + " (overlapping components)");
            }
            
            Collection<CSSimpleFile> unwritable = e.getPages(BusinessErrors.UNABLE_TO_WRITE);
            for (CSSimpleFile page : unwritable) {
                error.getMessages().add(page.getVPath().getAreaRelativePath().toString() + " (unwriteable page)");
                mLogger.error("convertPages: " + page.getVPath().getAreaRelativePath().toString() + " (unwriteable page)");
            }
            
            // The error is returned in the response document, which may already hold OutputFiles
            // from earlier sites, and is also stored on the workflow.
            doc.getRootElement().add(error.toElement());
            WorkflowUtils.addError(error, context.getWorkflow());
            // The forward is cleared only on a generation failure; the success path leaves it as
            // it was.
            context.setForward(null);
        } catch (CSException cse) {
        	// Errors from file or task access are rethrown unchecked with the cause kept; unlike
        	// generation failures, they are not recorded on the workflow.
        	throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
        }
    }
    
    /**
     * Groups the job's page files by site vpath and leaves out non-page files and pages the filter
     * patterns reject. Within a site, pages keep the iteration order of the task file map.
     */
    protected Map<String, List> buildSitePageMap(WebTaskContext context, Map<String, CSFile> taskFiles) {
        Map<String, List> sitePageMap = new HashMap<String, List>();
        VPathHelper vpathHelper = VPathHelper.getInstance();
        
        List<PatternWrapper> filterPatterns = buildFilterPatterns(context);
            
        for (CSFile file : taskFiles.values()) {
            String fileVpath = file.getVPath().toString();
            if (vpathHelper.isPage(fileVpath)) {
                // A null pattern list means no filter was configured, so every page passes;
                // otherwise PatternWrapper.processPatterns decides.
                if (filterPatterns == null || PatternWrapper.processPatterns(fileVpath, filterPatterns)) {
                    String siteVpath = vpathHelper.getSiteVPath(fileVpath);
                    List sitePages = sitePageMap.get(siteVpath);
                    // Site lists are created on first use, so every list in the map holds at least
                    // one page.
                    if (sitePages == null) {
                        sitePages = new LinkedList();
                        sitePageMap.put(siteVpath, sitePages);
                    }
                    
                    sitePages.add(fileVpath);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("buildSitePageMap: added page: " + fileVpath + " for conversion.");
                    }
                }
            }
        }
        
        return sitePageMap;
    }
    
    /**
     * Builds filter patterns by splitting the filter workflow variable on the delimiter variable.
     * It returns null, not an empty list, when the filter variable is missing or blank.
     */
    protected List<PatternWrapper> buildFilterPatterns(WebTaskContext context) {
        List<PatternWrapper> patterns = null;
        String filterPatternString = WorkflowUtils.findVariable(context.getTask(), getFilterPatternVariableName());
        String filterPatternDelim = WorkflowUtils.findVariable(context.getTask(), getFilterPatternDelimiterVariableName());
        // A missing or blank delimiter falls back to a comma, and a non-blank one is used
        // untrimmed. Because String.split takes a regular expression, characters such as "|" or
        // "." must be escaped in the delimiter.
        filterPatternDelim = (filterPatternDelim != null && ! "".equals(filterPatternDelim.trim()) ? filterPatternDelim : DEFAULT_FILTER_PATTERN_DELIM);
                
        if (filterPatternString != null && ! "".equals(filterPatternString.trim())) {
            // The pieces are not trimmed: "a, b" with the default delimiter gives "a" and " b". A
            // value made only of delimiters, such as ",,", splits into zero pieces and gives an
            // empty, non-null list.
            String[] filterPatternStrings = filterPatternString.split(filterPatternDelim);   
            patterns = new ArrayList<PatternWrapper>(filterPatternStrings.length);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("buildFilterPatterns: processing " + filterPatternStrings.length + " filter patterns.");
            }
            
            for (String patternString : filterPatternStrings) {
                patterns.add(PatternWrapper.create(patternString));
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("buildFilterPatterns: created pattern wrapper for pattern: " + patternString);
                }
            }
        }
        
        return patterns;
    }
        
    public String getSuffixVariableName() {
        return mSuffixVariableName;
    }
    
    public void setSuffixVariableName(String name) {
        mSuffixVariableName = name;
    }
    
    public String getProcessorVariableName() {
        return mProcessorVariableName;
    }

    public void setProcessorVariableName(String name) {
        mProcessorVariableName = name;
    }
    
    public String getDestinationDirectoryVariableName() {
        return mDestinationDirectoryVariableName;
    }
    
    public void setDestinationDirectoryVariableName(String name) {
        mDestinationDirectoryVariableName = name;
    }
    
    public String getFilterPatternVariableName() {
        return mFilterPatternVariableName;
    }
    
    public void setFilterPatternVariableName(String name) {
        mFilterPatternVariableName = name;
    }
    
    public String getFilterPatternDelimiterVariableName() {
        return mFilterPatternDelimiterVariableName;
    }
    
    public void setFilterPatternDelimiterVariableName(String name) {
        mFilterPatternDelimiterVariableName = name;
    }
}
