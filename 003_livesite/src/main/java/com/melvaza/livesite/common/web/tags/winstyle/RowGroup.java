package com.melvaza.livesite.common.web.tags.winstyle;

import javax.servlet.jsp.tagext.BodyContent;

/**
 * This tag is usedd to group a collection of <winstyle:row> tags
 * into a logical group. Optionally, one can enforce the height
 * of the group with the <height> tag.
 */
public class RowGroup extends BaseBlockElement
{
  private static final long serialVersionUID = 1L;

  /**
   * The body becomes the enclosing Row's group name. A missing height only logs a warning, and the
   * Row then emits "height:px;".
   */
  public int doAfterBody()
  {
    BodyContent body = getBodyContent();

    String height = getHeight();
    if (null == height || 0 == height.length())
      mLogger.warn("***> Error in RowGroup: height never set");

    ((Row)findAncestorWithClass(this, Row.class)).setGroupHeight(getHeight());
    ((Row)findAncestorWithClass(this, Row.class)).setGroupName(body.getString());

    // clear data so the tag can be reused
    reset();

    return SKIP_BODY;
  }

  public void reset()
  {
    super.reset();
  }
}
