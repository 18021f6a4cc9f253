/*
 * Stores its trimmed body text as the promote-button label of the nearest enclosing BaseTag. It
 * must be nested inside one.
 */
package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PromoteButtonLabel extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;

	public int doAfterBody()
	{
		BodyContent body = getBodyContent();
		((BaseTag)findAncestorWithClass(this, BaseTag.class)).setPromoteButtonLabel(body.getString().trim());

		return 0;
	}
}
