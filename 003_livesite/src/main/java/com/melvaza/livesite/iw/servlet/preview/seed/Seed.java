/*
 * Holds the state of one preview request as a serializable bean. This includes the content-server
 * session string and expected user, a generated id, the site, vpath, version, component, template,
 * mode, segments, request parameters and Optimost context. Page generation data is kept only as a
 * JSON string and rebuilt on demand. getSeedPathInfo joins the session and id into a path prefix.
 * getCSClient turns the stored session back into a live CSClient and checks that it belongs to the
 * expected user.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;

/**
 * POJO used to wrap a CSClient session in order to scope a CS session to requests from TeamSite
 *
 */
public class Seed implements Serializable
{
    private static final long serialVersionUID = 1L;
    protected String mCSClientSession = null;
    protected String mCSUserName = null;
    /**
     * Each new Seed draws a fresh id when it is constructed; getSeedPathInfo and toString both use
     * it.
     */
    protected String mId = UniqueIDGenerator.newStringID36();
    protected Site mSite = null;
    protected String mData = null;
    protected String mVpath = null;
    /**
     * A value of -1 means no version has been set.
     */
    protected long mVersion = -1;
    protected String mComponentId = null;
    protected String mTemplate = null;
    /**
     * A TreeSet keeps segments in their natural order, so its elements must be mutually
     * comparable.
     */
    private SortedSet mSegments = new TreeSet();

    private Map<String, String[]> mRequestParameterMap = new HashMap<String, String[]>();
    private OptimostContext mOptimostContext = null;
    protected PreviewModes mMode;

	private String mInjectionMode = null;
	/**
	 * This field starts empty rather than null, unlike the other strings.
	 */
	private String mRefererUrl = "";
	
    public Seed()
    {
    }

    public String getVPath()
    {
        return mVpath;
    }

    public void setVPath(String vPath)
    {
        mVpath = vPath;
    }
    public PageGeneration getPageGeneration()
    {
        // Each call parses mData into a new PageGeneration, so changes to the returned object are
        // not kept unless they are passed back through setPageGeneration. The result is null when
        // nothing has been set.
        if (mData != null)
        {
            PageGeneration pg = new PageGeneration();
            JsonUtils.fromJson(mData, pg);
            return pg;
        }
        return null;
    }

    public void setPageGeneration(PageGeneration pageGeneration)
    {
        try
        {
            // The data is stored as JSON text rather than as the object; a JSONException is
            // rethrown unchecked.
            mData = pageGeneration.toJson();
        }
        catch (JSONException e)
        {
            throw new RuntimeException("failed", e);
        }
    }

    public String getCSClientSession()
    {
        return mCSClientSession;
    }

    public void setCSClientSession(String clientSession)
    {
        mCSClientSession = clientSession;
    }

    public String getId()
    {
        return this.mId;
    }

    public String getSeedPathInfo()
    {
        // Example: session "S1" and id "k9" give "S1/k9/"; a session that was never set gives
        // "null/k9/".
        return this.getCSClientSession() + "/" + this.getId() + "/";
    }

    public String getCSUserName()
    {
        return mCSUserName;
    }

    public void setCSUserName(String userLoginName)
    {
        this.mCSUserName = userLoginName;
    }

    public Site getSite()
    {
        return mSite;
    }
    public void setSite(Site site)
    {
        mSite = site;
    }

    public long getVersion()
    {
        return mVersion;
    }

    public void setVersion(long version)
    {
        mVersion = version;
    }

    public String getComponentId()
    {
        return mComponentId;
    }

    public void setComponentId(String componentId)
    {
        mComponentId = componentId;
    }

    public String getTemplate()
    {
        return mTemplate;
    }

    public void setTemplate(String template)
    {
        mTemplate = template;
    }

    /**
     * get the information by optimost
     *
     * @return the Optimost context, or null if none was set
     */
    public com.melvaza.livesite.runtime.rendering.optimize.OptimostContext getOptimostContext()
    {
        return mOptimostContext;
    }

    public void setOptimostContext(
            com.melvaza.livesite.runtime.rendering.optimize.OptimostContext optimostContext)
    {
        this.mOptimostContext = optimostContext;
    }

    public void setMode(PreviewModes mode)
    {
        this.mMode = mode;
    }

    public PreviewModes getMode()
    {
        return mMode;
    }

    public boolean isMode(PreviewModes mode)
    {
        // Identity comparison is enough for enum constants; passing null matches only while no
        // mode has been set.
        if(mMode == mode)
        {
            return true;
        }

        return false;
    }

    public SortedSet getSegments()
    {
        return mSegments;
    }

    public void setSegments(SortedSet segments)
    {
        mSegments = segments;
    }

    public CSClient getCSClient()
    {
        try
        {
            CSFactory factory = (CSFactory)WebApplicationContextUtils.getBean("cssdk.CSFactory");
            // Each call asks the factory bean for a client bound to the stored session, using the
            // default locale and "LiveSite" as the application name.
            CSClient client = factory.getClient(mCSClientSession, Locale.getDefault(), "LiveSite", null);
            // When an expected user name was stored, a session that resolves to a different user
            // is rejected with IllegalStateException; with no stored name, any user is accepted.
            if (mCSUserName != null && !mCSUserName.equals(client.getCurrentUser().getName())) {
                throw new IllegalStateException("Incorrect user returned for session='" + mCSClientSession + "' (expected user='" + mCSUserName + "', got user='" + client.getCurrentUser().getName() + "')");
            }
            return  client;
        }
        catch (CSException x)
        {
            throw new IllegalStateException("Unable to create CSClient", x);
        }

    }

    public Map<String, String[]> getRequestParameterMap()
    {
        return mRequestParameterMap;
    }

    public void setRequestParameterMap(Map<String, String[]> map)
    {
        // Null clears the current map in place. A non-null map is kept by reference, so later
        // addRequestParameter calls write into the caller's map.
        if (map == null)
            mRequestParameterMap.clear();
        else
            mRequestParameterMap = map;
    }

    public void addRequestParameter(String name, String value)
    {
        // A single value is wrapped in a one-element array.
        addRequestParameter(name,new String[]{value});
    }

    public void addRequestParameter(String name, String[] values)
    {
        // The put call replaces any values already stored under the same name.
        mRequestParameterMap.put(name, values);
    }

	public String getInjectionMode()
	{
		return mInjectionMode;
	}

	public void setInjectionMode(String injectionMode)
	{
		this.mInjectionMode = injectionMode;
	}

	public String getRefererUrl()
	{
		return mRefererUrl;
	}

	public void setRefererUrl(String refererUrl)
	{
		this.mRefererUrl = refererUrl;
	}

	public String toString() {
        // Segments and parameter entries are appended as arrays; the whole mData JSON and the
        // session string both appear in the output.
        ToStringBuilder tsb = (new ToStringBuilder(this))
            .append("mCSClientSession", mCSClientSession)
            .append("mId", mId)
            .append("mComponentId", mComponentId)
            .append("mData", mData)
            .append("mTemplate", mTemplate)
            .append("mCSUserName", mCSUserName)
            .append("mVersion", mVersion)
            .append("mInjectionMode",mInjectionMode)
            .append("mRefererUrl", mRefererUrl)
            .append("mSite", mSite)
            .append("mOptimostContext", mOptimostContext)
            .append("mSegments", mSegments.toArray())
            .append("mRequestParameterMap", mRequestParameterMap.entrySet().toArray());
            return tsb.toString();
    }
	
	
}
