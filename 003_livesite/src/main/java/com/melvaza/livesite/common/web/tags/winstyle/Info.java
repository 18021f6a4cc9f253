/*
 * Renders the tag body beside an info icon in a two-cell table, writing the markup to the
 * enclosing writer after the body has been evaluated. The icon path starts with the request's
 * context path.
 */
package com.melvaza.livesite.common.web.tags.winstyle;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This tag is used to display a info icon next to information text
 * on the page
 */
public class Info extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  public int doAfterBody()
  {
    String html = "";

    BodyContent body = getBodyContent();

    // This is empty when the application runs at the root context, so the image path then begins
    // with /livesite.
    String context = ((HttpServletRequest)this.pageContext.getRequest())
      .getContextPath();

    html = "<table cellpadding=0 cellspacing=0 border=0>"
         + "<tr><td valign=top><img src=\""+context+"/livesite/common/img/admin/info_icon.gif\" width=16 height=16>&nbsp;</td>"
         + "<td class=\"winFont\">" + body.getString() + "</td></tr></table>";

    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch(IOException ioe)
    {
      mLogger.error("Error in WinStyleInfo: " + ioe);
    }

    // SKIP_BODY ends body evaluation after one pass.
    return SKIP_BODY;
  }

  protected final Log mLogger = LogFactory.getLog(this.getClass());
}
