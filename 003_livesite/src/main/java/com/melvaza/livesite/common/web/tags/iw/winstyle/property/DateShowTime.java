/*
 * Sets the parent TypeDate's show-time flag from this tag's body. The flag is true only when the
 * trimmed body equals Constants.TRUE. The direct parent must be a TypeDate, or the cast fails.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DateShowTime extends BodyTagSupport {

	private static final long serialVersionUID = 1L;
	
	public int doAfterBody()
	{
		BodyContent body = getBodyContent();
		((TypeDate)getParent()).setShowTime (body.getString().trim().equals( Constants.TRUE ));

		return SKIP_BODY;
	}
}
