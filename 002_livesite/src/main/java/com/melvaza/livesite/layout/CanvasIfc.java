package com.melvaza.livesite.layout;

import java.util.List;

/**
 * An interface representing the drawing canvas where
 * containers are rendered.
 *
 */
public interface CanvasIfc
{
    /**
     * Returns a List of elements to draw on the canvas.
     * Throws a runtime exception if a problem occurs.
     */
    List getElements();
}
