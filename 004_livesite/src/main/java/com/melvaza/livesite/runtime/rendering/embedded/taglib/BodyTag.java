package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out the LS body fragment for the current page.  See OutputTag for more information.
 * 
 * <pre>
 *&lt;head&gt;
 *  &lt;title&gt;&lt;fmt:message key="page.title"/&gt;&lt;/title&gt;
 *  &lt;script type="text/javascript" src='&lt;%= request.getContextPath() %&gt;/tags/jquery-1.3.1.min.js'&gt;&lt;/script&gt;
 *  &lt;ls:stylesheet localName="header"/&gt;
 *  &lt;ls:script localName="header"/&gt;
 *&lt;/head&gt;
 *&lt;body&gt;
 *  &lt;ls:body/&gt;
 *&lt;/body&gt;
 * </pre>
 */
public class BodyTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The section name used to look up this tag's text in the rendered page output. Changing it
     * changes which section is printed and which name appears in log messages.
     */
    protected String getSectionName() {
        return "body";
    }
}
