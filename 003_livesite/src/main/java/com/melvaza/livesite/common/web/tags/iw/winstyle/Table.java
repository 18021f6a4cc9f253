/*
 * Wraps this tag's body in an outer window table and an inner table. It takes optional id and
 * style attributes and a width that falls back to a default, then writes the result to the
 * enclosing page. Inherited state is reset afterwards.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class Table extends com.melvaza.livesite.common.web.tags.winstyle.Table
{

	private static final long	serialVersionUID		= 1L;
	private static final String DEFAULT_TABLE_WIDTH		= "100%";

	public int doAfterBody()
	{
		StringBuffer html = new StringBuffer();
		BodyContent body = getBodyContent();

		String width = this.getWidth();

		// A null or empty width falls back to the default, so width "" renders as width="100%".
		if (null == width || 0 == width.length())
		{
			width = DEFAULT_TABLE_WIDTH;
		}

		html.append("<table cellpadding=0 cellspacing=0 border=0 class=\"winTable\"");

		// The id and style attributes are emitted only when non-empty. getHtmlID() and getStyle()
		// are dereferenced directly, so they must return non-null.
		if (0 != getHtmlID().length())
		{
			html.append(" id=\"").append(getHtmlID()).append("\"");
		}
		if (0 != getStyle().length())
		{
			html.append(" style=\"").append(getStyle()).append("\"");
		}

		// The body is placed directly inside the inner table, so it should supply table rows.
		html
			.append(" width=\"")
			.append(width)
			.append("\">")
			.append("<tr>")
			.append("<td valign=\"top\" height=\"100%\">")
			.append("<table cellpadding=0 cellspacing=0 border=0 class=\"innerWinTable\" width=\"100%\">")
			.append(body.getString())
			.append("</table>")
			.append("</td>")
			.append("</tr>")
			.append("</table>");

		try
		{
			JspWriter out = body.getEnclosingWriter();
			out.print(html.toString());
		}
		catch (IOException ioe)
		{
			mLogger.error("Error in WinStyleTable: " + ioe);
		}

		reset();

		// The body was already consumed and written, so no further evaluation is requested.
		return SKIP_BODY;
	}
}
