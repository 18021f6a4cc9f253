/*
 * Builds a page component from different sources: empty for parsing, a copy, a posted form that
 * carries every skin, a form with one given stylesheet, or a name, path, data and stylesheet set
 * directly. Each path fills the inherited fields through setters. Stylesheets are stored in the
 * inherited map, and one of them is marked as the default and the selected skin. reId gives the
 * component a new ID through a helper.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.web.site.form.ComponentForm;

import java.util.Map;

import org.dom4j.DocumentHelper;

public class BaseComponent extends PageComponent
{
   private static final long serialVersionUID = 1;

   // Used when parsing from lsml or object model
   public BaseComponent()
   {
      // Properties and data start as empty objects rather than null.
      setProperties( new ComponentProperties() );
      setData( new ComponentData() );
   }
   
   /**
    * Initializes this object as a copy of the specified component.
    * @param baseComponent The BaseComponent to copy.
    */
   public BaseComponent(BaseComponent baseComponent)
   {
      super(baseComponent);
   }
   
   // Builds the component from a posted form, including all of its skins
   public BaseComponent( ComponentForm form )
   {
      setId( form.getID() );
      setDescription( form.getDescription() );
      setName( form.getName() );

      setData( new ComponentData( form.getData() ) );
      setProperties( new ComponentProperties( form.getProperties() ) );

      setInternalProperties( new InternalProperties( form.getInternalProperties() ) );

      setVPath( form.getVpath() );
      setSiteVPath( form.getSiteVpath() );

      setContainerPropertiesLocked( form.isContainerPropertiesLocked() );
      setDataLocked( form.isDataLocked() );
      setPropertiesLocked( form.isPropertiesLocked() );

      // This overload also takes the form's width percent. The form-plus-stylesheet constructor
      // uses the overload without it.
      ContainerProperties cp = new ContainerProperties(
                                                  form.getCacheTime(),
                                                  form.getBackgroundColor(),
                                                  form.getWidth(),
                                                  form.getHeight(),
                                                  form.getWidthType(),
                                                  form.getHeightType(),
                                                  form.getWidthPercent(),
                                                  form.getTop(),
                                                  form.getLeft(),
                                                  0,
                                                  form.getRenderInRuntime() );
      setContainerProperties( cp );

      // Each XSL ID is the key for every per-skin lookup on the form. An empty array adds no
      // stylesheets, but the selected skin is still set below.
      String[] xslids = form.getXSLIDs();

      for ( int i = 0; i < xslids.length; ++i )
      {
         Stylesheet stylesheet = new Stylesheet();

         String ss = form.getXSLData( xslids[i] );
         stylesheet.setSkinName( form.getXSLSkinName( xslids[i] ) );
         stylesheet.setXSL( ss );
         stylesheet.setIsDefault( form.getXSLIsDefault( xslids[i] ) );
         stylesheet.setSkinContentType( form.getXSLSkinContentType( xslids[i] ) );
         stylesheet.setSkinPageType( form.getXSLSkinPageType( xslids[i] ) );
         stylesheet.setSkinRenderingEngine( form.getRenderingEngine( xslids[i] ) );
         stylesheet.setSkinRequiredPageLayout( form.getXSLSkinRequiredPageLayout( xslids[i] ) );

         // Every skin is stored, default or not. If several are flagged default, the last one in
         // the array stays the default.
         if( stylesheet.getIsDefault() )
         {
            setDefaultStylesheet( stylesheet );
         }
         putStylesheet( stylesheet );
      }

      // The skin is selected by name, found through the form's selected XSL ID.
      setSelectedSkin( form.getXSLSkinName( form.getSelectedXSLID() ) );
   }

   // Builds the component from a posted form with a single given stylesheet
   public BaseComponent( ComponentForm form, Stylesheet stylesheet )
   {
      setId( form.getID() );
      setDescription( form.getDescription() );
      setVPath( form.getVpath() );
      setName( form.getName() );

      setData( new ComponentData( form.getData() ) );
      setProperties( new ComponentProperties( form.getProperties() ) );

      // Internal properties start empty instead of coming from the form, and none of the lock
      // flags are copied from the form.
      setInternalProperties( new InternalProperties() );
      setSiteVPath( form.getSiteVpath() );

      ContainerProperties cp = new ContainerProperties(
                                        form.getCacheTime(),
                                        form.getBackgroundColor(),
                                        form.getWidth(),
                                        form.getHeight(),
                                        form.getWidthType(),
                                        form.getHeightType(),
                                        form.getTop(),
                                        form.getLeft(),
                                        0,
                                        form.getRenderInRuntime() );
      setContainerProperties( cp );

      // The single stylesheet is the default, the only stored skin and the selected skin, so it
      // must not be null.
      setDefaultStylesheet( stylesheet );
      putStylesheet( stylesheet );

      setSelectedSkin( stylesheet.getSkinName() );
   }

   /**
    * Creates a BaseComponent instance.
    * 
    * @param name          New component's name.
    * @param vPath         New component's vPath.
    * @param compData      New component's data.
    * @param stylesheet    New component's default stylesheet.
    */
   public BaseComponent( String name, String vPath, ComponentData compData, Stylesheet stylesheet )
   {
      setName( name );
      setVPath( vPath );
      setData( compData );

      // Properties start empty and no ID is set here. reId can assign one later.
      setProperties( new ComponentProperties() );

      // BaseModule calls this with its ModuleConfig's stylesheet, which is flagged default and
      // uses the "html" engine.
      setDefaultStylesheet( stylesheet );
      putStylesheet( stylesheet );

      setSelectedSkin( stylesheet.getSkinName() );

      // Container settings come from the default model written into a new ContainerProperties
      // element, not from any form values.
      ContainerProperties cp = 
         new ContainerProperties( ContainerProperties.emitDefaultModel( DocumentHelper.createElement("ContainerProperties")) );
      setContainerProperties( cp );
   }

   public Map<String, Stylesheet> getStyleSheets()
   {
      // Returns the live map, so changes made by callers also change this component's skins.
      return mStylesheets;
   }

   public void setStylesheets(Map<String, Stylesheet> stylesheets)
   {
      // Replaces the whole map. The default and selected skin are not updated to match.
      mStylesheets = stylesheets;
   }

   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      // Adds nothing beyond the superclass text.
      buff.append( super.toString() );
      return buff.toString();
   }

   /**
    * Generates component's ID.
    * @see PageEntity#reId(ReIdHelper)
    */
   public void reId(ReIdHelper helper)
   {
      // The helper applies the new ID to this component.
      helper.applyNewId( this, UniqueIDGenerator.newStringID10() );
   }
}
