package com.melvaza.livesite.common.web.tags.winstyle;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This tag is the foundation for all tags to display normal content
 * withing a table. It merely wraps supplied body text in an HTML
 * row, and optionally can be organized in groups through the use
 * of other tags
 */
public class Row extends BaseBlockElement
{
  private static final long serialVersionUID = 1L;

  /**
   * The group name and group height are filled in by a nested RowGroup tag before this runs. The
   * height comes from the attribute or from a nested Height tag, and in both branches it closes
   * the td's opening tag.
   */
  public int doAfterBody()
  {
    StringBuffer html = new StringBuffer();

    BodyContent body = getBodyContent();

    // add row declaration
    html.append("<tr");

    // add optional ID
    if (0 != getHtmlID().length())
      html.append(" id=\"").append(getHtmlID()).append("\"");

    // add optional style
    if (0 != getStyle().length())
      html.append(" style=\"").append(getStyle()).append("\"");

    // add table data declaration
    html.append("><td valign=\"top\" class=\"winRow\"");

    // add optional height
    if (0 != getHeight().length())
      html.append(" height=\"").append(getHeight()).append("\">");
    else
      html.append(">");

    // wrap the contents in a labelled group box when a group name is set
    if (0 != mGroupName.length())
    {

      // Both inner divs are absolutely positioned and take no space, so this outer div reserves
      // the height. The group height is written as a pixel value: "120" gives "height:120px;", and
      // an empty value gives "height:px;".
      html.append("<div style=\"height:").append(mGroupHeight).append("px;\">");

      // The content box starts 6px lower, so its border runs through the middle of the label line.
      html.append("<div style=\"");
      html.append("position:absolute; ");
      html.append("padding:10px; ");
      html.append("border:2px groove; ");
      html.append("margin-top: 6px; ");
      html.append("width:100%;\">");
      html.append(body.getString());
      html.append("</div>");

      // The label comes later in the markup, so it paints over the box border. The buttonface
      // background hides the border behind the text.
      html.append("<div class=\"winFont\" style=\"");
      html.append("position:absolute; ");
      html.append("margin: 0px 7px; ");
      html.append("padding: 0px 2px; ");
      html.append("background-color: buttonface;\">");
      html.append(mGroupName);
      html.append("</div>");

      html.append("</div>");

    }
    else
    {
      // add table body, contents
      html.append(body.getString());
    }

    // add row footer
    html.append("</td></tr>");

    // write out html
    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch(IOException ioe)
    {
      mLogger.error("Error in WinStyleRow: " + ioe);
    }

    // Clears the group settings and any nested height so a reused instance starts fresh. The
    // htmlID and style attributes are kept.
    reset();

    return SKIP_BODY;
  }


  public void reset()
  {
    super.reset();

    // clear data so the tag can be reused
    mGroupHeight = "";
    mGroupName = "";
  }


  private String mGroupName = "";
  public void setGroupName(String groupName)
  {
    mGroupName = groupName;
  }
  public String getGroupName()
  {
    return mGroupName;
  }


  private String mGroupHeight = "";
  public void setGroupHeight(String groupHeight)
  {
    mGroupHeight = groupHeight;
  }
  public String getGroupHeight()
  {
    return mGroupHeight;
  }
}
