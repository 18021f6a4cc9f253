package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The IsGrouped tag is used to specify whether or not the Type has the grouping
 * feature. An example of a property that can be grouped: DataBase Query Parameter
 * Property
 */
public class IsGrouped extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * End of tag processing.
	 * 
	 * @return SKIP_BODY
	 */
	public int doAfterBody() {
		// Only a trimmed body equal to Constants.TRUE sets true; anything else sets false. The
		// parent must be a BaseType.
		BodyContent body = getBodyContent();
		((BaseType) getParent()).setIsGrouped(body.getString().trim().equals(Constants.TRUE));

		return SKIP_BODY;
	}
}
