/*
 * Body-less tag that, when it starts, adds its id to the list of the enclosing CommandGroup tag.
 */
package com.melvaza.livesite.common.web.tags.auth;

import javax.servlet.jsp.tagext.TagSupport;

public class Command extends TagSupport
{
    private static final long serialVersionUID = 1L;
    private String mId = null;

    public Command() {
		super();
	}

	public String getId()	{ return mId; }
    public void setId(String id) { mId = id; }

    // no body
    public int doStartTag()
    {
        // The tag must sit inside a CommandGroup. Without one, findAncestorWithClass returns null
        // and the next call throws NullPointerException.
        CommandGroup commandGroup = (CommandGroup)findAncestorWithClass(this,CommandGroup.class);
        commandGroup.addCommand(mId);
        return SKIP_BODY;
    }

    public void release()
    {
        super.release();
        mId = null;
    }
}
