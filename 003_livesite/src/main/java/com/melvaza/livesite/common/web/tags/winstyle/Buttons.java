package com.melvaza.livesite.common.web.tags.winstyle;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This tag is used to group left and right buttons into one
 * single row
 */
public class Buttons extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;


  /**
   * The nested LeftButtons and RightButtons tags fill the two fields while the body is processed,
   * so the body text itself is never printed. A side left empty gets no cell. With both sides
   * empty the output is a table with an empty row.
   */
  public int doAfterBody()
  {
    String html = "";

    BodyContent body = getBodyContent();

    // HTML header and main body table declaration
    html += "<table cellpadding=\"0\" cellspacing=\"1\" border=\"0\" width=\"100%\"><tr>";

    // Add left buttons to row
    if (0 != getLeftButtons().length())
      html += "<td>" + getLeftButtons() + "</td>";

    // Add right buttons to row
    if (0 != getRightButtons().length())
      html += "<td align=\"right\">" + getRightButtons() + "</td>";

    // HTML footer
    html += "</tr></table>";

    try
    {
      // The buffered body is discarded, so the markup is written to the enclosing writer instead.
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch(IOException ioe)
    {
      // A write failure is only logged, and the tag still resets and skips the body.
      mLogger.error("Error in WinStyleButtons: " + ioe);
    }

    // clear data so the tag can be reused
    reset();

    return SKIP_BODY;
  }


  public void reset()
  {
    mLeftButtons = "";
    mRightButtons = "";
  }


  private String mLeftButtons = "";
  public void setLeftButtons(String html) { mLeftButtons = html; }
  public String getLeftButtons() { return mLeftButtons; }

  private String mRightButtons = "";
  public void setRightButtons(String html) { mRightButtons = html; }
  public String getRightButtons() { return mRightButtons; }

  protected final Log mLogger = LogFactory.getLog(this.getClass());
}
