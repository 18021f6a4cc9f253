package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Map;
import java.util.Properties;

/**
 * Handles processing of generic CSFiles. Only the standard EAs of simple files are handled, no XML data.
 */
public class StandardAttributeProcessor extends BaseAttributeProcessor {
	/**
	 * Adds the standard EAs of simple files to the tuple.
	 * 
	 * @param inputFile,
	 *            file to process (could be folder or symlink, etc.)
	 * @param lscshelper,
	 *            helper used to format the LSCS xml
	 * @param tuple,
	 *            CSTuple of content to process
	 * @param cmdLineArgs,
	 *            command line arguments
	 */
	@Override
	public void handleProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper,
			Map tuple, Properties cmdLineArgs) throws RuntimeException {
	    // The parent handler is not called here. Only simple files contribute, and only their
	    // standard EAs, not their XML data.
	    if ((null != inputFile) && (inputFile instanceof CSSimpleFile)) {
            processStandardEAs((CSSimpleFile) inputFile, tuple);
	        
	    }
	}
	
    @Override
    public void handlePostProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
        // Only delegates to the parent.
        super.handlePostProcessAttributes(inputFile, lscshelper, tuple, cmdLineArgs);
    }
}
