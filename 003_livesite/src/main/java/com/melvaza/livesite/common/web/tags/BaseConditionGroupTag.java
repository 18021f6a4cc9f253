/*
 * Adapts a condition tag to a group of command ids. The group attribute names a scoped value,
 * which getIterator turns into an iterator for the subclass's condition(Iterator).
 */
package com.melvaza.livesite.common.web.tags;

import java.util.Iterator;

import javax.servlet.jsp.JspException;

public abstract class BaseConditionGroupTag extends BaseConditionTag
{
    private static final long serialVersionUID = 1L;
    private String mGroup = null;

    public BaseConditionGroupTag() {
		super();
	}

	public String getGroup() { return mGroup; }
    public void setGroup(String group) { mGroup = group; }

    protected boolean condition() throws JspException { return condition(getIterator(mGroup)); }

    protected abstract boolean condition(Iterator commandIds) throws JspException;

    public void release()
    {
        super.release();
        mGroup = null;
    }
}
