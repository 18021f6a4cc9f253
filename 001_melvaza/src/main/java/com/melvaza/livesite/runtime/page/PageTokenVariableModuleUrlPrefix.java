package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This is a page token variable to return the module specific URL Prefix to use.
 * See, BaseRequestContext for how to get it.
 */
public class PageTokenVariableModuleUrlPrefix extends PageTokenVariable
{
    /**
     * The token is written in page content as "$MODULE_URL_PREFIX", with either a bracketed
     * parameter or a short "/..." suffix.
     */
    private static final long serialVersionUID = 7285251688433556559L;
    public static final String NAME = "MODULE_URL_PREFIX";
    public static final String TOKEN = "$" + NAME;

    private String mModuleUrlPrefix;

    /**
     * Constructor.
     */
    public PageTokenVariableModuleUrlPrefix()
    {
        super();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        // the module URL prefix is resolved in render
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
       
        // The prefix is resolved at render time, not in init. With no page or no module, the field
        // keeps its earlier value.
        if (null != context.getPage() && null != context.getPage().getModule())
        {
            mModuleUrlPrefix = context.getModuleUrlPrefix(context.getPage().getModule().getRootPath());
        }
        
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("PageTokenVariableModuleUrlPrefix module URL Prefix: " + mModuleUrlPrefix);
        }

        writer.print(mModuleUrlPrefix);

        // mParameter must be non-null here. The short notation in parse sets it to "", so nothing
        // extra is printed.
        if (mParameter.length() > 0)
        {
            writer.print(mParameter);
        }
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement()
     */
    public Element toElement()
    {
        return super.toElement();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#setParameter(java.lang.String)
     */
    public void setParameter(String parameter)
    {
        // Strips one leading slash, so "/img/a.png" is printed as "img/a.png" right after the
        // prefix. A null parameter is not accepted.
        if ((parameter.length() > 0) && ('/' == parameter.charAt(0)))
        {
            mParameter = parameter.substring(1);
        }
        else
        {
            mParameter = parameter;
        }
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement(java.lang.String)
     */
    public Element toElement(String elementName)
    {
        Element token = super.toElement(elementName);
        token.addElement("ModuleUrlPrefix").add(DocumentHelper.createCDATA(mModuleUrlPrefix));

        return token;
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#parse(java.lang.String, int)
     */
    public int parse(String buffer, int offset)
    {
        // offset is the index just past the token name. For "$MODULE_URL_PREFIX/img/a.png", offset
        // is 18 and the result is 19, which consumes the slash.
        if (offset < buffer.length())
        {
            if ('[' == buffer.charAt(offset))
            {
                // complete name (i.e. $MODULE_URL_PREFIX[])
                return super.parse(buffer, offset);
    		}

            // applying short notation for parameter (i.e.: $MODULE_URL_PREFIX/...)
            mParameter = "";

            // The slash is consumed only if at least one character follows it. A "/" at the very
            // end of the buffer is left in place.
            if ((offset < buffer.length() - 1) && ('/' == buffer.charAt(offset)))
            {
                // check for unix path
                return offset + 1;
    		}
            else if ((offset < buffer.length() - 2) && ('\\' == buffer.charAt(offset)) && ('/' == buffer.charAt(offset+1)))
            {
                // check for windows path
                return offset + 2;
    		}
        }

        // For any other following character, nothing is consumed. At the end of the buffer,
        // mParameter is left untouched.
        return offset;
    }

}
