/*
 * Extends the read-only container view properties with setters for ID, size, offsets and
 * background color.
 */
package com.melvaza.livesite.model;

public interface ContainerIfc extends ContainerViewProperties
{
  void setID(final String pID);

  void setWidth(final long pWidth);

  void setHeight(final long pHeight);

  void setTop(final long pTop);

  void setLeft(final long pLeft);

  void setBackgroundColor(final String pBackgroundColor);
}
