package com.melvaza.livesite.common.web.tags.javascript;

import com.melvaza.livesite.common.text.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A LiveSite Web Application Framework tag for creating javascript alert
 * messages.
 * AlertGroups are used to hold javascript alerts.  Throughout the page
 * a programmer may concatenate a series of alerts to be displayed by the
 * wrapping javascript:alerts tag.
 * 
 */
public class AlertGroup extends BodyTagSupport
{
  // Our unique version ID.
  private static final long serialVersionUID = 1L;
  // A list of strings containing your alert messages.
  private List mAlerts = new ArrayList();
  
  /**
   * Alerts keep the order in which nested alert tags add them.
   */
  protected void addAlert(String alert)
  {
    mAlerts.add(alert);
  }
  protected List getAlerts() { return mAlerts; }
  
  private long mLineSpacing = 0; 
  protected final Log mLogger = LogFactory.getLog(getClass());
  
  // Used in course formulation of the javascript alert() statement,
  // each alert message is spaced by mLineSpacing number of white lines. 
  public void setLineSpacing(long lineSpacing) { mLineSpacing = lineSpacing; }
  public long getLineSpacing() { return mLineSpacing; }

  
  /**
   * Joins all alerts into one alert() call. Each message ends with \n, and getLineSpacing extra \n
   * go between messages. With spacing 1, alerts a and b give a\n\nb\n. Zero or negative spacing
   * adds nothing between them; no alerts gives an empty string.
   */
  private String buildTagHTML()
  {
    StringBuffer html = new StringBuffer(256);
    
    Iterator i = getAlerts().iterator();
    if (i.hasNext())
    {
      // Open alert script tag
      html.append("<script language=\"javascript\">alert('");
      while (i.hasNext())
      {
        // get each alert in turn, escaping offending 's and backslashes; a \n the
        // message carries stays an escaped newline
        // The last part breaks up any </script> so it does not end the
        // script tag in the middle of the javascript alert.
        StringBuilder alert = new StringBuilder().append(StringUtil.escapeNewline(StringUtil.escapeChar( ((String)i.next()).replaceAll("\\\\(?!n)", "\\\\\\\\"),"'"))).append("\\n");
        // Runs after apostrophe escaping, so the inserted apostrophes split </script> into two
        // concatenated string literals.
        alert = new StringBuilder(alert.toString().replaceAll("</script>", "</scr' + 'ipt>"));
        
        html.append(alert.toString());
        if (i.hasNext())
        {
          // if there are more, add some spacing
          for (int x=0; x<getLineSpacing(); x++)
          {
            html.append("\\n");
          }
        }
      }
      // Close the alert script tag 
      html.append("');</script>");
    }
      
    return html.toString();
  }

  public int doAfterBody() throws JspException
  {
    String html = "";
      
    BodyContent body = getBodyContent();
    html = buildTagHTML();
    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch (IOException ioe)
    {
      mLogger.error("Error in AlertGroup: " + ioe);
    }
    // Clearing after output means a reused tag instance does not repeat earlier alerts.
    reset();
    return SKIP_BODY;
  }
  protected void reset()
  {
    mAlerts.clear();
  }
  
}
