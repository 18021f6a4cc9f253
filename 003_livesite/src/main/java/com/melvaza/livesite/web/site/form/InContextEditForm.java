package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Defines the backing form for in-context-edit Page and Preview controllers.
 */
public class InContextEditForm extends BaseVpathForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * hold the component node id.
     */
    private String mComponentID = "-1";

    /**
     * hold the property node id.
     */
    private String mPropertyID = "";

    /**
     * hold the dcr item paths.
     */
    private String mDcrItemPaths = "";

    /**
     * hold the in-context-edit type.
     */
    private String mInContextEditType = "datum";

    /**
     * hold the estudio flag.
     */
    private boolean mIsEstudio = false;

    /**
     * hold the external name of the edit app.
     */
    private String mExternalApp = "";

    /**
     * Default Constructor, does nothing.
     */
    public InContextEditForm()
    {
        super();
    }

    /**
     * get the component node id.
     * @return
     */
    public String getComponentID()
    {
        return mComponentID;
    }

    /**
     * set the component node id.
     * @param componentID
     */
    public void setComponentID(String componentID)
    {
        this.mComponentID = componentID;
    }

    /**
     * get the property node id.
     * @return
     */
    public String getPropertyID()
    {
        return mPropertyID;
    }

    /**
     * set the property node id.
     * @param propertyID
     */
    public void setPropertyID(String propertyID)
    {
        this.mPropertyID = propertyID;
    }

    /**
     * get the dcr item paths.
     * @return
     */
    public String getDcrItemPaths()
    {
        return mDcrItemPaths;
    }

    /**
     * set the dcr item paths.
     * @param dcrItemPaths dcr paths for the page
     */
    public void setDcrItemPaths(String dcrItemPaths)
    {
        this.mDcrItemPaths = dcrItemPaths;
    }

    /**
     * get the in-context-edit type.
     * @return
     */
    public String getInContextEditType()
    {
        return mInContextEditType;
    }

    /**
     * set the in-context-edit type.
     * @param inContextEditType
     */
    public void setInContextEditType(String inContextEditType)
    {
        this.mInContextEditType = inContextEditType;
    }

    /**
     * get the estudio falg.
     * @return
     */
    public boolean getIsEstudio()
    {
        return mIsEstudio;
    }

    /**
     * set the estudio flag.
     * @param isEstudio
     */
    public void setIsEstudio(boolean isEstudio)
    {
        this.mIsEstudio = isEstudio;
    }

    /**
     * get the external name of the edit app.
     * @return
     */
    public String getExternalApp()
    {
        return mExternalApp;
    }

    /**
     * set the external name of the edit app.
     * @param externalApp
     */
    public void setExternalApp(String externalApp)
    {
        this.mExternalApp = externalApp;
    }

    /**
     * Restores the component id, property id, dcr item paths and external app name to the defaults
     * declared on their fields.
     */
    @Override
    public void reset(HttpServletRequest request)
    {
        // The base reset runs first, so the fields below are set after whatever the base class
        // restores.
        super.reset(request);
        // The component id falls back to the string "-1" rather than empty, matching the field
        // default, so a reset form and a new form carry the same component id.
        mComponentID = "-1";
        mPropertyID = "";
        mDcrItemPaths = "";
        mExternalApp = "";
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseVpathForm#toString()
     */
    @Override
    public String toString()
    {
        // Output starts with the base class text, followed by one "name [value]" line per listed
        // field.
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mComponentID [" + mComponentID + "]\n");
        buff.append("mPropertyID [" + mPropertyID + "]\n");
        buff.append("mDcrItemPaths [" + mDcrItemPaths + "]\n");
        buff.append("mExternalApp [" + mExternalApp + "]\n");
        return buff.toString();
    }
}
