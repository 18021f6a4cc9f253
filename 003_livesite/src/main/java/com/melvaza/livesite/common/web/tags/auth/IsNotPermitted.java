/*
 * Negates IsPermitted, so it holds when the command is not permitted for the current context and
 * node.
 */
package com.melvaza.livesite.common.web.tags.auth;

import javax.servlet.jsp.JspException;

public class IsNotPermitted extends IsPermitted
{
    private static final long serialVersionUID = 1L;

    protected boolean condition() throws JspException
    {
        return !super.condition();
    }
}
