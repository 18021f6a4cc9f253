package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Determines the Site of a document from its path and stores it under the
 * LSCS keys configured for the SiteName field.
 */
public class SiteAttributeProcessor extends BaseAttributeProcessor {
    
    public static final String SITE_NAME_FIELD = "SiteName";
    
    @Override
    public void handleProcessAttributes(CSFile inputFile,
                                        LSCSXmlHelper lscshelper, Map tuple,
                                        Properties cmdLineArgs)
    throws RuntimeException {
        super.handleProcessAttributes(inputFile, lscshelper, tuple, cmdLineArgs);
        
        // The greedy leading .* makes the last folder before default.site the name, so
        // a/b/MySite/default.site gives MySite. replaceFirst keeps unmatched text, so a path
        // without default.site is stored whole and text after it is kept.
        String siteName = tuple.get("ast_path").toString().replaceFirst(".*[\\\\|/](.*)[\\\\|/]default.site", "$1");
        
        // get all lscs keys that need the SiteName field
        List keys = obtainLscsKeys(SITE_NAME_FIELD);
        if (!keys.isEmpty()) {
            Iterator keysItr = keys.iterator();
            while (keysItr.hasNext()) {
                String tmpKey = (String)keysItr.next();
                // store the site name under each LSCS key
                tuple.put(tmpKey, siteName);
                logDebug("handleProcessAttributes: added field: " + tmpKey + ", categoryId: " +
                         siteName);
            }
        }
        
        // Only simple files get the standard EAs, added after the site name. Unlike
        // ContentAttributeProcessor, no XML data is read.
        if ((null != inputFile) && (inputFile instanceof CSSimpleFile)) {
            
            // handle the standard attributes
            processStandardEAs((CSSimpleFile) inputFile, tuple);
            
        }
    }
    
    @Override
    public void handlePostProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
        // Only delegates to the parent.
        super.handlePostProcessAttributes(inputFile, lscshelper, tuple, cmdLineArgs);
    }

}
