/*
 * Turns segments on or off per site, working in two directions: one segment across many sites, and
 * one site across many segments. Segment rule names come from segment vpaths through
 * RulesFileType.SEGMENT, site and site map vpaths come from VPathHelper, and the enabled flags are
 * read and written through the business site map from the per-request LiveSite context. The
 * prompt, form and done screens are chained by storing the next step's method name on the form
 * before forwarding to a view. The two JSON save handlers catch any failure and report a single
 * enable/disable error.
 */
package com.melvaza.livesite.web.site.action;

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
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.SegmentForm;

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

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SegmentAction extends LivesiteAction {
	
	protected static final String MESSAGE_RESOURCE_SEGMENT_CREATE_COPY_NAME = "Segment.Create.CopyName";
	
	/**
	 * Request attribute that carries "true" or "false" from TeamsiteUtil.isCcPro to the done view.
	 */
	private static final String BEAN_CCPRO = "ccpro";

	private static final String BEAN_SEGMENTS_VPATH = "segmentsVPath";

	public static final String PARAM_NEW_SEGMENT_ID = "newSegmentId";

	/**
	 * Method names written into the form's method property, so the next submit of the rendered
	 * view dispatches to that step.
	 */
	private static final String METHOD_ENABLE_SEGMENT_FORM = "enableSegmentForm";
	
	private static final String METHOD_ENABLE_SEGMENT = "enableSegment";
	
	private static final String METHOD_ENABLE_SITE_SEGMENTS = "enableSiteSegments";
	
	/**
	 * Forward names looked up on the mapping; each must be configured for this action.
	 */
	private static final String TARGET_ENABLE_SEGMENT_PROMPT = "enableSegmentPrompt";

	private static final String TARGET_ENABLE_SEGMENT_FORM = "enableSegmentForm";

	private static final String TARGET_ENABLE_SEGMENT_DONE = "enableSegmentDone";
	
	private static final String TARGET_ENABLE_SITE_SEGMENTS_FORM = "enableSiteSegmentsForm";

	private static final String MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE = "Segment.Error.EnableDisable";

	/**
	 * Marks the form as a copy operation.
	 */
	public ActionForward copyForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
		debugForm(form);
		
		SegmentForm segmentForm = (SegmentForm) form;
		segmentForm.setIsCopyOperation(true);
		
		// Null tells Struts not to forward, so only the form flag changes.
		return null;
	}
	
	/**
	 * First step of the single-segment flow: it points the form at enableSegmentForm and shows the
	 * prompt view.
	 */
	public ActionForward enableSegmentPrompt(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                         HttpServletResponse response) throws IOException, ServletException {
		debugForm(form);
		SegmentForm segmentForm = (SegmentForm) form;
		segmentForm.setMethod(METHOD_ENABLE_SEGMENT_FORM);
		return mapping.findForward(TARGET_ENABLE_SEGMENT_PROMPT);
	}

	/**
	 * Load the site and site segment data for a single segment. Returns: { segmentSites: [
	 * { selected: boolean, siteName : String, siteId : String, }, ...] }
	 */
	public ActionForward loadSegmentSites(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

		SegmentForm segmentForm = (SegmentForm) form;

		String segmentVpath = segmentForm.getVpath();
		// The segment's rule name is what site maps key their site segments by; the area vpath is
		// used to list the sites editable in that area.
		String segmentRuleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);

		String workareaVpath = VPathHelper.getInstance().getAreaVPath(segmentVpath);

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessSite bizSite = lsContext.getBusinessSite();
		BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();

		// Sites are taken from the editable sites of the area; only those with a site map are listed.
		BeanList lvBeans = bizSite.getEditableSites(workareaVpath);
		List<String> siteVPaths = lvBeans.getValues();

		List<Map<String, Object>> segmentSites = new ArrayList<Map<String, Object>>(siteVPaths.size());
		for (String siteVPath : siteVPaths) {
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteVPath);
			if (bizSiteMap.siteMapExists(siteMapVPath)) {
				Site site = bizSite.getSite(siteVPath);
				// A null site segment means the segment is not configured for that site, and the
				// site is reported as not selected.
				SiteSegment siteSegment = bizSiteMap.getSiteSegmentByRuleName(siteMapVPath, segmentRuleName);

				Map<String, Object> siteSegmentBean = new HashMap<String, Object>(3);
				siteSegmentBean.put("selected", siteSegment != null ? siteSegment.isEnabled() : false);
				siteSegmentBean.put("siteId", site.getId());
				siteSegmentBean.put("siteName", site.getName());

				segmentSites.add(siteSegmentBean);
			}
		}

		return jsonResponse(request, response, "segmentSites", segmentSites, new ActionMessages());
	}


	/**
	 * Saves the site segments for a single segment. Accepts a JSON object
	 * { segmentSites: [
	 * { selected: boolean, siteName : String, siteId : String, }, ...] }
	 */
	public ActionForward saveSegmentSites(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
		// The posted JSON is read from the form's json property, not from a request parameter, and
		// uses the same segmentSites shape that loadSegmentSites returns.
		ActionMessages messages = new ActionMessages();
		SegmentForm segmentForm = (SegmentForm) form;
		try {
			String segmentVpath = segmentForm.getVpath();
			String segmentRuleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);

			String workareaVpath = VPathHelper.getInstance().getAreaVPath(segmentVpath);

			Map<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>();
			JsonUtils.fromJson(segmentForm.getJson(), data);

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSite bizSite = lsContext.getBusinessSite();
			BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();

			// Sites are looked up by id only among the editable sites of the segment's area.
			Map<String, Site> sites = bizSite.getEditableSitesById(workareaVpath);

			// Entries are applied one at a time in list order, so a failure partway leaves the
			// earlier sites already updated and still reports the single enable/disable error.
			for (Map<String, Object> bean : data.get("segmentSites")) {
				Boolean enabled = (Boolean) bean.get("selected");
				String siteId = (String) bean.get("siteId");
				Site site = sites.get(siteId);
				String siteVpath = site.getVPath();
				String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(siteVpath);

				bizSiteMap.enableSingleSegment(siteMapVpath, segmentRuleName, enabled);
			}
		} catch (Exception e) {
			messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE));
		}

		return jsonResponse(request, response, messages);
	}
	
	/**
	 * The public overload starts with empty messages; the private one also lets a caller pass its
	 * own.
	 */
	public ActionForward enableSegmentForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                       HttpServletResponse response) throws IOException, ServletException {
		return enableSegmentForm(mapping, form, request, response, new ActionMessages());
	}

	/**
	 * Builds segment info for just this segment, over writable sites only, and prepares the form
	 * for the enableSegment step.
	 */
	private ActionForward enableSegmentForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                        HttpServletResponse response, ActionMessages messages) throws IOException, ServletException {
		debugForm(form);

		SegmentForm segmentForm = (SegmentForm) form;
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		
		String segmentId = segmentForm.getSegment().getId();
		SegmentsBuilder builder = new SegmentsBuilder(lsContext);
		Set buildSegmentIds = new HashSet<>();
		buildSegmentIds.add(segmentId);
		builder.setSelectedSegmentIds(buildSegmentIds);
		builder.setBuildWritableSitesOnly(true);
		SegmentsInfo info = builder.buildSegmentsInfo();
		Segment segment = (Segment) info.getSegments().getValue(segmentId);
		
		segmentForm.setInfo(info);
		segmentForm.setMethod(METHOD_ENABLE_SEGMENT);

		// If there is really only one site in the entire site map, let's skip that screen and go
		// right to configuring the segment for that site.
		
		segmentForm.setSegment(segment);
		// The sorted sites of the built info are the choices the form view lists, and their count
		// decides the shortcut below.
		segmentForm.setSites(info.getSites().getSortedValues());
	
		if (segmentForm.getSites().size() == 1) {
			segmentForm.setSiteIdsfromSegment(segment);
			// With one site the same form and messages go straight to enableSegment, which returns
			// the done view instead of the selection form.
			return enableSegment(mapping, form, request, response, messages);
		} else {
			segmentForm.setSiteIdsfromSegment(segment);
			return mapping.findForward(TARGET_ENABLE_SEGMENT_FORM);
		}
	}
	
	public ActionForward enableSegment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                   HttpServletResponse response) throws IOException, ServletException {
		return enableSegment(mapping, form, request, response, new ActionMessages());
	}

	/**
	 * Builds segment info for this segment over writable sites, then divides the segment's site
	 * segments by their enabled flag into enabled and disabled site lists for the done view.
	 */
	private ActionForward enableSegment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                    HttpServletResponse response, ActionMessages messages) throws IOException, ServletException {
		debugForm(form);

		SegmentForm segmentForm = (SegmentForm) form;
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		
		String segmentId = segmentForm.getSegment().getId();
		SegmentsBuilder builder = new SegmentsBuilder(lsContext);
		Set buildSegmentIds = new HashSet<>();
		buildSegmentIds.add(segmentId);
		builder.setSelectedSegmentIds(buildSegmentIds);
		builder.setBuildWritableSitesOnly(true);
		SegmentsInfo info = builder.buildSegmentsInfo();
		Segment segment = (Segment) info.getSegments().getValue(segmentId);

		info = builder.buildSegmentsInfo();
		segment = (Segment) info.getSegments().getValue(segmentId);

		List enabledSites = new ArrayList();
		List disabledSites = new ArrayList();
		// Each site segment contributes its site to exactly one of the two lists.
		Iterator it = segment.getSiteSegments().iterator();
		while (it.hasNext()) {
			SiteSegment siteSegment = (SiteSegment) it.next();
			(siteSegment.isEnabled() ? enabledSites : disabledSites).add(siteSegment.getSite());
		}

		segmentForm.setSegment(segment);
		segmentForm.setSites(enabledSites);
		segmentForm.setDisabledSites(disabledSites);
		// A null method leaves the done view with no next step name, unlike the earlier steps.
		segmentForm.setMethod(null);

		request.setAttribute(BEAN_CCPRO, String.valueOf(TeamsiteUtil.isCcPro(request, response)));
		return mapping.findForward(TARGET_ENABLE_SEGMENT_DONE);
	}

	/**
	 * On entry the form's site carries a site map vpath. The site vpath, area vpath and segments
	 * directory are derived from it, and the form's site is then replaced with the loaded Site.
	 */
	public ActionForward enableSiteSegmentsForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                            HttpServletResponse response) throws IOException, ServletException {
		debugForm(form);

		SegmentForm segmentForm = (SegmentForm) form;
		
		VPathHelper vPathHelper = VPathHelper.getInstance();
		String siteMapVpath = segmentForm.getSite().getVPath();
		String siteVpath = vPathHelper.getSiteVPath(siteMapVpath);
		String areaVpath = vPathHelper.getAreaVPath(siteMapVpath);
		String segmentsDirVpath = vPathHelper.getRulesEngineSegmentRulesDirVPath(areaVpath);
		
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		Site site = lsContext.getBusinessSite().getSite(siteVpath);
		
		segmentForm.setMethod(METHOD_ENABLE_SITE_SEGMENTS);
		segmentForm.setSite(site);
		
		BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
		Map<String, SiteSegment> siteSegments = businessSiteMap.getSiteSegments(siteMapVpath);
		
		List<String[]> enabledList = new ArrayList<String[]>();
		// Only enabled site segments are listed. Each becomes a pair of the area vpath joined by
		// "/" to the segment's relative rules path, and the rule file name of that path.
		for (SiteSegment siteSegment : siteSegments.values()) {
			if (siteSegment.isEnabled()) {
				String segmentPath = areaVpath + "/" + RulesFileType.SEGMENT.getRelativeVpath(siteSegment.getSegment().getName());
				enabledList.add(new String[] { segmentPath, RulesFileType.getRuleFileName(segmentPath) });				
			}
		}
		
		// Serialized as a JSON array of two-element string arrays, which the form view reads
		// together with the segments directory and the site's name and vpath.
		request.setAttribute("segmentDataModel", JsonUtils.toJson(enabledList));
		request.setAttribute(BEAN_SEGMENTS_VPATH, segmentsDirVpath);
		request.setAttribute("siteName", site.getName());
		request.setAttribute("siteVPath", site.getVPath());
		
		return mapping.findForward(TARGET_ENABLE_SITE_SEGMENTS_FORM);
	}


	/**
	 * Reads json and vpath straight from request parameters. json is a list of segment vpaths, and
	 * vpath is mapped to the site map whose enabled segments are set.
	 */
	public ActionForward enableSiteSegments(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                        HttpServletResponse response) throws IOException, ServletException {
		ActionMessages messages = new ActionMessages();

		String jsonText = request.getParameter("json");
		String vpath = request.getParameter("vpath");

		try {

			// We need to convert the list of paths to a set of rule names.
			List<String> enabledSegmentVpaths = new ArrayList<String>();
			JsonUtils.fromJson(jsonText, enabledSegmentVpaths);

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(vpath);

			// Vpaths with a blank rule name are dropped, and duplicate names collapse in the set,
			// so the whole set reaches enableSegments in one call.
			Set<String> ruleNames = new HashSet<>(enabledSegmentVpaths.size());
			for (String segmentVpath : enabledSegmentVpaths) {
				String ruleName = RulesFileType.SEGMENT.getRuleName(segmentVpath);
				if (StringUtils.isNotBlank(ruleName)) {
					ruleNames.add(ruleName);
				}
			}

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			businessSiteMap.enableSegments(siteMapVpath, ruleNames);
		} catch (Exception e) {
			messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_ENABLE_DISABLE));
		}

		return jsonResponse(request, response, messages);
	}
}
