/*
 * Records one validation failure as a string key plus the values that go with it.
 * PropertyGroup.validate builds these with the group's ID as the only parameter and adds them to
 * the list it was given. The constants are the keys passed in; the class stores them and does not
 * turn them into text.
 */
package com.melvaza.livesite.model.property;

import java.util.Arrays;

public class PropertyError {
    
    /**
     * Protected keys are reachable from this package and from subclasses; PropertyGroup.validate,
     * in the same package, uses INVALID_REPL_OPTI. Public keys such as INVALID_CLONE_GROUP can be
     * used from any package.
     */
    protected static final String INVALID_MASK = "ComponentProperties.Error.Validation.mask";
    protected static final String INVALID_VAL_MASK = "ComponentProperties.Error.Validation.match";
    protected static final String INVALID_MAX_MIN = "ComponentProperties.Error.Validation.maxmin";
    protected static final String INVALID_EXTERNAL = "ComponentProperties.Error.Validation.external";
    public static final String INVALID_REPSOURCE = "ComponentProperties.Error.Validation.repsource";
    protected static final String MIN_EXCEED = "ComponentProperties.Error.Validation.minexceed";
    protected static final String MAX_EXCEED = "ComponentProperties.Error.Validation.maxexceed";
    protected static final String INVALID_NUMBER = "ComponentProperties.Error.Validation.number";
    protected static final String INVALID_BOOL = "ComponentProperties.Error.Validation.boolean";
    protected static final String INVALID_COLOR = "ComponentProperties.Error.Validation.color";
    protected static final String INVALID_DATE = "ComponentProperties.Error.Validation.date";
    protected static final String INVALID_FONT = "ComponentProperties.Error.Validation.font";
    protected static final String INVALID_IMAGE = "ComponentProperties.Error.Validation.image";
    protected static final String INVALID_OPTIONS = "ComponentProperties.Error.Validation.options";
    protected static final String INVALID_SELECT = "ComponentProperties.Error.Validation.select";
    protected static final String INVALID_TEXTAREA = "ComponentProperties.Error.Validation.textarea";
    protected static final String INVALID_FILE = "ComponentProperties.Error.Validation.file";  
    protected static final String INVALID_INTERNAL_FILE = "ComponentProperties.Error.Validation.fileinternal";
    protected static final String INVALID_PAGELINK = "ComponentProperties.Error.Validation.pagelink";
    protected static final String INVALID_REPL_OPTI = "ComponentProperties.Error.Validation.replotpi";
    protected static final String INVALID_REPL_NOT_ALLOWED = "ComponentProperties.Error.Validation.repltruenotallowed";
    public static final String INVALID_OPTI_GROUP = "ComponentProperties.Error.Validation.optigroup";
    public static final String INVALID_REPL_OPTI_GROUP = "ComponentProperties.Error.Validation.reploptigroupwithrule";
    public static final String INVALID_CLONE_GROUP = "ComponentProperties.Error.Validation.clonegroup";
    public static final String INVALID_NEST_OPTI = "ComponentProperties.Error.Validation.nestedopti";
    public static final String INVALID_PROP_ROOT = "Component.Error.DOM.Properties.Root";
    public static final String INVALID_DATA_ROOT = "Component.Error.DOM.Data.Root";    
    public static final String NOR_RULES = "Component.Error.No.Rules";  
    
    private String[] mParams;
    
    private String mResourceKey;
    
    public PropertyError(String[] params, String key) {
        // The array is kept as passed, not copied, so later changes to it by the caller show in
        // getParams and toString.
        this.mParams = params;
        this.mResourceKey = key;
    }
    
    public String[] getParams() {
        // Returns the stored array itself, so changes made through it alter this error.
        return mParams;
    }

    public String getResourceKey() {
        return mResourceKey;
    }
    
    /**
     * Gives a two-line debug form. For example, new PropertyError(new String[]{"G03"},
     * INVALID_CLONE_GROUP) prints "mParams[[G03]]" and then
     * "mResourceKey[ComponentProperties.Error.Validation.clonegroup]", each line ending in a
     * newline.
     */
    public String toString(){
        StringBuffer buff = new StringBuffer();

        // Arrays.asList wraps the array so its elements print, not the array's identity string.
        buff.append("mParams["+ Arrays.asList(mParams) +"]\n");
        buff.append("mResourceKey["+ mResourceKey +"]\n");
        
        return buff.toString();
    }
}
