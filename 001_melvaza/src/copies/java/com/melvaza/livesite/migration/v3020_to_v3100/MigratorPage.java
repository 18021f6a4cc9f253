/*
 * Upgrades a page element in place for 3.1. It first makes sure the page holds a Pre and a Post
 * controller and a RenderInRuntime flag. It then runs each Page_Content component through
 * AdaptiveMigrationFactory. Finally it resets to "0" the PageID of any component that points at no
 * PageTemplate of this same page.
 */
package com.melvaza.livesite.migration.v3020_to_v3100;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.system.Constants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p>Title: Livesite 3.0.2 to 3.1 Page Migrator</p>
 *
 * <p>Description: The page migrator migrates all components in the page
 * through the Adaptive Migration factory</p>
 *
 * @see BaseMigrator
 */
public class MigratorPage extends BaseMigrator
{
    public static final String VERSION_TO = "3.1.0.0";

    @Override
    public String getToVersion()
    {
        return VERSION_TO;
    }

    @Override
    public Element migrate(final Element aContent)
    {
        // Add the pre and post controllers to the head of the page
        Element ePageDisplayProperties = aContent.element("Page_Display_Properties");

        // Each level is created when absent, so the path down to Pre and Post always exists and
        // running the step again adds no duplicates.
        if (null == ePageDisplayProperties)
        {
            ePageDisplayProperties = aContent.addElement("Page_Display_Properties");
        }

        Element eControllers = ePageDisplayProperties.element("Controllers");

        if (null == eControllers)
        {
            eControllers = ePageDisplayProperties.addElement("Controllers");
        }

        Element eController = eControllers.element("Pre");

        if (null == eController)
        {
            eController = eControllers.addElement("Pre");
        }

        eController = eControllers.element("Post");

        if (null == eController)
        {
            eController = eControllers.addElement("Post");
        }

        Element ePageContent = aContent.element("Page_Content");

        if (null == ePageContent)
        {
            ePageContent = aContent.addElement("Page_Content");
        }

        Element eContainerProperties = ePageContent.element("ContainerProperties");
        // RenderInRuntime is set to Constants.TRUE only when it is newly added; an existing value,
        // even a false one, is kept.
        if (null == eContainerProperties)
        {
            eContainerProperties = ePageContent.addElement("ContainerProperties");

            Element eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
            eRenderInRuntime.setText(Constants.TRUE);
        }
        else
        {
            Element eRenderInRuntime = eContainerProperties.element("RenderInRuntime");

            if (null == eRenderInRuntime)
            {
                eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
                eRenderInRuntime.setText(Constants.TRUE);
            }
        }

        // This holds the values of page template ids.  A component whose PageID
        // is not one of these page templates gets its PageID reset to 0
        Set pageTemplateIds = new HashSet();

        // Template IDs must be gathered before the component loop so that every component can be
        // checked against the full set.
        List <Node> xmlPageTemplates = aContent.selectNodes("PageTemplates/PageTemplate");

        for (Iterator it = xmlPageTemplates.iterator(); it.hasNext();)
        {
            Element xmlPageTemplate = (Element)it.next();

            pageTemplateIds.add(xmlPageTemplate.attributeValue("ID"));
        }

        List<Node> components = aContent.selectNodes("Page_Content/Component");

        for (Node component : components)
        {
            Element xmlComponent = (Element) component;

            // The check below reads PageID from the element the factory returns, not from the one
            // it was given.
            xmlComponent = AdaptiveMigrationFactory.migrate(xmlComponent);

            String componentPageId = xmlComponent.attributeValue("PageID");
            // With templates "5" and "7", a component whose PageID is "9" becomes "0". A component
            // with no PageID reads as null and is also set to "0", unless some template lacks an
            // ID and so added null to the set.
            if (!pageTemplateIds.contains(componentPageId))
            {
                xmlComponent.addAttribute("PageID", "0");
            }
        }

        return aContent;
    }
}
