/*
 * Renders a single editable list: a text box with an Add button above a multi-select of the
 * collected options, plus promote, demote and remove buttons beside it. doAfterBody builds the
 * markup through buildTagHTML, writes it to the enclosing writer, then resets the tag. The buttons
 * and the text box find each other through this.form.elements by names derived from the property,
 * so the markup must sit inside a form. A closing script hands the list and buttons to page-level
 * init functions.
 */
package com.melvaza.livesite.common.web.tags.select;

import com.melvaza.livesite.common.web.LabelValueBean;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class SingleWithInput extends BaseTag
{
	private static final long serialVersionUID = 1L;
	/**
	 * Text of the Add button. reset sets it back to null.
	 */
	private String mAddButtonLabel = null;
	public String getAddButtonLabel() 
	{
		return mAddButtonLabel;
	}
	public void setAddButtonLabel(String addButtonLabel)
	{
		mAddButtonLabel = addButtonLabel;
	}

	/**
	 * Escapes the same five characters as Dual, and null becomes the text null. For example,
	 * O'Neil & Co becomes O&#39;Neil &amp; Co.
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
	 * Builds the widget as one string: an input row, a spacer row, then the list beside a column
	 * of three buttons, followed by an init script.
	 */
	private String buildTagHTML()
	{
		StringBuffer html = new StringBuffer(5*1024);

		html.append("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\">");
		html.append("<tr>");
		// The text box is named property plus _addSingleOption, and the Add button passes it, the
		// list and the remove button to singleSelectAddOption. Typed text is capped at 70
		// characters.
		html.append("  <td width=\"100%\"><input type=\"text\" name=\"" + getProperty() + "_addSingleOption\" size=\"70\" ");
		html.append("maxlength=\"70\" style=\"width:100%; font-size:8pt;\" value=\"\"></td>");
		html.append("  <td align=\"right\">");
		html.append("<button onClick=\"singleSelectAddOption(");
		html.append("this.form.elements['" + getProperty() + "'], ");
		html.append("this.form.elements['" + getProperty() + "_addSingleOption'], ");
		html.append("this.form.elements['" + getProperty() + "_removeButton']);\" ");
		html.append("class=\"tinydualSelectButton\" style=\"margin-left:7px; width:61px;\"><font class=\"winFont\">" + getAddButtonLabel() + "</font></button></td>");
		html.append("  <td></td>");
		html.append("</tr>");
		html.append("<tr><td colspan=\"2\" height=\"4\"></td></tr>");
		html.append("<tr>");
		html.append("  <td colspan=\"2\" valign=\"bottom\">");
		// The list carries the plain property name. On change it first updates the remove button,
		// then calls setButtons.
		html.append("    <select name=\"" + getProperty() + "\" multiple=\"multiple\" ");
		html.append("size=\"" + getSize() + "\" class=\"winFont\" style=\"width:100%;\" ");
		html.append("onChange=\"singleSelectSetRemoveButton(this, this.form.elements['" + getProperty() + "_removeButton']); ");
		html.append("setButtons(this);\">");

		// Every collected option is listed in container order, with no split into chosen and
		// unchosen values as in Dual.
		for (Iterator iterator = getOptions().iterator(); iterator.hasNext();) {
			LabelValueBean option = (LabelValueBean)iterator.next();
			html.append("      <option value=\"" + escapeHtml(option.getValue()) + "\">" + escapeHtml(option.getLabel()) + "</option>");
		}

		html.append("    </select>");
		html.append("  </td>");
		html.append("  <td align=\"right\" nowrap=\"nowrap\">");
		// The promote, demote and remove buttons all start disabled and are reached by name, not
		// id.
		html.append("    <button disabled=\"disabled\" name=\"" + getProperty() + "_promoteButton\" class=\"dualSelectButton\" ");
		html.append("style=\"margin:0 0 0 5; width:61px;\" onClick=\"promoteOptions(this);\">" + getPromoteButtonLabel() + "<br>");
		html.append("<img src=\"<% context %>/livesite/common/img/admin/but_arrow_up_0.gif\" id=\"but_arrow_up\" ");
		html.append("width=\"14\" height=\"16\" border=\"0\" vspace=\"3\"></button>");
		html.append("    <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td height=\"2\"></td></tr></table>");
		html.append("    <button disabled=\"disabled\" name=\"" + getProperty() + "_demoteButton\" class=\"dualSelectButton\" ");
		html.append("style=\"margin:0 0 0 5; width:61px;\" onClick=\"demoteOptions(this);\">");
		html.append("<img src=\"<% context %>/livesite/common/img/admin/but_arrow_down_0.gif\" id=\"but_arrow_down\" ");
		html.append("width=\"14\" height=\"16\" border=\"0\" vspace=\"3\"><br>" + getDemoteButtonLabel() + "</button>");
		html.append("    <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td height=\"2\"></td></tr></table>");
		html.append("    <button disabled=\"disabled\" name=\"" + getProperty() + "_removeButton\" class=\"dualSelectButton\" ");
		html.append("style=\"margin:0 0 0 5; width:61px;\" onClick=\"singleSelectRemoveOption(");
		html.append("this.form.elements['" + getProperty()+ "'], this.form.elements['" + getProperty() + "_removeButton']);\">");
		html.append("<img src=\"<% context %>/livesite/common/img/admin/but_remove_0.gif\" id=\"but_remove\" ");
		html.append("width=\"14\" height=\"16\" border=\"0\" vspace=\"3\"><br>" + getRemoveButtonLabel() + "</button>");
		html.append("  </td>");
		html.append("</tr>");
		html.append("</table>");
		
		html.append("<script language=\"javascript\">");
		// Passes null and an empty array in the other list positions, along with the promote and
		// demote buttons. getFormIdentifier is inserted into document.forms[...] unchanged.
		html.append("  initAvailableSelectedOptions(null, document.forms[" + getFormIdentifier() + "].elements['" + getProperty() + "'], ");
		html.append("new Array(), null, null, document.forms[" + getFormIdentifier() + "].elements['" + getProperty() + "_promoteButton'], ");
		html.append("document.forms[" + getFormIdentifier() + "].elements['" + getProperty() + "_demoteButton']);");		
		html.append("  initButton(document.forms[" + getFormIdentifier() + "].elements['" + getProperty() + "_removeButton']);");		
		html.append("</script>");
		
		return html.toString();
	}

	public int doAfterBody()
	{
		String html = "";
		BodyContent body = getBodyContent();

		html = buildTagHTML();

		try {
			// Writes to the enclosing writer, so the body text is dropped. An IOException is only
			// logged.
			JspWriter out = body.getEnclosingWriter();
			out.print(html);
		} catch (IOException ioe) {
			mLogger.error("Error in SelectSingleWithInput: " + ioe);
		}

		// Clears the add label so a reused tag instance starts fresh. Returning 0 (SKIP_BODY)
		// stops further body evaluation.
		reset();

		return 0;
	}

	protected void reset()
	{
		super.reset();
		mAddButtonLabel = null;
	}
}
