package com.melvaza.livesite.common.web.tags.javascript;

import com.melvaza.livesite.common.text.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The esc tag escapes, or enacts C like escaping, on the text inside its body
 * content. 
 * 
 */
public class Esc extends BodyTagSupport
{
  // Our unique version ID.
  private static final long serialVersionUID = 1L;

  // When true, esc double escapes apostrophes; when false, backslashes and
  // apostrophes are escaped once.
  private boolean mDoubleEscape = false;
  public void setDoubleEscape(boolean doubleEscape) { mDoubleEscape = doubleEscape; }
  public boolean getDoubleEscape() {return mDoubleEscape; }

  protected final Log mLogger = LogFactory.getLog(getClass());

  
  /**
   * Writes the body with apostrophes and newlines escaped. Any exception is logged, and then
   * nothing is written.
   */
  public int doAfterBody() throws JspException
  {
    try
    {
      BodyContent body = getBodyContent();
      String escapedString = body.getString();
    
      if(mDoubleEscape)
      {
        // Double escaping leaves existing backslashes untouched and only rewrites apostrophes.
        escapedString = StringUtil.replaceAll(escapedString,"'","\\\\\\'");
      }
      else
      {
        // Backslashes are handled before apostrophes, so the backslashes added for apostrophes are
        // not doubled again.
        escapedString = StringUtil.escapeChar(escapedString, "\\");
        escapedString = StringUtil.escapeChar(escapedString, "'");
      }
    
      JspWriter out = body.getEnclosingWriter();
      out.print(StringUtil.escapeNewline(escapedString));
    }
    catch(IOException e)
    {
      mLogger.error("error in esc", e);
    }
    catch (Exception e)
    {
      mLogger.error("wtf", e);
    }
    return SKIP_BODY;
  }
}
