/*
 * Stores its trimmed body text as the right-list heading of the enclosing Dual tag. It must be
 * nested inside a Dual.
 */
package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SelectedLabel extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;

	public int doAfterBody()
	{
		BodyContent body = getBodyContent();
		((Dual)findAncestorWithClass(this, Dual.class)).setSelectedLabel(body.getString().trim());

		return 0;
	}
}
