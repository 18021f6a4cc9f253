/*
 * Serializable record of one preview request, written to a seed file and later read back to drive
 * rendering. It holds the content-server session string and user name, a generated id, the site,
 * the vpath, the preview mode, and optional extras: a page generation kept as JSON text, segments,
 * request parameters, the optimization context, the injection mode and the referer. Callers fill
 * it through setters before it is written. After it is read back, getCSClient turns the stored
 * session into a live client, and getSeedPathInfo and getPageGeneration rebuild derived values
 * from the stored fields.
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

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;

public class Seed implements Serializable {
   
  private static final long serialVersionUID = 1L;
  
  
  protected String mCSClientSession = null;
  protected String mCSUserName = null;
  /**
   * Generated once, when the object is built, and never reassigned, so a seed keeps its id through
   * write and read; the id names the seed file and appears in its URL.
   */
  protected String mId = UniqueIDGenerator.newStringID36();
  protected Site mSite = null;
  /**
   * Holds the page generation as JSON text, not as an object; the setter serializes it and the
   * getter parses it again.
   */
  protected String mData = null;
  protected String mVpath = null;
  /**
   * Stays -1 until setVersion is called.
   */
  protected long mVersion = -1L;
  protected String mComponentId = null;
  protected String mTemplate = null;
  /**
   * Kept in a TreeSet, so any segments added must be comparable with one another; callers add to
   * the returned set directly.
   */
  private SortedSet mSegments = new TreeSet();

  private Map<String, String[]> mRequestParameterMap = new HashMap<String, String[]>();
  private OptimostContext mOptimostContext = null;
  protected PreviewModes mMode;
  /**
   * Stays null unless an injection mode is recorded; preview URLs built for optimized or generated
   * HTML set it to "none".
   */
  private String mInjectionMode = null;
  /** Referer URL, needed to read from the re-usable context */
  private String mRefererUrl = "";
  
  public String getVPath() {
    return mVpath;
  }
  
  /**
   * Sets the vpath of the PageGeneration
   * @param vPath
   */
  public void setVPath(final String vPath)
  {
      mVpath = vPath;
  }
  
  /**
   * Gets the PageGeneration
   * @return the PageGeneration, or null if none is set
   */
  public PageGeneration getPageGeneration()
  {
      // Builds a new PageGeneration from the JSON on each call, so changes to the returned object
      // are kept only if it is passed back to setPageGeneration; with no stored data the result is
      // null.
      PageGeneration pg = null;
      if (mData != null)
      {
          pg = new PageGeneration();
          JsonUtils.fromJson(mData, pg);
      }
      return pg;
  }
  
  public void setPageGeneration(final PageGeneration pageGeneration)
  {
      try {
        // A null argument fails here with NullPointerException; a JSONException is rethrown
        // unchecked, so callers need no throws clause.
        mData = pageGeneration.toJson();
    }
    catch (JSONException e) {
        throw new RuntimeException("failed", e);
    }
  }
  
  public String getCSClientSession() {
    return mCSClientSession;
  }

  
  public void setCSClientSession(String clientSession) {
    mCSClientSession = clientSession;
  }
  
  public String getId() {
    return mId;
  }
  
  public String getSeedPathInfo() {
    // Joins session and id with slashes; for example, session "s1" and id "abc" give "s1/abc/".
    return getCSClientSession() + "/" + getId() + "/";
  }

   
  public String getCSUserName() {
    return mCSUserName;
  }
  
  public void setCSUserName(String userLoginName) {
    mCSUserName = userLoginName;
  }
  
   
  public Site getSite() {
    return mSite;
  }
  
  public void setSite(Site site) {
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
  
  public void setComponentId(final String componentId)
  {
      mComponentId = componentId;
  }
  
  public String getTemplate()
  {
      return mTemplate;
  }
  
  public void setTemplate(final String template)
  {
      mTemplate = template;
  }

  
  public OptimostContext getOptimostContext() {
    return mOptimostContext;
  }
  
  public void setOptimostContext(OptimostContext optimostContext) {
    mOptimostContext = optimostContext;
  }

    public void setMode(final PreviewModes mode)
    {
        mMode = mode;
    }

    public PreviewModes getMode()
    {
        return mMode;
    }
    
    public boolean isMode(final PreviewModes mode)
    {
        // Compares by identity, which is exact for enum constants; a seed with no mode matches
        // only a null argument.
        return mMode == mode;
    }
    
    public SortedSet getSegments() {
      return mSegments;
    }
    
    
    public void setSegments(SortedSet segments) {
      mSegments = segments;
    }
    
    public CSClient getCSClient()
    {
        try
        {
			// Looks up the factory bean and opens a client from the stored session string on every
			// call, so each call returns a new client.
			CSFactory  factory = (CSFactory)WebApplicationContextUtils.getBean("cssdk.CSFactory");
            CSClient client =  factory.getClient(mCSClientSession, Locale.getDefault(), "LiveSite", null);
           
            // Checks the user only when a user name was recorded; this catches a session string
            // that now belongs to a different user than the one who made the seed.
            if (mCSUserName != null && !mCSUserName.equals(client.getCurrentUser().getName())) {
              throw new IllegalStateException("Incorrect user returned for session='" + mCSClientSession+ "' (expected user='" + mCSUserName + "', got" +
                 " user='" + client.getCurrentUser().getName() + "')");
            }
            
            return client;
        }
        catch (CSException e)
        {
         
            // The checked CSException is turned into IllegalStateException, so callers get an
            // unchecked failure.
            throw new IllegalStateException("Unable to create CSClient", e);
        }
    }
   
  public Map<String, String[]> getRequestParameterMap() {
    return mRequestParameterMap;
  }
  
  public void setRequestParameterMap(Map<String, String[]> map) {
    // Null empties the current map instead of storing null, so getRequestParameterMap never
    // returns null. A non-null map is kept by reference, so later addRequestParameter calls write
    // into the caller's map.
    if (map == null) {
      mRequestParameterMap.clear();
    }
    else {
      mRequestParameterMap = map;
    }
  }
  
  public void addRequestParameter(String key, String value) {
    addRequestParameter(key, new String[] { value });
  }
  
  public void addRequestParameter(String key, String[] values) {
    // Replaces any values already stored under the same key rather than appending to them.
    mRequestParameterMap.put(key, values);
  }
  
  /**
   * Get a string representation of the InjectionMode used with this seed.
   * 
   * @return the Injection Mode if available, otherwise null
   * 
   */
  public String getInjectionMode(){
      return mInjectionMode;
  }
  
  /**
   * Saves the InjectionMode to be used with the seed.
   * 
   * @param injectionMode the InjectionMode as a string
   */
  public void setInjectionMode(final String injectionMode){
      mInjectionMode = injectionMode;
  }
  
  /**
   * Get the Referer URL. 
   * @return the referer URL
   */
  public String getRefererUrl() {
    return mRefererUrl;
  }
  
  /**
   * Sets the Referer URL, read from the headers of reusable LiveSite context. 
   * @param mRefererUrl referer URL
   */
  public void setRefererUrl(String mRefererUrl) {
    this.mRefererUrl = mRefererUrl;
  }
  
    @Override
    public String toString() {
        // Segments and map entries are turned into arrays so that ToStringBuilder lists their
        // elements; the result is used in the message when a seed cannot be written.
        return new ToStringBuilder(this).
                append("mCSClientSession", mCSClientSession).
                append("mId", mId).
                append("mComponentId", mComponentId).
                append("mData", mData).
                append("mTemplate", mTemplate).
                append("mCSUserName", mCSUserName).
                append("mVersion", mVersion).
                append("mInjectionMode", mInjectionMode).
                append("mRefererUrl", mRefererUrl).
                append("mSite", mSite).
                append("mOptimostContext", mOptimostContext).
                append("mSegments", mSegments.toArray()).
                append("mRequestParameterMap", mRequestParameterMap.entrySet().toArray()).
                toString();
    }

}
