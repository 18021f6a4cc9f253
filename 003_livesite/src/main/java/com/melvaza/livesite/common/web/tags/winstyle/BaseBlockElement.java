/*
 * Holds the width, height, HTML id and style attributes shared by block tags such as tables, rows
 * and row groups, and lets a nested tag override the height. getHeight returns the nested value
 * while one is set, and reset clears only that override, leaving the attribute values in place.
 */
package com.melvaza.livesite.common.web.tags.winstyle;

import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseBlockElement extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;


  private String mWidth = "";
  public String getWidth() { return this.mWidth; }
  public void setWidth(String width) { mWidth = width; }


  // a height set by a nested <height> tag takes precedence over
  // the height attribute until the tag is reset
  private String mHeight = "";
  /**
   * Null means no override; any non-null value, even an empty string, wins in getHeight.
   */
  private String mHeightSetFromNestedElement = null;
  public String getHeight()
  {
    return (null == mHeightSetFromNestedElement) ? mHeight :
      mHeightSetFromNestedElement;
  }
  public void setHeight(String height) { mHeight = height; }
  protected void setHeightFromNestedElement(String height)
  {
    mHeightSetFromNestedElement = height;
  }


  private String mHtmlID = "";
  public String getHtmlID() { return mHtmlID; }
  public void setHtmlID(String htmlID) { mHtmlID = htmlID; }


  private String mStyle = "";
  public String getStyle() { return mStyle; }
  public void setStyle(String style) { mStyle = style; }


  protected final Log mLogger = LogFactory.getLog(this.getClass());


  /**
   * Row and Table call this through super.reset after rendering.
   */
  public void reset()
  {
    mHeightSetFromNestedElement = null;
  }
}
