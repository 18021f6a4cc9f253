package com.melvaza.livesite.migration.v3001_to_v3020;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;

/**
 * Migrator class for Page XML
 */
public class MigratorPage extends BaseMigrator {

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {

        // Components
        final List<Element> components = root.selectNodes("Page_Content/Component");
        // Page-level markup stays as it is. Only each Page_Content/Component is handed to the
        // factory.
        for(Element component : components) {
            // Migrate each /Page_Content/Component through the component migrators
            component = AdaptiveMigrationFactory.migrate(component);
        }
        return root;
    }
}
