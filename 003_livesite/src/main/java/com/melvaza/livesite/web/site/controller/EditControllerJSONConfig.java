/*
 * Builds JSON configurations once and caches them in static fields; each lists, through allow
 * calls, the property paths it permits, some of them dotted into nested objects. Every getter is
 * static synchronized, so the null check and the first build run under the class lock, and later
 * calls return the same cached instance. The getters build on each other: template nests component
 * under "components", PMC nests template under "pageTemplates", and undo/redo nests PMC and
 * component, so these calls re-enter the same lock, which Java monitors allow.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.json.JsonConfig;

public final class EditControllerJSONConfig {
    private static JsonConfig pageComponentConfig = null;
    private static JsonConfig pageTemplateConfig = null;
    private static JsonConfig editDataModelConfig = null;
    private static JsonConfig pmcDataModelConfig = null;
    /**
     * Lacks the explicit null the others have, but a static reference field starts as null anyway,
     * so the lazy check in getUndoRedoDataModel works the same way.
     */
    private static JsonConfig undoRedoDataModelConfig;

    /**
     * Private so the class is used only through its static getters.
     */
    private EditControllerJSONConfig() {
    }

    public static synchronized JsonConfig getPageComponentConfig() {
        // Calling allow on a returned config changes it for every later caller, since each call
        // hands back this one shared instance.
        if (pageComponentConfig == null) {
            pageComponentConfig = new JsonConfig();
            
            pageComponentConfig.allow( "ID" );
            pageComponentConfig.allow( "pageID" );
            pageComponentConfig.allow( "displayName" );
            pageComponentConfig.allow( "description" );
            pageComponentConfig.allow( "isContainerPropertiesLocked" );
            pageComponentConfig.allow( "isDataLocked" );

            // config options from ContainerProperties PropertyObject
            pageComponentConfig.allow( "containerProperties.top" );
            pageComponentConfig.allow( "containerProperties.left" );
            pageComponentConfig.allow( "containerProperties.width" );
            pageComponentConfig.allow( "containerProperties.widthPercent" );
            pageComponentConfig.allow( "containerProperties.height" );
            pageComponentConfig.allow( "containerProperties.widthType" );
            pageComponentConfig.allow( "containerProperties.heightType" );
            pageComponentConfig.allow( "containerProperties.ZIndex" );
            pageComponentConfig.allow( "containerProperties.pageEditVisibility" );
            pageComponentConfig.allow("containerProperties.fixedLayoutAreaId");
            pageComponentConfig.allow("containerProperties.fixedLayoutAreaIndex");

            // config options for data properties
            pageComponentConfig.allow( "data.isExternal" );
            pageComponentConfig.allow( "data.properties.type" );
            pageComponentConfig.allow( "data.properties.ID" );
            pageComponentConfig.allow( "data.properties.name" );
            pageComponentConfig.allow( "data.properties.min" );
            pageComponentConfig.allow( "data.properties.max" );
            pageComponentConfig.allow( "data.properties.mask" );
        }
        return pageComponentConfig;
    }

    public static synchronized JsonConfig getPageTemplateConfig() {
        if (pageTemplateConfig == null) {
            pageTemplateConfig = new JsonConfig();
            
            pageTemplateConfig.allow( "ID" );
            pageTemplateConfig.allow( "colorCode" );
            pageTemplateConfig.allow( "displayName" );
            pageTemplateConfig.allow( "displayPath" );
            pageTemplateConfig.allow( "pageEditVisibility" );
            // Nests the cached component config, building it first if no caller has asked for it
            // yet.
            pageTemplateConfig.allow( "components", getPageComponentConfig());
        }
        return pageTemplateConfig;
    }

    public static synchronized JsonConfig getEditDataModelConfig() {
        if (editDataModelConfig == null) {
            editDataModelConfig = new JsonConfig();
            
            editDataModelConfig.allow( "areas.id" );
            editDataModelConfig.allow( "areas.name" );
        }
        return editDataModelConfig;
    }


    public static synchronized JsonConfig getPMCDataModelConfig() {
        if( pmcDataModelConfig == null ) {
            pmcDataModelConfig = new JsonConfig();
            pmcDataModelConfig.allow( "outOfDateComponents.ID" );
            pmcDataModelConfig.allow( "outOfDateComponents.name" );

            pmcDataModelConfig.allow( "outOfDateTemplates.ID" );
            pmcDataModelConfig.allow( "outOfDateTemplates.name" );

            // Nests the template config, which in turn pulls in the component config, so one call
            // can build all three.
            pmcDataModelConfig.allow( "pageTemplates", getPageTemplateConfig());
        }

        return pmcDataModelConfig;
    }
    public static synchronized JsonConfig getUndoRedoDataModel() {
        if( undoRedoDataModelConfig == null ) {
            undoRedoDataModelConfig = new JsonConfig();
            // Unlike the other configs, this entry uses a trailing * in place of named fields.
            undoRedoDataModelConfig.allow( "undoRedoDataModel.*" );
            undoRedoDataModelConfig.allow( "pmcDataModel", getPMCDataModelConfig() );
            undoRedoDataModelConfig.allow( "components", getPageComponentConfig() );
        }

        return undoRedoDataModelConfig;
    }

}
