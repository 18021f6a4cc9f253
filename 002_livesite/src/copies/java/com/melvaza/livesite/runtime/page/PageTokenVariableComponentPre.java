/*
 * Handles the start-of-component marker token, the counterpart of the POST_COMPONENT token. Its
 * lifecycle callbacks and render do nothing, so it writes nothing to the page. Its text and XML
 * forms carry the component id taken from mParameter.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Marks the start of a component; renders no output.
 */
public class PageTokenVariableComponentPre extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    public static final String NAME = "PRE_COMPONENT";

    /**
     * Evaluates to "$PRE_COMPONENT". emit uses this constant, so mTokenName plays no part in the
     * output text.
     */
    public static final String TOKEN = '$' + NAME;

    public void init(BaseRequestContext context)
    {
    }

    public void preRender(BaseRequestContext context)
    {
    }

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
    }

    /**
     * Emits this PageToken
     * 
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#emit(java.io.PrintWriter)
     */
    public void emit(PrintWriter writer) throws Exception
    {
        StringBuilder builder = new StringBuilder(TOKEN);
        // The brackets are written even when the parameter is empty, giving "$PRE_COMPONENT[]",
        // whereas the base emit would drop them.
        builder.append('[').append(mParameter.toString()).append(']');
        writer.print(builder.toString());
    }

    /**
     * Create an XML representation
     */
    public Element toElement()
    {
        return toElement("PageToken");
    }

    /**
     * Create an XML representation
     */
    public Element toElement(String nodeName)
    {
        Element token = DocumentHelper.createElement(nodeName);
        token.addAttribute("Class", this.getClass().getName());

        // Only the class name and component id go into the element; the base Variable and
        // Parameter children are left out. The "0" default applies only after setParameter(null).
        token.addAttribute("ComponentId", StringUtils.defaultString(mParameter, "0"));

        return token;
    }
}
