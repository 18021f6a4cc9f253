package com.melvaza.livesite.layout;

import org.dom4j.Document;

/**
 * An interface representing a layout class that translates a list
 * of containers into UI elements on a canvas.
 *
 */
public interface LayoutIfc
{
    /** A root element for the XML layout information */
    public static final String ELEMENT = "Layout";

    /** Reduce a list of containers into positionable UI elements. */
    Document getLayout(CanvasIfc pCanvas);
}
