/*
 * Serves the page and template editor under /site/page/edit. It loads a page into an edit session,
 * builds the editor, palette and management-console views, and answers the Ajax calls that change
 * components, save, discard or undo edits. Most handlers build a LiveSiteContext from the request
 * and hand the vpath from PageEditForm to BusinessPage, which holds a temporary edit copy per
 * page. verifyChecksum tells whether that copy differs from the stored file, and several handlers
 * use it to decide between confirming, saving, discarding or unlocking. The usual order is
 * openPageEdit, then pageLoad, which redirects to pageEdit; after that come the Ajax edits, and
 * finally savePage, cancelEdit or pageEditDiscardSession, which remove the temp copy.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.ui.MenuList;
import com.melvaza.livesite.ui.g11n.LocaleOption;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;
import com.melvaza.sharedutils100.codec.URLUTF8Codec;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Mapped paths are relative to /site/page/edit. Handlers that return null have already redirected
 * or written the response body themselves; the others return a view name or the result of
 * ajaxResponse.
 */
@Controller
@RequestMapping("/site/page/edit")
public class PageEditController extends LivesiteController {

	/**
	 * Puts the UI kind and the dialog-mode flag on the request, then returns one of two launcher
	 * views. If the context set fails validation, fallback values are set so the view still gets
	 * both attributes.
	 */
	@RequestMapping("/openPageEdit")
	public String openPageEdit(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		String popWindow = request.getParameter("popwindow");

		try {
			ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
			WhichUIContext context = contextSet.getContext(WhichUIContext.class, true);
			request.setAttribute("whichUI", context.getWhichUI());
			BooleanContext dialogModeCtx = contextSet.findContext(BooleanContext.class, "dialog_mode");
			// Dialog mode falls back to false when there is no "dialog_mode" BooleanContext or its
			// flag is null, so the attribute is never null.
			request.setAttribute("dialogMode", ((dialogModeCtx != null) && (dialogModeCtx.getFlag() != null))? dialogModeCtx.getFlag() : false);
		}
		catch (ContextValidationException cve) {
			// The map stores a message key, not resolved text, under the slot name the view reads.
			messages.put("errorPageEdit", "PageEdit.Error.General");
			request.setAttribute("whichUI","");
			request.setAttribute("dialogMode", false);
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		// Only a popwindow value equal to "false", ignoring case, picks the no-pop view; "FALSE"
		// picks it too, while a missing parameter or any other value picks OpenPageEdit.
		if (popWindow != null && popWindow.equalsIgnoreCase("false")) {
			return "/Site/Page/Edit/OpenPageEditNoPop";
		} else {
			return "/Site/Page/Edit/OpenPageEdit";
		}

	}

	/**
	 * Mapped entry point that starts with an empty message map; pageEditDiscardSession calls the
	 * overload directly so it can pass in a save error it already recorded.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/pageLoad")
	private String pageLoad(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		return pageLoad(pageEditForm, request, response, new HashMap());
	}

	/**
	 * Decides whether an existing edit session conflicts, works out the site vpath the page is
	 * edited in, and then redirects to pageEdit. Any message present at the end, whether passed in
	 * or raised here, sends the user to the SessionConflict view instead of redirecting.
	 */
	@SuppressWarnings("unchecked")
	private String pageLoad(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response, Map<String, String> messages) throws
			IOException, ServletException {
		HashMap errorMessageArguments = new HashMap();
		// One name serves both as the request parameter read for the conflict view and as the
		// parameter written into the redirect URL.
		String vpathParam = "vpath";
		boolean isTemplate = pageEditForm.getIsTemplate();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage pageIfc = lsContext.getBusinessPage();
			BusinessPreferences preferencesIfc = lsContext.getBusinessPreferences();

			// check whether a page is in edit temp for a user+window. if so return
			if (pageIfc.tempPageFileExists(pageEditForm.getVpath())) {
				if (!(pageEditForm.getIsUndo() || pageEditForm.getIsRedo()) && !pageIfc.verifyChecksum(pageEditForm.getVpath())) {
					Page page = pageIfc.getPage(pageEditForm.getVpath());
					// pageName comes from the raw request parameter and sessionPageName from the
					// page held in the temp copy, so the conflict view can show both names.
					String pageName = VPathHelper.getInstance().getPageName(request.getParameter(vpathParam));
					String sessionPageName = VPathHelper.getInstance().getPageName(page.getVPath());
					request.setAttribute("pageName", pageName);
	                request.setAttribute("sessionPageName", sessionPageName);
					request.setAttribute("isTemplate", String.valueOf(page.getIsTemplate()));
					//return to session conflict jsp
					return "/Site/Page/Edit/SessionConflict";
				}
			}

	    	// A template is rendered inside a site: the preview-site preference for the vpath is
	    	// tried first, and when it is null or empty the current site for the vpath is used.
	    	if (isTemplate) {
				String siteVPath = preferencesIfc.getPreviewSiteVPath(pageEditForm.getVpath());
				if (null == siteVPath || "".equals(siteVPath)) {
					siteVPath = lsContext.getBusinessSite().getCurrentSite(pageEditForm.getVpath()).getVPath();
				}
			   	Page page = pageIfc.getPage(pageEditForm.getVpath(), siteVPath);
				PageLayoutConfigInfo pageInfo = page.getProperties().getPageLayoutConfigInfo();
				// For a fixed-layout template, the canvas path must be valid in the site's area;
				// otherwise the user is redirected to the properties form with the site and page
				// vpaths URL-encoded.
				if (pageInfo.isFixedLayoutId()) 	{
					String selectedWAPath = VPathHelper.getInstance().getAreaVPath(siteVPath);
					String layoutCanvasPath = pageInfo.getFixedLayoutCanvasPath();
					CsFixedLayoutCanvasLoader fxLoader = new CsFixedLayoutCanvasLoader(selectedWAPath, lsContext.getCSClient());
			 		if (fxLoader != null && !fxLoader.validCanvasPath(layoutCanvasPath)) {
						errorMessageArguments.put("PageEdit.Error.FixedLayoutCanvasUnavailable", new Object[]{layoutCanvasPath, VPathHelper.getInstance().getSiteName(siteVPath)});
						messages.put("updateError", "PageEdit.Error.FixedLayoutCanvasUnavailable");
						StringBuffer fwdPath = new StringBuffer();
						fwdPath.append(request.getContextPath());
						fwdPath.append("/site/page/edit/propertiesForm.sitepub?method=propertiesForm");
						fwdPath.append("&").append("siteVpath");
						fwdPath.append("=").append(URLUTF8Codec.encodeString(siteVPath));
						fwdPath.append("&").append("vpath");
						fwdPath.append("=").append(URLUTF8Codec.encodeString(pageEditForm.getVpath()));
						// The redirect commits the response, so returning null keeps the framework
						// from rendering a view on top of it.
						response.sendRedirect(fwdPath.toString());
						return null;
					}
	 		   	}
				pageEditForm.setSiteVpath(siteVPath);
	    	} else {
	    		// A plain page carries its site in its own vpath, so the site vpath is derived
	    		// from it with no lookup.
	    		pageEditForm.setSiteVpath(VPathHelper.getInstance().getSiteVPath(pageEditForm.getVpath()));
	    	}

			// Runs only when every earlier step succeeded, because a BusinessException jumps
			// straight to the catch.
			preferencesIfc.loadPreferences();

		} catch (BusinessException e) {
			mLogger.error("Failed to load page", e);
			// A missing site ends at the NoSite view; any other business error records the stack
			// trace and a general error key, and then reaches the message check below.
			switch (e.getErrorCode()) {
				case BusinessErrors.NO_SITES_AVAILABLE:
					return "/Site/Page/Edit/NoSite";
				default:
					setStackTrace(request, e);
					messages.put("errorPageEdit", "PageEdit.Error.General");
			}
		}

		// Messages from either source stop the normal flow; they are saved with the argument map
		// so placeholder values can be filled in, and the conflict view shows them.
		if (!messages.isEmpty()) {
            saveMessages(request, messages, errorMessageArguments);
            return "/Site/Page/Edit/SessionConflict";
        }
		// The redirect carries vpath and siteVpath URL-encoded, dialogMode and full_redirect as
		// "true" or "false", and done_page encoded or empty; for example dialogMode=TRUE becomes
		// "false" because equals is case-sensitive.
		StringBuffer fwdPath = new StringBuffer();
		fwdPath.append(request.getContextPath());
		fwdPath.append("/site/page/edit/pageEdit.sitepub?method=pageEdit");
		fwdPath.append("&").append(vpathParam);
		fwdPath.append("=").append(URLUTF8Codec.encodeString(pageEditForm.getVpath()));
		fwdPath.append("&").append("siteVpath");
		fwdPath.append("=").append(URLUTF8Codec.encodeString(pageEditForm.getSiteVpath()));
		fwdPath.append("&").append("dialogMode");
		fwdPath.append("=").append( "true".equals(request.getParameter("dialogMode")));
		fwdPath.append("&").append("full_redirect");
		fwdPath.append("=").append( "true".equals(request.getParameter("full_redirect")));
		fwdPath.append("&").append("done_page");
		fwdPath.append("=").append(null==request.getParameter("done_page") ? "" : URLUTF8Codec.encodeString(request.getParameter("done_page")));


		response.sendRedirect(fwdPath.toString());
		return null;
	}

	/**
	 * Fills the request with everything the Edit view needs, in either edit mode or preview mode.
	 * Edit mode loads the component JSON, preferences, undo/redo state, palette URL and warnings;
	 * preview mode only checks whether editing is permitted. Menu models, header text and UI kind
	 * are set in both modes, including after a business error.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/pageEdit")
	public String pageEdit(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		boolean isTemplate = false;
		boolean isEditMode = true;
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		ContextSet cs = lsContext.getContextSet();
		// Preview mode takes its vpath and URL from IntegratedEditPreviewContext and skips the
		// license check; edit mode without a license stops at NoLicense before any page is read.
		if ("preview".equals(request.getParameter("previewEditMode"))){
			isEditMode = false;
			IntegratedEditPreviewContext editPreviewCtx = cs.getContext(IntegratedEditPreviewContext.class);

			// if vpath changed, update pageEditForm with new vpath
			if(!pageEditForm.getVpath().equals(editPreviewCtx.getVpath())){
				pageEditForm.setVpath(editPreviewCtx.getVpath());
			}

			request.setAttribute("previewURL", editPreviewCtx.getPreviewURL());
		} else if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()){
			return "/errors/NoLicense";
		}

		try {
			BusinessPage pageIfc = lsContext.getBusinessPage();
			Page page = null;
			// create page from file
			if (VPathHelper.getInstance().isTemplate(pageEditForm.getVpath())) {
				if (pageEditForm.getSiteVpath().length() == 0) {
					String siteVPath = lsContext.getBusinessSite().getCurrentSite(pageEditForm.getVpath()).getVPath();
					pageEditForm.setSiteVpath(siteVPath);
				}
				page = pageIfc.getPage(pageEditForm.getVpath(), pageEditForm.getSiteVpath());
			} else {
				page = pageIfc.getPage(pageEditForm.getVpath());
				pageEditForm.setSiteVpath(page.getSiteVPath());
			}

			// Get site details
			Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
			request.setAttribute("siteName", site.getName());
			request.setAttribute("vpath", page.getVPath());
			request.setAttribute("pageName", page.getName());
			request.setAttribute("localeLabel", getPageLocale(lsContext, page.getVPath()));
			request.setAttribute("pageId", page.getId());
			request.setAttribute("workAreaVpath", VPathHelper.getInstance().getAreaVPath(site.getVPath()));
			request.setAttribute("componentVpath",VPathHelper.getInstance().getComponentStaging());
			pageEditForm.setPageWidth(page.getProperties().getPageWidth());
			isTemplate = page.getIsTemplate();
			if (isTemplate){
				request.setAttribute("siteWorkareaName", VPathHelper.getInstance().getAreaVPath(site.getVPath()));
			}
			// Experiment attributes are set only for non-template pages on sites where the
			// experiment service is enabled. The enabled flag is set even when the page takes part
			// in no experiment.
			if (lsContext.getBusinessOptimost().isEnabled(site) && !isTemplate) {
				String vPath = page.getVPath();
				BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
				Collection<Experiment> experiments = businessOptimost.getExperimentsByVpath(vPath);

				if (experiments.size() != 0) {
					// Give this page a wave ID
					Experiment e = experiments.iterator().next(); // use the first experiment

					Subject s = e.getSubjectByPageVpath(vPath);
					Wave w = s.getActiveWave("0");
					if (w != null) {
						request.setAttribute("optimostWaveId", w.getOptimostId());
					}

					// The flag is "yes" only for an experiment whose status equals RUNNING; any
					// other status gives "no".
					request.setAttribute("optimostExperimentActive",
							e.getStatus().equals(Experiment.Status.RUNNING) ? "yes" : "no");

					// In preview the form is marked to suppress the experiment edit warning.
					if(!isEditMode){
						pageEditForm.setIsOptimostEditWarningSuppressed(true);
					}
				}
				request.setAttribute("optimostEnabled", "yes");
			}

			// Edit mode gathers the editor data model; the else branch for preview only records
			// whether the matching edit command is permitted.
			if (isEditMode){

				// The command id used for the permission state depends on whether a template or a
				// page is open.
				String previewCommandId = isTemplate ? "iw.livesite.preview_template" : "iw.livesite.preview_page";
				request.setAttribute("canPreview", MenuList.getTeamsitePermissionState(previewCommandId, cs));
				Preferences prefs = lsContext.getSession().getPreferences();
				pageEditForm.setPageLockedState(prefs.getPageLockedState(page.getVPath()));
				request.setAttribute("pmc", prefs);


				// get the undo/redo data model
				String undoRedo = lsContext.getBusinessPage().getUndoRedoDataModelJson(page.getVPath());
				if (undoRedo != null){
					request.setAttribute("undoRedoDataModel", undoRedo);
				}

				// The palette URL returned by the seed call becomes the prefix the editor uses
				// when it requests component content.
				String url = SeedDal.getInstance().seedPageEditPalette(cs, site, pageEditForm.getVpath());
				pageEditForm.setComponentUrlPrefix(url);

				// Fixed-layout pages also send their canvas areas, wrapped in a map under "areas"
				// and serialized with the edit data-model config, plus a "yes" flag when the
				// business layer reports components that do not belong to those areas.
				if (page.hasFixedLayout()){
					FixedLayoutCanvasInfo canvasInfo = pageIfc.getFixedLayoutCanvasInfo(page);
					@SuppressWarnings("unchecked")
					List<FixedLayoutArea> areas = canvasInfo.getCanvas().getAllAreas();


					if (pageIfc.fixedLayoutPageHasOrphanComponents(page, areas)){
						request.setAttribute("fixedLayoutOrphanComponents", "yes");
					}
					Map dataModel = new HashMap();
					dataModel.put("areas", areas);
					request.setAttribute("dataModel", JsonUtils.toJson(dataModel, EditControllerJSONConfig.getEditDataModelConfig()));

				}

				// Fixed layouts list components in area-index order and freestyle pages in z-index
				// order; undoRedo sorts the same way, so the client receives one consistent order.
				List<PageComponent> components = page.hasFixedLayout()? page.getSortedComponents(PageComponent.FIXED_LAYOUT_INDEX_ORDER) :
					page.getSortedComponents(PageComponent.Z_INDEX_ORDER);

				// Optimizer groups are replaced before serialization here, in duplicateContainer,
				// in cutPasteComponents and in undoRedo, so every component list reaches the
				// client in the same shape.
				OptimizedGroupControllerHelper.replaceOptimizerGroup(components);

				request.setAttribute("components", JsonUtils.toJson(components, EditControllerJSONConfig.getPageComponentConfig()));

				request.setAttribute("isFixedLayout", String.valueOf(page.hasFixedLayout()));

				List warnings = new ArrayList();

				// Out-of-date checks are skipped for pages in a test branch, the same rule
				// getPageManagementConsoleDataModel uses.
				if (!VPathHelper.getInstance().isInTestBranch(page.getVPath())) {
					BusinessComponentUpdater componentUpdaterIfc = lsContext.getBusinessComponentUpdater();
					PageInfo pageInfo = componentUpdaterIfc.getOutofDateInfo(page);
					setOutOfDateWarnings(pageInfo, warnings, request, isTemplate);
				}
				LivesiteControllerHelper.setCombinedCSS(site, page, request);
				request.setAttribute("pageUrlPrefix", pageIfc.getPageUrlPrefix(page));

				// The attribute is set only when there is at least one warning, so the view can
				// test whether it is present.
				if (warnings.size() > 0) {
					request.setAttribute("warnings", warnings);
				}
			} else {
				String editCommandId = isTemplate ? "iw.livesite.ccpro.edit_template" : "iw.livesite.ccpro.edit_page";
				request.setAttribute("canEdit", MenuList.getTeamsitePermissionState(editCommandId, cs));
			}

		} catch (BusinessException be) {
			// After a general error the visible attributes are reset to empty strings, so the view
			// renders blanks instead of failing on missing values.
			be.printStackTrace();
			switch (be.getErrorCode()) {
			case BusinessErrors.NO_SITES_AVAILABLE:
				return "/Site/Page/Edit/NoSite";
			default:
				setStackTrace(request, be);
				messages.put("errorPageEdit", "PageEdit.Error.General");
				request.setAttribute("donePage", "");
				request.setAttribute("fullRedirect", "");
				request.setAttribute("vpath", "");
				request.setAttribute("siteName", "");
				request.setAttribute("pageName", "");
				request.setAttribute("pageId", "");
			}


		}

		// The UI kind is read even after a business error, because the menu models below depend on
		// it.
		try {
			WhichUIContext context = cs.getContext(WhichUIContext.class, true);
			request.setAttribute("whichUI", context.getWhichUI());

		} catch (ContextValidationException cve) {
			mLogger.error("got error getting perms", cve);
			messages.put("errorPageEdit", "PageEdit.Error.General");
			request.setAttribute("whichUI","");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		String whichUI = (String) request.getAttribute( "whichUI");
		// Any value other than "ccstd" becomes "ccpro", including the empty fallback; for example
		// "" builds the "ccpro" action lists.
		whichUI = "ccstd".equals(whichUI) ? "ccstd" : "ccpro";
		List<String> restrictedCommands = new ArrayList<String>();
		List<String> bundleNames = new ArrayList<String>();
		String header = "";

		// Templates restrict the apply-template command in their menus. bundleNames is filled by
		// the menu builders and exposed to the view as customerResourceBundle.
		if (isTemplate) {
			restrictedCommands.add("iw.cmd.livesite.page.apply.template");
			addTemplateMenuDataModel(request, whichUI, restrictedCommands, bundleNames, lsContext);
			// The header key depends on both flags; a template in preview, for example, uses
			// Template.Preview.Header.
			header = isEditMode ? getMessage(request, "Template.Edit.Header") : getMessage(request, "Template.Preview.Header");
		} else {
			addPageMenuDataModel(request, whichUI, restrictedCommands, bundleNames, lsContext);
			header = isEditMode ? getMessage(request, "Page.Edit.Header") : getMessage(request, "Page.Preview.WindowTitle");
		}

		request.setAttribute("customerResourceBundle", bundleNames);
		request.setAttribute("Header", header);
		request.setAttribute("isAffinityGroupAdmin", Boolean.FALSE.toString());
		request.setAttribute("isTemplate", String.valueOf(isTemplate));
		// Only a parameter equal to "true" turns dialog mode on.
		boolean dialogMode = "true".equals(request.getParameter("dialogMode"));
		request.setAttribute("dialogMode", dialogMode);

		return "/Site/Page/Edit/Edit";
	}

	/**
	 * Builds the action-list ids from the UI kind; for example whichUI "ccpro" gives
	 * "iw.livesite.ccpro.preview.action-list" and "iw.livesite.ccpro.edit.action-list". It stores
	 * one layout per list plus a combined component model listing preview before edit.
	 */
	private void addPageMenuDataModel(HttpServletRequest request, String whichUI,
			List<String> restrictedCommands, List<String> resourceBundleNames, LiveSiteContext lsContext){
			String previewActionList = "iw.livesite." + whichUI + ".preview.action-list";
			String editActionList = "iw.livesite." + whichUI + ".edit.action-list";
			ContextSet cs = ContextManager.getContextSetFromRequest(request);
			request.setAttribute("previewMenuLayout", MenuList.getJsonLayoutDataModel(cs, previewActionList, restrictedCommands, resourceBundleNames));
			request.setAttribute("editMenuLayout", MenuList.getJsonLayoutDataModel(cs, editActionList, restrictedCommands, resourceBundleNames));
			request.setAttribute("menuConfiguration", MenuList.getJsonComponentDataModel(cs, new String[]{previewActionList, editActionList}, lsContext));
	}

	/**
	 * Same as the page menu model, except that the edit list id has ".template." before
	 * "edit.action-list".
	 */
	private void addTemplateMenuDataModel(HttpServletRequest request, String whichUI,
			List<String> restrictedCommands, List<String> resourceBundleNames, LiveSiteContext lsContext){
		String editActionList = "iw.livesite." + whichUI + ".template.edit.action-list";
		String previewActionList = "iw.livesite." + whichUI + ".preview.action-list";
		ContextSet cs = ContextManager.getContextSetFromRequest(request);
		request.setAttribute("editMenuLayout", MenuList.getJsonLayoutDataModel(cs, editActionList, restrictedCommands, resourceBundleNames));
		request.setAttribute("previewMenuLayout", MenuList.getJsonLayoutDataModel(cs, previewActionList, restrictedCommands, resourceBundleNames));
		request.setAttribute("menuConfiguration", MenuList.getJsonComponentDataModel(cs, new String[]{previewActionList, editActionList}, lsContext));
	}

	/**
	 * Adds at most one warning, because the combined case is tested first; with both template and
	 * component updates pending, only the combined message is added. The two list attributes are
	 * set independently of the warning choice.
	 */
	private void setOutOfDateWarnings(PageInfo pageInfo, List warnings, HttpServletRequest request, boolean isTemplate) {

		if (pageInfo.isNeedingTemplateUpdate() && pageInfo.isNeedingComponentUpdate()) {
			if (isTemplate) {
				warnings.add(getMessage(request, "PageEdit.Template.OutOfDateComponentsTemplates"));
			} else {
				warnings.add(getMessage(request, "PageEdit.Page.OutOfDateComponentsTemplates"));
			}
		} else if (pageInfo.isNeedingComponentUpdate()) {
			if (isTemplate) {
				warnings.add(getMessage(request, "PageEdit.Template.OutOfDateComponents"));
			} else {
				warnings.add(getMessage(request, "PageEdit.Page.OutOfDateComponents"));
			}
		}
		 else if (pageInfo.isNeedingTemplateUpdate()) {
			if (isTemplate) {
				warnings.add(getMessage(request, "PageEdit.Template.OutOfDateTemplates"));
			} else {
				warnings.add(getMessage(request, "PageEdit.Page.OutOfDateTemplates"));
			}
		}

		if (pageInfo.isNeedingTemplateUpdate()) {
			request.setAttribute("outOfDateTemplates", pageInfo.getTemplatesForUpdate());
		}

		if (pageInfo.isNeedingComponentUpdate()) {
			request.setAttribute("outOfDateComponents", pageInfo.getComponentsForUpdate());
		}

	}

	/**
	 * Finds the doctype of the page's page type and sends fixed-layout pages to the fixed palette.
	 * Every other case, including a business error, falls through to the freestyle palette and
	 * passes the messages map along.
	 */
	@RequestMapping("/pagePalette")
	public String pagePalette(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<>();
		try{
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			Page page = lsContext.getBusinessPage().getPage(pageEditForm.getVpath());
			String pageTypeId = page.getProperties().getPageLayoutConfigInfo().getPageTypeId();
			String docType = "";
			List pageTypes = PageType.getPageTypes();
			if (pageTypes != null && pageTypes.size() > 0) {
				// The loop stops at the first page type whose non-null id matches; docType stays
				// empty when nothing matches or the matching type has no doctype.
				for (Iterator<Map> pageTypesIt = pageTypes.iterator(); pageTypesIt.hasNext();) {
					PageType pageType = (PageType) pageTypesIt.next();
					if (null != pageType.getId() && pageType.getId().equals(pageTypeId)){
						if (pageType.getOutput().getDocType() != null ) {
							docType = pageType.getOutput().getDocType().toString();
						}
						break;
					}
				}
			}
			request.setAttribute("doctype", docType);

			if (page.hasFixedLayout()){
				return pagePaletteFixedLayout(pageEditForm, request, response, messages);
			}
		} catch (BusinessException be) {
			setStackTrace(request, be);
			messages.put("errorPageEdit", "PageEdit.Error.General");
		}

		return pagePaletteFreestyleLayout(pageEditForm, request, response, messages);
	}

	@RequestMapping("/pagePaletteFreestyleLayout")
	private String pagePaletteFreestyleLayout(PageEditForm pageEditForm, HttpServletRequest request, HttpServletResponse response, Map<String, String> messages) throws IOException, ServletException{

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			Preferences preferences = lsContext.getSession().getPreferences();
			BusinessPage businessPage = lsContext.getBusinessPage();
			Page page = businessPage.getPage(pageEditForm.getVpath());
			String noComponentMsgKey = page.getIsTemplate() ? "PageEdit.PMC.NoComponentsOnTemplate" : "PageEdit.PMC.NoComponentsOnPage";
			// The empty paragraph markup is passed as the message argument, and the message chosen
			// depends on whether the page is a template.
			String noComponentMessage = getMessage(request, noComponentMsgKey,new Object[]{ "<p style='margin:0px;'></p>"});
			String html = businessPage.getPageHtml(page , preferences);
			// Every "#context#" marker becomes the context path, but only the first
			// "#no_component_message#" marker is replaced.
			html =html.replaceAll("#context#", request.getContextPath()).replaceFirst("#no_component_message#",noComponentMessage);
			request.setAttribute("html", html);
			// Both values are converted to strings before reaching the view.
			request.setAttribute("snapToGrid",  Boolean.toString(preferences.getSnapComponentsToGrid()));
			request.setAttribute("gridSize", Long.toString(preferences.getGridSize()));
		} catch (BusinessException be) {
			setStackTrace(request, be);
			messages.put("errorPageEdit", "PageEdit.Error.General");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return "/Site/Page/Edit/Palette";
	}

	@RequestMapping("/pagePaletteFixedLayout")
	private String pagePaletteFixedLayout(PageEditForm pageEditForm, HttpServletRequest request, HttpServletResponse response, Map<String, String> messages) throws IOException, ServletException{
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPage = lsContext.getBusinessPage();
			Page page = businessPage.getPage(pageEditForm.getVpath());
			String html = businessPage.getPageHtml(page, lsContext.getSession().getPreferences());
			request.setAttribute("html", html);
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put("errorPageEdit", "PageEdit.Error.General");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return "/Site/Page/Edit/FixedLayoutPalette";
	}

	/**
	 * Writes the page's JavaScript as plain text; when the business call fails, the response
	 * becomes a 500 error instead of a body.
	 */
	@RequestMapping("/getMungedJavascript")
	public String getMungedJavascript(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// The munged javascript is returned as plain text
		response.setContentType("text/plain; charset=UTF-8");
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPage = lsContext.getBusinessPage();
			Page page = businessPage.getPage(pageEditForm.getVpath());
			String jsblob = businessPage.getMungedJavascript(page);
			response.getWriter().write(jsblob);
		} catch (BusinessException e){
			mLogger.error("An error occurred while munging javascript resources.", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return null;
	}

	/**
	 * Chooses labels by page kind and serializes the console data model. Fixed layouts also get a
	 * permission map and their own console view. isFixedLayout stays false after an error, so the
	 * freestyle console is shown.
	 */
	@RequestMapping("/pageManagementConsole")
	public String pageManagementConsole(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		boolean isFixedLayout = false;
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPage = lsContext.getBusinessPage();
			Page page = businessPage.getPage(pageEditForm.getVpath());
			if (!VPathHelper.getInstance().isInTestBranch(page.getVPath())) {
				request.setAttribute("isTestBranch", Boolean.FALSE.toString());
			} else {
				request.setAttribute("isTestBranch", Boolean.TRUE.toString());
			}
			boolean isTemplate = page.getIsTemplate();
			isFixedLayout = page.hasFixedLayout();

			if (isTemplate){
				request.setAttribute("PageOrTemplateProperties", getMessage(request, "PageEdit.PMC.TemplateProperties"));
				request.setAttribute("SavePageOrTemplate", getMessage(request, "PageEdit.PMC.SaveTemplate"));
			} else {
				request.setAttribute("PageOrTemplateProperties", getMessage(request, "PageEdit.PageProperties.PageProperties"));
				request.setAttribute("SavePageOrTemplate", getMessage(request, "PageEdit.PMC.SavePage"));
			}

			// The same messages map is passed in, so errors inside the data-model builder reach
			// saveMessages below.
			Map dataModel = getPageManagementConsoleDataModel(lsContext, pageEditForm, request, messages);
			request.setAttribute("dataModel", JsonUtils.toJson(dataModel, EditControllerJSONConfig.getPMCDataModelConfig()));
			request.setAttribute("isAffinityGroupAdmin", Boolean.FALSE.toString());
			request.setAttribute("isTemplate", String.valueOf(isTemplate));
		} catch (BusinessException be) {
			setStackTrace(request, be);
			messages.put("errorPageEdit","PageEdit.Error.Container.Get");
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		if (isFixedLayout){
			ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
			// Row 1 of the constant table is checked in one call, and the returned ints line up by
			// index with the names in row 0; for example names {a, b} with results {1, 0} give {a:
			// true, b: false}.
			int[] intPermissions = AuthorizationManager.instance().isPermitted(PageEditControllerConstants.LIVESITE_PERMISSIONS[1], contextSet);
			Map map = new HashMap();

			for (int i = 0; i < PageEditControllerConstants.LIVESITE_PERMISSIONS[0].length; i++) {
				map.put(PageEditControllerConstants.LIVESITE_PERMISSIONS[0][i], (intPermissions[i] == 1));
			}

			request.setAttribute("permissions", JsonUtils.toJson(map));
			return "/Site/Page/Edit/FixedLayoutManagementConsole";
		} else {
			return "/Site/Page/Edit/ManagementConsole";
		}
	}

	/**
	 * The form's ID can carry several component ids in one string, which the business layer
	 * deletes as a group. The reply echoes that string, XML-escaped, so quotes or angle brackets
	 * cannot break the attribute.
	 */
	@RequestMapping("/removeComponent")
	public String removeComponent(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/xml; charset=UTF-8");
		String componentIds = pageEditForm.getID();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
            businessPageIfc.deleteComponents(pageEditForm.getVpath(), componentIds);
		} catch (BusinessException e) {
			mLogger.error("An error occurred while removing a component.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(componentIds) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(componentIds) + "'/>", response);
	}

	/**
	 * Moves one component into the given area at the given index. On success the id, area and
	 * index are echoed back so the client can place the component without reloading.
	 */
	@RequestMapping("/changeComponentArea")
	public String changeComponentArea(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/xml; charset=UTF-8");
		String id = pageEditForm.getID();
		String areaId = pageEditForm.getAreaId();
		int areaIndex = pageEditForm.getAreaIndex();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPage = lsContext.getBusinessPage();
			businessPage.changeComponentArea(pageEditForm.getVpath(), id, areaId, areaIndex);
		} catch (BusinessException e) {
			mLogger.error("An error occurred while removing a component.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "' areaId='" + StringEscapeUtils.escapeXml(areaId) + "' areaIndex='" + areaIndex+ "'/>", response);
	}

	/**
	 * Asks for confirmation when the user may edit, the temp copy has changes and the window is
	 * not closing. Otherwise it discards the temp copy, tells the view whether to show the done
	 * page or close and reload, and releases the editing lock if the user holds it.
	 */
	@RequestMapping("/cancelEdit")
	public String cancelEdit(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			// With closeWindow=true, changes are discarded without confirmation even when the
			// checksum reports edits.
			if (lsContext.isPermitted("iw.cmd.livesite.edit.page",
					pageEditForm.getVpath())
					&& !businessPageIfc.verifyChecksum(pageEditForm.getVpath())
					&& !"true".equals(request.getParameter("closeWindow"))) {
				request.setAttribute("ConfirmCancelEdit", "yes");
			} else {

				businessPageIfc.deleteTempPage(pageEditForm.getVpath());

				if ("true".equals(request.getParameter("showDonePage"))) {
					request.setAttribute("ShowDonePage", "yes");
				} else {
					request.setAttribute("CloseEditWindow", "yes");
					request.setAttribute("ReloadListFrame", "yes");
				}

				// Release the editing lock if the current user holds it
				try {
					// Failures while reading or unlocking the file are only logged; the view still
					// closes normally because no message is added.
					CSSimpleFile file = getFile(lsContext,pageEditForm.getVpath());
					if (file.isLocked()) {
						CSUser lockOwnerUser = file.getLockOwner();
						CSUser currentUser =lsContext.getCSClient().getCurrentUser();
						if(mLogger.isDebugEnabled()){
							mLogger.debug("currentUser name: "+ currentUser.getName());
							mLogger.debug("lockOwnerUser name: "+ lockOwnerUser.getName());
						}

						// Only a lock owned by the current user whose comment is "editing" is
						// released; locks taken with any other comment stay in place.
						if (currentUser.equals(lockOwnerUser) && file.getLockComment().equals("editing")) {
							file.unlock();
							request.setAttribute("ReloadListFrame", "yes");
						} else if (mLogger.isDebugEnabled()) {
							mLogger.debug("File is locked by "+ lockOwnerUser.getName() + " so lock is not released.");
						}
					}
				} catch (CSInvalidVPathException e) {
					mLogger.error("File details are not retreived: Invalid VPath "+ e.getMessage());
				} catch (CSException e) {
					setStackTrace(request, e);
					mLogger.error("File details are not retreived: CSEXception"	+ e.getMessage());
				}
			}
		} catch (BusinessException be) {
			setStackTrace(request, be);
			messages.put("errorPageEdit", "PageEdit.Error.General");
			saveMessages(request, messages);
		}

		return "/Site/Page/Edit/EditHidden";
	}

	/**
	 * Saves the temp copy when the user may edit, then either starts a workflow, closes the window
	 * or reloads the list. The result goes back as JSON for Ajax callers and as the EditHidden
	 * view otherwise. Rendition locales are gathered before saving so both response paths can
	 * offer them.
	 */
	@RequestMapping("/savePage")
	public String savePage(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
						HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		HashMap<String, String> messages = new HashMap<String, String>();
		HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();

		String closeWindow = request.getParameter("closeWindow");
		boolean doCloseWindow = (closeWindow != null) && closeWindow.equals(Constants.TRUE);

		String submitWorkflow = request.getParameter("submitWorkflow");
		boolean doSubmitWorkflow = (submitWorkflow != null) && submitWorkflow.equals(Constants.TRUE);

		String ajaxResponse = request.getParameter("ajaxResponse");
		boolean doAjaxResponse = (ajaxResponse != null) && ajaxResponse.equals(Constants.TRUE);

		String status = "success";

		// Get IDs for list of new renditions
		List<LocaleOption> options = getRenditionLocales(lsContext, pageEditForm.getVpath());

		try {
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			// Dirtiness is captured before updatePage runs; the workflow branch below uses this
			// earlier value.
			boolean isPageDirty = !businessPageIfc.verifyChecksum(pageEditForm.getVpath());
			// Without edit permission nothing is saved, but the workflow and close handling still
			// run.
			if (lsContext.isPermitted("iw.cmd.livesite.edit.page",
					pageEditForm.getVpath())) {
				businessPageIfc.updatePage(pageEditForm.getVpath(), false);

				// get the undo/redo data model
				String undoRedoDataModel = lsContext.getBusinessPage().getUndoRedoDataModelJson(pageEditForm.getVpath());
				if (undoRedoDataModel != null){
					request.setAttribute("undoRedoDataModel", undoRedoDataModel);
				}

				if (!options.isEmpty()) {
					request.setAttribute("renditionDataModel", JsonUtils.toJson(options));
				}
			}

			// The temp copy is dropped first. When renditions exist and the page had changes,
			// EditHidden is returned, and the renditionDataModel attribute set above lets the view
			// ask about them; otherwise the workflow view is reached directly through
			// submitWorkflow.
			if (doSubmitWorkflow) {
				businessPageIfc.deleteTempPage(pageEditForm.getVpath());
				if (!options.isEmpty() && isPageDirty) {
					return "/Site/Page/Edit/EditHidden";
				} else {
					return submitWorkflow(pageEditForm, request, response);
				}
			} else {
				if (doCloseWindow) {
					businessPageIfc.deleteTempPage(pageEditForm.getVpath());
					request.setAttribute("CloseEditWindow", "yes");
					request.setAttribute("ReloadListFrame", "yes");
				} else {
					request.setAttribute("ReloadListFrame", "yes");
				}
			}
		} catch (BusinessException be) {
			setStackTrace(request, be);

			// For a lock conflict, Ajax callers get the lock owner's normalized name as the
			// message argument and others get a generic lock message; if reading the owner fails,
			// only the stack trace is recorded.
			if (be.getErrorCode() == BusinessErrors.FILE_ALLREADY_LOCKED) {
				if (doAjaxResponse) {
					try {
						CSSimpleFile file = getFile(lsContext, pageEditForm.getVpath());
						errorMessageArguments.put("PageEdit.Page.Error.PreviewSaveLock",
								new Object[]{file.getLockOwner().getNormalizedName()});
						messages.put("errorPageEdit", "PageEdit.Page.Error.PreviewSaveLock");
					} catch (Exception ce) {
						setStackTrace(request, be);
					}
				} else {
					messages.put("errorPageEdit", "PageEdit.Page.Error.Lock");
				}
			} else {
				messages.put("errorPageEdit", "PageEdit.Page.Error.Save");
			}

			saveMessages(request, messages);
			status = "error";
		}

		// This branch is reached only when no workflow was submitted, because that path returns
		// earlier. A success reply holds the undo/redo model and any renditions; an error reply
		// holds the resolved message text.
		if (doAjaxResponse) {
			response.setContentType("text/plain; charset=UTF-8");
			if (status == "success") {
				Map responseMap = new HashMap();
				responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(pageEditForm.getVpath()));
				if (!options.isEmpty()) {
					responseMap.put("renditionDataModel", options);
				}
				return ajaxResponse(JsonUtils.toJson(responseMap), response);
			} else {
				return ajaxResponse(getErrorJson(createMessageForAjaxRequest(messages, errorMessageArguments, request), null) ,
						response);
			}
		}

		return "/Site/Page/Edit/EditHidden";
	}

	@RequestMapping("/submitWorkflow")
	public String submitWorkflow(PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
			WhichUIContext context = contextSet.getContext(WhichUIContext.class, true);
			request.setAttribute("whichUI", context.getWhichUI());
		} catch (ContextValidationException cve) {
			setStackTrace(request, cve);
			HashMap<String, String> messages = new HashMap<String, String>();
			messages.put("errorPageEdit", "PageEdit.Error.General");
			saveMessages(request, messages);
		}

		request.setAttribute("vpath", pageEditForm.getVpath());
		return "/pageEdit-start-workflow";
	}

	/**
	 * Clears the page through the business layer and replies with a bare XML element naming the
	 * outcome.
	 */
	@RequestMapping("/clearPage")
	public String clearPage(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.clear(pageEditForm.getVpath());

		} catch (BusinessException e) {
			mLogger.error("An error occurred while clearing the page.", e);
			return ajaxResponse("<error/>", response);
		}

		return ajaxResponse("<success/>", response);
	}

	/**
	 * Writes the negated checksum result, so a page with unsaved edits yields {'changesMade':true}
	 * and an unchanged one yields false.
	 */
	@RequestMapping("/checkForChanges")
	public String checkForChanges(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/plain; charset=UTF-8");

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();

	        // Create JSON string telling whether the page has changed
	        String json = "{'changesMade':" + !businessPageIfc.verifyChecksum(pageEditForm.getVpath()) + "}";
	        response.getWriter().print(json);
		} catch (BusinessException e) {
			mLogger.error("An error occurred while verifying the page checksum.", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return null;
	}

	/**
	 * Saves with no reply body. Without permission it does nothing and still returns normally;
	 * only a business error produces a 500 status.
	 */
	@RequestMapping("/savePageSilent")
	public String savePageSilent(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
						HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/plain; charset=UTF-8");

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			if (lsContext.isPermitted("iw.cmd.livesite.edit.page",
					pageEditForm.getVpath())) {
				businessPageIfc.updatePage(pageEditForm.getVpath(), false);
			}
		} catch (BusinessException e) {
			mLogger.error("An error occurred while silently saving the page.", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return null;
	}

	/**
	 * setForm must run first, because the per-id accessors such as getTop(id) read values from the
	 * copied parameter map. After the update, each id's geometry is echoed back with the refreshed
	 * undo/redo model; the key is "ZIndex", which the client must match.
	 */
	@RequestMapping("/saveContainerPosition")
	public String saveContainerPosition(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/plain; charset=UTF-8");
		pageEditForm.setForm(request.getParameterMap());
		LiveSiteContext lsContext;
		try {
			lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.updateComponentContainerPositions(pageEditForm);
		} catch (BusinessException e) {
			mLogger.error("An error occurred while saving container positions on the page.", e);
			return ajaxResponse(getErrorJson(null, null), response);
		}

		// Reached only when the update succeeded, since the catch returns; lsContext is therefore
		// assigned before it is used below.
		String[] ids = pageEditForm.getComponentIDs();
		List<Map> allContainers = new ArrayList<Map>();
		for (int i=0; i<ids.length; i++) {
			String id = ids[i];
			Map eachContainer = new HashMap();
			eachContainer.put("id", id);
			eachContainer.put("top", pageEditForm.getTop(id));
			eachContainer.put("left", pageEditForm.getLeft(id));
			eachContainer.put("width", pageEditForm.getWidth(id));
			eachContainer.put("height", pageEditForm.getHeight(id));
			eachContainer.put("ZIndex", pageEditForm.getZIndex(id));
			eachContainer.put("widthPercent", pageEditForm.getWidthPercent(id));
			allContainers.add(eachContainer);
		}
		Map responseMap = new HashMap();
		responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(pageEditForm.getVpath()));
		responseMap.put("containers", allContainers);

		// Create JSON string containing page data model
		return ajaxResponse(JsonUtils.toJson(responseMap), response);
	}

	/**
	 * Renames one component and returns the escaped new name as the text of the success element,
	 * so the client can show it as stored.
	 */
	@RequestMapping("/renameComponent")
	public String renameComponent(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");
		String id = pageEditForm.getID();
		String name = pageEditForm.getName();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.renameComponent(pageEditForm.getVpath(), id, name);

		} catch (BusinessException e) {
			mLogger.error("An error occurred while hiding a component.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>" + StringEscapeUtils.escapeXml(name) + "</success>", response);
	}

	/**
	 * The success element's text "visible" tells the client the component's new state.
	 */
	@RequestMapping("/showComponent")
	public String showComponent(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");
		String id = pageEditForm.getID();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.showComponent(pageEditForm.getVpath(), id);

		} catch (BusinessException e) {
			mLogger.error("An error occurred while hiding a component.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>visible</success>", response);
	}

	/**
	 * The success element's text "hidden" tells the client the component's new state.
	 */
	@RequestMapping("/hideComponent")
	public String hideComponent(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");
		String id = pageEditForm.getID();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.hideComponent(pageEditForm.getVpath(), id);

		} catch (BusinessException e) {
			mLogger.error("An error occurred while hiding a component.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>hidden</success>", response);
	}

	/**
	 * Copies the components named in the ID string into the active area, with the localized "copy
	 * of" text plus a space passed as the name prefix. It replies with the new components as JSON,
	 * or the plain word "error".
	 */
	@RequestMapping("/duplicateContainer")
	public String duplicateContainer(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		List<PageComponent> allComponents = new ArrayList<PageComponent>();
		String componentIds = pageEditForm.getID();
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage pageIfc = lsContext.getBusinessPage();
			allComponents = pageIfc.duplicateComponents(pageEditForm.getVpath(), componentIds,
					getMessage(request, "PageEdit.Page.CopyOf")+" ", pageEditForm.getActiveAreaId());
		} catch (BusinessException e) {
			mLogger.error("An error occurred while copying a component.", e);
			return ajaxResponse("error", response);
		}

		// Create JSON string containing page data model
		OptimizedGroupControllerHelper.replaceOptimizerGroup(allComponents);
		return ajaxResponse(JsonUtils.toJson(allComponents, EditControllerJSONConfig.getPageComponentConfig()), response);
	}

	/**
	 * Fills the form with the page's query string and sets its method to setQueryString, so the
	 * next submit from QueryStringForm reaches that handler.
	 */
	@RequestMapping("/setQueryStringForm")
	public String setQueryStringForm(@ModelAttribute("queryStringFrom") QueryStringForm queryStringForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		if (messages.isEmpty()) {
			try {
				LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
				BusinessPage pageIfc = lsContext.getBusinessPage();
				pageIfc.getQueryString(queryStringForm);
			} catch (BusinessException e) {
				setStackTrace(request, e);
				messages.put("errorQueryString","PageEdit.Page.Error.GetQueryString");
				saveMessages(request, messages);
			}
		} else {
			saveMessages(request, messages);
		}

		queryStringForm.setMethod("setQueryString");
		return "/Site/Page/Edit/QueryStringForm";
	}

	/**
	 * Stores the query string from the form; the success message is added only when no error key
	 * was recorded.
	 */
	@RequestMapping("/setQueryString")
	public String setQueryString(@ModelAttribute("queryStringFrom") QueryStringForm queryStringForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		if (messages.isEmpty()) {
			try {
				LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
				BusinessPage pageIfc = lsContext.getBusinessPage();
				pageIfc.setQueryString(queryStringForm);
			} catch (BusinessException e) {
				setStackTrace(request, e);
				messages.put("errorQueryString","PageEdit.Page.Error.SetQueryString");
				saveMessages(request, messages);
			}
			if (messages.isEmpty()) {
				request.setAttribute("SuccessMessage", getMessage(request, "PageEdit.Page.QueryStringSet"));
			}
		} else {
			saveMessages(request, messages);
		}

		queryStringForm.setMethod("setQueryString");
		return "/Site/Page/Edit/QueryStringForm";
	}

	/**
	 * Drops the temp copy and clears the site vpath, then re-runs pageLoad with the same messages.
	 * A failed delete leaves an updateError key, which makes pageLoad show the conflict view
	 * instead of redirecting.
	 */
	@RequestMapping("/pageEditDiscardSession")
	public String pageEditDiscardSession(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();

		try{
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.deleteTempPage(pageEditForm.getVpath());
			pageEditForm.setSiteVpath("");
        }catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put("updateError","PageEdit.Page.Error.Save");
		}

		return pageLoad(pageEditForm, request, response, messages);
	}

	/**
	 * Removes the template identified by the form's ID from the page and echoes the escaped id in
	 * the reply.
	 */
	@RequestMapping("/removeTemplate")
	public String removeTemplate(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/xml; charset=UTF-8");
		String id = pageEditForm.getID();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			businessPageIfc.deleteTemplate(pageEditForm.getVpath(), id);

		} catch (BusinessException e) {
			mLogger.error("An error occurred while removing template.", e);
			return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
		}

		return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
	}

	/**
	 * Changes the in-session preferences and then persists them. Any exception, not only a
	 * business one, gives an error reply.
	 */
	@RequestMapping("/setPageLockedState")
	public String setPageLockedState(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			Preferences prefs = lsContext.getSession().getPreferences();
			prefs.setPageLockedState(pageEditForm.getVpath(),
					pageEditForm.getPageLockedState());
			lsContext.getBusinessPreferences().updatePreferences(prefs);
		} catch (Exception e) {
			mLogger.error("An error occurred while setting page lock state.", e);
			return ajaxResponse("<error/>", response);
		}

		return ajaxResponse("<success/>", response);
	}

	/**
	 * Reports whether the temp copy has changes and whether another user holds the lock, and
	 * releases an "editing" lock when nothing changed. For example, a changed page locked by
	 * someone else gives dirty true, lockedbyotheruser true and a lock message naming the owner.
	 */
	@RequestMapping("/detectPageDirty")
	public String detectPageDirty(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		boolean isDirty = false;
		String status = "success";
		boolean lockedByOtherUser = false;

		HashMap<String, String> messages = new HashMap<String, String>();
		HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();
			if (!businessPageIfc.verifyChecksum(pageEditForm.getVpath())) {
				isDirty = true;
			}

			// Check user 
			CSSimpleFile file = getFile(lsContext,pageEditForm.getVpath());
			CSUser lockUser = file.getLockOwner();
			CSUser currentUser = lsContext.getCSClient().getCurrentUser();

			// A lock held by another user takes precedence; the unlock branch runs only when the
			// lock is unowned or owned by the current user.
			if (null != lockUser && !currentUser.equals(lockUser)) {
				errorMessageArguments.put("PageEdit.Page.Error.PreviewSaveLock",
										new Object[]{lockUser.getNormalizedName()});
				messages.put("errorPageEdit","PageEdit.Page.Error.PreviewSaveLock");
				lockedByOtherUser = true;
			}
			else if (!isDirty && file.isLocked() && "editing".equals(file.getLockComment())) {
				file.unlock();

				if (mLogger.isDebugEnabled()) {
					mLogger.debug("File is unlocked as there is no change");
				}
			}
		}
		catch (Exception e) {
			status = "error";
		}

		response.setContentType("text/xml; charset=UTF-8");

		String xml = "<results>" + "<status>" + status + "</status>" + 
						"<dirty>" + isDirty + "</dirty>" +
						"<lockedbyotheruser>" + lockedByOtherUser + "</lockedbyotheruser>" +
						"<message>" + createMessageForAjaxRequest(messages, errorMessageArguments, request) + "</message>" + "</results>";
		return ajaxResponse(xml, response);
	}

	/**
	 * Replies with a status-only XML document. The temp copy is removed only when the permission
	 * check is false and the checksum reports changes.
	 */
	@RequestMapping("/deleteTempFile")
	public String deleteTempFile(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String status = "success";
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage businessPageIfc = lsContext.getBusinessPage();

			if (!lsContext.isPermitted(
					"iw.cmd.livesite.edit.page", pageEditForm.getVpath())) {
				if (!businessPageIfc.verifyChecksum(pageEditForm.getVpath())) {
					businessPageIfc.deleteTempPage(pageEditForm.getVpath());
				}
			}
		} catch (BusinessException e) {
			setStackTrace(request, e);
			status = "error";
		}
		response.setContentType("text/xml; charset=UTF-8");
		return ajaxResponse("<results>" + "<status>" + status + "</status>" + "</results>", response);
	}

	/**
	 * Each map value is a message key whose arguments are looked up under that same key; a key
	 * with no entry is formatted with null arguments. When the argument map itself is null, the
	 * key becomes its own single argument. The resolved texts are joined with no separator.
	 */
	private String createMessageForAjaxRequest(Map<String, String> messages,
				Map<String, Object[]> errorMessageArguments, HttpServletRequest request) {
		StringBuffer msgBuffer = new StringBuffer();
		Iterator itr = messages.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry message = (Map.Entry)itr.next();
			String key = (String)message.getValue();
			Object[] args = null;
			if (errorMessageArguments != null)
				args = errorMessageArguments.get(key);
			else
				args = new Object[]{message.getValue()};
			msgBuffer.append(getMessage(request, key, args));
		}
		return msgBuffer.toString();
	}

	/**
	 * Returns the site-map XML for one node; any exception becomes an error document carrying the
	 * general error text.
	 */
	@RequestMapping("/getPages")
	public String getPages(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/xml; charset=UTF-8");

		String ajaxResult;

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
			ajaxResult = businessSiteMap.getPages(pageEditForm.getVpath(), pageEditForm.getNodeId());
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, "PageEdit.Error.General"));
		}

		return ajaxResponse(ajaxResult, response);
	}

	/**
	 * Serializes the site's pages under the single key "Pages". Any exception, including a site
	 * lookup failure, gives a 500 status.
	 */
	@RequestMapping("/getPageList")
	public String getPageList(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/plain; charset=UTF-8");

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSite businessSite = lsContext.getBusinessSite();
			//Get simple pages in flat list
			BeanList bl = businessSite.getPages(businessSite.getSite(pageEditForm.getSiteVpath()), false);
			Map m = new HashMap(1);
			m.put("Pages", bl);
			String json = JsonUtils.toJson(m);
	        response.getWriter().print(json);
		} catch (Exception e) {
			mLogger.error("ajax call failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return null;
	}

	/**
	 * Copies the named components and deletes the originals in one business call. The reply has
	 * the same shape as duplicateContainer's, so the client can handle both the same way.
	 */
	@RequestMapping("/cutPasteComponents")
	public String cutPasteComponents(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		List<PageComponent> allComponents = new ArrayList<PageComponent>();
		String componentIds = pageEditForm.getID();
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPage pageIfc = lsContext.getBusinessPage();
			allComponents = pageIfc.duplicateAndDeleteComponents(pageEditForm.getVpath(), componentIds,
					getMessage(request, "PageEdit.Page.CopyOf")+" ", pageEditForm.getActiveAreaId());
		} catch (BusinessException e) {
			mLogger.error("An error occurred while removing a component.", e);
			return ajaxResponse("error", response);
		}

		// Create JSON string containing page data model
		OptimizedGroupControllerHelper.replaceOptimizerGroup(allComponents);
		return ajaxResponse(JsonUtils.toJson(allComponents, EditControllerJSONConfig.getPageComponentConfig()), response);
	}

	/**
	 * Builds the console model: out-of-date template and component lists (outside test branches
	 * only) plus the page templates. Each template's components pass through the optimizer-group
	 * replacement first. On error the key is added to the caller's messages and the partly filled
	 * map is returned, so callers must check messages.
	 */
	public Map getPageManagementConsoleDataModel(LiveSiteContext lsContext, PageEditForm pageForm,
			HttpServletRequest request, Map<String, String> messages) {

		Map dataModel = new HashMap();
		try {

			BusinessPage businessPage = lsContext.getBusinessPage();
			Page page = businessPage.getPage(pageForm.getVpath());
			BusinessComponentUpdater componentUpdater= lsContext.getBusinessComponentUpdater();
			PageInfo pageInfo = componentUpdater.getOutofDateInfo(page);

			if (!VPathHelper.getInstance().isInTestBranch(page.getVPath())) {
				if (pageInfo.isNeedingTemplateUpdate()) {
					dataModel.put("outOfDateTemplates",pageInfo.getTemplatesForUpdate());
				}
				if (pageInfo.isNeedingComponentUpdate()) {
					dataModel.put("outOfDateComponents", pageInfo.getComponentsForUpdate());
				}
			}

			List<PageTemplate> pageTemplates = businessPage.getPageTemplates(pageForm.getVpath());

			for (PageTemplate pageTemplate : pageTemplates){
				List<PageComponent> components = pageTemplate.getComponents();
				for (PageComponent pageComponent : components){
					OptimizedGroupControllerHelper.replaceOptimizedGroup(pageComponent);
				}
			}

			dataModel.put("pageTemplates", pageTemplates);

		} catch (BusinessException be) {
			setStackTrace(request, be);
			messages.put("errorPageEdit","PageEdit.Error.Container.Get");
		}

		return dataModel;
	}

	// Perform an undo or redo and return a json string containing the updated undo redo data model
	@RequestMapping("/undoRedo")
	public String undoRedo(@ModelAttribute("pageEditForm") PageEditForm pageEditForm, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Applies one undo or redo step and returns the new undo/redo model, the console model and
		// the re-sorted components together, so the client can redraw everything from one reply.
		response.setContentType("text/plain; charset=UTF-8");
		String respStr = new String ();
		HashMap<String, String> messages = new HashMap<String, String>();
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			Map undoRedoDataModel;
			Page page;
			// The undo/redo step and the re-read of the page run inside one lock on the session
			// object, so code that synchronizes on that object cannot run between them.
			synchronized (lsContext.getSession()) {
				undoRedoDataModel = lsContext.getBusinessPage().getUndoRedoDataModel(pageEditForm.getVpath(), pageEditForm.getSiteVpath(),
						pageEditForm.getIsUndo(), pageEditForm.getIsRedo());
				page = lsContext.getBusinessPage().getPage(pageEditForm.getVpath());
			}

			List <PageComponent> components =  page.hasFixedLayout()?  page.getSortedComponents(PageComponent.FIXED_LAYOUT_INDEX_ORDER) : page.getSortedComponents(PageComponent.Z_INDEX_ORDER);

			OptimizedGroupControllerHelper.replaceOptimizerGroup(components);

			Map pmcDataModel = getPageManagementConsoleDataModel(lsContext, pageEditForm, request, messages);
			// A console-model failure is reported as an error reply even though the undo/redo step
			// itself has already been applied.
			if (!messages.isEmpty()) {
				return ajaxResponse(getErrorJson(null, null), response);
			}
			Map allUndoRedoDataModels = new HashMap();
			allUndoRedoDataModels.put("undoRedoDataModel",undoRedoDataModel);
			allUndoRedoDataModels.put("pmcDataModel", pmcDataModel);
			allUndoRedoDataModels.put("components", components);

			respStr = JsonUtils.toJson(allUndoRedoDataModels, EditControllerJSONConfig.getUndoRedoDataModel());
		} catch (BusinessException e) {
			mLogger.error("An error occurred during the undo / redo operation.", e);
			return ajaxResponse(getErrorJson(null, null), response);
		}

        return ajaxResponse(respStr, response);
	}

	/**
	 * Returns the business layer's undo/redo JSON unchanged, or the plain word "error" if it
	 * fails.
	 */
	@RequestMapping("/getUndoRedoDataModel")
	public String getUndoRedoDataModel(@ModelAttribute("pageEditForm") PageEditForm pageEditForm, HttpServletRequest request, HttpServletResponse response) throws IOException {

		response.setContentType("text/plain; charset=UTF-8");
		String respStr = new String ();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			respStr = lsContext.getBusinessPage().getUndoRedoDataModelJson(pageEditForm.getVpath());
		} catch (BusinessException e) {
			mLogger.error("An error occurred while fetching the data model.", e);
			return ajaxResponse("error", response);
		}

		return ajaxResponse(respStr, response);
	}

	/**
	 * Lists the page's rendition locales except those whose status is translation needed or in
	 * progress, each as a selected option labelled with its display locale. Any exception is
	 * logged and whatever was collected so far is returned, so savePage carries on without
	 * renditions.
	 */
	private List<LocaleOption> getRenditionLocales(LiveSiteContext lsContext, String vpath){
		List<LocaleOption> options = new ArrayList<LocaleOption>();

		try {
			BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();
			BusinessPage businessPage = lsContext.getBusinessPage();

			Set<TranslationStatus> excludes = new HashSet<TranslationStatus>();
			excludes.add(TranslationStatus.TRANSLATION_NEEDED);
			excludes.add(TranslationStatus.IN_PROGRESS);
	
			List<Locale> renditions = businessPage.getRenditionLocales(vpath, excludes);
	
			for (Locale rendition : renditions){
				LocaleOption option  = new LocaleOption(businessBranchConfig.getDisplayLocale(rendition, true), null);
				option.setSelected(true);
				options.add(option);
			}
		} catch (Exception e) {
			mLogger.error("An error occurred while getting the rendition locales for the file.", e); 
		}

		return options;
	}

	/**
	 * Builds one option per locale availability entry. Locales that already have a localized page,
	 * or whose locale site does not exist yet, are deselected and disabled and get a description
	 * key; the rest stay selected with no description key.
	 */
	private List<LocaleOption> getLocalizePageRenditionLocales(LiveSiteContext lsContext, String vpath){
		List<LocaleOption> options = new ArrayList<LocaleOption>();

		try {
			BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();
			BusinessPage businessPage = lsContext.getBusinessPage();

			List<LocaleAvailability> renditions = businessPage.getLocaleAvailability(vpath);

			for(LocaleAvailability rendition : renditions) {
				LocaleOption option = new LocaleOption(businessBranchConfig.getDisplayLocale(rendition.getLocale(), true),
					/* descriptionKey */ null);

				option.setSelected(true);

				if(rendition.getType() == LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS) {
					option.setDescriptionKey("PageEdit.G11N.CreateRenditionSelector.LocalizedPageAlreadyCreated");
					option.setSelected(false);
					option.setEnabled(false);
				} else if(rendition.getType() == LocaleAvailability.TYPE.NO_LOCALE_SITE) {
					option.setDescriptionKey(
						"PageEdit.G11N.CreateRenditionSelector.LocalizedSiteNotCreated");
					option.setSelected(false);
					option.setEnabled(false);
				}

				options.add(option);
			}

		} catch (Exception e) {
			mLogger.error("An error occurred while getting the rendition locales for the file.", e);
		}

		return options;
	}

	/**
	 * Update the localized renditions for a page
	 *
	 * @param pageEditForm The page edit form
	 * @param request The servlet request
	 * @param response The servlet response
	 * @return The JSON response
	 */
	 @RequestMapping("/updateLocalizedRenditions")
	 public String updateLocalizedRenditions(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response )
			throws IOException, ServletException
	 {
		// Both outcomes reply through jsonResponse: success sends the empty map, and failure sends
		// the insertError key.
		HashMap<String, String> messages = new HashMap<String, String>();
		try
		{
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

			BusinessPage businessPage = lsContext.getBusinessPage();

			String vpath = pageEditForm.getVpath();

			// Every locale listed on the form is marked as needing translation in a single call.
			businessPage.setTranslationStatus(vpath, getLocales(pageEditForm.getTranslationLocales()), TranslationStatus.TRANSLATION_NEEDED);

		}
		catch (BusinessException e)
		{
			messages = new HashMap<String, String>();
			messages.put("insertError", "PageEdit.Page.Error.Localize");

			mLogger.error("Failed to localize", e);

			return jsonResponse(request, response, messages);
		}

		return jsonResponse(request, response, messages);
	}

	@RequestMapping("/retrieveLocalesForRenditions")
	public String retrieveLocalesForRenditions(@ModelAttribute("pageEditForm") PageEditForm pageEditForm,
							HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Sends {} when no options exist; otherwise the options go under createRenditionDataModel.
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

		List<LocaleOption> options = getLocalizePageRenditionLocales(lsContext, pageEditForm.getVpath());

		response.setContentType("text/plain; charset=UTF-8");
		Map responseMap = new HashMap();

		if (!options.isEmpty()) {
			responseMap.put("createRenditionDataModel", options);
		}

		return ajaxResponse(JsonUtils.toJson(responseMap), response);
	}

	/**
	 * Converts an array of string locale identifiers to a set of Locale objects
	 *
	 * @param locales An array of string locale identifiers
	 * @return A Set of Locale objects
	 */
	protected Set<Locale> getLocales(String[] locales)
	{
		// Duplicate identifiers collapse into one Locale. LocaleUtils.toLocale turns "en_US" into
		// en_US and throws IllegalArgumentException on a malformed string, which the
		// BusinessException catch in updateLocalizedRenditions does not handle.
		Set<Locale> s = new HashSet<Locale>();

		for(String l : locales) {
			s.add(LocaleUtils.toLocale(l));
		}

		return s;		
	}

}
