package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out the LS stylesheet for the current page.  See OutputTag for more information.
 * 
 * <pre>
 *&lt;head&gt;
 *  &lt;title&gt;&lt;fmt:message key="page.title"/&gt;&lt;/title&gt;
 *  &lt;script type="text/javascript" src='&lt;%= request.getContextPath() %&gt;/tags/jquery-1.3.1.min.js'&gt;&lt;/script&gt;
 *  &lt;ls:stylesheet localName="testStylesheet"/&gt;
 *  &lt;ls:script localName="testScript"/&gt;
 *&lt;/head&gt;
 *&lt;body&gt;
 *  &lt;ls:body/&gt;
 *&lt;/body&gt;
 *</pre>
 */
public class StylesheetTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * Reads the section named "stylesheet". As the example shows, localName can select a different
     * page tag's output for this section.
     */
    protected String getSectionName() {
        return "stylesheet";
    }
}
