package com.melvaza.livesite.model.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import org.dom4j.Element;

public final class BaseModuleConverter
    {

    /**
     * Prevent instantiation
     */
    private BaseModuleConverter()
        {
        }

    /**
     * Converts the provided XML into its object form
     * @param xml the XML to convert
     * @return the converted {@link BaseModule} object
     */
    public static BaseModule convertXMLToBaseModule(final String xml)
        {
        // Migration runs on the root before parse, so the module is built from the migrated
        // element.
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        BaseModule module = new BaseModule();
        module.parse(root);
        return module;
        }
    }

// End of File
