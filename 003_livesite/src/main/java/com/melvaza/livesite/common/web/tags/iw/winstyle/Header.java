/*
 * Renders a window-style header bar around this tag's body. The body text becomes the bar title,
 * followed by a "?" link to the Global.HelpFileURL message and an "X" link that runs
 * getCloseAction() as JavaScript, then a spacer row.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class Header extends com.melvaza.livesite.common.web.tags.winstyle.Header {

	private static final long serialVersionUID = 1L;

	public int doAfterBody()
	{
		String html = "";
		BodyContent body;
		body = getBodyContent();

		html = "<tr><td><table cellpadding=5 cellspacing=1 border=0 class=grayborder width=100%>" +
		"<tr class=grayborder><td class=header><table cellpadding=0 cellspacing=0 border=0 width=100%><tr>" +
		"<td><!-- icon --></td><td width=100% nowrap><span class=headerBarText>"+body.getString()+"</span></td><td align=right nowrap><a href=\""+getMessage("Global.HelpFileURL")+"\">" +
		"<span class=headerBarButton>?</span></a><a href=\"javascript:"+getCloseAction()+"\">" +
		"<span class=headerBarButton>X</span></a></td></tr></table></td></tr></table></td></tr>" +
		"<tr><td height=5></td></tr>";

		try
		{
			// Writing to the enclosing writer places the markup in the surrounding page, not in
			// this tag's buffered body.
			JspWriter out = body.getEnclosingWriter();
			out.print(html);
		}
		catch(IOException ioe)
		{
			mLogger.error("Error in WinStyleHeader: "+ioe);
		}

		// Runs even after a logged I/O failure, because the catch does not rethrow.
		reset();

		return SKIP_BODY;
	}
}
