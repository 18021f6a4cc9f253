/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.widget.config.UIElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of menus and links.
 */
public class ActionListTag extends Widget
{
    private static final long serialVersionUID = 1L;

    private final List<UIElement> mLinks = new ArrayList<UIElement>();

    public void addLink(UIElement element)
    {
        mLinks.add(element);
    }

    public UIElement[] getLinks()
    {
        return mLinks.toArray(new UIElement[mLinks.size()]);
    }
}
