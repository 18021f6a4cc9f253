/*
 * Decides whether a changed generated html file depends on a site page, and returns that page when
 * Optimost experiments use it. canProcess screens the file first. process then maps the file's
 * area-relative path from the html directory to a .page file under sites, fetches it through the
 * client and keeps it only if it is a kind-1 file with experiments. The Optimost service must be
 * set before either method runs, since both call it directly.
 */
package com.melvaza.livesite.optimost.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;
import com.melvaza.livesite.optimost.OptimostService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This dependency processor determines the dependencies between an html file and
 * it's associated page.
 */
public class GeneratedHtmlDependencyProcessor extends AbstractDependencyProcessor {

    /**
     * Defaults for the prefix and suffix matched against the area-relative path; both can be
     * replaced through the setters.
     */
    public static final String DEFAULT_HTML_DIR = "html";
    public static final String DEFAULT_HTML_EXTENSION = ".html";
    
    protected String mHtmlDir = DEFAULT_HTML_DIR;
    protected String mHtmlExtension = DEFAULT_HTML_EXTENSION;
    protected OptimostService mOptimostService = null;
    
    @Override
    public boolean canProcess(final CSFile file, final CSClient client) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Checking htmlFile: " + file.getVPath());
            mLogger.debug("   Processor htmlExtension: " + getHtmlExtension());
            mLogger.debug("   Processor htmlDir: " + getHtmlDir());
            mLogger.debug("   File areaRelativePath: " + file.getVPath().getAreaRelativePath());
        }
        
        try {
            // The service check runs first, so a disabled service skips the file reads. Kind 1 is
            // required here and again of the page in process. The directory test is a plain string
            // prefix, so with the default both "html/a.html" and "htmlx/a.html" pass.
            return getOptimostService().isEnabled() && 
                   (file.getKind() == 1) &&
                   file.getVPath().getAreaRelativePath().toString().endsWith(getHtmlExtension()) &&
                   file.getVPath().getAreaRelativePath().toString().startsWith(getHtmlDir()) &&
                   super.canProcess(file, client);
        } catch (CSException e) {
            // Any CSException from reading the file's kind or path is rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("File inaccessible: " + (file != null ? file.getVPath() : null), e);
        } 
    }
    
	public Set<CSFile> process(final CSFile file, final CSClient client) {
        Set<CSFile> dependencies = new HashSet<CSFile>();
        CSVPath correspondingPageVpath = null;
        
        try {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Processing html file: " + file.getVPath());
            }
            
            // Determine the corresponding page file.
            correspondingPageVpath = getCorrespondingPageVpath(file.getVPath());
            
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Corresponding page: " + correspondingPageVpath);
            }
            
            CSFile pageFile = client.getFile(correspondingPageVpath);
            
            // getFile may return null when no page exists at the derived path. In that case, or
            // when no experiment references the page, the returned set stays empty rather than
            // null.
            if ((pageFile != null) &&
                 (pageFile.getKind() == 1) &&
                 !getOptimostService().getExperimentsByVpath(Arrays.asList(correspondingPageVpath.toString())).isEmpty()) {  
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Adding page dependency: " + correspondingPageVpath);
                }
                
                // Add the page as a dependency.
                dependencies.add(pageFile);
            }
        } catch (CSException e) {
            // The path in the message is null if the failure came before the page path was
            // derived.
            throw new IllegalStateException("File inaccessible: " + correspondingPageVpath, e);
        }
        
        return dependencies;
	}
	
	/**
	 * Derives the vpath of the page associated with the specified html file.
	 */
	protected CSVPath getCorrespondingPageVpath(CSVPath htmlPath) {
	    CSVPath areaPath = htmlPath.getArea();
	    
	    // With the defaults, "html/foo/bar.html" loses "html" to become "/foo/bar.html", then
	    // ".html" to become "/foo/bar", and ends as "sites/foo/bar.page" in the same area. A path
	    // lacking either affix keeps that part unchanged.
	    String relativePath = htmlPath.getAreaRelativePath().toString();
	    
	    // Remove the leading htmlDir...
	    relativePath = StringUtils.removeStart(relativePath, getHtmlDir());
	    
	    // Remove the trailing htmlExtension...
	    relativePath = StringUtils.removeEnd(relativePath, getHtmlExtension());
	    
	    // Place the path under sites and replace the extension with .page
	    relativePath = "sites" + relativePath + ".page";
	    
	    return areaPath.concat(relativePath);
	}

	public String getHtmlDir() {
        return mHtmlDir;
    }

    public void setHtmlDir(String htmlDir) {
        mHtmlDir = htmlDir;
    }

	public OptimostService getOptimostService() {
		return mOptimostService;
	}

	public void setOptimostService(OptimostService optimostService) {
		mOptimostService = optimostService;
	}

    public String getHtmlExtension() {
        return mHtmlExtension;
    }

    public void setHtmlExtension(String htmlExtension) {
        mHtmlExtension = htmlExtension;
    }
}
