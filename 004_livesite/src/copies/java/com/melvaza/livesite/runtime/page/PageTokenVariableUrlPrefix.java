package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.mobile.MobileProcessorUtility;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * PageTokenVariableUrlPrefix process prefix for mobile
 */
public class PageTokenVariableUrlPrefix extends PageTokenVariable {

    private static final long serialVersionUID = 1;

    public static final String NAME = "URL_PREFIX";

    /**
     * Evaluates to "$URL_PREFIX". It must stay equal to Constants.URL_PREFIX and match the escaped
     * pattern in Constants.URL_PREFIX_REGEX.
     */
    public static final String TOKEN = "$" + NAME;

    private String mUrlPrefix;


    @Override
    public void init(BaseRequestContext context) {
        mUrlPrefix = context.getUrlPrefix();
    }

    /**
     * Render the url prefix followed by the parameter, if any.
     * At runtime the mobile prefix is appended when mobile processing applies.
     *
     * @param out
     * @param context
     *
     * @throws Exception
     */
    @Override
    public void render(PrintWriter out, BaseRequestContext context)
    throws Exception {
        if (context.isRuntime() && null != context.getPage()) {
            // This is true for every .NET page, and for other pages only when
            // MobileProcessorUtility.canProcessMobile() returns true.
            if (!AspHelper.getInstance(context).isDotNet(context) && MobileProcessorUtility.canProcessMobile()
                    || AspHelper.getInstance(context).isDotNet(context)) {
                // The value is rebuilt from context.getUrlPrefix() each time instead of appending
                // to mUrlPrefix, so repeated renders never stack the suffix. The new value stays
                // in mUrlPrefix and later toElement calls return it.
                mUrlPrefix = context.getUrlPrefix() + "mobile0c9a66/";
            }
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("PageTokenVariableUrlPrefix urlPrefix: " + mUrlPrefix);
        }
        out.print(mUrlPrefix);
        if (mParameter.length() > 0) {
            out.print(mParameter);
        }
    }

    /**
     * Convert token & parameter to an Element
     *
     * @return Element
     */
    @Override
    public Element toElement() {
        return super.toElement();
    }

    /**
     * @param  name The parameter to set; a leading '/' is dropped
     */
    @Override
    public void setParameter(String name) {
        // name must be non-null. Only one leading '/' is removed, so "//a" becomes "/a".
        if (name.length() > 0 && '/' == name.charAt(0)) {
            mParameter = name.substring(1);
        } else {
            mParameter = name;
        }
    }

    /**
     * @param  name The name of the element to create
     * @return Element
     */
    @Override
    public Element toElement(String name) {
        Element token = super.toElement(name);
        token.addElement("UrlPrefix").add(DocumentHelper.createCDATA(mUrlPrefix));
        return token;
    }

    /**
     * Parse the specified buffer containing token characters starting
     * at the specified offset.  A leading '/' or "\/" after the token
     * is skipped.
     *
     * @param  buffer buffer containing unparsed input
     * @param  offset current offset in the input buffer
     * @return modified offset
     */
    @Override
    public int parse(String buffer, int offset) {
        if (offset < buffer.length()) {
            // A '[' leaves the parsing to PageTokenVariable.parse.
            if ('[' == buffer.charAt(offset)) {
                return super.parse(buffer, offset);
            } else {
                mParameter = "";
                // A '/' is skipped only when at least one character follows it. For example, with
                // offset on the '/' of "$URL_PREFIX/a", this returns offset + 1.
                if (offset < buffer.length() - 1 && '/' == buffer.charAt(offset)) {
                    return ++offset;
                } else if (offset < buffer.length() - 2 && '\\' == buffer.charAt(offset) && '/' == buffer.charAt(offset + 1)) {
                    // Both characters of "\/" are skipped and offset + 2 is returned. At least one
                    // character must follow them.
                    return ++offset + 1;
                }
            }
        }
        // At or past the end of the buffer nothing is consumed, and mParameter keeps whatever
        // value it had.
        return offset;
    }
}
