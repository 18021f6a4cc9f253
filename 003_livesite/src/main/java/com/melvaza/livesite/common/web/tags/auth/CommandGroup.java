/*
 * Collects the ids added by nested Command tags and, at its end tag, stores them in order as a
 * List in request scope under the name attribute.
 */
package com.melvaza.livesite.common.web.tags.auth;

import com.melvaza.livesite.common.web.tags.BaseBeanTag;

import java.util.ArrayList;
import java.util.List;

public class CommandGroup extends BaseBeanTag
{
    private static final long serialVersionUID = 1L;
    private String mName = null;
    protected List mCommandIds = null;

    public CommandGroup() {
		super();
	}

	/** name of request variable to store all commands */
    public String getName()	{ return mName; }
    public void setName(String name) {
		mName = name;
	}

    protected void addCommand(String id)
    {
        if (null == mCommandIds)
            mCommandIds = new ArrayList();
        mCommandIds.add(id);
    }

    public int doEndTag()
    {
        // A group with no commands still stores an empty list rather than null.
        if (null == mCommandIds)
            mCommandIds = new ArrayList();
        setRequestBean(mName, mCommandIds);
        // Clearing the list lets a reused tag instance start empty, while the stored list stays
        // with the request.
        reset();
        return 0;
    }

    private void reset()
    {
        mCommandIds = null;
    }

    public void release()
    {
        super.release();
        reset();
        mName = null;
    }
}
