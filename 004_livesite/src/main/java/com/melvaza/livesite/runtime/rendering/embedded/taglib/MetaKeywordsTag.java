package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out the LS meta keywords for the current page.  See OutputTag for more information.
 * 
 * <pre>&lt;meta name="keywords"&gt;&lt;ls:meta-keywords/&gt;&lt;/meta&gt;</pre>
 */
public class MetaKeywordsTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * Reads the "meta-keywords" section and prints only its text.
     */
    protected String getSectionName() {
        return "meta-keywords";
    }
}
