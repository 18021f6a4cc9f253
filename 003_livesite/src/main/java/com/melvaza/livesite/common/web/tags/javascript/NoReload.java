package com.melvaza.livesite.common.web.tags.javascript;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The NoReload tag inserts some javascript that navigates the current
 * window to about:blank.
 * 
 */
public class NoReload extends TagSupport
{
  // Our unique version ID.
  private static final long serialVersionUID = 1L;

  /**
   * Replacing the location with about:blank navigates the window away from the current page.
   */
  public static final String JAVASCRIPT =
    "<script language=\"javascript\">self.location='about:blank';</script>";

  protected final Log mLogger = LogFactory.getLog(getClass());
  
  /**
   * Writes the script at the start tag. Any body is skipped and never output.
   */
  public int doStartTag()
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.print(JAVASCRIPT);
    }
    catch (IOException ioe)
    {
      mLogger.error("Error in NoReload: " + ioe);
    }
    return SKIP_BODY;
  }
  
}
