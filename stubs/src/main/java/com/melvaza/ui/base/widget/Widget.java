/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.widget.config.UIElement;

/**
 * A UI element that holds other elements.
 */
public class Widget extends UIElement
{
    private static final long serialVersionUID = 1L;
}
