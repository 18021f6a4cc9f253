package com.melvaza.livesite.common.web.tags.winstyle;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag is used to set the height of the enclosing block
 * element, such as a row group.
 */
public class Height extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;


  /**
   * Passes the trimmed body to the nearest enclosing BaseBlockElement, where it overrides the
   * height attribute until that tag resets. The tag must be nested inside such an element.
   */
  public int doAfterBody()
  {
    BodyContent body = getBodyContent();
    ((BaseBlockElement)findAncestorWithClass(this, BaseBlockElement.class)).
        setHeightFromNestedElement(body.getString().trim());

    return SKIP_BODY;
  }
}
