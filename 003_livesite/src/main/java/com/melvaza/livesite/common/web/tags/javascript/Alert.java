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
 * The Alert tag generates a javascript alert message and inserts it into the
 * web page at its current position. The text of the message to display comes
 * from the tag's body content. 
 * 
 */
public class Alert extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Inside an alertgroup the raw message is handed to the group, which escapes it when rendering.
   * Otherwise an alert script is written at once.
   */
  public int doAfterBody() throws JspException
  {
    BodyContent body = getBodyContent();
    // look for <javascript:alertgroup> parent
    AlertGroup parent = (AlertGroup) findAncestorWithClass(this, AlertGroup.class);
    if (null != parent)
    {
      // Trim leading and trailing white space from the body content and
      // remove spaces following escaped newlines.
      parent.addAlert(body.getString().trim().replaceAll("\\\\n +", "\\\\n"));
    }
    else
    {
      StringBuffer html = new StringBuffer(256);
      // Spaces after an escaped newline are dropped, so a\n   b becomes a\nb. Apostrophes and
      // backslashes other than those of \n are escaped so they cannot end the quoted string.
      String msg = StringUtil.escapeNewline(StringUtil.escapeChar(body
          .getString().trim().replaceAll("\\\\n +", "\\\\n").replaceAll("\\\\(?!n)", "\\\\\\\\"), "'"));
      // Done after apostrophe escaping, so the apostrophes inserted here stay unescaped and split
      // the closing tag into two concatenated literals.
      msg = msg.replaceAll("</script>", "</scr' + 'ipt>");
      html.append("<script language=\"javascript\">alert('");
      html.append(msg);
      html.append("');</script>");
      try
      {
        JspWriter out = body.getEnclosingWriter();
        out.print(html.toString());
      }
      catch (IOException ioe)
      {
        mLogger.error("Error in Alert: " + ioe);
      }
    }
    return SKIP_BODY;
  }

}
