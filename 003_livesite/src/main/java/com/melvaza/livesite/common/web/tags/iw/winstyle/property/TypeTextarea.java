package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a wysiwyg textarea property.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TypeTextarea extends BaseType {
	private static final long serialVersionUID = 1L;

	// Emits, in order: a loading placeholder, the hidden textarea holding the value, the editor
	// frame anchor, and a click handler script.
	@Override
	protected void getPropertyHTML(StringBuffer html) {
		String disabled = getIsDisabled() ? " disabled" : "";
		// Start: get the loading content waiting for tinymce to load
		html.append("<table").append(" id='" + getID() + "_loading' ")
		.append("width=\"100%\" height=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" style=\"display: block; position: absolute;\">");
		html.append("<tbody><tr>");
		html.append("<td width=\"100%\" height=\"201\" align=\"center\"><img src=\"/iw-cc/livesite/img/loading-animated-spokes.gif\"/><br/>"+ getMessage("ComponentProperties.Loading.TinyMCE"));
		html.append("</tr>");
		html.append("</tbody></table>");
		// Stop: get the loading content waiting for tinymce to load
		html.append("<textarea ").append(disabled);
		html.append(" viewmode='wysiwyg' name='").append(getReqParamID()).append("'").append(" id='" + getID() +"'");
		html.append(" style='width:100%;").append("height:201; visibility:hidden;'>");
		// The value is escaped so markup inside it cannot close the textarea early. A null value
		// renders as the text null.
		html.append(escapeHtml(getSimpleValue()));
		html.append("</textarea>");
		html.append("<div frame-id='").append(getID()).append("'");
		html.append(" frame-height='203'>");
		html.append("</div>");
		// spacer below the editor
		html.append("<p style='margin:5px;'></p>");
		Map eventMap = new HashMap();
		// Handlers are passed as element id, mapped to event name, mapped to script code.
		eventMap.put("click", "queryAllCommandStates('"+getID()+"');");
		Map idMap = new HashMap();
		idMap.put(getID(), eventMap);
		html.append(createScript(idMap));
	}

	// Escapes the five HTML-significant characters. Apostrophes are included because attributes
	// here are single-quoted; for example, a<'b' becomes a&lt;&#39;b&#39;.
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
