package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.page.json.ComponentDataConverter;
import com.melvaza.livesite.model.page.json.ModuleStateConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the skin, the states and the component data for a BaseModule from a config JSON object
 * that must hold "states" and "properties" arrays. If either array is missing or fails to convert,
 * the constructor throws.
 */
public class ModuleConfig
{
   private static final Log LOGGER = LogFactory.getLog( ModuleConfig.class );

   // Holds the information of a base template skin.
   private Stylesheet stylesheet;

   // The JSON array of states inside the config JSON.
   private JSONArray moduleStatesJsonArr;

   // The JSON array of components:properties inside the config JSON.
   private JSONArray propertiesJsonArr;

   private List<ModuleState> moduleStateList;
   private ComponentData componentData;

   /**
    * Prepares the configuration for the BaseModule from the module config JSON.
    * @param  htmlStylesheetStr      The html head stylesheet string text.
    * @param  moduleConfigJson       The default module config JSON object
    * @throws BusinessException      If an exception occurs
    */
   public ModuleConfig(String htmlStylesheetStr, JSONObject moduleConfigJson) throws BusinessException
   {
      stylesheet = new Stylesheet();
      moduleStateList = new ArrayList<ModuleState>();
      componentData = new ComponentData();

      // The HTML head text always becomes a default skin named "Default HTML" with the "html"
      // rendering engine.
      stylesheet.setXSL( htmlStylesheetStr );
      stylesheet.setSkinName( "Default HTML" );
      stylesheet.setIsDefault( true );
      stylesheet.setSkinRenderingEngine( "html" );

      // This must run before invokeFactories, because it fills the two JSON arrays that the
      // converters read.
      if ( !parseJSONObjects( moduleConfigJson ) )
      {
         String errorMsg = "Failed to parse JSON objects while constructing ModuleConfig.";
         LOGGER.error( errorMsg );
         throw new BusinessException(errorMsg);
      }

      if ( !invokeFactories() )
      {
         String errorMsg = "Failed to invoke ModuleState and JSONDatumConverter factories.";
         LOGGER.error( errorMsg );
         throw new BusinessException(errorMsg);
      }
   }

   /**
    * Invokes the provided factories using json arrays.
    * @return boolean a flag indicating conversion status. True on success, false otherwise.
    */
   private boolean invokeFactories() throws BusinessException
   {
      // Once both arrays are present, both conversions are attempted even if the first one fails,
      // so each error is logged.
      boolean status = true;

      //First we validate the json arguments
      if ( moduleStatesJsonArr == null )
      {
         String errorMsg = "Can't invoke ModuleStateFactory when moduleStatesJsonArr is null";
         LOGGER.error( errorMsg );
         status = false;
      }
      else if ( propertiesJsonArr == null )
      {
         String errorMsg = "Can't invoke ComponentDataFactory when propertiesJsonArr is null";
         LOGGER.error( errorMsg );
         status = false;
      }
      else
      {
         try
         {
            moduleStateList = ModuleStateConverter.convert( moduleStatesJsonArr );
         }
         catch ( JsonConversionException e )
         {
            LOGGER.error( "Failed to parse moduleStatesJsonArr.", e );
            status = false;
         }

         try
         {
            componentData = ComponentDataConverter.convert( propertiesJsonArr );
         }
         catch ( JsonConversionException e )
         {
            LOGGER.error( "Failed to parse JSON propertiesJsonObj.", e );
            status = false;
         }
      }

      return status;
   }

   /**
    * Parses this objects JSON fields.
    * @param jsonObj  The JSON object to extract fields from.
    * @return boolean a flag indicating parsing status. True on success, false otherwise.
    */
   private boolean parseJSONObjects( JSONObject jsonObj )
   {
      boolean status = true;

      // Each key is read in its own try block so that both missing keys get logged. getJSONArray
      // throws if a key is absent or is not an array.
      try
      {
         moduleStatesJsonArr = jsonObj.getJSONArray( "states" );
      }
      catch ( JSONException e )
      {
         String errorMsg = "Failed to build the JSON states array.";
         LOGGER.error( errorMsg, e );
         status = false;
      }

      try
      {
         propertiesJsonArr = jsonObj.getJSONArray( "properties" );
      }
      catch ( JSONException e )
      {
         String errorMsg = "Failed to build the JSON properties array.";
         LOGGER.error( errorMsg, e );
         status = false;
      }

      return status;
   }

   /**
    * Traverses the states and returns true only if the following rules are met:
    *
    *  1) There is 1 "default" state.
    *  2) The "default" state is tagged "exposed".
    *
    * @param moduleStateList    The top level states to validate.
    * @return boolean       True if the above rules are met, otherwise false.
    */
   public boolean validateStates(List<ModuleState> moduleStateList)
   {
      // A count of exactly 1 passes. A count of 0 means there is no default state, -1 that the
      // default is not exposed, and 2 or more means there are several defaults. An empty list
      // gives 0, so it fails.
      return stateValidationTraversal( moduleStateList, 0 ) == 1;
   }

   /**
    * Validates the state by recursively traversing the state tree.
    * @param  moduleStateList  The top level state node to traverse the children of.
    * @param  defaultCtr       The number of default states found so far.
    * @return int            The number of default states found, or -1 if a default state is not exposed.
    */
   private int stateValidationTraversal(List<ModuleState> moduleStateList, int defaultCtr)
   {
      // defaultCtr carries the count down into child lists, so one default anywhere in the tree
      // counts once.
      int statesLen = moduleStateList.size();

      for ( int i = 0; i < statesLen; ++i )
      {
         ModuleState moduleState = moduleStateList.get( i );

         if ( moduleState.isDefault() )
         {
            //More than 1 default node.
            if ( defaultCtr != 0 )
            {
               // Returns at least 2 so that validateStates cannot see 1.
               return 1 + defaultCtr;
            }
            else if ( !moduleState.isExposed() )
            {
               // -1 marks an unexposed default, and it fails validation just as a missing default
               // does.
               return -1;
            }
            defaultCtr++;
         }

         List<ModuleState> children = moduleState.getChildStates();
         if ( children != null )
         {
            int childCtr = stateValidationTraversal( children, defaultCtr );
            if ( childCtr < 0 || childCtr > 1 )
            {
               return childCtr;
            }
            defaultCtr = childCtr;
         }
      }

      return defaultCtr;
   }

   public ComponentData getComponentData()
   {
      return componentData;
   }

   public List<ModuleState> getModuleStates()
   {
      return moduleStateList;
   }

   public JSONArray getJsonPropertiesArr()
   {
      return propertiesJsonArr;
   }

   public JSONArray getJsonStatesArr()
   {
      return moduleStatesJsonArr;
   }

   public Stylesheet getStylesheet()
   {
      return stylesheet;
   }
}
