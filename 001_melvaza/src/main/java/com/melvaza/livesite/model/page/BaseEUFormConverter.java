package com.melvaza.livesite.model.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import org.dom4j.Element;

public final class BaseEUFormConverter
    {

    /**
     * Prevent instantiation
     */
    private BaseEUFormConverter()
        {
        }

    /**
     * Converts the provided XML into its object form
     * @param xml the XML to convert
     * @return the converted {@link BaseEUForm} object
     */
    public static BaseEUForm convertXMLToBaseEUForm(final String xml)
        {
        // Migration runs on the root before parse, so the form is built from the migrated element,
        // not the raw XML.
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        BaseEUForm form = new BaseEUForm();
        form.parse(root);
        return form;
        }
    }

// End of File
