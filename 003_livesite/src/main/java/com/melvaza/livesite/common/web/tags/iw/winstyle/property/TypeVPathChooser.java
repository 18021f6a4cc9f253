/*
 * Renders an editable text input for the property's current value, followed by the tag's body
 * content in a right-aligned div, then a script from createScript that selects the field's text
 * when it gains focus. The value is HTML-escaped before it goes into the attribute.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TypeVPathChooser extends BaseType {
	private static final long serialVersionUID = 1L;
	
	@Override
	protected void getPropertyHTML(StringBuffer html) {
		String commandLinks = getBodyContent().getString();
		String disabled = getIsDisabled() ? " disabled" : "";
		html.append("<input type='text'");
		html.append(" id='").append(getID()).append("'");
		html.append(" name='").append(getReqParamID()).append("'");
		// The attribute is single-quoted, so apostrophes must be escaped, for example O'Brien
		// becomes O&#39;Brien.
		html.append(" value='").append(escapeHtml(getSimpleValue())).append("'");
		html.append(" class='maxwidth winFont'").append(disabled).append(">");
		html.append("<div align='right'>").append(commandLinks).append("</div>");
		// createScript receives a map from element id to a map of event name to handler code.
		Map eventMap = new HashMap();
		eventMap.put("focus", "this.select();");
		Map idMap = new HashMap();
		idMap.put(getID(), eventMap);
		html.append(createScript(idMap));
	}

	// String.valueOf turns a null value into the text "null" rather than throwing.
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
