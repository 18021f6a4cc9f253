package com.melvaza.livesite.common.web.tags.winstyle;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag is used as a replacement for and assumed the same funcitonality
 * as the width attribute on the parent block element.
 */
public class Width extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * Sets the width on the direct parent, which must be a BaseBlockElement. Height, by contrast,
   * searches all ancestors.
   */
  public int doAfterBody()
  {
    BodyContent body = getBodyContent();
    ((BaseBlockElement)getParent()).setWidth(body.getString().trim());

    return SKIP_BODY;
  }
}
