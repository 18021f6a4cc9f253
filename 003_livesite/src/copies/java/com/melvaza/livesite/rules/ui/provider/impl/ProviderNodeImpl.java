/*
 * Mutable holder for one entry a provider returns: display text, id, description, type, leaf,
 * expandable and selectable flags, and an icon class. Callers fill it through the setters and read
 * it through the getters. Unset strings stay null and unset flags stay false.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.rules.ui.provider.ProviderNode;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ProviderNodeImpl implements ProviderNode
{
  protected String mText;
  protected String mId;
  protected String mDescription;
  protected String mType;
  protected boolean mLeaf;
  /**
   * Readable through getExpandable, but toString leaves it out.
   */
  protected boolean mExpandable;
  protected boolean mIsSelectable;
  protected String mIconCls;

  public String getDescription()
  {
    return mDescription;
  }

  public String getText()
  {
    return mText;
  }

  public String getType()
  {
    return mType;
  }

  public String getId()
  {
    return mId;
  }

  public boolean getLeaf()
  {
    return mLeaf;
  }

  public boolean isSelectable()
  {
    return mIsSelectable;
  }

  public String getIconCls()
  {
    return mIconCls;
  }

  public void setText(String text)
  {
    mText = text;
  }

  public void setId(String id)
  {
    mId = id;
  }

  public void setDescription(String description)
  {
    mDescription = description;
  }

  public void setType(String type)
  {
    mType = type;
  }

  public void setLeaf(boolean leaf)
  {
    mLeaf = leaf;
  }

  public void setSelectable(boolean isSelectable)
  {
    mIsSelectable = isSelectable;
  }

  public boolean getExpandable()
  {
    return mExpandable;
  }

  public void setExpandable(boolean expandable)
  {
    mExpandable = expandable;
  }

  public void setIconCls(String iconCls)
  {
    mIconCls = iconCls;
  }

  public String toString()
  {
    // Labels the text as "label" and the id as "value".
    return new ToStringBuilder(this)
    .append("label", mText)
    .append("value", mId)
    .append("description", mDescription)
    .append("type", mType)
    .append("leaf", mLeaf)
    .append("isSelectable", mIsSelectable)
    .append("iconCls", mIconCls)
    .toString();
  }
}
