package com.melvaza.livesite.common.web.tags.winstyle;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag is used with the buttons tag and will contain html only
 * for right side buttons
 */
public class RightButtons extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;


  /**
   * Hands the trimmed body HTML to the nearest enclosing Buttons tag, which renders it in the
   * right-aligned cell.
   */
  public int doAfterBody()
  {
    BodyContent body = getBodyContent();
    ((Buttons)findAncestorWithClass(this, Buttons.class)).
        setRightButtons(body.getString().trim());

    return SKIP_BODY;
  }
}
