/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.widget.config.UIElement;

/**
 * A separator between menu entries; written as an hr element.
 */
public class SeparatorTag extends UIElement
{
    private static final long serialVersionUID = 1L;

    public void html(StringBuilder out, String contextPath)
    {
        out.append("<hr/>");
    }
}
