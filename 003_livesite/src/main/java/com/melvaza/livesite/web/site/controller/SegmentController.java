/*
 * Manages which sites a segment is enabled on, working from two sides. Per segment:
 * loadSegmentSites lists each editable site in the segment's workarea that already has a site map,
 * with a "selected" flag, and saveSegmentSites applies the posted flags one site at a time. The
 * enableSegmentForm and enableSegment pair covers the same ground through forwarded pages,
 * building just the one segment. Per site: enableSiteSegmentsForm publishes the site's enabled
 * segments, and enableSiteSegments passes a posted set of them to BusinessSiteMap.enableSegments.
 * Before BusinessSiteMap is called, segment vpaths become rule names through RulesFileType.SEGMENT
 * and site vpaths become site map vpaths through VPathHelper. The form's method field names the
 * next step of the page flow.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.metadata.SegmentsBuilder;
import com.melvaza.livesite.model.metadata.SegmentsInfo;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.TeamsiteUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.SegmentForm;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/segment")
public class SegmentController
    extends LivesiteController
{

  protected final static String MESSAGE_RESOURCE_SEGMENT_CREATE_COPY_NAME =
      "Segment.Create.CopyName";
  /**
   * Request attribute holding "true" or "false" from TeamsiteUtil.isCcPro, set by enableSegment
   * for the done page.
   */
  private final static String BEAN_CCPRO = "ccpro";
  /**
   * Request attribute and JSON key naming the area's segment rules directory; filled in
   * enableSiteSegmentsForm.
   */
  private final static String BEAN_SEGMENTS_VPATH = "segmentsVPath";

  public static final String PARAM_NEW_SEGMENT_ID = "newSegmentId";
  
  /**
   * Form methods and paths to forward to
   */
  private final static String METHOD_ENABLE_SEGMENT_FORM = "enableSegmentForm";
  /**
   * Set as the form's next step once enableSegmentForm has loaded the segment.
   */
  private final static String METHOD_ENABLE_SEGMENT = "enableSegment";
  private static final String METHOD_ENABLE_SITE_SEGMENTS = "enableSiteSegments";

  private final static String TARGET_ENABLE_SEGMENT_PROMPT =
      "enableSegmentPrompt";
  private final static String TARGET_ENABLE_SEGMENT_FORM = "enableSegmentForm";
  /**
   * Forward target of enableSegment, which lists the enabled and disabled sites.
   */
  private static final String TARGET_ENABLE_SEGMENT_DONE = "/Segment/EnableSegment/Done";
  private static final String TARGET_ENABLE_SITE_SEGMENTS_FORM = "/Segment/EnableSiteSegments/EnableSiteSegmentsForm";

  /**
   * Key for the Error Message Data Model
   */
  private static final String MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE =
      "Segment.Error.EnableDisable";

  /**
   * Request attribute and JSON key carrying the enabled segments as a JSON array of [segment
   * vpath, rule file name] pairs.
   */
  private final static String SEGMENT_DATA_MODEL = "segmentDataModel";
  private final static String SITE_NAME = "siteName";
  private final static String SITE_V_PATH = "siteVPath";

  public SegmentController()
  {
    super();
  }

  @RequestMapping("/copyForm")
  public String copyForm(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    debugForm(segmentForm);
    // Mark the form as a copy operation; nothing needs to be output for this
    // command, so just return null
    segmentForm.setIsCopyOperation(true);
    // Nothing is written and null is returned; the only effect is the flag set on the bound form.
    return null;
  }
  /**
   * This method just needs to forward to enableSegmentPrompt. It doesn't
   * need to load anything.
   * 
   */
  @RequestMapping("/enableSegmentPrompt")
  public String enableSegmentPrompt(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    debugForm(segmentForm);
    // The prompt page posts back to enableSegmentForm next, so the method field is set to that
    // step's name.
    segmentForm.setMethod(METHOD_ENABLE_SEGMENT_FORM);
    return TARGET_ENABLE_SEGMENT_PROMPT;
  }
  
  @RequestMapping("/loadSegmentSites")
  public String loadSegmentSites(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    // Load up the SiteSegments for this Segment
    String segmentVpath = segmentForm.getVpath();
    // The rule name identifies the segment inside each site map, and the workarea vpath limits the
    // sites to those editable in the segment's own area.
    String segmentRuleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);
    String workareaVpath = VPathHelper.getInstance().getAreaVPath(segmentVpath);
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
    BusinessSite bizSite = lsContext.getBusinessSite();
    BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();
    
    // Get the site vpaths
    BeanList lvBeans = bizSite.getEditableSites(workareaVpath);
    List<String> siteVPaths = lvBeans.getValues();
    
    // Build the site beans for the JSON response
    List<Map<String,Object>> segmentSites = new ArrayList<Map<String,Object>>(siteVPaths.size());
    for(String siteVPath:siteVPaths)
    {
      // check if a sitemap already exists
      String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteVPath);
      // Sites without a site map are left out of the list entirely, rather than shown unselected.
      if(bizSiteMap.siteMapExists(siteMapVPath))
      {
        Site site = bizSite.getSite(siteVPath);
        SiteSegment siteSegment = bizSiteMap.getSiteSegmentByRuleName(siteMapVPath, segmentRuleName);
        Map<String,Object> siteSegmentBean = new HashMap<String,Object>(3);
        // A site map with no entry for this rule counts as not selected, the same as a disabled
        // entry.
        siteSegmentBean.put("selected", (siteSegment!=null)?siteSegment.isEnabled():false);
        siteSegmentBean.put("siteId", site.getId());
        siteSegmentBean.put("siteName", site.getName());
        segmentSites.add(siteSegmentBean);
      }
    }

    // Sent under the key "segmentSites", the same key saveSegmentSites reads back, together with
    // an empty message map.
    return jsonResponse(request, response, "segmentSites", segmentSites, new HashMap());
  }

  @RequestMapping("/saveSegmentSites")
  public String saveSegmentSites(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    Map messages = new HashMap();
    
    try
    {
      // Enable or disable this Segment on each posted site
      String segmentVpath = segmentForm.getVpath();
      String segmentRuleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);
      String workareaVpath = VPathHelper.getInstance().getAreaVPath(segmentVpath);
      Map<String, List<Map<String,Object>>> data = new HashMap<String, List<Map<String,Object>>>();
      // The expected shape is {"segmentSites":[{"selected":true,"siteId":"..."}, ...]}, matching
      // loadSegmentSites' output; selected must be a JSON boolean and siteId a string, or the
      // casts below fail.
      JsonUtils.fromJson(segmentForm.getJson(), data);
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
      BusinessSite bizSite = lsContext.getBusinessSite();
      BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();
      
      // Looking sites up by id among the editable sites of the segment's workarea is what maps
      // each posted siteId to a site vpath.
      Map<String,Site> sites = bizSite.getEditableSitesById(workareaVpath);
      
      for(Map<String, Object> bean:data.get("segmentSites"))
      {
        Boolean enabled = (Boolean)bean.get("selected");
        String siteId = (String)bean.get("siteId");
        // A siteId that is not in this map gives null, and the next line then throws; entries
        // handled before it have already been written.
        Site site = sites.get(siteId);
        String siteVpath = site.getVPath();
        String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(siteVpath); 
        // Each site map is updated in its own call, so a failure part-way leaves the earlier sites
        // changed.
        bizSiteMap.enableSingleSegment(siteMapVpath, segmentRuleName, enabled);
      }
    }
    catch(Exception e)
    {
      // Any failure, including a missing "segmentSites" key, ends in this single updateError key.
      messages.put("updateError", MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE);
    }
    return jsonResponse(request, response, messages);
  }

  /**
   * When you begin to edit a segment's allowable site set this call is made to
   * build the current enabled Sites set for rendering in enableSegmentForm
   */
  @RequestMapping("/enableSegmentForm")
  public String enableSegmentForm(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    // Starts the flow with an empty message map, which is passed on to enableSegment when the flow
    // skips straight to it.
    return enableSegmentForm(segmentForm, request, response, new HashMap());
  }
  
  private String enableSegmentForm(SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response, Map messages)
      throws IOException, ServletException
  {
    debugForm(segmentForm);
    // Get the enabled sites for this Segment. In the meantime
    // put this Segment in the data model so we can build the drop down menu at
    // the top of the enableSegmentForm page
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    // The bound form must already carry a segment with an id; that segment is replaced below by
    // the freshly built one.
    String segmentId = segmentForm.getSegment().getId();
    // Don't build all the rules, just the segment we need
    SegmentsBuilder builder = new SegmentsBuilder(lsContext);
    Set buildSegmentIds = new HashSet();
    buildSegmentIds.add(segmentId);
    builder.setSelectedSegmentIds(buildSegmentIds);
    // The builder is asked for this segment id only, with the writable-sites-only flag on.
    builder.setBuildWritableSitesOnly(true);
    SegmentsInfo info = builder.buildSegmentsInfo();
      
    Segment segment = (Segment)info.getSegments().getValue(segmentId);
    
    // Set them up
    segmentForm.setInfo(info);
    segmentForm.setMethod(METHOD_ENABLE_SEGMENT);
    segmentForm.setSegment(segment);
    segmentForm.setSites(info.getSites().getSortedValues());
    // Both branches copy the site ids from the segment; the site count alone decides whether the
    // form page or enableSegment's done page is returned.
    if (segmentForm.getSites().size() == 1)
    {
      segmentForm.setSiteIdsfromSegment(segment);
      // with a single site there is no selection to display, go straight to the result
      return enableSegment(segmentForm, request, response, messages);
    }
    segmentForm.setSiteIdsfromSegment(segment);
    return TARGET_ENABLE_SEGMENT_FORM;
  }

  @RequestMapping("/enableSegment")
  public String enableSegment(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException {
    // Public entry point with a fresh message map; the private overload does the work.
    return enableSegment(segmentForm, request, response, new HashMap());
  }

  /**
   * When you submit enableSegmentForm this is called to show the sites the
   * segment is enabled and disabled for.
   */
  private String enableSegment(SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response, Map<String, String> messages)
      throws IOException, ServletException
  {
    debugForm(segmentForm);
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    // The segment is rebuilt from its id instead of using the posted form's segment, so the lists
    // below come from what the builder returns.
    String segmentId = segmentForm.getSegment().getId();
    
    SegmentsBuilder builder = new SegmentsBuilder(lsContext);
    Set buildSegmentIds = new HashSet();
    buildSegmentIds.add(segmentId);
    builder.setSelectedSegmentIds(buildSegmentIds);
    builder.setBuildWritableSitesOnly(true);
    SegmentsInfo info = builder.buildSegmentsInfo();
    Segment segment = (Segment)info.getSegments().getValue(segmentId);
    
    info = builder.buildSegmentsInfo();
    segment = (Segment) info.getSegments().getValue(segmentId);
    List enabledSites = new ArrayList();
    List disabledSites = new ArrayList();
    // Each SiteSegment lands in exactly one list: enabled when isEnabled is true, disabled
    // otherwise.
    for (Iterator it = segment.getSiteSegments().iterator(); it.hasNext();)
    {
      SiteSegment siteSegment = (SiteSegment) it.next();
      if (siteSegment.isEnabled() == true)
      {
        enabledSites.add(siteSegment.getSite());
      }
      else
      {
        disabledSites.add(siteSegment.getSite());
      }
    }
    // Reset form info
    segmentForm.setSegment(segment);
    // Set the Segment's enabled and disabled sites
    segmentForm.setSites(enabledSites);
    // sites now holds only the enabled sites, replacing the full list set by enableSegmentForm,
    // and clearing the method field ends the page flow.
    segmentForm.setDisabledSites(disabledSites);
    segmentForm.setMethod(null);
    request.setAttribute(BEAN_CCPRO,
        String.valueOf(TeamsiteUtil.isCcPro(request, response)));
    return TARGET_ENABLE_SEGMENT_DONE;
  }
  
  @RequestMapping("/enableSiteSegmentsForm")
  public String enableSiteSegmentsForm(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    debugForm(segmentForm);
    VPathHelper vPathHelper = VPathHelper.getInstance();
    // The form's site vpath here is a site map vpath; the site vpath, the area vpath and the
    // segment rules directory are all derived from it.
    String siteMapVpath = segmentForm.getSite().getVPath();
    String siteVpath = vPathHelper.getSiteVPath(siteMapVpath);
    String areaVpath = vPathHelper.getAreaVPath(siteMapVpath);
    String segmentsDirVpath = vPathHelper.getRulesEngineSegmentRulesDirVPath(areaVpath);
    
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    Site site = lsContext.getBusinessSite().getSite(siteVpath);
    // The bound site is replaced by the full Site loaded from the business layer.
    segmentForm.setMethod(METHOD_ENABLE_SITE_SEGMENTS);
    segmentForm.setSite(site);

    BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
    Map<String, SiteSegment> siteSegments = businessSiteMap.getSiteSegments(siteMapVpath);
    // Collect [segment vpath, rule file name] pairs for the enabled segments
    List<String[]> enabledList = new ArrayList<String[]>();
    for (SiteSegment siteSegment:siteSegments.values())
    {
      if(siteSegment.isEnabled())
      {
        // Example: an enabled segment named N becomes the pair [area vpath + "/" + the relative
        // vpath RulesFileType.SEGMENT gives for N, the rule file name of that path]; disabled
        // SiteSegments are skipped.
        String segmentPath = areaVpath + "/" +
            RulesFileType.SEGMENT.getRelativeVpath(siteSegment.getSegment().getName());
        enabledList.add(new String[]{segmentPath,RulesFileType.getRuleFileName(segmentPath)});
      }
    }
    String enabledListJsonString = JsonUtils.toJson(enabledList);
    request.setAttribute(SEGMENT_DATA_MODEL, enabledListJsonString);
    request.setAttribute(BEAN_SEGMENTS_VPATH, segmentsDirVpath);
    
    request.setAttribute(SITE_NAME, site.getName());
    request.setAttribute(SITE_V_PATH, site.getVPath());

    // Stays empty if the UI context cannot be read, and an empty value selects the page forward
    // below.
    String uiCtx= "";
    try
    {
      ContextSet cs = lsContext.getContextSet();
      WhichUIContext whichUiCtx = (WhichUIContext)cs.getContext(WhichUIContext.class, true);
      uiCtx = whichUiCtx.getWhichUI();
    }
    catch(Exception e)
    {
      mLogger.error("Error in retrieving context : " + e.getMessage() );
    }
    
    // In the "estudio" UI the same four values are returned as JSON instead of being read from
    // request attributes by a forwarded page.
    if(uiCtx.equals("estudio"))
    {
      Map messages = new HashMap();
      messages.put(SEGMENT_DATA_MODEL, enabledListJsonString);
      messages.put(BEAN_SEGMENTS_VPATH, segmentsDirVpath);
      messages.put(SITE_NAME, site.getName());
      messages.put(SITE_V_PATH, site.getVPath());
      
      return jsonResponse(request, response, messages);
    }
    else
      return TARGET_ENABLE_SITE_SEGMENTS_FORM;
  }
  
  @RequestMapping("/enableSiteSegments")
  public String enableSiteSegments(@ModelAttribute("segmentForm") SegmentForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    Map messages = new HashMap();
    String jsonText = request.getParameter("json");
    String vpath = request.getParameter("vpath");

    try
    {
      List<String> enabledSegmentVpaths = new ArrayList<String>();
      // The "json" parameter is a plain list of segment vpaths; "vpath" is a site vpath, converted
      // below to its site map vpath.
      JsonUtils.fromJson(jsonText, enabledSegmentVpaths);
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
          response);
      String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(vpath);

      // A set, so two vpaths with the same rule name count once; vpaths that yield a blank rule
      // name are dropped.
      Set<String> ruleNames = new HashSet<String>(enabledSegmentVpaths.size());
      for (String segmentVpath : enabledSegmentVpaths)
      {
        String ruleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);
        if (StringUtils.isNotBlank(ruleName))
        {
          ruleNames.add(ruleName);
        }
      }
      BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
      // The whole set goes to the site map in a single call.
      businessSiteMap.enableSegments(siteMapVpath, ruleNames);
    }
    catch (Exception e)
    {
      messages.put("updateError", MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE);
    }
    // Empty messages on success; any failure yields updateError with the enable/disable error key.
    return jsonResponse(request, response, messages);
  }

}

// End of class
