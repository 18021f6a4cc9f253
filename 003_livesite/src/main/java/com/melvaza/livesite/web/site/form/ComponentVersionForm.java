/*
 * Carries the inputs for requests that work with component versions: an action code, two version
 * numbers, a close-after-update flag, the component, page and site vpaths, and arrays of component
 * and template ids. The getters and setters store and return values as given, with no checks.
 * reset returns every field declared here to its initial default, and toString writes them out one
 * per line for debugging.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseSingleIDForm;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Form Bean used to hold the needed information for requests using the component history builder
 */
public class ComponentVersionForm extends BaseSingleIDForm
{
    private static final long serialVersionUID = 1L;

    /** The Action to be performed **/
    private int mAction = 0;
    /** The version to revert to **/
    private long mBaseComponentVersion = 0;
    /** The version to compare with the current version **/
    private long mPageComponentVersion = 0;
    /** Should the dialog close after performing update **/
    private boolean mCloseAfterUpdate = false;

    /**
     * These fields are protected, so subclasses can read and write them directly; reset still
     * restores them along with the private ones.
     */
    protected String mComponentVPath = "";
    protected String mVpath = "";
    protected String mSiteVpath = "";
    /**
     * Both id arrays start empty rather than null, which toString relies on when it wraps them
     * with Arrays.asList.
     */
    protected String[] mComponentIds = new String[0];
    protected String[] mTemplateIds = new String[0];

    /**
     * Empty Constructor
     */
    public ComponentVersionForm()
    {
        super();
    }

    public int getAction()
    {
        return mAction;
    }

    /**
     * Any int is accepted; no range check is made here.
     */
    public void setAction(final int action)
    {
        mAction = action;
    }

    public long getBaseComponentVersion()
    {
        return mBaseComponentVersion;
    }

    public void setBaseComponentVersion(final long baseComponentVersion)
    {
        mBaseComponentVersion = baseComponentVersion;
    }

    public long getPageComponentVersion()
    {
        return mPageComponentVersion;
    }

    public void setPageComponentVersion(final long pageComponentVersion)
    {
        mPageComponentVersion = pageComponentVersion;
    }

    public String getComponentVPath()
    {
        return mComponentVPath;
    }

    public void setComponentVPath(final String componentVPath)
    {
        mComponentVPath = componentVPath;
    }

    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath(String path)
    {
        this.mVpath = path;
    }

    public String getSiteVpath()
    {
        return mSiteVpath;
    }

    public void setSiteVpath(String siteVpath)
    {
        mSiteVpath = siteVpath;
    }

    public boolean getCloseAfterUpdate()
    {
        return mCloseAfterUpdate;
    }

    public void setCloseAfterUpdate(final boolean closeAfterUpdate)
    {
        mCloseAfterUpdate = closeAfterUpdate;
    }

    public String[] getComponentIds() {
        return mComponentIds;
    }

    public void setComponentIds(String[] componentIds) {
        // The array reference is stored, not copied, so later changes the caller makes to it show
        // through this form.
        this.mComponentIds = componentIds;
    }

    public String[] getTemplateIds() {
        return mTemplateIds;
    }

    public void setTemplateIds(String[] templateIds) {
        this.mTemplateIds = templateIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final HttpServletRequest request)
    {
        // Inherited state is cleared first, then each field below goes back to the value its
        // initializer gives, so a reused form keeps nothing from the previous request.
        super.reset(request);

        mAction = 0;
        mBaseComponentVersion = 0;
        mPageComponentVersion = 0;
        mCloseAfterUpdate = false;
        mComponentVPath = "";
        mVpath = "";
        mSiteVpath = "";
        mComponentIds =  new String[0];
        mTemplateIds =  new String[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mAction ["+mAction+"]\n");
        buff.append("mComponentVPath ["+mComponentVPath+"]\n");
        buff.append("mBaseComponentVersion ["+mBaseComponentVersion+"]\n");
        buff.append("mPageComponentVersion ["+mPageComponentVersion+"]\n");
        buff.append("mComponentVPath ["+mComponentVPath+"]\n");
        buff.append("mVpath ["+mVpath+"]\n");
        buff.append("mSiteVpath ["+mSiteVpath+"]\n");
        buff.append("mCloseAfterUpdate ["+mCloseAfterUpdate+"]\n");
        // Arrays.asList wraps the array so its elements print, e.g. [a, b], instead of the array's
        // type and hash code.
        buff.append("mComponentIds ["+Arrays.asList(mComponentIds)+"]\n");
        buff.append("mTemplateIds ["+Arrays.asList(mTemplateIds)+"]\n");
        return buff.toString();
    }
}
