/*
 * Carries one experiment's editable state for JSON requests: identifying strings, the page vpath,
 * chosen and available counters and components as label/value lists, two interval strings, status,
 * publish action and a segment-to-wave-id map. The static JSON_CONFIG lists the property patterns,
 * and getJsonConfig hands the same config object to the base class from every instance. The area
 * vpath is never stored; it is derived from the page vpath each time it is read. reset returns all
 * fields to empty values or the interval defaults.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OptimostExperimentForm extends BaseJsonForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults for the two interval fields, used both by the field initializers and by reset so a
     * reused form starts from the same values.
     */
    private static final String ACTIVITY_TRACKING_INTERVAL_DEFAULT = "7d";
    private static final String STICKINESS_INTERVAL_DEFAULT = "30d";

    private String mVpath = "";
    private String mName = "";
    private String mSubjectName = "";
    private String mPortfolioLabel = "";
    private String mId = "";
    private String mDescription = "";
    private List<LabelValueBean> mCounters = new ArrayList<LabelValueBean>();
    private List<LabelValueBean> mAvailableCounters = new ArrayList<LabelValueBean>();
    private List<LabelValueBean> mComponents = new ArrayList<LabelValueBean>();
    private List<LabelValueBean> mAvailableComponents = new ArrayList<LabelValueBean>();
    private String mStickinessInterval = STICKINESS_INTERVAL_DEFAULT;
    private String mActivityTrackingInterval = ACTIVITY_TRACKING_INTERVAL_DEFAULT;

    /**
     * Shared by every instance and filled once in the static block when the class loads. The vpath
     * property itself is not listed; areaVpath, which is derived from it, is.
     */
    public static final JsonConfig JSON_CONFIG = new JsonConfig();
    static
    {
        JSON_CONFIG.allow("name");
        JSON_CONFIG.allow("subjectName");
        JSON_CONFIG.allow("active");
        JSON_CONFIG.allow("status");
        JSON_CONFIG.allow("publishAction");
        JSON_CONFIG.allow("segmentWaveIds.*");
        JSON_CONFIG.allow("portfolioLabel");
        JSON_CONFIG.allow("id");
        JSON_CONFIG.allow("description");
        JSON_CONFIG.allow("components.*");
        JSON_CONFIG.allow("counters.*");
        JSON_CONFIG.allow("availableCounters.*");
        JSON_CONFIG.allow("availableComponents.*");
        // These two deny calls single out the experiments property under counters and
        // availableCounters, which the wildcard allow entries for those lists above also match.
        JSON_CONFIG.deny("counters.experiments");
        JSON_CONFIG.deny("availableCounters.experiments");
        JSON_CONFIG.allow("stickinessInterval");
        JSON_CONFIG.allow("activityTrackingInterval");
        JSON_CONFIG.allow("areaVpath");
    }

    public String getVpath()
    {
        return mVpath;
    }

    /**
     * Computed on each call from the current vpath through the shared VPathHelper instance, so it
     * follows any later setVpath and has no setter of its own.
     */
    public String getAreaVpath()
    {
        return VPathHelper.getInstance().getAreaVPath(mVpath);
    }

    public void setVpath(String vpath)
    {
        this.mVpath = vpath;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public String getSubjectName()
    {
        return mSubjectName;
    }

    public void setSubjectName(String subjectName)
    {
        this.mSubjectName = subjectName;
    }

    public String getPortfolioLabel()
    {
        return mPortfolioLabel;
    }

    public void setPortfolioLabel(String portfolioLabel)
    {
        this.mPortfolioLabel = portfolioLabel;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        this.mDescription = description;
    }

    public List<LabelValueBean> getCounters()
    {
        return mCounters;
    }

    public void setCounters(List<LabelValueBean> counters)
    {
        this.mCounters = counters;
    }

    public List<LabelValueBean> getAvailableCounters()
    {
        return mAvailableCounters;
    }

    public void setAvailableCounters(List<LabelValueBean> availableCounters)
    {
        this.mAvailableCounters = availableCounters;
    }

    public List<LabelValueBean> getComponents()
    {
        return mComponents;
    }

    public void setComponents(List<LabelValueBean> components)
    {
        this.mComponents = components;
    }

    public List<LabelValueBean> getAvailableComponents()
    {
        return mAvailableComponents;
    }

    public void setAvailableComponents(List<LabelValueBean> availableComponents)
    {
        this.mAvailableComponents = availableComponents;
    }

    public String getActivityTrackingInterval()
    {
        return mActivityTrackingInterval;
    }

    public void setActivityTrackingInterval(String activityTrackingInterval)
    {
        this.mActivityTrackingInterval = activityTrackingInterval;
    }

    public String getStickinessInterval()
    {
        return mStickinessInterval;
    }

    public void setStickinessInterval(String stickinessInterval)
    {
        this.mStickinessInterval = stickinessInterval;
    }

    /**
     * setSegmentWaveIds and reset both leave a map in this field rather than null.
     */
    protected Map<String, Long> mSegmentWaveIds = new HashMap<String, Long>();

    public Map<String, Long> getSegmentWaveIds()
    {
        return mSegmentWaveIds;
    }

    public void setSegmentWaveIds(Map<String, Long> waveIds)
    {
        // A null argument is swapped for a new empty map, so callers can iterate the result of
        // getSegmentWaveIds after any setter call without a null check.
        if (waveIds != null)
        {
            mSegmentWaveIds = waveIds;
        }
        else
        {
            mSegmentWaveIds = new HashMap<String, Long>();
        }
    }

    /**
     * Starts as null, unlike the string fields above, but reset sets it and mPublishAction to the
     * empty string, so the value before the first reset differs from the value after it.
     */
    protected String mStatus;

    public String getStatus()
    {
        return mStatus;
    }

    public void setStatus(String status)
    {
        this.mStatus = status;
    }

    protected String mPublishAction;

    public String getPublishAction()
    {
        return mPublishAction;
    }
    public void setPublishAction(String publishAction)
    {
        this.mPublishAction = publishAction;
    }


    @Override
    public void reset(HttpServletRequest request)
    {
        // After the base reset, strings become empty, the four lists and the map become new empty
        // collections, and the intervals return to their defaults. Because the collections are
        // new, lists handed out earlier by the getters keep their contents.
        super.reset(request);
        mVpath = "";
        mName = "";
        mSubjectName = "";
        mPortfolioLabel = "";
        mId = "";
        mStatus = "";
        mPublishAction = "";
        mDescription = "";
        mSegmentWaveIds = new HashMap<String, Long>();
        mAvailableCounters = new ArrayList<LabelValueBean>();
        mAvailableComponents = new ArrayList<LabelValueBean>();
        mCounters = new ArrayList<LabelValueBean>();
        mComponents = new ArrayList<LabelValueBean>();
        mStickinessInterval = STICKINESS_INTERVAL_DEFAULT;
        mActivityTrackingInterval = ACTIVITY_TRACKING_INTERVAL_DEFAULT;
    }

    @Override
    public String toString()
    {
        // Appends only the vpath, name and id after the base text, each on its own bracketed line.
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mVpath [" + mVpath + "]\n");
        buff.append("mName [" + mName + "]\n");
        buff.append("mId [" + mId + "]\n");
        return buff.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseJsonForm#getJsonConfig()
     */
    @Override
    protected JsonConfig getJsonConfig()
    {
        // Returns the shared static config rather than building one per call.
        return JSON_CONFIG;
    }
}
