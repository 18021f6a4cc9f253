package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.mobile.MobileProcessorUtility;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This is a page token variable to return the URL prefix for creating URLs. It is based on the context mode.
 */
public class PageTokenVariableUrlPrefix extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;
    public static final String NAME = "URL_PREFIX";
    public static final String TOKEN = "$" + NAME;

    private String mUrlPrefix;

    /**
     * Constructor.
     */
    public PageTokenVariableUrlPrefix()
    {
        super();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        // Plain prefix. render may replace it with the mobile form.
        mUrlPrefix = context.getUrlPrefix();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        // Modify the urlPrefix to add mobile0c9a66 if mobile can be processed
        // and it's in runtime and a page is being processed.
        if(context.isRuntime() && null != context.getPage() && MobileProcessorUtility.canProcessMobile())
        {
             // Rebuilt from the context rather than appended to the field, so repeated renders do
             // not stack the segment. toElement after this reports the mobile prefix.
             mUrlPrefix = context.getUrlPrefix() + "mobile0c9a66/";
        }
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("PageTokenVariableUrlPrefix urlPrefix: " + mUrlPrefix);
        }
        writer.print(mUrlPrefix);

        // mParameter must be non-null here. The short notation in parse leaves it "".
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
        // Drops one leading slash, so "$URL_PREFIX[/css/a.css]" prints the prefix followed by
        // "css/a.css". A null parameter is not accepted.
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
        token.addElement("UrlPrefix").add(DocumentHelper.createCDATA(mUrlPrefix));

        return token;
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#parse(java.lang.String, int)
     */
    public int parse(String buffer, int offset)
    {
        // offset is just past "$URL_PREFIX". For "$URL_PREFIX/css/a.css", offset 11 returns 12,
        // consuming the slash.
        if (offset < buffer.length())
        {
            if ('[' == buffer.charAt(offset))
            {
                // complete name (i.e. $URL_PREFIX[])
                return super.parse(buffer, offset);
    		}

            // applying short notation for parameter (i.e.: $URL_PREFIX/...)
            mParameter = "";

            // Consumed only if another character follows the slash. A trailing "/" stays in the
            // buffer.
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

        // Any other following character, or the end of the buffer, leaves the offset where it is.
        return offset;
    }

}
