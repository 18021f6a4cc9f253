/*
 * Turns XML text into a BaseComponent: the text is parsed into a dom4j document, its root element
 * goes through the adaptive migration step, and a new empty component then parses the result.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import org.dom4j.Element;

public final class BaseComponentConverter
    {
    private BaseComponentConverter() //Prevent instantiation
        {
        }

    public static BaseComponent convertXMLToBaseComponent(final String xml)
        {
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        // Migration must come before parse, because the component reads the element that migrate
        // returns rather than the original root.
        root = AdaptiveMigrationFactory.migrate(root);
        BaseComponent component = new BaseComponent();
        component.parse(root);
        return component;
        }
    }

// End of File
