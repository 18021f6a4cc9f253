package com.melvaza.livesite.model.fixedlayout;

/**
 * Looks up a FixedLayoutCanvas by its canvas id.
 */
public interface FixedLayoutCanvasLoader
{
   /**
    * Given a canvas id, load it into a FixedLayoutCanvas object.
    */
   public FixedLayoutCanvas getFixedLayoutCanvas(String canvasId);
}
