package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Map;
import java.util.Properties;

/**
 * Handles processing of CSFiles. 
 */
public class ContentAttributeProcessor extends BaseAttributeProcessor {
    /**
	 * Adds the standard EAs and the XML data of simple files to the tuple.
	 * 
	 * @param inputFile,
	 *            file to process (could be folder or symlink, etc.)
	 * @param lscshelper,
	 *            helper used to format the LSCS xml
	 * @param tuple,
	 *            CSTuple of content to process
	 */
	@Override
	public void handleProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper,
			Map tuple, Properties cmdLineArgs) throws RuntimeException {
	    // Folders, symlinks and other non-simple files leave the tuple unchanged.
	    if ((null != inputFile) && (inputFile instanceof CSSimpleFile)) {
	        
	        // handle the standard attributes
	        processStandardEAs((CSSimpleFile) inputFile, tuple);
	        
	        // handle any writable or read-only xml data
	        processXmlData(inputFile, tuple);                
	    }
	}
	
    @Override
    public void handlePostProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
        // Only delegates; the parent decides what post-processing does.
        super.handlePostProcessAttributes(inputFile, lscshelper, tuple, cmdLineArgs);
    }

}
