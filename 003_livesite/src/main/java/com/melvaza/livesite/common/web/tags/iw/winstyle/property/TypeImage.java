/*
 * Renders an image property by placing chooser settings and tag identifiers in request attributes,
 * then appending the output of getJspInclude for the image layout page. The chooser's ceiling is
 * the site's area path. A value starting with "$URL_PREFIX" opens the chooser in that file's
 * folder under the area; any other value opens it at the area root.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.util.VPathHelper;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class implements the iw:prop of type 'image'.
 */
public class TypeImage extends BaseType {
	
	private static final long serialVersionUID = 1L;

    protected static final String JSP_IMAGE = "/livesite/includes/tlds/property/type-image/default-layout.jsp"; 

	@Override
	protected void getPropertyHTML(StringBuffer html) throws JspException {
		ServletRequest request = pageContext.getRequest();
		
		String siteVPath = (String)request.getAttribute("siteVPath");
		String areaVPath = VPathHelper.getInstance().getAreaVPath(siteVPath);
        
		String simpleValue = getSimpleValue();
		String startPath = StringUtils.removeStart(simpleValue,"$URL_PREFIX");
		// For example, "$URL_PREFIX/images/logo.png" starts at area + "/images", while
		// "images/logo.png" starts at the area itself. getSimpleValue must be non-null here,
		// because equals is called on it.
		startPath = simpleValue.equals(startPath) ? areaVPath : areaVPath + StringUtils.substringBeforeLast(startPath, "/");
		request.setAttribute("chooserCeilingParam", "ceiling");
		request.setAttribute("chooserCeiling", areaVPath);
		request.setAttribute("chooserCallbackParam", "hier_callback");
		request.setAttribute("chooserStartPathParam", "vpath");
		request.setAttribute("chooserStartPath", startPath);
		// encodedId is a checksum of the property's own ID, while tokenizedId and requestParamId
		// carry this tag's getID and getReqParamID.
		request.setAttribute("encodedId", Checksum.getChecksum(mProperty.getID()));		
		request.setAttribute("tokenizedId", getID());
		request.setAttribute("requestParamId", getReqParamID());
		// The flags are stored as the strings "true" or "false".
		request.setAttribute("isGrouped", String.valueOf(getIsGrouped()));
		request.setAttribute("isDisabled", String.valueOf(getIsDisabled()));
		// Every attribute is set before getJspInclude, so all are in place when the layout page
		// renders.
		html.append(getJspInclude(JSP_IMAGE));
	}
}
