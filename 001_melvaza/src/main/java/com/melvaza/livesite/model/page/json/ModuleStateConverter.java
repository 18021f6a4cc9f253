/*
 * Turns a JSON array of module-state objects into a tree of ModuleState instances. Name and path
 * are read as required strings, while default, exposed, default parameter values and nested
 * children are read only when present. Children are converted by recursive calls to convert, so
 * each level yields its own list.
 */
package com.melvaza.livesite.model.page.json;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.page.ModuleState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModuleStateConverter
{
   private ModuleStateConverter()
   {
   }
   
   /**
    * JSON keys read from each state object; lookups by these keys are case-sensitive.
    */
   private static final String JSON_STATE_NAME = "name";
   private static final String JSON_STATE_PATH = "path";
   private static final String JSON_CHILD_STATES = "children";
   private static final String JSON_STATE_ISEXPOSED = "exposed";
   private static final String JSON_STATE_ISDEFAULT = "default";
   private static final String JSON_PARAM_VALUES = "defaultParamValues";

   /**
    * Convert a list of JSON property datum objects into ModuleStates.
    * @param jsonProperties the json array of property datums
    * @return the list of module states
    * @throws JsonConversionException
    */
   public static List<ModuleState> convert(JSONArray jsonProperties) throws JsonConversionException
   {
      List<ModuleState> states = new ArrayList<ModuleState>();

      try
      {
         for (int i = 0; i < jsonProperties.length(); i++)
         {
            JSONObject jsonState = jsonProperties.getJSONObject(i);
            ModuleState state = new ModuleState();
            // Name and path are mandatory: getString throws JSONException when either is missing,
            // which fails the whole conversion.
            state.setName(jsonState.getString(JSON_STATE_NAME));
            state.setPath(jsonState.getString(JSON_STATE_PATH));
            if(jsonState.has(JSON_STATE_ISDEFAULT))
            {
               // Boolean.parseBoolean gives true only for "true" in any letter case; any other
               // text gives false.
               state.setDefault(Boolean.parseBoolean(jsonState.getString(JSON_STATE_ISDEFAULT)));
            }
            if(jsonState.has(JSON_STATE_ISEXPOSED))
            {
               state.setExposed(Boolean.parseBoolean(jsonState.getString(JSON_STATE_ISEXPOSED)));
            }
            if(jsonState.has(JSON_PARAM_VALUES))
            {
               JSONObject jsonParams = jsonState.getJSONObject(JSON_PARAM_VALUES);
               Map<String,String> params = new HashMap<String,String>();
               String[] names = JSONObject.getNames(jsonParams);
               // getNames returns null for an empty object
               if (names != null)
               {
                  for(String name: names)
                  {
                     // Each value is read with getString, so every name in the parameter object
                     // maps to its string form in the map.
                     params.put(name, jsonState.getJSONObject(JSON_PARAM_VALUES).getString(name));
                  }
               }
               state.setDefaultParamValues(params);
            }
            if(jsonState.has(JSON_CHILD_STATES))
            {
               // A failure inside a child array is already wrapped as JsonConversionException
               // carrying that child array, so it passes the catch below unchanged.
               state.setChildStates(convert(jsonState.getJSONArray(JSON_CHILD_STATES)));
            }
            states.add(state);
         }
      }
      catch (JSONException e)
      {
         // The exception carries the array being converted at this level, not the individual state
         // that failed.
         throw new JsonConversionException(jsonProperties, "There was an error parsing the DCR property keys", e);
      }

      return states;
   }
}
