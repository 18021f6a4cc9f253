/*
 * Opens the ASP.NET server form. When the page-scope server-form flag is true and the helper
 * reports a .NET request, render prints a newline, the form start tag, and then each server
 * control string on its own line. It checks the same flag and condition as the ASP_FORM_END token,
 * so while the flag is unchanged, the tags appear as a pair.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

public class PageTokenVariableAspFormStart extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    /**
     * Page token name
     */
    public static final String NAME = "ASP_FORM_START";

    /**
     * Page token fixed text
     */
    public static final String TOKEN = '$' + NAME;

    /**
     * PageToken implementation
     * 
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(java.io.PrintWriter,
     *      com.melvaza.livesite.runtime.impl.BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        AspHelper helper = AspHelper.getInstance(context);

        // A null result, meaning the key is absent, skips all output.
        Boolean shouldRender = (Boolean) context.getPageScopeData().get(helper.getPageScopeKeyServerForm());

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("$ASP_FORM_START[] shouldRender=" + shouldRender);
        }

        if ((shouldRender != null) && shouldRender.booleanValue() && helper.isDotNet(context))
        {
            writer.println();
            writer.println(helper.getFormTagStart());

            // The controls are written after the start tag, so they fall inside the form; an empty
            // collection leaves just the tag.
            for (String control : helper.getServerControls(context))
            {
                writer.println(control);
            }
        }
    }
}
