/*
 * Brings a page element up to 3.1.0.0. It first creates any missing
 * Page_Display_Properties/Controllers/Pre and Post elements and
 * Page_Content/ContainerProperties/RenderInRuntime. It then gathers the IDs of the
 * PageTemplates/PageTemplate entries. Last, it runs each Page_Content/Component through the
 * adaptive migration factory and resets that component's PageID to "0" when the PageID matches
 * none of those template IDs.
 */
package com.melvaza.livesite.migration.v3020_to_v3100;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.system.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Migrator for Page XML
 */
public class MigratorPage extends BaseMigrator {

    public static final String VERSION_TO = "3.1.0.0";

    /**
     * {@inheritDoc}
     */
    public String getToVersion() {
        return VERSION_TO;
    }

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {

        // <Page_Display_Properties>/<Controllers>/<Pre>
        // <Page_Display_Properties>/<Controllers>/<Post>
        Element ePageDisplayProperties = root.element("Page_Display_Properties");
        // Each level is fetched or created, so the lookups that follow never see null. Existing
        // elements and their children are kept.
        if(null == ePageDisplayProperties) {
            ePageDisplayProperties = root.addElement("Page_Display_Properties");
        }
        Element eControllers = ePageDisplayProperties.element("Controllers");
        if(null == eControllers) {
            eControllers = ePageDisplayProperties.addElement("Controllers");
        }
        Element eController = eControllers.element("Pre");
        if(null == eController) {
            eControllers.addElement("Pre");
        }
        eController = eControllers.element("Post");
        if(null == eController) {
            eControllers.addElement("Post");
        }

        // <Page_Content>/<ContainerProperties>/<RenderInRuntime>
        Element ePageContent = root.element("Page_Content");
        if(null == ePageContent) {
            ePageContent = root.addElement("Page_Content");
        }
        Element eContainerProperties = ePageContent.element("ContainerProperties");
        // RenderInRuntime is set to Constants.TRUE only when it is newly created; an existing
        // value, whatever it holds, is left alone.
        if(null == eContainerProperties) {
            eContainerProperties = ePageContent.addElement("ContainerProperties");
            Element eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
            eRenderInRuntime.setText(Constants.TRUE);
        } else {
            Element eRenderInRuntime = eContainerProperties.element("RenderInRuntime");
            if(null == eRenderInRuntime) {
                eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
                eRenderInRuntime.setText(Constants.TRUE);
            }
        }

        // The template IDs are collected before any component is touched. A template with no ID
        // attribute adds null to the set.
        final Set pageTemplateIds = new HashSet();
        final List<Element> xmlPageTemplates = (List) root.selectNodes("PageTemplates/PageTemplate");
        for (Element xmlPageTemplate : xmlPageTemplates) {
            pageTemplateIds.add(xmlPageTemplate.attributeValue("ID"));
        }

        // Components: set /Component/@PageID to zero if it does not exists within page's PageTemplates
        final List<Element> xmlComponents = (List) root.selectNodes("Page_Content/Component");
        for (Element component : xmlComponents) {
            component = AdaptiveMigrationFactory.migrate(component);
            final String componentPageId = component.attributeValue("PageID");
            // A component with no PageID gives null, which matches only if some template lacked an
            // ID. For example, with templates 5 and 7, a component with PageID 9 gets PageID="0",
            // while one with 7 keeps it.
            if(!pageTemplateIds.contains(componentPageId)) {
                component.addAttribute("PageID", "0");
            }
        }
        return root;
    }
}
