package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.page.json.ComponentModelConverter;
import com.melvaza.livesite.model.page.json.ModuleStateConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module configuration object, 
 * which contains the ModuleState and ComponentData auxiliary objects, plus associated logic.
 */
public class ModuleConfig {
    
    private static final Log LOGGER = LogFactory.getLog(ModuleConfig.class);

    // JSON node objects for consumption by factories.
    private JSONArray moduleStatesJsonArr;
    private JSONArray propertiesJsonArr;

    // Base config of the module specified in the JSONObject file parameter.
    // Determine if root path must be prepended to file{Paths} values.
    private Boolean prependRootPathToFiles = false;

    private List<ModuleState> moduleStateList = new ArrayList<ModuleState>();

    // Component properties.
    private ComponentData componentData = new ComponentData();

    /**
     * 
     * Constructor
     * 
     * @param moduleConfigJsonObj Module JSON configuration.
     * @throws BusinessException if JSON parse fails.
     */
    public ModuleConfig(JSONObject moduleConfigJsonObj) throws BusinessException {
        // Parsing must run first, because invokeFactories reads the two arrays that
        // parseJSONObjects sets. Either step failing ends construction with a BusinessException,
        // so a ModuleConfig never exists half-built.
        if (!parseJSONObjects(moduleConfigJsonObj)) {
            final String errMsg = "Failed to parse JSON objects while constructing ModuleConfig.";
            LOGGER.error(errMsg);
            throw new BusinessException(errMsg);
        }
        
        if (!invokeFactories()) {
            final String errMsg = "Failed to invoke ModuleState and JSONDatumConverter factories.";
            LOGGER.error(errMsg);
            throw new BusinessException(errMsg);
        }
    }

    /**
     * Invokes ModuleState and ComponentData converters, if possible.
     * 
     * @return true if invoke is successful, false if pre-existing state prevents invocation or a conversion fails.
     */
    private boolean invokeFactories() throws BusinessException {
        boolean status = true;
        // The states array is checked before the properties array, so when both are missing only
        // the states error is logged.
        if (moduleStatesJsonArr == null) {
            final String errMsg = "Can't invoke ModuleStateFactory when moduleStatesJsonArr is null";
            LOGGER.error(errMsg);
            status = false;
        } else if (propertiesJsonArr == null) {
            final String errMsg = "Can't invoke ComponentDataFactory when propertiesJsonArr is null";
            LOGGER.error(errMsg);
            status = false;
        } else {

            // The two conversions are independent: a failure in the states conversion still lets
            // the properties conversion run, so both errors show up in one log pass. The result is
            // false if either fails.
            try {
                // Build moduleStateList with ModuleStateConverter.
                moduleStateList = ModuleStateConverter.convert(moduleStatesJsonArr);

            } catch (JsonConversionException jsonConversionEx) {
                LOGGER.error("Failed to parse moduleStatesJsonArr.", jsonConversionEx);
                status = false;
            }

            try {
                // Build componentData with ComponentModelConverter.
                componentData = ComponentModelConverter.convertToData(propertiesJsonArr);
            } catch (JsonConversionException jsonConversionEx) {
                LOGGER.error("Failed to parse JSON propertiesJsonObj.", jsonConversionEx);
                status = false;
            }
        }

        return status;
    }

    /**
     * Parse JSONObjects for use by factories.
     * 
     * @param jsonObj {@link org.json.JSONObject}.
     * @return True if all elements parsed successfully.
     */
    private boolean parseJSONObjects(JSONObject jsonObj) {
        boolean status = true;

        // Each key has its own try block, so one bad key does not stop the others from being
        // checked and logged. Status ends false if any of the three fails.
        try {
            // baseConfig is optional. When it is present, a missing or non-boolean
            // prependRootPathToFiles throws a JSONException and fails the parse.
            if (jsonObj.has("baseConfig")) {
                final JSONObject baseConfigObj = jsonObj.getJSONObject("baseConfig");
                prependRootPathToFiles = baseConfigObj.getBoolean("prependRootPathToFiles");
            }

        } catch (JSONException e) {
            final String errMsg = "Failed to build the JSON base config obj.";
            LOGGER.error(errMsg, e);
            status = false;
        }

        try {
            // states and properties are both required arrays. A missing key or a non-array value
            // fails the parse.
            moduleStatesJsonArr = jsonObj.getJSONArray("states");
        } catch (JSONException e) {
            final String errMsg = "Failed to build the JSON states array.";
            LOGGER.error(errMsg, e);
            status = false;
        }

        try {
            propertiesJsonArr = jsonObj.getJSONArray("properties");
        } catch (JSONException e) {
            final String errMsg = "Failed to build the JSON properties array.";
            LOGGER.error(errMsg, e);
            status = false;
        }
        
        return status;
    }

    /**
     * Validates the list passed in, not the field built by the constructor. Only a traversal count
     * of exactly 1 passes: 0 means no default state, -1 means an unexposed default, and 2 means a
     * second default was found.
     */
    public boolean validateStates(List<ModuleState> moduleStateList) {
        // Validate module states: 
        // - 1 and only 1 module state is default, and
        // - said default state has isExposed == true.
        return stateValidationTraversal(moduleStateList, 0) == 1;
    }

    /**
     * Recursive utility for validating module states.
     * 
     * @param moduleStateList ModuleState list.
     * @param defaultCtr Running default module state counter.
     * @return defaultCtr.
     */
    private int stateValidationTraversal(List<ModuleState> moduleStateList, int defaultCtr) {
        // Returns 2 as soon as a second default is seen and -1 as soon as a default is unexposed,
        // so both cases fail validateStates. The running count is carried into child lists through
        // defaultCtr.
        for (int statesLen = moduleStateList.size(), i = 0; i < statesLen; i++) {
            final ModuleState moduleState = moduleStateList.get(i);

            if (moduleState.isDefault()) {
                if (defaultCtr != 0) {
                    // Second default module state detected, hence early termination.
                    return ++defaultCtr;
                } else if (!moduleState.isExposed()) {
                    // Default module state has isExposed == false, which is disallowed.
                    return -1;
                } else {
                    // Count this default state.
                    defaultCtr++;
                }
            }

            final List<ModuleState> children = moduleState.getChildStates();
            if (children != null) {
                final int childCtr = stateValidationTraversal(children, defaultCtr);
                if (childCtr < 0 || childCtr > 1) {
                    return childCtr;
                }
                defaultCtr = childCtr;
            }
        }

        return defaultCtr;
    }

    /**
     * @return ComponentData obj specified during JSON config parse.
     */
    public ComponentData getComponentData() {
        return componentData;
    }

    /**
     * @return List<ModuleState> hierarchy specified during JSON config parse.
     */
    public List<ModuleState> getModuleStates() {
        return moduleStateList;
    }

    /**
     * @return JSONArray of properties.
     */
    public JSONArray getJsonPropertiesArr() {
        return propertiesJsonArr;
    }

    public JSONArray getJsonStatesArr() {
        return moduleStatesJsonArr;
    }

    /**
     * @return Boolean indicating whether the root path, if any, must be prepended to file{Paths} values.
     */
    public Boolean getIsRootPathPrepended() {
        return prependRootPathToFiles;
    }
}
