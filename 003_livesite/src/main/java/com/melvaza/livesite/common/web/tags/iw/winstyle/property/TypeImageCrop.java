/*
 * Renders an image-crop property by placing chooser settings and tag identifiers in request
 * attributes, then appending getJspInclude output for the crop layout page. The chooser is bounded
 * by the site's area path. Its start folder is derived from the value: one beginning with
 * "$URL_PREFIX" opens in its own folder under the area, and any other value opens at the area
 * root. The steps match TypeImage; only the included page differs.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.util.VPathHelper;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

public class TypeImageCrop extends BaseType {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This include page is the only part that differs from the plain image property.
	 */
	protected static final String JSP_IMAGE_CROP = "/livesite/includes/tlds/property/type-image-crop/default-layout.jsp";

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.common.web.tags.iw.winstyle.property.BaseType#getPropertyHTML(java.lang.StringBuffer)
	 */
	@Override
	protected void getPropertyHTML(StringBuffer html) throws JspException {
		ServletRequest request = pageContext.getRequest();
		
		String siteVPath = (String)request.getAttribute("siteVPath");
		String areaVPath = VPathHelper.getInstance().getAreaVPath(siteVPath);
        
		String simpleValue = getSimpleValue();
		String startPath = StringUtils.removeStart(simpleValue,"$URL_PREFIX");
		// For example, "$URL_PREFIX/img/crop/a.jpg" starts at area + "/img/crop", while a value
		// without the prefix starts at the area itself. A null value would fail at equals.
		startPath = simpleValue.equals(startPath) ? areaVPath : areaVPath + StringUtils.substringBeforeLast(startPath, "/");
		request.setAttribute("chooserCeilingParam", "ceiling");
		request.setAttribute("chooserCeiling", areaVPath);
		request.setAttribute("chooserCallbackParam", "hier_callback");
		request.setAttribute("chooserStartPathParam", "vpath");
		request.setAttribute("chooserStartPath", startPath);
		// encodedId is a checksum of the property's own ID. The other two ids come from this tag.
		request.setAttribute("encodedId", Checksum.getChecksum(mProperty.getID()));		
		request.setAttribute("tokenizedId", getID());
		request.setAttribute("requestParamId", getReqParamID());
		request.setAttribute("isGrouped", String.valueOf(getIsGrouped()));
		request.setAttribute("isDisabled", String.valueOf(getIsDisabled()));
		// The request attributes above must already be set when this include renders.
		html.append(getJspInclude(JSP_IMAGE_CROP));
	}

}
