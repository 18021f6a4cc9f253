package com.melvaza.livesite.common.web.tags.winstyle;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This tag is used to enclose one or more <winstyle:row> tags in an
 * HTML table
 */
public class Table extends BaseBlockElement
{
  private static final long serialVersionUID = 1L;


  /**
   * Used when neither the width attribute nor a nested Width tag supplied a value.
   */
  private static final String DEFAULT_TABLE_WIDTH = "579";


  /**
   * The outer table height is always 300, whatever the height attribute or a nested Height tag
   * says. The inner cell fills it at 100%. The inner table receives the body directly, so its
   * contents must be <tr> rows such as Row output.
   */
  public int doAfterBody()
  {
    StringBuffer html = new StringBuffer();

    BodyContent body = getBodyContent();

    // get the table width
    String width = getWidth();
    // The null test also covers an explicit setWidth(null).
    if (null == width || 0 == width.length())
      width = DEFAULT_TABLE_WIDTH;

    // HTML header and main body table declaration
    html.append("<table cellpadding=0 cellspacing=0 border=0 class=\"winTable\"");

    // add optional ID
    if (0 != getHtmlID().length())
      html.append(" id=\"").append(getHtmlID()).append("\"");

    // add optional style
    if (0 != getStyle().length())
      html.append(" style=\"").append(getStyle()).append("\"");

    // add width & height attributes
    html.append(" width=\"").append(width).append("\" height=\"300\">")

        // row declaration
        .append("<tr>")
        .append("<td valign=\"top\" height=\"100%\">")

        // internal table declaration
        .append("<table cellpadding=2 cellspacing=0 border=0 "
        + "class=\"innerWinTable\" width=\"100%\">")

        // write all contained rows into the table
        .append(body.getString())

        // HTML footers (internal table, row and main table)
        .append("</table>")
        .append("</td>")
        .append("</tr>")
        .append("</table>");

    // write out the html to the jsp
    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html.toString());
    }
    catch(IOException ioe)
    {
      mLogger.error("Error in WinStyleTable: " + ioe);
    }

    // clear data so the tag can be reused
    reset();

    return SKIP_BODY;
  }


  public void reset()
  {
    super.reset();
  }
}
