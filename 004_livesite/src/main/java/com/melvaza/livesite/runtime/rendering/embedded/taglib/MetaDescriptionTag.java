package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out the LS meta description for the current page.  See OutputTag for more information.
 * 
 * <pre>&lt;meta name="description"&gt;&lt;ls:meta-description/&gt;&lt;/meta&gt;</pre>
 */
public class MetaDescriptionTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * Reads the "meta-description" section and prints only its text.
     */
    protected String getSectionName() {
        return "meta-description";
    }
}
