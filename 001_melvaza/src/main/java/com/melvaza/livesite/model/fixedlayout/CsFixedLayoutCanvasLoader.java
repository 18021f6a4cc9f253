/*
 * Reads fixed-layout canvas XML files from a content store through a CSClient, resolving every
 * path against one base vpath. A file counts as a fixed layout when it is a readable simple file
 * whose data parses into a FixedLayoutCanvas. Canvases can be loaded one by one or listed from the
 * fixed-layouts folder as FixedLayoutCanvasInfo objects. Other code can also check a canvas path
 * for validity before loading it. writeCssFile generates CSS for a canvas under the area's
 * resource folder and rewrites it only when the layout content is newer than the CSS.
 */
package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.impl.FixedLayout;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class CsFixedLayoutCanvasLoader implements FixedLayoutCanvasLoader {
	protected final Log mLogger = LogFactory.getLog(this.getClass());
	private CSClient mCSClient;
	private String mVPath; 
	
	/**
	 * Leaves mVPath and mCSClient null; the multi-branch subclass uses it and overrides the
	 * lookups that would otherwise need them.
	 */
	protected CsFixedLayoutCanvasLoader() { }
	
	public CsFixedLayoutCanvasLoader(String vpath, CSClient mCSClient) {
		this.mVPath = vpath;
		this.mCSClient = mCSClient;
	}
	
	/**
	 * Any CSException, including the one raised for a path that is not a simple file, is rethrown
	 * as a BusinessException carrying INVALID_FILE and the full path.
	 */
	public FixedLayoutCanvas getFixedLayoutCanvas(String relativeCanvasPath) {
		String fullCanvasVPath = VPathHelper.getInstance().getAbsoluteCanvasPath(mVPath, relativeCanvasPath);		
		CSSimpleFile fxFile;
		
		try {
			CSNode fxNode = mCSClient.getRoot().lookupByVPath(new CSVPath(fullCanvasVPath));
			
			// A null node also fails this test, so a missing path and a directory both end in the
			// catch below.
			if (!(fxNode instanceof CSSimpleFile)) {
				throw new CSException(-1, "Failed to get fixed layout configuration file: " + fullCanvasVPath);
			}
			fxFile = (CSSimpleFile)fxNode;
			
			return getFixedLayoutCanvas(fxFile);
		}
		catch (CSException e) {
			throw new BusinessException(BusinessErrors.INVALID_FILE, fullCanvasVPath, e);            
		}
	}

	/**
	 * Reads the whole file, builds a dom4j document and parses its root element; exceptions from
	 * reading or parsing pass straight to the caller.
	 */
	protected FixedLayoutCanvas getFixedLayoutCanvas(CSSimpleFile csSimpleFile) throws CSException {
		Document fxDoc 			= Dom4jUtils.newDocument(NodeHelper.readFileData(csSimpleFile));
		FixedLayoutCanvas fxCanvas = new FixedLayoutCanvas();        
		
		fxCanvas.parse(fxDoc.getRootElement());
		
		return fxCanvas;
	}

	public List<FixedLayoutCanvasInfo> getFixedLayoutCanvasesInfo() throws CSException {
		List<FixedLayoutCanvasInfo> layouts = new ArrayList<FixedLayoutCanvasInfo>();
		CSVPath fxDirVPath = new CSVPath(VPathHelper.getInstance().getFixedLayoutsDirVPath(mVPath));        
		CSNode fxNode = mCSClient.getRoot().lookupByVPath(fxDirVPath);
		    
		// A missing or non-directory layouts folder yields an empty list instead of an exception.
		if (null != fxNode && fxNode instanceof CSDir) {
			CSDir fxDir = (CSDir)fxNode;   
			CSNode [] nodes = fxDir.getChildren();
		    	     
		    for (int i = 0; i < nodes.length; i++) {
		    	CSNode node = nodes[i];
		    	
		    	// kind 1 is a simple file
		    	if (node.getKind() == 1 && node.getVPath().getExtension().endsWith("xml") && isFixedLayoutCSNode(node)) {                                           
		    		// Only files of kind 1 whose extension ends in "xml" and that parse get here,
		    		// e.g. main.xml; each one is parsed twice, once by isFixedLayoutCSNode and
		    		// again to build the info.
		    		layouts.add(getFixedLayoutCanvasInfo((CSSimpleFile)node));
		    	}
		    	else if (mLogger.isDebugEnabled()) {
		    		mLogger.debug("file being skipped for fixed layout "+node.getVPath());
		    	}
		    }
		}
		
		return layouts;
	}
	
	/**
	 * Reports problems as false instead of throwing: a missing node, a non-file node, a lookup
	 * CSException or a file that fails to parse all give false.
	 */
	public boolean validCanvasPath(String relativeCanvasPath) {
		boolean valid = true;
		
		try {
			String fxPath                  = VPathHelper.getInstance().getAbsoluteCanvasPath(mVPath, relativeCanvasPath);
	        CSNode fxNode                  = mCSClient.getRoot().lookupByVPath(new CSVPath(fxPath));
	        
	    	valid = (fxNode instanceof CSSimpleFile);
	    	
	    	if (valid) {        		
	    		CSSimpleFile fxFile = (CSSimpleFile)fxNode;
	    		
	    		valid = (fxFile != null && isFixedLayoutCSNode(fxFile));
	    	}
		}
    	catch (CSException e) {
    		valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Throws CSException when the path does not name a simple file or the file does not parse as a
	 * canvas.
	 */
	public FixedLayoutCanvasInfo getFixedLayoutCanvasInfo(String relativeCanvasPath) throws CSException {
		String fxPath                  = VPathHelper.getInstance().getAbsoluteCanvasPath(mVPath, relativeCanvasPath);
        CSNode fxNode                  = mCSClient.getRoot().lookupByVPath(new CSVPath(fxPath));

    	if (fxNode instanceof CSSimpleFile) {        		
    		CSSimpleFile fxFile = (CSSimpleFile)fxNode;
    		
    		if (isFixedLayoutCSNode(fxFile)) {
    			return getFixedLayoutCanvasInfo(fxFile);    			
    		}
    	}        	
        
		throw new CSException(-1, "Failed to get fixed layout configuration file: " + fxPath);
	}
	
	/**
	 * Both the relative canvas path and the area path are derived from the file's own absolute
	 * vpath, not from mVPath.
	 */
	protected FixedLayoutCanvasInfo getFixedLayoutCanvasInfo(CSSimpleFile fxFile) throws CSException {
		String canvasPath = VPathHelper.getInstance().getRelativeCanvasPath(fxFile.getVPath().toString());
		String areaPath = VPathHelper.getInstance().getAreaVPath(fxFile.getVPath().toString());
		FixedLayoutCanvasInfo info = new FixedLayoutCanvasInfo(getFixedLayoutCanvas(fxFile), canvasPath, areaPath);     
		
	    return info;
	}
	
	/**
	 * Any exception during the trial parse is logged at error level and turns into false;
	 * unreadable nodes and nodes of other kinds return false without logging.
	 */
	protected boolean isFixedLayoutCSNode(CSNode node) throws CSException {
        if (node != null && node.isReadable() && node.getKind() == 1) {
            try
            {
                getFixedLayoutCanvas((CSSimpleFile)node);
                return true;
            }
            catch (Exception e)
            {
                mLogger.error("invalid fixed alyout config " + node.getVPath().toString(), e);
                return false;
            }
        }
        return false;
    }
	
	public boolean writeCssFile(FixedLayoutCanvasInfo canvasInfo) throws CSException {		
		boolean doWriteCss = true;
		String relativeFxPath = canvasInfo.getCanvasPath();
		// removeEnd strips ".xml" only when it is the suffix, so "home/main.xml" becomes
		// "home/main.css" while "home/main.foo" becomes "home/main.foo.css".
		String relativeCssPath = StringUtils.removeEnd(relativeFxPath, ".xml") + ".css";
		// The CSS lives in the fixed-layout folder under the area's resource vpath, mirroring the
		// canvas's relative path.
		String cssPath = VPathHelper.getInstance().getAreaResourceVPath(mVPath) + "/" + "fixed-layout" + "/" + relativeCssPath;
		CSSimpleFile cssFile = null; 			
		
		// determine if css file already exists
		if (NodeHelper.fileExists(cssPath, mCSClient)) {
			// check if fx file is newer than the css file
			cssFile = (CSSimpleFile)mCSClient.getRoot().lookupByVPath(new CSVPath(cssPath));
			String fxPath = VPathHelper.getInstance().getAbsoluteCanvasPath(mVPath, relativeFxPath);
			CSSimpleFile fxFile = (CSSimpleFile)this.mCSClient.getRoot().lookupByVPath(new CSVPath(fxPath));       		
			// If the layout is not found as a simple file at the canvas path, the cast above or
			// this call throws.
			long fxContentTimestamp = fxFile.getContentModificationDate().getTime(); 
			// Equal timestamps count as up to date: with css 1200 and layout 1200 nothing is
			// written, while css 1000 and layout 1200 forces a rewrite.
			long cssContentTimestamp = cssFile.getContentModificationDate().getTime();
        
			// The CSS is built from the layout's content, so only a newer layout content forces the rewrite.
			if (cssContentTimestamp >= fxContentTimestamp) {
				// css file is not older than the fixed layout xml file, so no need to overwrite it.
				doWriteCss = false;
			}
		}
		else {
			// create css file
			CSVPath cssDirVPath = new CSVPath(VPathHelper.getInstance().getAreaResourceVPath(mVPath) + "/" + "fixed-layout");        
	        // In this branch doWriteCss stays true, so a newly created file is written right away.
	        CSDir cssDir = NodeHelper.createDir(this.mCSClient, cssDirVPath);
	        cssFile = cssDir.createChildSimpleFile(relativeCssPath);
		}
		           	
		if (doWriteCss) {
			// Two header comment lines with the current time come first, followed by the CSS that
			// FixedLayout builds from the canvas.
			String data = "/* Generated by LiveSite - " + new Date() + " */\n" +
			"/* For more information, see Appendix D of the user manual. */\n\n" + 
			(new FixedLayout()).getLayoutCss(canvasInfo.getCanvas());
			
			NodeHelper.writeFileData(cssFile, data);
		}
		
		// True only when the CSS file was written during this call.
		return doWriteCss;
	}
	
	/**
	 * The multi-branch loader uses this to derive the area path of the branch that holds a canvas.
	 */
	public String getVPath() {
		return mVPath;
	}
}
