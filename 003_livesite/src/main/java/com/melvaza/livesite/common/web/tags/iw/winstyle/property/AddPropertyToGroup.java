/*
 * Hands the trimmed body text of this tag to the nearest enclosing Group tag as a new property.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AddPropertyToGroup extends BodyTagSupport {

	private static final long serialVersionUID = 1L;
	
	public int doAfterBody()
	{
		BodyContent body = getBodyContent();
		long height = 0;
		// A Group ancestor is required. The text is passed with the fixed value "TT" and a height
		// of 0.
		Group group = (Group) findAncestorWithClass (this,Group.class);
		group.addProperty( body.getString().trim(), "TT", height );

		return SKIP_BODY;
	}
}
