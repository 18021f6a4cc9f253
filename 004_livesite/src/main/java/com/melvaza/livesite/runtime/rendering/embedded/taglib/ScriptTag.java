package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out the LS inline JavaScript for the current page.  See OutputTag for more information.
 * 
 * <pre>&lt;ls:script/&gt;</pre>
 */
public class ScriptTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * Reads the section named "script" and prints its text.
     */
    protected String getSectionName() {
        return "script";
    }
}
