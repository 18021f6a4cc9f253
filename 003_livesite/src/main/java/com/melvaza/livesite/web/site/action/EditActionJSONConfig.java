/*
 * Builds and caches JsonConfig allow-lists that name which fields of the edit-mode data models may
 * be written to JSON, and nests one config inside another where a field holds sub-objects. Each
 * getter creates its config on its first call, fills it with allowed paths and returns that same
 * instance afterward. All getters synchronize on the class, so when one getter calls another to
 * build a nested config, it re-enters a lock it already holds and does not block. The undo/redo
 * config reuses the PMC config, which reuses the page template config, which in turn reuses the
 * page component config.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.json.JsonConfig;

/**
 * 
 * Creates configuration for loading corresponding data model into JSON object that
 * is required for passing information over http
 */
public final class EditActionJSONConfig
{   
   /**
    * These stay null until their getter first runs; every caller then gets the same mutable
    * object, so any later allow() on it changes the output for all callers.
    */
   private static JsonConfig pageComponentConfig;
   private static JsonConfig pageTemplateConfig;
   private static JsonConfig editDataModelConfig;
   private static JsonConfig pmcDataModelConfig;
   private static JsonConfig undoRedoDataModelConfig;
   
   /**
    * The private constructor keeps the class static-only.
    */
   private EditActionJSONConfig()
   {
   }
      
   public static synchronized JsonConfig getPageComponentConfig()
   {
      if (pageComponentConfig==null)
      {
         pageComponentConfig = new JsonConfig();
         pageComponentConfig.allow("ID");
         pageComponentConfig.allow("pageID");
         pageComponentConfig.allow("displayName");
         pageComponentConfig.allow("description");
         pageComponentConfig.allow("isContainerPropertiesLocked");
         pageComponentConfig.allow("isDataLocked");
         // Dotted entries reach into a nested object's fields, here the component's container
         // properties.
         pageComponentConfig.allow("containerProperties.top");
         pageComponentConfig.allow("containerProperties.left");
         pageComponentConfig.allow("containerProperties.width");
         pageComponentConfig.allow("containerProperties.widthPercent");
         pageComponentConfig.allow("containerProperties.height");
         pageComponentConfig.allow("containerProperties.widthType");
         pageComponentConfig.allow("containerProperties.heightType");
         pageComponentConfig.allow("containerProperties.ZIndex");
         pageComponentConfig.allow("containerProperties.pageEditVisibility");
         pageComponentConfig.allow("containerProperties.fixedLayoutAreaId");
         pageComponentConfig.allow("containerProperties.fixedLayoutAreaIndex");
         pageComponentConfig.allow("data.isExternal");
         pageComponentConfig.allow("data.properties.type");
         pageComponentConfig.allow("data.properties.ID");
         pageComponentConfig.allow("data.properties.name");
         pageComponentConfig.allow("data.properties.min");
         pageComponentConfig.allow("data.properties.max");
         pageComponentConfig.allow("data.properties.mask");      
      }
      return pageComponentConfig;              
   }
   
   public static synchronized JsonConfig getPageTemplateConfig()
   {
      if (pageTemplateConfig==null)
      {
         pageTemplateConfig = new JsonConfig();
         pageTemplateConfig.allow("ID");
         pageTemplateConfig.allow("colorCode");
         pageTemplateConfig.allow("displayName");
         pageTemplateConfig.allow("displayPath");
         pageTemplateConfig.allow("pageEditVisibility");
         // Template components use the full page component config, so each component in a template
         // gets the same field set as a component sent on its own.
         pageTemplateConfig.allow("components",getPageComponentConfig());
      }
      return pageTemplateConfig;
   }
   
   public static synchronized JsonConfig getEditDataModelConfig()
   {
      if (editDataModelConfig==null)
      {
         editDataModelConfig=new JsonConfig();
         editDataModelConfig.allow("areas.id");
         editDataModelConfig.allow("areas.name");
      }
      return editDataModelConfig;
   }
   
   public static synchronized JsonConfig getPMCDataModelConfig()
   {
      if (pmcDataModelConfig==null)
      {
         pmcDataModelConfig=new JsonConfig();
         pmcDataModelConfig.allow("outOfDateComponents.ID");
         pmcDataModelConfig.allow("outOfDateComponents.name");
         pmcDataModelConfig.allow("outOfDateTemplates.ID");
         pmcDataModelConfig.allow("outOfDateTemplates.name");
         // Page templates nest the template config, and through it the component config, so a PMC
         // model carries complete templates.
         pmcDataModelConfig.allow("pageTemplates",getPageTemplateConfig());
      }
      return pmcDataModelConfig;
   }
   
   
   public static synchronized JsonConfig getUndoRedoDataModel()
   {
      if (undoRedoDataModelConfig==null)
      {
         undoRedoDataModelConfig =new JsonConfig();
         // A wildcard entry is used here instead of naming each field under undoRedoDataModel one
         // by one.
         undoRedoDataModelConfig.allow("undoRedoDataModel.*");
         undoRedoDataModelConfig.allow("pmcDataModel",getPMCDataModelConfig());
         // Components here use the same component config as templates do, so both paths write
         // identical component fields.
         undoRedoDataModelConfig.allow("components",getPageComponentConfig());
      }
      return undoRedoDataModelConfig;
   }
}
