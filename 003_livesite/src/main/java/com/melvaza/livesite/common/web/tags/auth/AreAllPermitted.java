/*
 * Tag condition that holds when every command id in the group is permitted for the request's
 * context set and for the object the vpath resolves to.
 */
package com.melvaza.livesite.common.web.tags.auth;

import com.melvaza.livesite.common.web.tags.BaseConditionGroupTag;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class AreAllPermitted extends BaseConditionGroupTag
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
            // Only a result of 1 counts as permitted, and the first other value ends the loop with
            // false. An empty group gives true.
            if (1 != auth.isPermitted(commandId, set, currentObject))
                return false;
        }
        return true;
    }
}
