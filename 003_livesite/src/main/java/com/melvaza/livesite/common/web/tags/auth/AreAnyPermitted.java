/*
 * Tag condition that holds when at least one command id in the group is permitted for the
 * request's context set and the vpath's object.
 */
package com.melvaza.livesite.common.web.tags.auth;

import com.melvaza.livesite.common.web.tags.BaseConditionGroupTag;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class AreAnyPermitted extends BaseConditionGroupTag
{
    private static final long serialVersionUID = 1L;

	protected boolean condition(Iterator commandIds) throws JspException
    {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        ContextSet set = ContextManager.getContextSetFromRequest(request);
		AuthorizationManager auth = AuthorizationManager.instance();
        Object currentObject = getObjectForVpath();

        while (commandIds.hasNext())
        {
            String commandId = (String) commandIds.next();
            // The first result of 1 returns true without checking the rest. An empty group, or one
            // with no result of 1, gives false.
            if (1 == auth.isPermitted(commandId, set, currentObject))
                return true;
        }
        return false;
    }
}
