package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.PageLinkPopupConfig;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapLocalizedRoot;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapRoot;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.SiteMapForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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

/**
 * Actions for the site map editor: loading site maps, manipulating site map
 * nodes, undo / redo and storing site map view preferences.
 *
 */
public class SiteMapAction extends LivesiteAction {
	/**
	 * Request attribute names read by the forwarded views. Changing a value needs the matching
	 * change wherever the view reads it.
	 */
	private static final String BEAN_SITES =
			"sites";

	private static final String BEAN_RELOGIN =
			"relogin";

	private static final String BEAN_CHANGED_NODES =
			"changedNodes";

	private static final String BEAN_IS_RULES_ENABLED =
			"isRulesEnabled";

	private static final String BEAN_AUTO_LOAD_VIEW_CHILDREN = "autoLoadViewChildrenNodeId";
	private static final String BEAN_AUTO_LOAD_VIEW_DETAILS = "autoLoadViewDetailsNodeId";


	private static final String BEAN_PAGE_LINK_POPUPS =
			"pageLinkPopups";

	private static final String BEAN_IS_DATABASE_ENABLED =
			"databaseEnabled";

	private static final String BEAN_USER_HAS_WORKAREA =
			"userHasWorkarea";

	private static final String BEAN_USER_CAN_SUBMIT =
            "userCanSubmit";

	private static final String BEAN_USER_CAN_EDIT_SEGMENT =
            "userCanEditSegment";

	private static final String BEAN_USER_CAN_EDIT_CONTENT_RULE =
            "userCanEditContentRule";

	private static final String BEAN_USER_CAN_EDIT_TAXONOMY =
            "userCanEditTaxonomy";

	private static final String BEAN_USER_CAN_EDIT_PAGE =
            "userCanEditPage";

	private static final String BEAN_USER_CAN_EDIT_SITE =
            "userCanEditSite";

	private static final String BEAN_USER_CAN_CREATE_SITE =
            "userCanCreateSite";

	private static final String BEAN_USER_CAN_EDIT_SITE_MAP =
            "userCanEditSiteMap";

	private static final String BEAN_USER_CAN_ENABLE_DISABLE_SEGMENT =
			"userCanEnableDisableSegment";

	/**
	 * Forward names resolved through the action mapping; each must be defined in the mapping
	 * configuration.
	 */
	private static final String TARGET_SITE_MAP_EDITOR =
			"siteMapEditor";

	private static final String TARGET_IFRAME_DONE =
			"iframeDone";

	/**
	 * Dispatch method names written into the node details form. Each must equal the name of a
	 * public action method of this class ("createNode", "updateNodeDetails"), so renaming either
	 * method breaks the form's post back.
	 */
	private static final String METHOD_CREATE_NODE =
			"createNode";

	private static final String METHOD_UPDATE_NODE_DETAILS =
			"updateNodeDetails";

	private static final String TARGET_NODE_DETAILS_FORM =
			"nodeDetailsForm";


	/**
	 * Message resource keys. The alias keys take the offending alias as an argument, and the site
	 * directory and site node keys also take the conflicting term's name.
	 */
	private static final String MESSAGE_RESOURCE_ERROR_READ = "SiteMap.Error.Read";

	private static final String MESSAGE_RESOURCE_ERROR_WRITE = "SiteMap.Error.Write";

	private static final String MESSAGE_RESOURCE_ERROR_LOCKED = "SiteMap.Error.Locked";

	private static final String MESSAGE_RESOURCE_ERROR_DISALLOWED = "SiteMap.Error.ChildrenNotAllowed";

	private static final String MESSAGE_RESOURCE_ERROR_ALIAS_SITE_DIR_CONFLICT = "SiteMap.Error.Alias.SiteDirConflict";

	private static final String MESSAGE_RESOURCE_ERROR_ALIAS_SEGMENT_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.SegmentDuplicateConflict";

	private static final String MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.NodeDuplicateConflict";

	private static final String MESSAGE_RESOURCE_ERROR_SITE_NODE_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.SiteNodeDuplicateConflict";

	/**
	 * Logs the request to the debug log for better debugging.  But is careful to check
	 * that debug logging is turned on first.
	 *
	 * @param form
	 */
	protected void debugRequest(ActionForm form){
		// The form dump is built only when debug logging is on. Any failure while dumping is
		// logged and swallowed, so it never aborts the request.
		if(mLogger.isDebugEnabled()){
			try {
				mLogger.debug(((SiteMapForm)form).debug());
			} catch (Exception e) {
				mLogger.debug("Error dumping form.", e);
			}
		}
	}

	/**
	 * Editor Action inits Site Map Editor UI along with navigation Visits the
	 * BusinessSiteMap getSites and generates a BeanList of SiteMapLocalizedRoot
	 * objects for consumption by the Site Map Editor UI. This is set on the
	 * BEAN_SITES HTTPServletRequest attribute (sites). If the business layer
	 * throws BusinessException a read error message is saved and empty
	 * defaults are set on the request.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return forward to next page [String] - in this case the Site Map Editor
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward editor(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
		ActionMessages messages = new ActionMessages();

		try {

			Preferences prefs = lsContext.getSession().getPreferences();

			/*
			 * Set this only if you want to just get the single site map for the
			 * eStudio we are editing. If so, we will not get the left hand navigation
			 * but just a single site map
			 */
			BeanList sites = null;
			// Only the exact string "true" selects the single eStudio site map. Any other value,
			// or none at all, loads every site map, and the vpath parameter is then ignored.
			if ("true".equals(request.getParameter("estudio"))) {
				sites = businessSiteMap.getSiteMapEStudio(request.getParameter("vpath"));
			} else {
				sites = businessSiteMap.getSiteMaps();
			}
			request.setAttribute(BEAN_SITES, sites);

			request.setAttribute(BEAN_IS_RULES_ENABLED,String.valueOf(lsContext.isRulesEnabled()));

			 // uses these two variables from preferences to load additional levels of nodes based on
			 // previous selection

			request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, prefs.getSiteMapViewDetails());
			request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, prefs.getSiteMapViewChildren());

			// figure out if we can enable the "show references" functionality
			request.setAttribute(BEAN_IS_DATABASE_ENABLED, Boolean.toString(RequestUtils.isDatabaseEnabled()));



			// users with available work areas get an enabled create button
			BeanList workareas = lsContext.getBusinessSite().getAvailableWorkAreas("iw.cmd.livesite.create.site");
			// Create-site is enabled by any available work area, and again below by any site map
			// that grants it.
			boolean hasWorkarea = workareas.getLength() > 0;
			request.setAttribute(BEAN_USER_HAS_WORKAREA, String.valueOf(hasWorkarea));
			if (hasWorkarea) {
				request.setAttribute(BEAN_USER_CAN_CREATE_SITE, "yes");
			}


			// put together a list of which permissions apply where
			for(SiteMapLocalizedRoot localizedRoot : (Iterable<SiteMapLocalizedRoot>) sites)
			{
				// No attribute is ever set to "no". A permission missing from the request means it
				// was not granted, and with no site maps none of them is set.
				for(SiteMapRoot siteMap : localizedRoot.getRoots())
				{
					// a permission is flagged as soon as any site map grants it

					if(siteMap.getCanSubmit())
					{
						request.setAttribute(BEAN_USER_CAN_SUBMIT, "yes");
					}

					if(siteMap.getCanEditSegment())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_SEGMENT, "yes");
					}

					if(siteMap.getCanEditContentRule())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_CONTENT_RULE, "yes");
					}

					if(siteMap.getCanEditTaxonomy())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_TAXONOMY, "yes");
					}

					if(siteMap.getCanEditPage())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_PAGE, "yes");
					}

					if(siteMap.getCanEditSite())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_SITE, "yes");
					}

					if(siteMap.getCanCreateSite())
					{
						request.setAttribute(BEAN_USER_CAN_CREATE_SITE, "yes");
					}

					if(siteMap.getCanEditSiteMap())
					{
						request.setAttribute(BEAN_USER_CAN_EDIT_SITE_MAP, "yes");
					}

					if(siteMap.getCanEnableDisableSegment())
					{
						request.setAttribute(BEAN_USER_CAN_ENABLE_DISABLE_SEGMENT, "yes");
					}
				}
			}



		} catch (BusinessException e) {
			// Only BusinessException is caught here; other exceptions propagate. The request gets
			// an empty site list and blank auto-load ids. Permission attributes set before the
			// failure stay on the request.
			setStackTrace(request, e);
			messages.add("updateError", new ActionMessage(
					MESSAGE_RESOURCE_ERROR_READ));
			request.setAttribute(BEAN_SITES, new BeanList());
			request.setAttribute(BEAN_IS_RULES_ENABLED, false);
			request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, "");
			request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, "");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return mapping.findForward(TARGET_SITE_MAP_EDITOR);
	}

	/**
	 *
	 *
	 * AJAX
	 *
	 * Stores, into the user preferences, the bookmarked node id that will be used
	 * to auto-load expand on page load.  SiteMapAction uses two variables for this,
	 * siteMapViewDetails and siteMapViewChildren.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward setSiteMapViewChildren(ActionMapping mapping, ActionForm form,
	                                                     HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The response body is empty on success and "error" on any failure; the client gets no
		// other result.
		response.setContentType("text/plain; charset=UTF-8");
		String ajaxResult = "";
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			Preferences prefs = lsContext.getSession().getPreferences();
			prefs.setSiteMapViewChildren(siteMapForm.getNodeId());
			lsContext.getBusinessPreferences().updatePreferences(prefs);
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = "error";
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX
	 *
	 * Stores, into the user preferences, the bookmarked node id that will be used
	 * to auto-load expand on page load.  SiteMapAction uses two variables for this,
	 * siteMapViewDetails and siteMapViewChildren.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward setSiteMapViewDetails(ActionMapping mapping, ActionForm form,
	                                                     HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		String ajaxResult = "";
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			Preferences prefs = lsContext.getSession().getPreferences();
			prefs.setSiteMapViewDetails(siteMapForm.getNodeId());
			lsContext.getBusinessPreferences().updatePreferences(prefs);
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = "error";
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * Stores, into the user preferences, an open node id and sets the site map purge flag.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward setSiteMapNodeOpen(ActionMapping mapping, ActionForm form,
	                                                     HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		String ajaxResult = "";
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			Preferences prefs = lsContext.getSession().getPreferences();

			prefs.setSiteMapNodeOpen(siteMapForm.getNodeId());
			// Opening a node also raises the purge flag before the preferences are saved.
			prefs.setSiteMapPurge(true);
			lsContext.getBusinessPreferences().updatePreferences(prefs);
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = "error";
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * Stores, into the user preferences, a shut node id and sets the site map purge flag.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward setSiteMapNodeShut(ActionMapping mapping, ActionForm form,
	                                                     HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		String ajaxResult = "";
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);


			Preferences prefs = lsContext.getSession().getPreferences();
			prefs.setSiteMapNodeShut(siteMapForm.getNodeId());
			// Shutting a node also raises the purge flag before the preferences are saved.
			prefs.setSiteMapPurge(true);
			lsContext.getBusinessPreferences().updatePreferences(prefs);
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = "error";
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets all of the SiteSegment objects in BeanList form for the VPath of
	 * the current SiteMapForm. Helpful in populating a drop down selector in the
	 * right-hand Node Details Form.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils. createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing all of the SiteSegment objects for
	 *         current vpath in BeanList form
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getSegments(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			// Segments are looked up for the form's vpath, scoped by its node id.
			ajaxResult = businessSiteMap.getSegments(siteMapForm.getVpath(),siteMapForm.getNodeId());
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX. Delegates entirely to getNodeChildren, so segment children are read from the same form
	 * fields (vpath, nodeId, nodeIds, isAutoLoader) and return the same XML shape.
	 */
	public ActionForward getSegmentChildren(ActionMapping mapping, ActionForm form,
	                                        HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		return getNodeChildren(mapping, form, request, response);
	}


	/**
	 * AJAX Gets all of the SiteMapNode objects in a BeanList for the children of
	 * a given node in a given Site Map. Helpful when the NavBar is being
	 * populated by lazy loading.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing BeanList of SiteMapNode children for
	 *         given node in given site map
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getNodeChildren(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			// An empty nodeIds array means a single-node request that honours the auto-loader
			// flag. A non-empty array fetches children for every listed id, and nodeId and the
			// flag are not used.
			if (siteMapForm.getNodeIds().length == 0) {
				ajaxResult = businessSiteMap.getChildNodes(
						siteMapForm.getVpath(), siteMapForm.getNodeId(), siteMapForm.getIsAutoLoader());
			} else {
				ajaxResult = businessSiteMap.getChildNodes(
						siteMapForm.getVpath(), siteMapForm.getNodeIds());
			}
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}


	/**
	 * AJAX. Reads the children of nodeId through the two-argument getChildNodes, without the
	 * auto-loader flag or the nodeIds batch. Failures come back as a read error document.
	 */
	public ActionForward getNodeLinkTypeDependencies(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			ajaxResult = businessSiteMap.getChildNodes(
					siteMapForm.getVpath(), siteMapForm.getNodeId());

		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Moves a SiteMapNode from its current position in the site map
	 * hierarchy to a new position. Ensures that the site map is writeable and
	 * the destination is allowed before moving.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating success or failure of the operation
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward moveNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		// Cast before the try so the catch block can log the form alongside the exception.
		SiteMapForm siteMapForm = (SiteMapForm)form;

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			// Writeability is checked before the destination. A locked site map therefore reports
			// the locked message even when the destination would also be disallowed.
			if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
				if (businessSiteMap.isDestinationAllowed(siteMapForm
						.getVpath(), siteMapForm.getTargetNodeId(),
						siteMapForm.getPosition())) {
					ajaxResult = businessSiteMap.moveNode(siteMapForm.getVpath(),
							siteMapForm.getNodeId(), siteMapForm
									.getTargetNodeId(), siteMapForm.getPosition(),
							siteMapForm.getNodeIds());
				} else {
					ajaxResult = AjaxUtils.createErrorDocument(getMessage(
							request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
				}
			} else {
				ajaxResult = AjaxUtils.createErrorDocument(getMessage(
						request, MESSAGE_RESOURCE_ERROR_LOCKED));
			}
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			mLogger.error(siteMapForm.toString());
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_WRITE));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Copies a SiteMapNode from its current position in the site map
	 * hierarchy to a new position. Ensures that the site map is writeable and
	 * the destination is allowed before copying.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating success or failure of the operation
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward copyNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
				if (businessSiteMap.isDestinationAllowed(siteMapForm
						.getVpath(), siteMapForm.getTargetNodeId(),
						siteMapForm.getPosition())) {
					ajaxResult = businessSiteMap.copyNode(siteMapForm.getVpath(),
							siteMapForm.getNodeId(), siteMapForm
									.getTargetNodeId(), siteMapForm.getPosition(),
							siteMapForm.getNodeIds());
				} else {
					ajaxResult = AjaxUtils.createErrorDocument(getMessage(
							request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
				}
			} else {
				ajaxResult = AjaxUtils.createErrorDocument(getMessage(
						request, MESSAGE_RESOURCE_ERROR_LOCKED));
			}
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_WRITE));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets all of the valid site map pages for a particular site node,
	 * sorted by type. VPath is current form site map VPath. NodeId is parent
	 * site map Node Id for which the children need to be found.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing all site pages for given site node
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getPages(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			ajaxResult = businessSiteMap.getPages(siteMapForm.getVpath(),
							siteMapForm.getNodeId());
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets all of the valid site map pages for this site, sorted by type.
	 * VPath is current form site map VPath. Will return all valid pages,
	 * regardless of their connection to the site map.
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing all site pages for a site
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getAllPages(ActionMapping mapping, ActionForm form,
	                              HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			ajaxResult = businessSiteMap.getPages(siteMapForm.getVpath());
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * Performs the process of creating a sitemap node as initiated via the
	 * right-hand site of the node details panel in the UI.  Terminates the
	 * creation process and returns the forward "iframeDone" if all succeeded.
     *
	 * On errors completes the request on the forward "nodeDetailsForm" with
	 * appropriate error messages.
     *
	 * Valid error conditions checked in this request are:
     *
	 * 1. site map isn't write-able 2. Aliases validate successfully 3. Proposed
	 * site map location is valid
     *
	 * If the business layer throws an exception a write error message is
	 * added.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward createNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		SiteMapForm siteMapForm = (SiteMapForm)form;
		ActionMessages messages = new ActionMessages();

		debugRequest(form);

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {

                 // it is possible to have no aliases added- so dont validate if there are none
				 if(siteMapForm.getNodeDetails().getAliases().length > 0){
					 validateUrlAlias(lsContext, siteMapForm, messages);
				 }

				// Alias conflicts stop the request here, before the destination check and before
				// anything is written. The message list is also the only failure flag in this
				// method, so a message added at any step sends the user back to the form.
				if(messages.isEmpty()){

					if (businessSiteMap.isDestinationAllowed(siteMapForm
							.getVpath(), siteMapForm.getTargetNodeId(),
							siteMapForm.getPosition())) {

						Set changedNodes = businessSiteMap.createNode(siteMapForm
								.getVpath(), siteMapForm.getNodeDetails(),
								siteMapForm.getTargetNodeId(), siteMapForm
								.getPosition(), siteMapForm.getNodeIds());

						request.setAttribute(BEAN_CHANGED_NODES, changedNodes);

					} else {

						messages.add("selectError", new ActionMessage(
								MESSAGE_RESOURCE_ERROR_DISALLOWED));

					}
				}
			} else {
				messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_LOCKED));
			}
		} catch (Exception e) {
			setStackTrace(request, e);
			messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_WRITE));
		}

		// A non-empty message list is the only failure signal. The node details form is shown
		// again, so the popup configuration it needs is put back on the request.
		if (!messages.isEmpty()) {

			saveMessages(request, messages);

			request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
					.getInstance().getPageLinkPopups());

			return mapping.findForward(TARGET_NODE_DETAILS_FORM);

		} else {
			return mapping.findForward(TARGET_IFRAME_DONE);
		}
	}

	/**
	 * Indicates nothing-more than that a relogin is necessary due to a session time-out.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward relogin(ActionMapping mapping, ActionForm form,
	                             HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The relogin flag is the only output; no business call is made and no session state is
		// touched.
		request.setAttribute(BEAN_RELOGIN, "yes");
		return mapping.findForward(TARGET_IFRAME_DONE);
	}

	/**
	 * AJAX Deletes the site map hierarchy rooted at the supplied node Id,
	 * eliminating that node and all descendents from the hierarchy. Ensures
	 * that site map is writeable before deleting.
     *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating failure or success of the request
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward deleteNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			// Only writeability is checked before deleting; there is no destination to validate.
			if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
				ajaxResult = businessSiteMap.deleteNode(siteMapForm.getVpath(),
						siteMapForm.getNodeId(), siteMapForm.getNodeIds());
			} else {
				ajaxResult = AjaxUtils.createErrorDocument(getMessage(
						request, MESSAGE_RESOURCE_ERROR_LOCKED));
			}
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_WRITE));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Performs an Undo operation against the user's Site Map changes
	 * (create, move, delete, etc). Organized as a stack so the most recent
	 * changes must be reversed first.
     *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating success or failure of the request
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward undo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			// The success document is built here rather than returned by the business layer, so
			// success means only that undo() did not throw.
			businessSiteMap.undo();
			ajaxResult = AjaxUtils.createSuccessDocument();
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_WRITE));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * UNDO Availability getter
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating if UNDO is available to a node
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getUndoAvailability(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			// The business layer returns the availability XML itself; only failures are wrapped
			// here.
			ajaxResult = businessSiteMap.isUndoAvailable();
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Performs an Redo operation against the user's Site Map changes
	 * (create, move, delete, etc). Organized as a stack so reversed most
	 * recent changes are first
     *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String indicating success or failure of the request
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward redo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			// As with undo, success means only that redo() did not throw.
			businessSiteMap.redo();
			ajaxResult = AjaxUtils.createSuccessDocument();
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_WRITE));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets a summary of all details in a given site (Site Name, Site VPath
	 * etc). This is not meta data about the site but the details of the
	 * individual site.
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing site details w/in site xml doc
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getSiteDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			// The business layer builds the site details XML from the vpath alone; the node id is
			// not used.
			ajaxResult = businessSiteMap.getSiteDetailsXml(siteMapForm
					.getVpath());
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets a summary of all details in a given node w/in site map
	 * hierarchy. Very similar to getSiteDetails but for a single node.
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String containing site node details w/in site xml doc
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getNodeDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			ajaxResult = businessSiteMap.getNodeDetailsXml(
							siteMapForm.getVpath(), siteMapForm.getNodeId());
		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX Gets all site pages referencing a particular site node   This is not
     * all references, just references if the Hierarchy were to be broken
	 *
	 * If the business layer throws BusinessException it is converted to
	 * AjaxUtils.createErrorDocument and returned.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return AJAX XML String with the referencing nodes or an error document
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward getNodeReferences(ActionMapping mapping, ActionForm form,
	                                         HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Cast before the try so the form can be logged in the catch block.
		SiteMapForm siteMapForm = (SiteMapForm) form;
		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			// References are looked up for the target node id, not the node id.
			ajaxResult = businessSiteMap.getBreakLinkageNodes(
					siteMapForm.getVpath(), siteMapForm.getTargetNodeId());
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			mLogger.error(siteMapForm.toString());
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * AJAX. Runs the same writeable and destination checks as moveNode and then calls tryMoveNode,
	 * passing no nodeIds. Any exception is reported with the read message, not the write message.
	 */
	public ActionForward tryMoveLinkedNodes(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		debugRequest(form);

		String ajaxResult;
		try {
			SiteMapForm siteMapForm = (SiteMapForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
				if (businessSiteMap.isDestinationAllowed(siteMapForm
						.getVpath(), siteMapForm.getTargetNodeId(),
						siteMapForm.getPosition())) {
					ajaxResult = businessSiteMap.tryMoveNode(siteMapForm.getVpath(),
							siteMapForm.getNodeId(), siteMapForm
									.getTargetNodeId(), siteMapForm.getPosition());
				} else {
					ajaxResult = AjaxUtils.createErrorDocument(getMessage(
							request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
				}
			} else {
				ajaxResult = AjaxUtils.createErrorDocument(getMessage(
						request, MESSAGE_RESOURCE_ERROR_LOCKED));
			}

		} catch (Exception e) {
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(
					request, MESSAGE_RESOURCE_ERROR_READ));
		}
		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * Gets detail for site map node if editing an existing node (method to
	 * update node details).
     *
	 * If the business layer throws an exception a read error message is
	 * saved and the node details form is still shown.
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return forward to site tree navigation node details form - "nodeDetailsForm"
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward editNodeDetailsForm(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		SiteMapForm siteMapForm = (SiteMapForm) form;
		ActionMessages messages = new ActionMessages();

		debugRequest(form);

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			siteMapForm.setNodeDetails(businessSiteMap.getNodeDetails(
					siteMapForm.getVpath(), siteMapForm.getNodeId()));
			request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
					.getInstance().getPageLinkPopups());

		} catch (Exception e) {
			setStackTrace(request, e);
			messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_READ));
			// When loading fails, the popup attribute is an empty string instead of the popup
			// list.
			request.setAttribute(BEAN_PAGE_LINK_POPUPS, "");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		// Set even when loading the node failed, so the redisplayed form always posts to
		// updateNodeDetails.
		siteMapForm.setMethod(METHOD_UPDATE_NODE_DETAILS);

		return mapping.findForward(TARGET_NODE_DETAILS_FORM);
	}

	/**
	 * Performs the operation of updating the details of a sitemap node as
	 * initiated via the right-hand site of the node details panel in the UI.
	 * Checks for a writeable sitemap and proper formatting of any aliases
	 * before it will execute the business-level operation of updating the
	 * details for a given sitemap node.
     *
	 * The Set of modified nodes is put on the request upon success.
        *
	 * If the business layer throws an exception a write error message is
	 * added and the node details form is shown again.
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return forward node details form on errors ("nodeDetailsForm"), otherwise "iframeDone"
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward updateNodeDetails(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

        SiteMapForm siteMapForm = (SiteMapForm) form;
        ActionMessages messages = new ActionMessages();

        debugRequest(form);

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

			// Same order as createNode: writeability first, then alias validation. No destination
			// check is made because the node keeps its place in the hierarchy.
			if ((businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath()))) {

				// it is possible to have no aliases added- so dont validate if there are none
				if(siteMapForm.getNodeDetails().getAliases().length > 0){
					validateUrlAlias(lsContext, siteMapForm, messages);
				}

				if(messages.isEmpty()){

					Set changedNodes = businessSiteMap.updateNodeDetails(siteMapForm
							.getVpath(), siteMapForm.getNodeId(), siteMapForm
							.getNodeDetails(), siteMapForm.getNodeIds());

					// Changed nodes reach the request only when the update actually ran. The page
					// behind the "iframeDone" forward reads them under "changedNodes".
					request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
				}

			} else {

				messages.add("selectError", new ActionMessage(
						MESSAGE_RESOURCE_ERROR_LOCKED));

			}

		} catch (Exception e) {
			setStackTrace(request, e);
			mLogger.error(siteMapForm.toString());
			messages.add("selectError", new ActionMessage(
					MESSAGE_RESOURCE_ERROR_WRITE));
		}

		if (!messages.isEmpty()) {

			saveMessages(request, messages);

			request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
					.getInstance().getPageLinkPopups());

			return mapping.findForward(TARGET_NODE_DETAILS_FORM);

		} else {

			return mapping.findForward(TARGET_IFRAME_DONE);
		}
	}

	/**
	 * Creates a node form to capture details for a new node...it is the default
	 * tab showing up in the node details panel when a new node is being added
     *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return node details form with "createNode" method specified
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward createNodeForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		SiteMapForm siteMapForm = (SiteMapForm) form;
		debugRequest(form);

		// Defaults for a new node: children are allowed, and the node is visible in breadcrumbs
		// and in the site map.
		SiteMapNode siteMapNode = new SiteMapNode();
		siteMapNode.setAllowChildren(true);
		siteMapNode.setVisibleInBreadCrumbs(true);
		siteMapNode.setVisibleInSiteMap(true);
		siteMapForm.setNodeDetails(siteMapNode);

		// The clicked node becomes the target parent and the node id is blanked. createNode and
		// validateUrlAlias both rely on a blank node id to tell a new node from an edit, so this
		// pair must stay together.
		siteMapForm.setTargetNodeId(siteMapForm.getNodeId());
		siteMapForm.setNodeId("");

		// The form will post back to createNode. The value must match that method's name exactly.
		siteMapForm.setMethod(METHOD_CREATE_NODE);

		request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
				.getInstance().getPageLinkPopups());

		return mapping.findForward(TARGET_NODE_DETAILS_FORM);
	}

	/**
	 * Ensures that a proposed site map alias matches up against the master list
	 * of reserved terms (keywords, reserved names, etc) and is not violated.
     *
	 * @param lsContext
	 * @param siteMapForm
	 * @param messages
	 * @throws BusinessException
	 */
	private void validateUrlAlias(LiveSiteContext lsContext,
			SiteMapForm siteMapForm, ActionMessages messages)
	throws BusinessException {

		// Every conflict is collected under the "selectError" key instead of stopping at the first
		// one, so the user sees all clashes at once. This method writes nothing; the caller
		// decides from the message list whether to proceed.
		MetadataBuilder metadataBuilder = new MetadataBuilder(lsContext);

		//constraint validation #1 - aliases cannot duplicate site dir names
		BusinessSite bizSite = lsContext.getBusinessSite();

		// The area vpath derived from the site map vpath. It scopes both the site directory
		// constraints and the cross-site alias lookup below.
		String wa = VPathHelper.getInstance().getAreaVPath(
				siteMapForm.getVpath());
		Set siteDirValidation = bizSite.getAllSiteAliasConstraints(wa);

		String[] aliases = siteMapForm.getNodeDetails().getAliases();
		ReservedAliasTerm rat;
		// Each alias is compared with each reserved term by exact, case-sensitive equality. An
		// alias matching several terms produces one message per match.
		for (Iterator iter = siteDirValidation.iterator(); iter.hasNext();) {
			rat = (ReservedAliasTerm) iter.next();
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i].equals(rat.getAlias())) {
					messages.add("selectError", new ActionMessage(
							MESSAGE_RESOURCE_ERROR_ALIAS_SITE_DIR_CONFLICT,
							aliases[i], rat.getName()));
				}
			}
		}

		//constraint validation #2 - aliases cannot duplicate segment aliases

		BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

		// A blank node id means a new node, because createNodeForm clears it. In that case the
		// segment is looked up from the target parent node; an edit uses the node itself.
		SiteSegment siteSegment = businessSiteMap.getSiteSegment(
				siteMapForm.getVpath(),
				StringUtils.isNotBlank(siteMapForm.getNodeId()) ?
						siteMapForm.getNodeId() : siteMapForm.getTargetNodeId());

		// The vpath must contain "default.sitemap", and the site directory is everything before
		// it. For example, "/x/sites/a/default.sitemap" gives "/x/sites/a/", so the site file read
		// next is "/x/sites/a/default.site". If the marker is missing, indexOf returns -1,
		// substring throws, and the calling action reports a write error.
		String siteDirPath = siteMapForm.getVpath().substring(0, siteMapForm
				.getVpath().indexOf("default.sitemap"));
		Site site = bizSite.getSite(siteDirPath + "default.site");

		// The node id is passed only for an existing node; a new node passes null instead of the
		// blank id.
		Set aliasValidationSet = metadataBuilder.buildSegmentAliasInfo(
				siteMapForm.getVpath(), siteSegment.getSegment().getId(),
				StringUtils.isNotBlank(siteMapForm.getNodeId()) ?
						siteMapForm.getNodeId() : null);

		// we add a second check here only if we are updating a node, not a new node
		if(StringUtils.isNotBlank(siteMapForm.getNodeId())){
			SiteMapNode siteMapNode = businessSiteMap.getNodeDetails(siteMapForm.getVpath(),
					siteMapForm.getNodeId());

			// validation #3 is to check for aliases duplicated on the _same_ node
			// for example, if the node already has aliases: this, that, the other
			// and you attempt to set: **that**, that, other
			// it should give you an error

			Set matchedNodeAliases = new HashSet();
			Set originalNodeAliases = new HashSet(Arrays.asList(siteMapNode.getAliases()));

			// In effect this checks the submitted list for repeats. The first occurrence of an
			// alias is recorded, and every later occurrence adds a node-duplicate message, whether
			// or not the node already held that alias. Submitting "that, that, other" yields
			// exactly one message, for "that". Submitting "that, that, that" yields two.
			for(int y = 0; y < aliases.length; y++){

				// if the node contains your alias and you've already not set it, then add it to matched aliases
				// if the node contains your alias and you've already set it, then this is an error added to messages
				// if the node does not contain your alias and you've already set it, then this is an error added to messages
				// if the node does not contain your alias and you've not already set it, then add it to matched aliases
				if(originalNodeAliases.contains(aliases[y])){
					if(matchedNodeAliases.contains(aliases[y])){
						messages.add("selectError", new ActionMessage(
								MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT, aliases[y]));
					}else{
						matchedNodeAliases.add(aliases[y]);
					}
				}else{
					if(matchedNodeAliases.contains(aliases[y])){
						messages.add("selectError", new ActionMessage(
								MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT, aliases[y]));
					}else{
						matchedNodeAliases.add(aliases[y]);
					}
				}
			}
		}

		// Only terms of type "segment" count here; other term types in this set are ignored.
		for (Iterator iter = aliasValidationSet.iterator(); iter.hasNext();) {
			rat = (ReservedAliasTerm) iter.next();
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i].equals(rat.getAlias()) && rat.getType().equals("segment")) {
					messages.add("selectError", new ActionMessage(
						MESSAGE_RESOURCE_ERROR_ALIAS_SEGMENT_DUPLICATE_CONFLICT, aliases[i]));
				}
			}
		}


		//constraint validation #4 - aliases cannot duplicate sitemap alias names
		// of other sites, excluding the current site's family
		List familySites = bizSite.getSiteFamilySites(site);

		// One excluded site map vpath per family site. For example, a family site at "/a/s1"
		// becomes "/a/s1/default.sitemap". The array is sized to the family list, so index never
		// runs past it.
		String[] excludedSiteMapVPaths = new String[familySites.size()];
		int index = 0;

		for (Iterator iter = familySites.iterator(); iter.hasNext();) {
			Site familySite = (Site) iter.next();
			excludedSiteMapVPaths[index++] = familySite.getVPath() + "/"
					+ "default.sitemap";
		}

		Set allSiteAliases = metadataBuilder.buildSiteMapAliasInfo(
				excludedSiteMapVPaths, wa);
		for (Iterator iter = allSiteAliases.iterator(); iter.hasNext();) {
			rat = (ReservedAliasTerm) iter.next();
			for (int i = 0; i < aliases.length; i++) {
				// Only terms of type "site" count here. The message carries both the alias and the
				// name of the term that already holds it.
				if (aliases[i].equals(rat.getAlias()) && rat.getType().equals("site")) {
					messages.add("selectError", new ActionMessage(
							MESSAGE_RESOURCE_ERROR_SITE_NODE_DUPLICATE_CONFLICT, aliases[i], rat.getName()));
				}
			}
		}
	}
}
