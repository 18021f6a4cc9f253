/*
 * Saves and loads the global segment priority order for the area that contains the form's vpath.
 * saveGlobalPriority binds the posted "json" parameter into a map, with LVBeantoStringListHelper
 * registered for its "segments" property, and passes that list to BusinessRules.
 * loadPrioritizedSegments reads the ordered list of segment vpaths back and writes it out as
 * label/value beans. Either call reports a failure as the server error key under "insertError".
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.json.LVBeantoStringListHelper;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.SegmentPriorityForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/segment/priority")
public class SegmentPriorityController
    extends LivesiteController
{
  private static final String MESSAGE_RESOURCE_ERROR_SERVER = "ContentRule.Error.Server";
  @RequestMapping("/saveGlobalPriority")
  public String saveGlobalPriority(@ModelAttribute("segmentForm") SegmentPriorityForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    HashMap messages = new HashMap();
    debugForm(segmentForm);
    try
    {
      JsonConfig config = new JsonConfig();
      // The helper is registered under the "segments" name only, the single value read from the
      // bound map below.
      config.helper("segments", new LVBeantoStringListHelper());
      Map json = new HashMap();
      JsonUtils.fromJson(request.getParameter("json"), json, config);

      LiveSiteContext context = LiveSiteContext.getInstance(request, response);
      BusinessRules bizRules = context.getBusinessRules();
      // The area vpath is derived from the form's vpath, so any vpath inside the area selects the
      // same priority list.
      String areaVpath = VPathHelper.getInstance().getAreaVPath(segmentForm.getVpath());
      // A missing "segments" key passes null to the business call; otherwise the bound list is
      // passed on as is.
      bizRules.saveGlobalSegmentPriority(areaVpath, (java.util.List)json.get("segments"));

    }
    catch (Exception e)
    {
      mLogger.error("failed to save global segment priority", e);
      messages.put("insertError", MESSAGE_RESOURCE_ERROR_SERVER);
    }
    return jsonResponse(request, response, messages);
  }

  @RequestMapping("/loadPrioritizedSegments")
  public String loadPrioritizedSegments(@ModelAttribute("segmentForm") SegmentPriorityForm segmentForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    HashMap messages = new HashMap();
    try
    {
      debugForm(segmentForm);

      // Create a livesite context
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

      // Get a reference to BusinessRules
      BusinessRules bizRules = lsContext.getBusinessRules();

      String areaVpath = VPathHelper.getInstance().getAreaVPath(segmentForm.getVpath());
      List<String> segments = bizRules.getGlobalSegmentPriority(areaVpath);

      Map<String, Object> data = new HashMap<String, Object>();
      // Each entry is appended in turn, so the response keeps the stored priority order.
      List<LabelValueBean> segmentList = new ArrayList<LabelValueBean>(segments.size());
      for(String s:segments)
      {
        // Each vpath becomes a bean whose label is the rule file name from RulesFileType and whose
        // value is the vpath itself.
        segmentList.add(new LabelValueBean(RulesFileType.getRuleFileName(s),s));
      }

      data.put("status", "success");
      data.put("segments", segmentList);
      // The body looks like {"status":"success","segments":[...]}; since it is written directly,
      // null is returned instead of a view.
      response.getWriter().write(JsonUtils.toJson(data));
      return null;
    }
    catch (Exception e)
    {
      // Failures go back through jsonResponse with only the insertError key and no status field.
      messages.put("insertError", MESSAGE_RESOURCE_ERROR_SERVER);
      mLogger.error("Failed to get segment data", e);
      return jsonResponse(request, response, messages);
    }
  }

}
