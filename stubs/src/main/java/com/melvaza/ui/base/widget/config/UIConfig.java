/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget.config;

import com.melvaza.ui.base.widget.ActionListTag;
import com.melvaza.ui.base.widget.LinkTag;
import com.melvaza.ui.base.widget.MenuTag;
import com.melvaza.ui.base.widget.SeparatorTag;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The named UI elements (action lists of menus and links) by class and name, read from the
 * &lt;actionlist&gt; elements of the command registry:
 * &lt;actionlist name="..."&gt;&lt;menu name label bundle accesskey&gt;&lt;link name command label bundle
 * url target onclick&gt;&lt;param name value/&gt;&lt;/link&gt;&lt;separator/&gt;&lt;/menu&gt;&lt;link .../&gt;&lt;/actionlist&gt;
 * (a link's params go into its URL).
 */
public class UIConfig
{
    private final Map<String, UIElement> mElements = new HashMap<String, UIElement>();

    public synchronized void load(Element root)
    {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && "actionlist".equals(n.getNodeName()))
            {
                ActionListTag list = new ActionListTag();
                configure(list, (Element) n);
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    UIElement e = (c instanceof Element) ? element((Element) c) : null;
                    if (e != null)
                    {
                        list.addLink(e);
                    }
                }
                mElements.put(ActionListTag.class.getName() + "|" + list.getConfigName(), list);
            }
        }
    }

    private static UIElement element(Element e)
    {
        if ("separator".equals(e.getNodeName()))
        {
            return new SeparatorTag();
        }
        if ("link".equals(e.getNodeName()))
        {
            LinkTag link = new LinkTag();
            configure(link, e);
            link.setCommandID(attr(e, "command"));
            link.setUrl(attr(e, "url"));
            link.setTarget(attr(e, "target"));
            link.setOnClick(attr(e, "onclick"));
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (c instanceof Element && "param".equals(c.getNodeName()))
                {
                    link.addUrlParameter(attr((Element) c, "name"), attr((Element) c, "value"));
                }
            }
            return link;
        }
        if ("menu".equals(e.getNodeName()))
        {
            MenuTag menu = new MenuTag();
            configure(menu, e);
            menu.setAccessKey(attr(e, "accesskey"));
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            {
                UIElement child = (c instanceof Element) ? element((Element) c) : null;
                if (child != null)
                {
                    menu.addElement(child);
                }
            }
            return menu;
        }
        return null;
    }

    private static void configure(UIElement u, Element e)
    {
        u.setConfigName(attr(e, "name"));
        u.setLabel(attr(e, "label"));
        u.setResourceBundle(attr(e, "bundle"));
    }

    private static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * The element of that class and name, or null.
     */
    public synchronized Object getUIElement(Class elementClass, String name)
    {
        return mElements.get(elementClass.getName() + "|" + name);
    }
}
