/*
 * Tag condition that asks the AuthorizationManager whether the command attribute is permitted for
 * the request's context set and for the object found through the vpath attributes.
 */
package com.melvaza.livesite.common.web.tags.auth;

import com.melvaza.livesite.common.web.tags.BaseConditionTag;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class IsPermitted extends BaseConditionTag
{
    private static final long serialVersionUID = 1L;
    private String mCommand = null;

    public IsPermitted() {
		super();
	}

	public String getCommand()	{ return mCommand; }
    public void setCommand(String name) {
		mCommand = name;
	}

    protected boolean condition() throws JspException
    {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        ContextSet set = ContextManager.getContextSetFromRequest(request);
		AuthorizationManager auth = AuthorizationManager.instance();
        // May be null when no vpath resolves or no node is there. It is still passed to
        // isPermitted.
        Object containerObject = getObjectForVpath();
        // isPermitted returns an int, and only exactly 1 makes the condition true; every other
        // value counts as a denial.
        return (1==auth.isPermitted(mCommand, set, containerObject));
    }
}
