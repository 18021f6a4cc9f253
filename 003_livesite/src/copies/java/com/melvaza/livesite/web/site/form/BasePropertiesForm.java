package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.form.BaseDynamicForm;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Base form for runtime property editing; every property value is read from the dynamic form's
 * value arrays by key.
 */
public abstract class BasePropertiesForm extends BaseDynamicForm implements 
RuntimePropertiesForm
{
    /**
     * Custom Deserialization Key.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These markers are prefixed to a property ID to form the key of its companion value, e.g.
     * "position:" plus "p1" gives "position:p1".
     */
    public static final String SOURCE_ID_MARKER  = "source-id:";
    public static final String CLONE_GROUP_ID_MARKER  = "clone-group-id:";
    public static final String POSITION_MARKER    = "position:";
    public static final String GROUP_MARKER       = "group-id:";
    
    private String mDependentPropertyID = "";
    private String mDependentPropertyDisplay = "";
    private boolean mIsLocked = false;
    
    /**
     * Starts as an empty array, and reset restores that, so callers can iterate without a null
     * check after reset.
     */
    private String[] mDeletedReplicantSourceIDs = new String[0];
    
    /**
     * Default Constructor called by Framework.
     */
    public BasePropertiesForm()
    {
        super();
    }
    
    /**
     * Diagnostic constructor.
     * @param form
     */
    public BasePropertiesForm(Map form)
    {
        // Fills the form from the given map instead of from a request.
        this();
        setForm(form);
    }
    
    /**
     * Get mDependentPropertyID
     * @return
     */
    public String getDependentPropertyID()
    {
        return mDependentPropertyID;
    }
    /**
     * Set mDependentPropertyID
     * 
     * @param dependentPropertyID
     */
    public void setDependentPropertyID(String dependentPropertyID)
    {
        mDependentPropertyID = dependentPropertyID;
    }
    
    /**
     * Gets groupID[] values.
     * 
     * @return String[]
     */
    public String[] getGroupIDs()
    {
        return getFormValueArray("groupID");
    }
    
    /**
     * Get the Grouping marker for the given Property.<br>
     * The value retrieved is the Property Prototype ID of the Group Property.
     * 
     * @param propID
     * @return String
     */
    public String getGroupID(String propID)
    {
        // Strips the wrapper: "$PROPERTY_ID[abc]" gives "abc". The greedy match takes up to the
        // last bracket, so "$PROPERTY_ID[a][b]" gives "a][b"; values without the wrapper come back
        // unchanged.
        return 
            getProperty(GROUP_MARKER + propID)
            .replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
    }

    /**
     * Get the source-id marker for the given Property.<br>
     * The value retrieved is the source-id from the ContentItem.
     * 
     * @param propID
     * @return String
     */
    public String getSourceID(String propID)
    {
        // Same unwrapping as getGroupID, applied to the source-id value.
        return
            getProperty(SOURCE_ID_MARKER + propID)
        .replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
    }

    /**
     * Get the Clone Group ID for the given Property.<br>
     * The value retrieved is the Clone Group ID from the ContentItem.
     * 
     * @param propID
     * @return String
     */
    public String getCloneGroupID(String propID)
    {
        // Same unwrapping as getGroupID, applied to the clone group value.
        return
            getProperty(CLONE_GROUP_ID_MARKER + propID)
        .replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
    }

    /**
     * Get the Order marker for the given Property.<br>
     * The value retrieved is the relative order in the ContentItem.
     * 
     * @param propID
     * @return String
     */
    public String getPosition(String propID)
    {
        // Unlike the other marker getters, the position value is returned without unwrapping.
        return getProperty(POSITION_MARKER + propID);
    }

    /**
     * Retrieves the form values using the declared form field name: Property IDs.<br>
     * This property is only applicable to items which have the property.
     * 
     * @return String[]
     */
    public String[] getPropertyIDs()
    {
        return getFormValueArray("propertyID");
    }

    /**
     * Retrieves a single form value based on the Property ID.
     * <br> This method will
     * retrieve the first value for the set of form values based on the Property ID.
     * 
     * @param propertyID
     * @return String
     */
    public String getProperty(String propertyID)
    {
        // Returns the first value only; an empty value array yields an empty string.
        String[] value = getFormValueArray(propertyID);
        String val = "";
        if (0 != value.length)
        {
            val = value[0];
        }
        return val;
    }
    
    /**
     * Retrieves multiple form values based on the Property ID.<br>
     * 
     * @param propertyID
     * @return String[]
     */
    public String[] getPropertyArray(String propertyID)
    {
        return getFormValueArray(propertyID);
    }
    
    /**
     * Get Short Name of the Property.
     * 
     * @param propertyID
     * @return Short name
     */
    public String getShortName(String propertyID)
    {
        return getProperty(propertyID + "_SHORTNAME");
    }
    
    /**
     * Gets the Single select display Value.
     * 
     * @param propertyID
     * @return String
     */
    public String getSelectSingleDisplay(String propertyID)
    {
        return getProperty(propertyID+":display");
    }
    
    /**
     * Gets the multi select display Values.
     * 
     * @param propertyID
     * @return String[]
     */
    public String[] getSelectMultipleDisplay(String propertyID)
    {
        return getPropertyArray(propertyID+":display");
    }
    
    /**
     * Gets the Font style of the Family Value (Normal or Italic). 
     *  
     * @param propertyID
     * @return String
     */
    public String getFontStyle(String propertyID)
    {
        // The fontstyle code is a number, and 0 is passed as the default. Codes 2 and above map to
        // italic, so 2 and 3 are italic.
        int fontType =
            StringUtil.toInt( getProperty(propertyID+":fontstyle"), 0);
        return (fontType > 1) ? "italic" : "normal";
    }
    
    /**
     * Gets the Font Weight of the Family Value.<br>
     * culled from the field as (Normal, Bold, Italic, Bold Italic).
     * 
     * @param propertyID
     * @return String
     */
    public String getFontWeight(String propertyID)
    {
        int fontType =
            StringUtil.toInt( getProperty(propertyID+":fontstyle"), 0);
        // Only codes 1 and 3 are bold. With getFontStyle, 0 is normal, 1 is bold, 2 is italic and
        // 3 is bold italic; 4 comes out as italic with normal weight.
        return (fontType == 1 || fontType == 3) ? "bold" : "normal";
    }
    
    /**
     * Gets the Font Size from the Family.
     * 
     * @param propertyID
     * @return String
     */
    public String getFontSize(String propertyID)
    {
        return getProperty(propertyID+":fontsize");
    }

    /**
     * Gets the Font Color from the Family Proerty.
     * 
     * @param propertyID
     * @return String
     */
    public String getFontColor(String propertyID)
    {
        return getProperty(propertyID+":fontcolor");
    }

    /**
     * Gets the Font Family Name from the Value.
     * 
     * @param propertyID
     * @return String
     */
    public String getFontFamily(String propertyID)
    {
        return getProperty(propertyID+":fontfamily");
    }
    
    /**
     * Get the description of a given image.
     * @param propertyID
     * @return String
     */
    public String getImageDescription(String propertyID)
    {
        return getProperty(propertyID+":imagedescription");
    }
    
    /** 
     * Gets the DCR category for the reference. <br>
     * Return the Category in DCR.
     * @see RuntimePropertiesForm#getDCRCategory(String)
     * 
     * @param propertyID
     * @return String - Category.
     */
    public String getDCRCategory(String propertyID)
    {
        // Takes the text before the first "/": "news/article" gives "news"; a value with no slash
        // comes back whole, and an empty value gives an empty string.
        String categoryType = getProperty("dcr:type:" + propertyID);
        if (categoryType != null)
        {
            String[] categoryTypeArray = categoryType.split("/");
            return categoryTypeArray[0];
        }
        else
        {
            return null;
        }
    }
    
    /** 
     * Gets the Type for the DCR reference.<br>
     * Expects: <Category> "/" <Type><br>
     * @see RuntimePropertiesForm#getDCRType(String)
     * 
     * @param propertyID
     * @return String - Type.
     */
    public String getDCRType(String propertyID)
    {
        // Needs exactly one "/": "news/article" gives "article", while "news" or "a/b/c" give
        // null.
        String categoryType = getProperty("dcr:type:" + propertyID);
        if (categoryType != null)
        {
            String[] categoryTypeArray = categoryType.split("/");
            if (categoryTypeArray.length == 2)
                return categoryTypeArray[1];
        }
        return null;
    }

  
    /**
     * Get the array of deleted replicant's source ids.
     *  
     *  @see RuntimePropertiesForm#getDeletedReplicantSourceIDs()
     *  
     *  
     * @return array of Source IDs
     */
    public String[] getDeletedReplicantSourceIDs()
    {
        return mDeletedReplicantSourceIDs;
    }

    /**
     * Retrieves multiple form values of dependent property data based on the Property ID.<br>
     * 
     * @param propertyID
     * @return String[]
     */
    public String[] getDependentPropertyData(String propertyID)
    {
        return getPropertyArray("dependentPropertyData:" + propertyID);
    }
    
    /**
     * Sets an array of the deleted replicant source ids.
     * @param deletedReplicantSourceIDs list of ids.
     */
    public void setDeletedReplicantSourceIDs(
            String[] deletedReplicantSourceIDs)
    {
        // Stores the caller's array reference as given.
        mDeletedReplicantSourceIDs = deletedReplicantSourceIDs;
    }
    
    /**
     * Indicates whether the object is locked.
     * @return true if locked
     */
    public boolean isLocked()
    {
        return mIsLocked;
    }
    
    /**
     * Sets the locked state of the object.
     * <br>Indicates whether the object (runtime configuration)
     * is locked for editing.
     * @param isLocked true if the object is locked for editing
     */
    public void setLocked(boolean isLocked)
    {
        mIsLocked = isLocked;
    }

    /**
     * Reset all properties to their default values prior to the populate method
     * being called.
     *
     * @param mapping ActionMapping behavior.
     * @param request request object.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Struts calls reset before populating, so these defaults apply to any field the request
        // does not send.
        super.reset(mapping, request);

        mDependentPropertyID = "";
        mDependentPropertyDisplay = "";
        
        mIsLocked = false;
        
        mDeletedReplicantSourceIDs = new String[0];
    }
    /**
     * to String method 
     * @return String
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        
        // The parent's dump comes first, followed by this class's fields, one per line.
        buff.append(super.toString());
        buff.append("mDependentPropertyID[" + mDependentPropertyID + "]\n");
        buff.append("mDependentPropertyDisplay[" + mDependentPropertyDisplay + "]\n");
        buff.append("mDeletedReplicantSourceIDs[" 
                + Arrays.asList(mDeletedReplicantSourceIDs) + "]\n");
        buff.append("mIsLocked[" + mIsLocked + "]\n");
        
        return buff.toString();
    }
}
