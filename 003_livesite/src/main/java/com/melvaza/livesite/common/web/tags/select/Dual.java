/*
 * Renders a two-list picker as one HTML string: the left list holds options not yet chosen, the
 * right list holds the chosen values, and buttons between them move options across. As a tag, Dual
 * gathers its options and labels from nested tags, reads the chosen values from the form bean in
 * doAfterBody, and calls the static getHTMLSelectList. It then adds an init script and writes the
 * result with the context path filled in. createScript appends a script that binds each button and
 * list to page-level JavaScript functions by element id.
 */
package com.melvaza.livesite.common.web.tags.select;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.LabelValueBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class Dual extends BaseTag {
	private static final long serialVersionUID = 1L;

	/**
	 * Options keep their container order on the left, while the right list follows the order of
	 * selectedValues. For example, with options a/A, b/B, c/C and selectedValues [c, x], the left
	 * list shows A and B, and the right shows C and then x.
	 */
	public static String getHTMLSelectList(OptionContainerIfc optionContainer, String[] selectedValues, String property,
		String selectSize, String availableLabel, String selectedLabel, String associateButtonLabel,
		String removeButtonLabel, String promoteButtonLabel, String demoteButtonLabel, boolean disablePromoteDemote, String propertyId)
	{
		StringBuffer html = new StringBuffer(5*1024);
		// Records the label of each option whose value is among the selected values, so the right
		// list can show labels rather than raw values.
		Hashtable selectedOptions = new Hashtable();

		html.append("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\">");
		html.append("<tr>");
		html.append("<td align=\"center\" class=\"winFont\">" + availableLabel + "</td>");
		html.append("<td></td>");
		html.append("<td align=\"center\" class=\"winFont\">" + selectedLabel + "</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td width=\"50%\">");
		// The left list gets a _src suffix, so only the right list carries the plain property name
		// as its field name and id.
		html.append("<select name=\"" + property + "_src\" id=\"" + propertyId + "_src\" size=\"" + selectSize + "\" multiple");
		html.append(" class=\"winFont\" style=\"width:100%;\">");

		// Insert all of the available options -- populate selected options in a hash
		for (Iterator iterator = optionContainer.getOptions().iterator(); iterator.hasNext();) {
			LabelValueBean option = (LabelValueBean)iterator.next();
			// A chosen option is held back from the left list. An option with a null value never
			// matches, so it always stays on the left.
			if (isMatched(selectedValues, option.getValue())) {
				selectedOptions.put(option.getValue(), option.getLabel());
				continue;
			}

			html.append("<option value=\"" + escapeHtml(option.getValue()) + "\">" + escapeHtml(option.getLabel()) + "</option>");
		}

		html.append("</select>");
		html.append("</td>");
		html.append("<td>");
		// All buttons start disabled. Their ids are the keys the event script at the end binds
		// handlers to.
		html.append("<button type=\"button\" disabled name=\"" + property + "_selectButton\" id=\""+ propertyId + "_selectButton\" class=\"dualSelectButton\" ");
		html.append("style=\"margin:0 5; width:50px;\">");
		html.append(associateButtonLabel);
		// <% context %> is a placeholder, not JSP. Any caller of this static method must replace
		// it with the context path, as doAfterBody does.
		html.append("<br><img src=\"<% context %>/livesite/common/img/admin/but_arrow_right_0.gif\" id=\"but_arrow_right\" ");
		html.append("width=16 height=14 border=0 vspace=3>");
		html.append("</button>");
		html.append("<p style=\"margin:2px;\"></p>");
		html.append("<button type=\"button\" disabled name=\"" + property + "_deselectButton\" id=\""+ propertyId + "_deselectButton\" class=\"dualSelectButton\" ");
		html.append("style=\"margin:0 5; width:50px;\">");
		html.append("<img src=\"<% context %>/livesite/common/img/admin/but_arrow_left_0.gif\" id=\"but_arrow_left\" ");
		html.append("width=16 height=14 border=0 vspace=3><br>");
		html.append(removeButtonLabel);
		html.append("</button>");
		html.append("</td>");
		html.append("<td width=\"50%\">");
		html.append("<select name=\"" + property + "\" id=\"" + propertyId + "\" size=\"" + selectSize + "\" multiple");
		html.append(" class=\"winFont\" style=\"width:100%;\">");

		// Insert requested options
		for (int i = 0; selectedValues != null && i < selectedValues.length; i++) {
			// A selected value with no matching option still appears, using the value itself as
			// its label, as x does in the example above.
			Object label = selectedOptions.get(selectedValues[i]);
			if (label == null) label = selectedValues[i];
			html.append("<option value=\"" + escapeHtml(selectedValues[i]) + "\">" + escapeHtml(label) + "</option>");
		}

		html.append("</select>");
		html.append("</td>");
		// With promote/demote disabled the column is left out, but its ids stay in idMap. The
		// script then finds no elements for them and binds nothing.
		if (! disablePromoteDemote) {
			html.append("<td>");
			html.append("<button type=\"button\" disabled name=\"" + property + "_promoteButton\" id=\""+ propertyId + "_promoteButton\" class=\"dualSelectButton\" ");
			html.append("style=\"margin:0 0 0 5; width:50px;\">");
			html.append(promoteButtonLabel + "<br>");
			html.append("<img src=\"<% context %>/livesite/common/img/admin/but_arrow_up_0.gif\" id=\"but_arrow_up\" width=14 height=16 ");
			html.append("border=0 vspace=3>");
			html.append("</button>");
			html.append("<p style=\"margin:2px;\"></p>");
			html.append("<button type=\"button\" disabled name=\"" + property + "_demoteButton\" id=\""+ propertyId + "_demoteButton\" class=\"dualSelectButton\" ");
			html.append("style=\"margin:0 0 0 5;  width:50px;\">");
			html.append("<img src=\"<% context %>/livesite/common/img/admin/but_arrow_down_0.gif\" id=\"but_arrow_down\"  width=14 height=16 ");
			html.append("border=0 vspace=3><br>" + demoteButtonLabel);
			html.append("</button>");
			html.append("</td>");
		}

		html.append("</tr>");
		html.append("</table>");


		// Each map pairs a DOM event name with the JavaScript run for it. Both lists call
		// setButtons on change, and a double-click moves the clicked options to the other side.
		Map eventMap1 = new HashMap();
		eventMap1.put("change", "setButtons(this);");
		eventMap1.put("dblclick", "selectOptions(this);");

		Map eventMap2 = new HashMap();
		eventMap2.put("change", "setButtons(this);");
		eventMap2.put("dblclick", "deselectOptions(this);");

		Map eventMap3 = new HashMap();
		eventMap3.put("click", "selectOptions(this);");

		Map eventMap4 = new HashMap();
		eventMap4.put("click", "deselectOptions(this);");

		Map eventMap5 = new HashMap();
		eventMap5.put("click", "promoteOptions(this);");

		Map eventMap6 = new HashMap();
		eventMap6.put("click", "demoteOptions(this);");

		// Keys must equal the id attributes written above, because createScript finds elements by
		// id.
		Map idMap = new HashMap();
		idMap.put(propertyId + "_src",eventMap1);
		idMap.put(propertyId,eventMap2);
		idMap.put(propertyId + "_selectButton",eventMap3);
		idMap.put(propertyId + "_deselectButton",eventMap4);
		idMap.put(propertyId + "_promoteButton",eventMap5);
		idMap.put(propertyId + "_demoteButton",eventMap6);

		html.append(createScript(idMap));
		return html.toString();
	}

	/**
	 * For every id in map, emits code that adds each event handler to every element with that id.
	 * For example, foo_src with change mapped to setButtons(this); binds a change listener that
	 * runs that call.
	 */
	public static String createScript(Map<String,Map<String, String>> map) {
		StringBuilder script = new StringBuilder();
		script.append("<script type='text/javascript'>");
		for (Map.Entry<String,Map<String, String>> idEntry : map.entrySet()) {
			// The [id='...'] attribute selector matches every element that shares the id, not only
			// the first one.
			script.append("var elements = document.querySelectorAll(\"*[id='"+ idEntry.getKey()+"']\");");
			script.append("for(var i=0;i<elements.length;i++){");
			// The listener attribute keeps a second run of the script for the same ids from
			// binding handlers twice. It is set after the check in every case.
			script.append("if(!elements[i].hasAttribute('listener')){");
			Map<String, String> eventMap = idEntry.getValue();
			for (Map.Entry<String, String> event : eventMap.entrySet()) {
				// The handler text becomes the function body unchanged, so this inside it is the
				// element the listener was added to.
				script.append("elements[i].addEventListener('"+ event.getKey()+"', function(event) { "+event.getValue()+"});");
			}
			script.append("} elements[i].setAttribute('listener','true');}");
		}
		script.append("</script>");
		return script.toString();
	}

	/**
	 * Escapes the five characters that matter in element text and quoted attributes. A null value
	 * becomes "null". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Linear scan using equals. A null array or null value gives false; value b against [a, b]
	 * gives true.
	 */
	private static boolean isMatched(String[] selectedValues, String value)
	{
		if (selectedValues == null || value == null) return false;

		for (int i=0; i<selectedValues.length; i++) {
			if (value.equals(selectedValues[i])) {
				return true;
			}
		}
		return false;
	}

	private String mAssociateButtonLabel = null;
	public String getAssociateButtonLabel()
	{
		return mAssociateButtonLabel;
	}
	public void setAssociateButtonLabel(String associateButtonLabel)
	{
		mAssociateButtonLabel = associateButtonLabel;
	}

	private String mAvailableLabel = null;
	public String getAvailableLabel()
	{
		return mAvailableLabel;
	}
	public void setAvailableLabel(String availableLabel)
	{
		mAvailableLabel = availableLabel;
	}

	private String mSelectedLabel = null;
	public String getSelectedLabel()
	{
		return mSelectedLabel;
	}
	public void setSelectedLabel(String selectedLabel)
	{
		mSelectedLabel = selectedLabel;
	}

	/**
	 * Defaults to false, so the promote and demote buttons are drawn unless this is set.
	 */
	private boolean mDisablePromoteDemote = false;
	public boolean getDisablePromoteDemote()
	{
		return mDisablePromoteDemote;
	}
	public void setDisablePromoteDemote(boolean disablePromoteDemote)
	{
		mDisablePromoteDemote = disablePromoteDemote;
	}

	public int doAfterBody() throws JspException
	{
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		Object bean = getFormBean();
		StringBuffer html = new StringBuffer();
		BodyContent body = getBodyContent();

		// The bean property named by the tag supplies the already chosen values. The same property
		// string also serves as propertyId.
		String[] selectedValues = getBeanPropertyStringArray(bean, getProperty());

		html.append(getHTMLSelectList(this, selectedValues, getProperty(), getSize(), getAvailableLabel(), getSelectedLabel(),
			getAssociateButtonLabel(), getRemoveButtonLabel(), getPromoteButtonLabel(), getDemoteButtonLabel(),
			getDisablePromoteDemote(), getProperty()));

		// initializeDualSelect receives the property name, which is also the id of the right list.
		html.append("<script language=\"javascript\">");
		html.append("  initializeDualSelect('" + getProperty() + "');");
		html.append("</script>");

		try {
			JspWriter out = body.getEnclosingWriter();
			// Writes to the enclosing writer, so the tag's own body text is dropped. The regex
			// allows spaces around context inside the placeholder.
			out.print(html.toString().replaceAll("<% *context *%>", request.getContextPath()));
		} catch (IOException ioe) {
			// A write failure is only logged, so page rendering carries on without the widget.
			mLogger.error("Error in SelectDual: " + ioe);
		}

		// Labels are cleared after each render because a JSP container may reuse this tag
		// instance.
		reset();

		// 0 is SKIP_BODY, so the body is not evaluated again.
		return 0;
	}

	/**
	 * Calls BaseTag's reset first, then sets the three labels to empty strings. The promote/demote
	 * flag is not changed here.
	 */
	protected void reset()
	{
		super.reset();

		mAvailableLabel = "";
		mSelectedLabel = "";
		mAssociateButtonLabel = "";
	}
}
