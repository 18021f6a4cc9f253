/*
 * Pairs a canvas with the path it was loaded from and an optional area vpath, which is empty when
 * the two-argument constructor is used. Instances sort by canvas name, ignoring case, so lists of
 * canvases can be shown alphabetically.
 */
package com.melvaza.livesite.model.fixedlayout;

import java.io.Serializable;

public class FixedLayoutCanvasInfo
  implements Comparable, Serializable
{
  private final String mCanvasPath;
  private final String mAreaVPath;
  private final FixedLayoutCanvas mCanvas; 

  static final long serialVersionUID = 2056184562382453907L;

  public FixedLayoutCanvasInfo(FixedLayoutCanvas canvas, String canvasPath)
  {
    mCanvas = canvas;
    mCanvasPath = canvasPath;
    mAreaVPath = "";
  }

  public FixedLayoutCanvasInfo(FixedLayoutCanvas canvas, String canvasPath, String areaVPath)
  {
    mCanvas = canvas;
    mCanvasPath = canvasPath;
    mAreaVPath = areaVPath;
  }

  public int compareTo(Object o)
  {
    // Null or a foreign type sorts before this object.
    if (o == null || !(o instanceof FixedLayoutCanvasInfo))
    {
      return -1;
    }

    FixedLayoutCanvasInfo other = (FixedLayoutCanvasInfo) o;
    // Compares the names ignoring case, so "alpha" sorts before "Beta".
    return String.CASE_INSENSITIVE_ORDER.compare(mCanvas.getName(), other.mCanvas.getName());
  }

  public String getCanvasPath()
  {
    return mCanvasPath;
  }

  public FixedLayoutCanvas getCanvas()
  {
    return mCanvas;
  }

  public String getAreaVPath()
  {
    return mAreaVPath;
  }
}
