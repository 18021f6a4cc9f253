/*
 * Wraps a list of canvas elements, storing the given reference and returning that same list from
 * getElements.
 */
package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.layout.CanvasIfc;

import java.util.List;

public class WysiwygCanvas implements CanvasIfc
{

private List  mElements;

public WysiwygCanvas(List elements)
{
    mElements = elements;
}

@Override
public List getElements()
{
    return mElements;
}
}
