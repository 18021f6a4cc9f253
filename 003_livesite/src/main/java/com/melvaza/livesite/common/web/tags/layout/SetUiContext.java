package com.melvaza.livesite.common.web.tags.layout;

import com.melvaza.livesite.util.TeamsiteUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This custom tag allows producer page elements to access the UIContext determined by the UIMode function. It can only be used in conjunction with producer
 * page elements. It will not work outside of producer.
 * 
 */
public class SetUiContext extends TagSupport {
    private static final long serialVersionUID = 1L;

    /**
     * The identifier to give to the UI Context attribute. Must be a String access via EL. This is the ID under which the UI Context will be set and stored in
     * the rendering context.
     */
    protected String mId;

    /** Allow configuration of the scope of the ID UI Cotnext affects */
    protected String mToScope;

    public SetUiContext() {
        mId = null;
        mToScope = null;
    }

    public String getId() {
        return mId;
    }

    public void setId(String aEvent) {
        mId = aEvent;
    }

    public String getToScope() {
        return mToScope;
    }

    public void setToScope(String value) {
        mToScope = value;
    }

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Keys are lowercase; getScope lowercases its argument, so "Session" matches too.
     */
    protected static Map<String, Integer> scopes = new HashMap<String, Integer>();

    static {
        scopes.put("page", new Integer(PageContext.PAGE_SCOPE));
        scopes.put("request", new Integer(PageContext.REQUEST_SCOPE));
        scopes.put("session", new Integer(PageContext.SESSION_SCOPE));
        scopes.put("application", new Integer(PageContext.APPLICATION_SCOPE));
    }

    /**
     * An unknown name throws JspException; a null name throws NullPointerException from
     * toLowerCase.
     */
    public int getScope(String aScopeName) throws JspException {
        Integer scope = scopes.get(aScopeName.toLowerCase());
        if (scope == null) {
            throw new JspException(aScopeName + "is not a valid name.");
        }
        return scope;
    }

    /** {@inheritDoc} */
    @Override
    public int doStartTag() {

        // Request scope applies when toScope is absent or invalid; an invalid name is logged as a
        // warning, not thrown.
        int inScope = PageContext.REQUEST_SCOPE;

        try {
            if (mToScope != null) {
                inScope = getScope(mToScope);
            }
        }
        catch (JspException e) {
            mLogger.warn("toScope was invalid name so we default to REQUEST_SCOPE", e);
        }

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

        // mId is the attribute name and must be set; PageContext.setAttribute rejects a null name
        // with NullPointerException.
        super.pageContext.setAttribute(mId, TeamsiteUtil.getUiContext(request, response), inScope);

        return SKIP_BODY;
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        // "request" resolves to the same scope as the null default set in the constructor.
        super.release();
        mId = null;
        mToScope = "request";
    }
}
