package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.form.BaseDynamicForm;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Base class for components' and containers' Form classes.</p>
 *
 */
public abstract class BasePropertiesForm extends BaseDynamicForm implements RuntimePropertiesForm {
    /**
     * Changing this value makes previously serialized instances of the form unreadable.
     */
    private static final long serialVersionUID = 1L;

    // specialPropval: property name patterns to differentiate a standard property from a special property
    public static final String SOURCE_ID_MARKER = "source-id:";
    /**
     * Prefix markers: the form field name is the marker plus the property id, so the group of
     * "title" is read from "group-id:title". getGroupID, getSourceID and getCloneGroupID then
     * unwrap "$PROPERTY_ID[x]" to "x" and return any other value unchanged.
     */
    public static final String CLONE_GROUP_ID_MARKER = "clone-group-id:";
    public static final String POSITION_MARKER = "position:";
    public static final String GROUP_MARKER = "group-id:";

    /**
     * These four are whole field names and are not combined with a property id. The crop getters
     * ignore their propertyID, so one request carries one crop setting for all properties.
     */
    public static final String ELEMENT_XPOSITION = "XPosition";
    public static final String ELEMENT_YPOSITION = "YPosition";
    public static final String ELEMENT_CROP_HEIGHT = "CropHeight";
    public static final String ELEMENT_CROP_WIDTH = "CropWidth";

   // specialPropvals: indicate custom properties, for which we want to send and retrieve more than one value per property
    public static final String FONT_FAMILY_MARKER = ":fontfamily";
    /**
     * Suffix markers: the field name is the property id plus the marker, so "title" + ":fontsize"
     * reads "title:fontsize".
     */
    public static final String FONT_COLOR_MARKER = ":fontcolor";
    public static final String FONT_STYLE_MARKER = ":fontstyle";
    public static final String FONT_SIZE_MARKER = ":fontsize";

    private String mDependentPropertyID = "";

    private String mDependentPropertyDisplay = "";

    private boolean mIsLocked = false;

    private String[] mDeletedReplicantSourceIDs = new String[0];

    /**
     * default constructor
     */
    public BasePropertiesForm() {
    }
    
    /**
     * This constructor attempts to initialize properties with values in a Map.
     * 
     * @param form
     */
    public BasePropertiesForm(Map form) {
        setForm(form);
    }

    /**
     * @return Returns the dependentPropertyID.
     */
    public String getDependentPropertyID() {
        return mDependentPropertyID;
    }

    /**
     * @param dependentPropertyId The dependentPropertyID to set.
     */
    public void setDependentPropertyID(String dependentPropertyId) {
        mDependentPropertyID = dependentPropertyId;
    }

    /**
     * @return Returns the groupID.
     */
    public String[] getGroupIDs() {
        return getFormValueArray("groupID");
    }

    /**
     * Gets group id for a given property
     * 
     * @param propID
     * @return group id based on request and single property id
     */
    public String getGroupID(String propID) {
        //also account for of the form $PROPERTY_ID[single_property_id]
        return getProperty(GROUP_MARKER + propID).replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
    }

    /**
     * Gets source id for single property 
     * 
     * @param propID
     * @return source id based on request and single property id
     */
    public String getSourceID(String propID) {
        //also account for of the form $PROPERTY_ID[single_property_id]
        return getProperty(SOURCE_ID_MARKER + propID).replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
    }

    /**
     * Gets clone group id for single property
     * 
     * @param propID
     * @return clone group id based on request and single property id
     */
    public String getCloneGroupID(String propID) {
        //also account for of the form $PROPERTY_ID[single_property_id]
        return getProperty(CLONE_GROUP_ID_MARKER + propID).replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

    }

    /**
     * Gets the position for a single property
     * 
     * @param propID
     * @return property position based on request and single property id
     */
    public String getPosition(String propID) {
        // Unlike the group, source and clone group ids, the position is returned without
        // unwrapping "$PROPERTY_ID[...]".
        return getProperty(POSITION_MARKER + propID);
    }

    /**
     * 
     * @return array of all property ids following $PROPERTY_ID[single_property_id]
     */
    public String[] getPropertyIDs() {
        return getFormValueArray("propertyID");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.web.site.form.RuntimePropertiesForm#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String propertyID) {
        String[] value = getFormValueArray(propertyID);
        // Only the first submitted value counts. A field with no values yields "" rather than
        // null.
        return (0 != value.length) ? value[0] : "";
    }

    /**
     * 
     * @param propertyID
     * @return value of html select multiple
     */
    public String[] getPropertyArray(String propertyID) {
        return (getFormValueArray(propertyID));
    }

    /**
     * Retrieves the hyperlink attached to property
     * 
     * @param propertyID
     * @return hyperlink including its label
     */
    public String getShortName(String propertyID) {
        // Reads the companion field "<propertyID>_SHORTNAME", e.g. "link_SHORTNAME".
        return getProperty(propertyID + "_SHORTNAME");
    }

    /**
     * 
     * @param propertyID
     * @return value of selected option of html select single as needed for display
     */
    public String getSelectSingleDisplay(String propertyID) {
        return getProperty(propertyID + ":display");
    }

    /**
     * 
     * @param propertyID
     * @return value of selected options of html select multiple as needed for display
     */
    public String[] getSelectMultipleDisplay(String propertyID) {
        // Returns every submitted value, not just the first, for multi-select display.
        return getPropertyArray(propertyID + ":display");
    }

    /**
     * Retrieves the css font style ("italic" or "normal") for a property.
     * 
     * @param propertyID
     * @return font style as a css value
     */
    //doesn't support font family, just 'bold' and 'italic' 
    @Override
    public String getFontStyle(String propertyID) {
        // The style code falls back to 0 when missing or not numeric. Read together with
        // getFontWeight, 0 is plain, 1 bold, 2 italic and 3 bold italic. Any value above 1 counts
        // as italic here.
        int fontType = StringUtil.toInt(getProperty(propertyID + FONT_STYLE_MARKER), 0);
        return fontType > 1 ? "italic" : "normal";
    }

    //doesn't support font family, just 'bold' and 'italic'     
    @Override
    public String getFontWeight(String propertyID) {
        int fontType = StringUtil.toInt(getProperty(propertyID + FONT_STYLE_MARKER), 0);
        // Only 1 and 3 give bold, so 2 is italic without bold and 4 or more is italic only.
        return (fontType == 1 || fontType == 3) ? "bold" : "normal";
    }

    /**
     * Gets the font size of a property
     * 
     * @param propertyID
     * @return font size as a css value
     */
    @Override
    public String getFontSize(String propertyID) {
        return getProperty(propertyID + FONT_SIZE_MARKER);
    }

    /**
     * 
     * @param propertyID
     * @return font color as a css value
     */
    @Override
    public String getFontColor(String propertyID) {
        return getProperty(propertyID + FONT_COLOR_MARKER);
    }

    /**
     * 
     * @param propertyID
     * @return font family including the entire family to choose from
     */
    @Override
    public String getFontFamily(String propertyID) {
        return getProperty(propertyID + FONT_FAMILY_MARKER);
    }

    /**
     * @param propertyID
     * @return the image description for the given path in the request
     */
    @Override
    public String getImageDescription(String propertyID) {
        return getProperty(propertyID + ":imagedescription");
    }

    /**
     * @param propertyID
     * @return the X coordinate percentage in the request
     */
    @Override
    public String getXPosition(String propertyID) {
        return getProperty(ELEMENT_XPOSITION);
    }

    /**
     * @param propertyID
     * @return the Y coordinate percentage in the request
     */
    @Override
    public String getYPosition(String propertyID) {
        return getProperty(ELEMENT_YPOSITION);
    }

    /**
     * @param propertyID
     * @return the crop height percentage in the request
     */
    @Override
    public String getCropHeight(String propertyID) {
        return getProperty(ELEMENT_CROP_HEIGHT);
    }

    /**
     * @param propertyID
     * @return the crop width percentage in the request
     */
    @Override
    public String getCropWidth(String propertyID) {
        return getProperty(ELEMENT_CROP_WIDTH);
    }

    /**
     * 
     * @param propertyID
     * @return The BackboneCM Category
     */
    @Override
    public String getDCRCategory(String propertyID) {
        // The field "dcr:type:<propertyID>" holds "category/type". "page/datum" gives category
        // "page", and a value with no slash is returned whole.
        String categoryType = getProperty("dcr:type:" + propertyID);

        if (categoryType != null) {
            String[] categoryTypeArray = categoryType.split("/");
            return categoryTypeArray[0];
        }
        return null;
    }

    /**
     * @param propertyID
     * @return the BackboneCM type (eg datum, property) for the given path in the request
     */
    @Override
    public String getDCRType(String propertyID) {
        String categoryType = getProperty("dcr:type:" + propertyID);

        if (categoryType != null) {
            String[] categoryTypeArray = categoryType.split("/");
            // A type is returned only for exactly two segments. "page/datum" gives "datum", while
            // "page" or "a/b/c" give null.
            if (categoryTypeArray.length == 2) {
                return categoryTypeArray[1];
            }
        }
        return null;

    }

    /**
     * @param propertyID
     * @return summary name of the path specified by the propertyID
     */
    @Override
    public String getSummaryName(String propertyID) {
        return getProperty("summary:name:" + propertyID);
    }

    /**
     * @param propertyID
     * @return summary info, either the datum name or the property depending on the summary name,
     *          of the path specified by the propertyID
     */
    @Override
    public String getSummarizeDatum(String propertyID) {
        return getProperty("summary:summarizeDatum:" + propertyID);
    }

    /**
     * @param propertyID
     * @return summary source path of the path specified by the propertyID
     */
    @Override
    public String getSourcePath(String propertyID) {
        return getProperty("summary:sourcePath:" + propertyID);
    }

    /**
     * @param propertyID
     * @return summary source label of the path specified by the propertyID
     */
    @Override
    public String getSourceRenderLinkLabel(String propertyID) {
        return getProperty("summary:sourcePathLabel:" + propertyID);
    }

    /**
     * @param propertyID
     * @return true if the source summary is supposed to render in a new browser window, false if not
     */
    @Override
    public boolean renderSourceinNewWindow(String propertyID) {
        // This is true only for "true" in any letter case. A missing field gives "" and so false.
        return Boolean.parseBoolean(getProperty("summary:renderSourceInNewWindow:" + propertyID));
    }

    /**
     * @return Returns the deletedReplicantSourceIDs.
     */
    public String[] getDeletedReplicantSourceIDs() {
        // Returns the stored array itself, so changes made by the caller show in this form until
        // reset.
        return mDeletedReplicantSourceIDs;
    }

    /**
     * Values come from the field "dependentPropertyData:<propertyID>", with all submitted values
     * kept.
     */
    public String[] getDependentPropertyData(String propertyID) {
        return getPropertyArray("dependentPropertyData:" + propertyID);
    }

    /**
     * @param deletedReplicantSourceIDs The deletedReplicantSourceIDs to set.
     */
    public void setDeletedReplicantSourceIDs(String[] deletedReplicantSourceIDs) {
        // Stores the given array reference as it is.
        mDeletedReplicantSourceIDs = deletedReplicantSourceIDs;
    }

    /**
     * @return Returns the isLocked.
     */
    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * @param isLocked The isLocked to set.
     */
    public void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.common.web.form.BaseDynamicForm#reset(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(HttpServletRequest request) {
        // Superclass state is reset first. This class's fields then go back to the same defaults
        // as their initializers, so a reused form keeps none of them from the previous request.
        super.reset(request);

        mDependentPropertyID = "";
        mDependentPropertyDisplay = "";
        mIsLocked = false;
        mDeletedReplicantSourceIDs = new String[0];
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());

        buff.append("mDependentPropertyID[" + mDependentPropertyID + "]\n");
        buff.append("mDependentPropertyDisplay[" + mDependentPropertyDisplay + "]\n");
        buff.append("mDeletedReplicantSourceIDs[" + Arrays.asList(mDeletedReplicantSourceIDs) + "]\n");
        buff.append("mIsLocked[" + mIsLocked + "]\n");

        return buff.toString();
    }
}
