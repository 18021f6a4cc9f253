package com.melvaza.livesite.model;

/**
 * Interface which defines the basic knowledge
 * of what  the layout controller requires for each container
 */
public interface ContainerViewProperties
{
  /**
   * Gets container ID
   *
   * @return String which represents the container ID
   */
  String getID();

  /**
   * Gets container width
   *
   * @return long which represents the container width
   */
  public long getWidth();

  /**
   * Gets container height
   *
   * @return long which represents the container height.
   */
  public long getHeight();

  /**
   * Gets top offset of the container
   *
   * @return long which represents the top offset of the container
   */
  public long getTop();

  /**
   * Gets left offset of the container
   *
   * @return long which represents the left offset of the container
   */
  public long getLeft();

  /**
   * Gets background color of the container
   *
   * @return String which represents the background color of the container
   */
  public String getBackgroundColor();
}
