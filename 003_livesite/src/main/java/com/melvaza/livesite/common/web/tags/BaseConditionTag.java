package com.melvaza.livesite.common.web.tags;

import javax.servlet.jsp.JspException;

/**
 * A tag whose body is written only when {@link #condition()} holds.
 */
public abstract class BaseConditionTag extends BaseVpathBeanTag
{
    private static final long serialVersionUID = 1L;

    public BaseConditionTag() {
        super();
    }

    protected abstract boolean condition() throws JspException;

    public int doStartTag() throws JspException
    {
        return condition() ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }

    public void release()
    {
        super.release();
    }
}
