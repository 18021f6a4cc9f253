package com.melvaza.livesite.migration.v3001_to_v3020;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p>Title: Livesite 3.0.0.1 to 3.0.2 Page Migrator</p>
 *
 * <p>Description: The page migrator migrates all components in the page
 * through the Adaptive Migration factory</p>
 */
public class MigratorPage extends BaseMigrator
{
    /**
     * This method gets all the components in the page content and migrates
     * each of them through the AdaptiveMigrationFactory.
     *
     * @param aContent Element from a .WCM file.  Probably a Page element
     * @return The migrated element
     * @see AdaptiveMigrationFactory
     * @see BaseMigrator
     */
    @Override
    public Element migrate(final Element aContent)
    {
        // The path is relative, so it matches only Component elements directly under a
        // Page_Content child of aContent. With no match the list is empty and the page is returned
        // as is.
        List<Node> components = aContent.selectNodes("Page_Content/Component");

        for (Node component : components)
        {
            // The path steps name elements, so every node selected is an Element.
            Element xmlComponent = (Element) component;

            xmlComponent = AdaptiveMigrationFactory.migrate(xmlComponent);
        }

        return aContent;
    }
}
