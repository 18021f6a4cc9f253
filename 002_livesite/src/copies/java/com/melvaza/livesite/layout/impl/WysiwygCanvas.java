package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.layout.CanvasIfc;

import java.util.List;

/**
 * Implementation for CanvasIfc backed by a List of <code>ContainerIfc</code> objects
 * containing only non-overlapping <code>ContainerIfc</code> objects (as used 
 * while generating HTML from WYSIWYG canvases.)
 * 
 * <b>IMPORTANT: Container's in this implementation of CanvasIfc contain the absolute
 * coordinates of the Container relative to the top, left of the Canvas.</b>
 * 
 * @see CanvasIfc
 */
public class WysiwygCanvas implements CanvasIfc
{
    private List mElements;
    
    /**
     * The list is stored as passed, not copied, so later changes by the caller show up in
     * getElements.
     */
    public WysiwygCanvas( List elements) 
    {
        mElements = elements;
    }
    
    public List getElements() 
    {
        return mElements;
    }
}
