/*
 * Closes the ASP.NET server form. render reads a Boolean flag from the page scope under the
 * helper's server-form key. Only when that flag is true and the helper reports a .NET request does
 * it print a newline and the form end tag.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

public class PageTokenVariableAspFormEnd extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    /**
     * Page token name
     */
    public static final String NAME = "ASP_FORM_END";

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

        // A missing key yields null, and the null check below then renders nothing.
        Boolean shouldRender = (Boolean) context.getPageScopeData().get(helper.getPageScopeKeyServerForm());

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("$ASP_FORM_END[] shouldRender=" + shouldRender);
        }

        // Unboxing happens only after the null check. ASP_FORM_START tests the same flag and
        // condition, so while the flag is unchanged, the start and end tags are written together.
        if ((shouldRender != null) && shouldRender && helper.isDotNet(context))
        {
            writer.println();
            writer.println(helper.getFormTagEnd());
        }
    }
}
