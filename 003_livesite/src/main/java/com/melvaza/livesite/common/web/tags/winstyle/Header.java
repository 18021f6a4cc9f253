/*
 * Renders a window-style title bar row with a gradient image, an icon, the tag body as the title,
 * and help and close buttons. doAfterBody builds the markup in one string, writes it to the
 * enclosing writer, then calls reset so the next use starts with the default close action. The
 * close action is JavaScript placed in the close button's onClick, after the code that restores
 * the button image.
 */
package com.melvaza.livesite.common.web.tags.winstyle;

import com.melvaza.livesite.common.web.tags.MessageResourceTag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This tag is used to display the colored gradient bar with the
 * title and help & close buttons.
 */
public class Header extends MessageResourceTag
{
  private static final long serialVersionUID = 1L;

  public int doAfterBody()
  {
    String html = "";

    BodyContent body = getBodyContent();

    // Body text goes in unchanged as the title, and the help link's target is whatever getMessage
    // returns for the Global.HelpFileURL key.
    html = "<tr><td>"
         + "<div class=\"winHeader\">"
         + "<div class=\"winHeaderBar\"><img src=\"/common/img/admin/fade.jpg\" height=\"18\" width=\"100%\"></div>"
         + "<div class=\"winHeaderIcon\"><img src=\"/common/img/admin/13_win_icon.gif\" height=\"16\" width=\"18\"></div>"
         + "<div class=\"winHeaderTitle\">" + body.getString() + "</div>"
         + "<div class=\"winHeaderButtons\"><table cellpadding=0 cellspacing=0 border=0 width=\"100%\"><tr>"
         + "<td align=right>"
         + "<a href=\"" + this.getMessage("Global.HelpFileURL") + "\">"
         + "<img src=\"/common/img/admin/help_button_up.gif\" border=0 width=16 height=14 "
         + "alt=\"Help\" onMouseDown=\"this.src='/common/img/admin/help_button_down.gif';\" onMouseOut=\"this.src='/common/img/admin/help_button_up.gif';\" onClick=\"this.src='/common/img/admin/help_button_up.gif';\">"
         + "</a>"
         + "<img src=\"/common/img/admin/close_button_up.gif\" width=16 height=14 "
         + "alt=\"Close\" hspace=\"2\" style=\"cursor:hand;\" "
         + "onMouseDown=\"this.src='/common/img/admin/close_button_down.gif';\" onMouseOut=\"this.src='/common/img/admin/close_button_up.gif';\" "
         + "onClick=\"this.src='/common/img/admin/close_button_up.gif'; " + this.getCloseAction() + "\">"
         + "</td></tr></table>"
         + "</div>"
         + "</div>"
         + "</td></tr>";

    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch(IOException ioe)
    {
      mLogger.error("Error in WinStyleHeader: " + ioe);
    }

    // clear data so the tag can be reused
    reset();

    return SKIP_BODY;
  }


  /**
   * Calls makeMenu on parent.Nav_Frame when that frame exists, otherwise closes the parent window
   * if it has an opener.
   */
  private static final String DEFAULT_CLOSE_ACTION =
    "if (parent.Nav_Frame!=null) parent.Nav_Frame.makeMenu(); " +
    "else if (parent.opener) parent.close();";


  public void reset()
  {
    // Restoring the default here keeps a closeAction set on one use from carrying into the next
    // use of the same handler instance.
    mCloseAction = DEFAULT_CLOSE_ACTION;
  }


  private String mCloseAction = DEFAULT_CLOSE_ACTION;
  public void setCloseAction(String closeAction) { mCloseAction = closeAction; }
  public String getCloseAction() { return mCloseAction; }
}
