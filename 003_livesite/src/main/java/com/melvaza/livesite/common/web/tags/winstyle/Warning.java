/*
 * Renders the tag body beside a warning icon, and when a stackTrace attribute is found in any
 * scope, also emits a hidden stack trace window that the icon toggles. Without the attribute the
 * output is a plain two-cell icon and text table. With it, a script, a clickable icon row and an
 * absolutely positioned div are written, and the icon, the window's close image and its bottom
 * button all call the same toggle function.
 */
package com.melvaza.livesite.common.web.tags.winstyle;

import com.melvaza.livesite.common.web.tags.MessageResourceTag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This tag is used to display a warning icon next to information text
 * on the page
 */
public class Warning extends MessageResourceTag
{
  private static final long serialVersionUID = 1L;

  public int doAfterBody()
  {
    BodyContent body = getBodyContent();
    StringBuffer html = new StringBuffer();

    // findAttribute searches page, request, session and application scope in that order and
    // returns the first match, and the cast fails with an exception if that value is not a String.
    String stackTrace = (String)this.pageContext.findAttribute("stackTrace");

    String context = ((HttpServletRequest)this.pageContext.getRequest())
      .getContextPath();

    // Null selects the plain icon, while any non-null trace, even an empty one, selects the
    // toggleable window.
    if (stackTrace == null)
    {
      html
        .append("<table cellpadding=0 cellspacing=0 border=0><tr><td valign=top>")
        .append("<img src=\"" + context + "/livesite/common/img/admin/warning_icon.gif\" width=16 height=16>&nbsp;</td>")
        .append("<td class=\"winFont\">").append(body.getString()).append("</td></tr></table>");
    }
    else
    {
      // These labels fill the icon tooltip, the window title, the close image alt text and the
      // bottom button, for example viewLabel and stackTraceLabel joined by one space form the
      // tooltip.
      final String viewLabel = this.getMessage("Global.Button.View");
      final String closeLabel = this.getMessage("Global.Button.Close");
      final String stackTraceLabel = this.getMessage("Global.Label.StackTrace");
      // The script flips the franklinStackTrace div between block and none, and hides every SELECT
      // element on the page while the trace is shown, making them visible again when it is hidden.
      // The div starts with display:none, so the first click shows it. The trace itself is
      // HTML-escaped inside a pre block so its angle brackets and ampersands display as text.
      html
        // javascript
        .append("<script type=\"text/javascript\">")
        .append("  function toggleStackTrace()")
        .append("  {")
        .append("    var showStackTrace = (document.all.franklinStackTrace.style.display!='block');")
        .append("    document.all.franklinStackTrace.style.display = (showStackTrace) ? 'block' : 'none';")
        .append("    var selectElements = document.getElementsByTagName('SELECT');")
        .append("    for (i=0; i<selectElements.length; i++) ")
        .append("      selectElements.item(i).style.visibility = (showStackTrace) ? 'hidden' : 'visible';")
        .append("  }")
        .append("</script>")

        .append("<table cellpadding=0 cellspacing=0 border=0><tr><td valign=top>")
        .append("<img src=\"" + context + "/livesite/common/img/admin/warning_icon.gif\" width=16 height=16 border=0")
          .append(" title=\"").append(viewLabel).append(" ").append(stackTraceLabel).append("\"")
          .append(" style=\"cursor:hand;\" onClick=\"toggleStackTrace();\">")
        .append("&nbsp;</td><td class=\"winFont\">").append(body.getString()).append("</td></tr></table>")

        // HTML header
        .append("<div id=\"franklinStackTrace\" style=\"background-color:white; position:absolute; display:none; z-index:10000;\">")
        .append("<table cellpadding=0 cellspacing=0 border=0 class=\"winTable\" width=\"579\" height=\"300\">")
        .append("<tr>")
          .append("<td valign=\"top\" height=\"100%\">")
            .append("<table cellpadding=2 cellspacing=0 border=0 class=\"innerWinTable\" width=\"100%\">")
            .append("<tr>")
              .append("<td>")
                .append("<div class=\"winHeader\">")
                .append("<div class=\"winHeaderBar\"><img src=\"" + context + "/livesite/common/img/admin/fade.jpg\" height=\"18\" width=\"100%\"></div>")
                .append("<div class=\"winHeaderIcon\"><img src=\"" + context + "/livesite/common/img/admin/13_win_icon.gif\" height=\"16\" width=\"18\"></div>")
                .append("<div class=\"winHeaderTitle\">").append(stackTraceLabel).append("</div>")
                .append("<div class=\"winHeaderButtons\">")
                .append("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\">")
                .append("<tr>")
                .append("<td align=right>")
                  .append("<img src=\"" + context + "/livesite/common/img/admin/close_button_up.gif\" width=16 height=14 ").append("alt=\"").append(closeLabel).append("\" ")
                  .append("hspace=\"2\" style=\"cursor:hand;\" ")
                  .append("onMouseDown=\"this.src='" + context + "/livesite/common/img/admin/close_button_down.gif';\" ")
                  .append("onMouseOut=\"this.src='" + context + "/livesite/common/img/admin/close_button_up.gif';\" ")
                  .append("onClick=\"this.src='" + context + "/livesite/common/img/admin/close_button_up.gif'; ").append("toggleStackTrace();\">")
                .append("</td>")
                .append("</tr>")
                .append("</table>")
                .append("</div>")
                .append("</div>")
              .append("</td>")
            .append("</tr>")

            // table content
            .append("<tr>")
              .append("<td valign=\"top\" class=\"winRow\">")
                .append("<pre style=\"font-size:8pt;\">").append(StringEscapeUtils.escapeHtml4(stackTrace)).append("</pre>")
                .append("<button onclick=\"toggleStackTrace();\">").append("<font class=\"winFont\">").append(closeLabel).append(" ").append(stackTraceLabel).append("</font>").append("</button>")
              .append("</td>")
            .append("</tr>")
            .append("</table>")
            .append("</td>")
         .append("</tr>")
        .append("</table>")
        .append("</div>");
    }

    // Whichever branch ran, the markup goes to the enclosing writer rather than the body content,
    // so it reaches the page in place of the raw body, and a write failure is only logged.
    try
    {
      JspWriter out = body.getEnclosingWriter();
      out.print(html);
    }
    catch (IOException ioe)
    {
      mLogger.error("Error in WinStyleWarning: " + ioe);
    }

    // This class declares no per-use fields, so nothing is cleared before returning.
    return SKIP_BODY;
  }
}
