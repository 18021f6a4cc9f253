/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.widget.config.UIElement;

import java.io.IOException;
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

    /**
     * Its menus and links, one after the other.
     */
    public void html(StringBuilder out, String contextPath) throws IOException
    {
        out.append("<div>");
        for (UIElement e : mLinks)
        {
            e.html(out, contextPath);
        }
        out.append("</div>");
    }

    public UIElement[] getLinks()
    {
        return mLinks.toArray(new UIElement[mLinks.size()]);
    }
}
