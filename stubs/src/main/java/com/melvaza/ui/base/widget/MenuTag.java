/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.widget.config.UIElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A menu of links and separators.
 */
public class MenuTag extends Widget
{
    private static final long serialVersionUID = 1L;

    private String mAccessKey;
    private final List<UIElement> mElements = new ArrayList<UIElement>();

    public String getAccessKey()
    {
        return mAccessKey;
    }

    public void setAccessKey(String accessKey)
    {
        mAccessKey = accessKey;
    }

    public void addElement(UIElement element)
    {
        mElements.add(element);
    }

    /**
     * A list: each element an item.
     */
    public void html(StringBuilder out, String contextPath) throws IOException
    {
        out.append("<ul>");
        for (UIElement e : mElements)
        {
            out.append("<li>");
            e.html(out, contextPath);
            out.append("</li>");
        }
        out.append("</ul>");
    }

    public Iterator<UIElement> iterator(ContextSet contextSet)
    {
        return new ArrayList<UIElement>(mElements).iterator();
    }
}
