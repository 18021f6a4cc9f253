/*
 * Serves the site screens as a Struts dispatch action: it loads the creation form, creates sites,
 * shows and updates site properties, and pushes a master site's changes to its localized sites.
 * createForm, getWorkareaInfo and getNewSiteDataModel all build the same workarea model through
 * getWorkareaDataModel. createSite and updateSite run validateSite first and map BusinessErrors
 * codes to message keys. When updateSite changes a master site, it puts the old site's JSON and
 * the candidate localized sites into the request, and the client posts these back to
 * propagateLocalizedChanges. The class keeps no per-request fields; all state travels through the
 * request, the form and LiveSiteContext, and results go out either as request attributes with a
 * forward or as JSON through jsonResponse.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.MasterSitePacker;
import com.melvaza.livesite.business.packer.impl.SiteObjectPacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.util.SitePropagator;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.ui.g11n.LocaleOption;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.SiteForm;
import com.melvaza.sharedutils100.util.URLBean;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The site controller. It handles creating sites, editing site properties and
 * propagating changes of a master site to its localized sites.
 */
public class SiteAction extends LivesiteAction
{
	/**
	 * Request-attribute names and JSON keys shared with the views and client scripts; renaming one
	 * breaks the page or script that reads that key.
	 */
	private static final String BEAN_IS_AFFINITY_GROUP_ADMIN = "isAffinityGroupAdmin";
	private static final String BEAN_SITES = "sites";
	private static final String BEAN_APPLICATION_TYPES = "applicationTypes";
	private static final String BEAN_DEFAULT_APPLICATION_TYPE = "defaultApplicationType";
	private static final String BEAN_CAN_CREATE_PAGE = "canCreatePage";
	private static final String BEAN_TEST_BRANCH = "testBranch";
	private static final String BEAN_SITE_FOLDER_URL = "siteFolderUrl";
	private static final String CREATE_SITE_STATUS = "createSiteStatus";
	private static final String BEAN_WORKAREAS = "workareas";
	private static final String BEAN_WORKAREA_DATA_MODEL = "workareaDataModel";
	private static final String BEAN_SITE_NAME = "SiteName";
	private static final String BEAN_AREA_VPATH = "areaVPath";
	private static final String BEAN_START_PAGE = "StartPage";
	private static final String BEAN_PAGES = "pages";
	private static final String BEAN_PAGE_TYPES = "pageTypes";
	private static final String BEAN_SITE_LOCALES = "siteLocales";
	private static final String BEAN_MASTER_LOCALE = "masterLocale";
	private static final String BEAN_RESPONSE_DATA = "responseData";
	private static final String BEAN_SELECTED_RENDITION_SITES = "selectedRenditionSites";
	private static final String BEAN_OLD_SITE_JSON = "oldSiteJSON";
	private static final String BEAN_SITE_VPATH = "siteVPath";
	private static final String BEAN_SELECTED_LOCALES = "translationLocales";

	/**
	 * Protected keys for site node and name collections; they are also the prefixes used by
	 * JSON_CONFIG_ALIASES below.
	 */
	protected static final String SITE_NODES = "siteNodes";
	protected static final String SITE_NAMES = "siteNames";
	private static final String ERROR_JSON = "errorJson";

	private static final String METHOD_UPDATE_SITE = "updateSite";
	private static final String TARGET_SITE_PROPERTIES = "siteProperties";
	private static final String TARGET_CREATE_SITE_FORM = "createForm";

	private static final String TARGET_OPEN_SITE_CREATE = "openSiteCreate";

	private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR = "Site.Error.DuplicateDirectory";
	private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR = "Site.Error.DuplicateDomain";
	private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_ALIAS_ERROR = "SiteMap.NodeDetailsForm.UrlAliasesErrorMessages.SiteErrorMessage";

	private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE = "Page.Error.Duplicate";
	private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK = "Page.Error.Locked";

	private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_SUCCESS = "Site.Properties.Success";
	private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_HEADER = "Site.Properties.Header";
	private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_ERROR = "Site.Error.Properties";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR = "Site.Error.Duplicate";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_LOCALE_ERROR = "Site.Error.Duplicate-locale";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_TEMPLATE_ERROR = "Site.Error.Template";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_FORM_ERROR = "Site.Error.FormLoad";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_ERROR = "Site.Error.Create";
	private static final String MESSAGE_RESOURCE_SITE_CREATE_SUCCESS = "Site.Create.Success";
	private static final String MESSAGE_RESOURCE_SITE_UPDATE_ERROR = "Site.Error.Update";
	private static final String MESSAGE_RESOURCE_SITE_LOGIN_REQUIRED_ERROR = "Site.Error.LoginRequired";

	private static final String MESSAGE_RESOURCE_SITE_PROPAGATION_ERROR = "Site.Propagation.ErrorMessage";
	private static final String MESSAGE_RESOURCE_SITE_PROPAGATION_NONEDITABLE = "Site.Propagation.NonEditable";

	/**
	 * Serialization config built once in the static block; it registers deny entries for the
	 * nodeId property under both the siteNames and siteNodes keys.
	 */
	protected static final JsonConfig JSON_CONFIG_ALIASES;

	static {
		JSON_CONFIG_ALIASES = new JsonConfig();
		JSON_CONFIG_ALIASES.deny(SITE_NAMES + ".nodeId");
		JSON_CONFIG_ALIASES.deny(SITE_NODES + ".nodeId");
	}

	/**
	 * This is the entry point for opening up the site creation UI.
	 */
	public ActionForward openSiteCreate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{
		return mapping.findForward(TARGET_OPEN_SITE_CREATE);
	}

	/**
	 * Loads the data for the site creation form: the user's workareas, page
	 * types, application types and whether the user may create pages.
	 */
	public ActionForward createForm(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{

		// Any failure in the block, including a cast or lookup error, is caught below and still
		// forwards to the create form, with an error JSON attribute the page can show.
		try {
			SiteForm siteForm = (SiteForm) form;

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSite businessSite = lsContext.getBusinessSite();
			BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();

			BeanList workareas = businessSite.getAvailableWorkAreas("iw.cmd.livesite.create.site");

			// A missing vpath is treated the same as an empty one, so both fall through to the
			// first available workarea.
			String vpath = StringUtil.testString(siteForm.getVpath(), "");

			// With no vpath given, the first workarea the user may create sites in becomes the
			// default and is written back to the form, so the later lookups and the rendered form
			// use the same location.
			if ("".equals(vpath)) {
				LabelValueBean bean = (LabelValueBean) workareas.get(0);
				vpath = bean.getValue();
				siteForm.setVpath(vpath);
			}

			String areaVPath = VPathHelper.getInstance().getAreaVPath(vpath);
			// The test-branch attribute is set only for vpaths in a test branch, so the view can
			// tell the two cases apart by whether the attribute is present.
			if (VPathHelper.getInstance().isInTestBranch(vpath)) {
				request.setAttribute(BEAN_TEST_BRANCH, areaVPath);
			}

			ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
			// isPermitted returns an int, and only the value 1 counts as allowed; the view
			// receives the string "true" or "false".
			int canCreatePage = AuthorizationManager.instance().isPermitted("iw.livesite.edit.page", contextSet);
			request.setAttribute(BEAN_CAN_CREATE_PAGE, String.valueOf(canCreatePage == 1));

			// Workareas, application types, page types and the workarea model are turned into JSON
			// strings here for client scripts, while areaVPath and the default type go out as
			// plain values.
			request.setAttribute(BEAN_WORKAREAS, JsonUtils.toJson(workareas));
			request.setAttribute(BEAN_AREA_VPATH, areaVPath);

			request.setAttribute(BEAN_APPLICATION_TYPES, JsonUtils.toJson(getSupportedApplicationTypes()));
			request.setAttribute(BEAN_DEFAULT_APPLICATION_TYPE, getDefaultApplicationType());

			request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(vpath)));

			Map<String, Object> workareaDataModel = getWorkareaDataModel(request, response, areaVPath);
			request.setAttribute(BEAN_WORKAREA_DATA_MODEL, JsonUtils.toJson(workareaDataModel));

		} catch (Exception e) {
			ActionMessages messages = new ActionMessages();
			messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_SITE_CREATE_FORM_ERROR));
			request.setAttribute(ERROR_JSON, getJsonResponse(request, messages).toJson());
			mLogger.error("failed to load create site form", e);
		}

		return mapping.findForward(TARGET_CREATE_SITE_FORM);
	}

	/**
	 * Entry point for creating a new site; it starts with an empty message list and delegates to
	 * the private createSite.
	 */
	public ActionForward createSite(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
			ServletException
	{

		ActionMessages messages = new ActionMessages();
		return createSite(mapping, form, request, response, messages);
	}

	/**
	 * Same path as createSite; both public entry points pass a fresh, empty message list to the
	 * shared private method.
	 */
	public ActionForward createSiteFromSite(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{

		ActionMessages messages = new ActionMessages();
		return createSite(mapping, form, request, response, messages);
	}

	private ActionForward createSite(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws java.io.IOException, ServletException
	{

		SiteForm siteForm = (SiteForm) form;
		// The posted siteData JSON is loaded into the form, which fills the Site object that is
		// validated and inserted below.
		siteForm.setJson(request.getParameter("siteData"));

		String errorMessageKey = null;

		Map<String, Object> newSiteInfo = new HashMap<String, Object>();
		DefaultTaskStatus status = null;

		// Both callers pass an empty ActionMessages, so this block always runs for them.
		if (messages.isEmpty()) {

			try {

				LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
				BusinessSite businessSiteIfc = lsContext.getBusinessSite();
				BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

				CSVPath v = new CSVPath(siteForm.getVpath());

				// The site must carry its workarea vpath before validateSite and insertSite read
				// it.
				siteForm.getSite().setVPath(siteForm.getVpath());

				validateSite(siteForm, request, messages, businessSiteIfc, false);

				if (messages.isEmpty()) {

					// The tracking portfolio is made only for a site that passed validation. It is
					// named from the branch vpath, "_" and the site name. For example, branch
					// "/default/main/b" and site "shop" give "/default/main/b_shop".
					if (siteForm.getSite().getIsTrackerEnabled()) {
						siteForm.getSite()
								.setPortfolioId(
										String.valueOf(businessOptimost.createPortfolio(
												VPathHelper.getInstance().getBranchVPath(siteForm.getVpath()) + "_" + siteForm.getSite().getName(),
												siteForm.getSite().getHostsAsString()).getOptimostId()));
					}

					// insertSite also receives the site folder vpath, batch pages and the
					// localized-rendition flag; its returned task status is sent back to the
					// client only when it is not null.
					status = businessSiteIfc.insertSite(siteForm.getSite(), siteForm.getVpath(), siteForm.getSiteVPath(), siteForm.getBatchPages(),
							siteForm.getCreateLocalizedRendition());
					newSiteInfo.put("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_SITE_CREATE_SUCCESS, siteForm.getSite().getName()));
				}

			} catch (BusinessException e) {
				// Known business error codes each map to a specific message key, and only
				// unexpected codes are logged with a stack trace. The duplicate-record and
				// locked-file codes reuse the page error messages.
				if (BusinessErrors.DUPLICATE_SITE == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
				else if (BusinessErrors.DUPLICATE_LOCALE_SITE == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_LOCALE_ERROR;
				else if (BusinessErrors.TEMPLATE_SITE_DELETED == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_TEMPLATE_ERROR;
				else if (BusinessErrors.DUPLICATE_DIRECTORY == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
				else if (BusinessErrors.DUPLICATE_DOMAIN == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
				else if (BusinessErrors.DUPLICATE_RECORD == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE;
				else if (BusinessErrors.FILE_ALLREADY_LOCKED == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK;
				else {
					mLogger.error("error creating site", e);
					setStackTrace(request, e);
					errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_ERROR;
				}

				messages.add("insertError", new ActionMessage(errorMessageKey));
			} catch (Exception e) {
				mLogger.error("error creating site", e);
				setStackTrace(request, e);
				messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_SITE_CREATE_ERROR));
			}
		}

		// Any validation or creation error ends the request here as a JSON message response, so
		// the done-page URL is built only after a successful insert.
		if (!messages.isEmpty()) {
			return jsonResponse(request, response, messages);
		}

		String donePage = request.getParameter("done_page");
		URLBean donePageURL = new URLBean(donePage.getBytes());
		CSVPath v = new CSVPath(siteForm.getVpath());
		// The folder link points at the new site's folder under the area: the area vpath, then
		// "sites", then the site name, joined with CSVPath.concat. For example, a site "shop"
		// gives a vpath ending in "/sites/shop".
		donePageURL.setParameter("vpath", v.getArea().concat("sites").concat(siteForm.getSite().getName()).toString());
		newSiteInfo.put(BEAN_SITE_FOLDER_URL, donePageURL.toString());

		if (null != status) {
			newSiteInfo.put(SiteAction.CREATE_SITE_STATUS, status);
		}

		return jsonResponse(request, response, BEAN_RESPONSE_DATA, newSiteInfo, null);
	}

	/**
	 * Updates site properties and then always re-renders the properties page through the private
	 * siteProperties with the same message list.
	 */
	public ActionForward updateSite(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
			ServletException
	{

		SiteForm siteForm = (SiteForm) form;
		// Form-level validation runs first; the business validation and the update happen only if
		// it adds no messages.
		ActionMessages messages = siteForm.doValidate(mapping, request);
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

		if (messages.isEmpty()) {
			try {
				BusinessSite businessSiteIfc = lsContext.getBusinessSite();
				BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

				siteForm.getSite().setVPath(siteForm.getVpath());
				CSVPath v = new CSVPath(siteForm.getVpath());

				// Unlike createSite, the portfolio is requested here before validateSite runs,
				// using the same branch-vpath, "_" and site-name naming.
				if (siteForm.getSite().getIsTrackerEnabled()) {
					siteForm.getSite()
							.setPortfolioId(
									String.valueOf(businessOptimost.createPortfolio(
											VPathHelper.getInstance().getBranchVPath(siteForm.getVpath()) + "_" + siteForm.getSite().getName(),
											siteForm.getSite().getHostsAsString()).getOptimostId()));
				}

				validateSite(siteForm, request, messages, businessSiteIfc, true);

				if (messages.isEmpty()) {
					// The stored site is read before the update so the master-site branch can
					// compare its old and new state.
					Site old = businessSiteIfc.getSite(siteForm.getVpath());

					// for a master site whose properties changed, offer its localized sites for propagation
					if (old.isMasterSite()) {
						businessSiteIfc.updateSite(siteForm);
						Site newSite = businessSiteIfc.getSite(siteForm.getVpath());
						// SitePropagator compares the pre-update and post-update master site; the
						// propagation data is put into the request only if something changed and
						// at least one localized site exists.
						SitePropagator propagator = new SitePropagator(old, newSite);
						if (propagator.isChanged()) {
							List<LocaleOption> sites = getRenditionSites(siteForm.getVpath(), businessSiteIfc, lsContext);
							if (!sites.isEmpty()) {
								request.setAttribute(BEAN_SELECTED_RENDITION_SITES, JsonUtils.toJson(sites));
								SiteForm oldSiteForm = new SiteForm();
								oldSiteForm.setSite(old);
								// The old master site is serialized through a throwaway SiteForm.
								// The client sends this JSON back as oldSiteJSON, and
								// propagateLocalizedChanges uses it as the "before" state.
								request.setAttribute(BEAN_OLD_SITE_JSON, oldSiteForm.getJson());
								request.setAttribute(BEAN_SITE_VPATH, siteForm.getVpath());
							}
						}

					} else {
						businessSiteIfc.updateSite(siteForm);
					}

					request.setAttribute(BEAN_SITE_NAME, siteForm.getSite().getName());
					request.setAttribute(BEAN_START_PAGE, siteForm.getSite().getStartPage());
					request.setAttribute("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_SITE_PROPERTIES_SUCCESS));
					request.setAttribute("Header", getMessage(request, MESSAGE_RESOURCE_SITE_PROPERTIES_HEADER));
				}

			} catch (BusinessException e) {
				String errorMessageKey;

				if (BusinessErrors.DUPLICATE_SITE == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
				else if (BusinessErrors.DUPLICATE_DIRECTORY == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
				else if (BusinessErrors.DUPLICATE_DOMAIN == e.getErrorCode())
					errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
				else if (e.getErrorCode() == BusinessErrors.LOGIN_PAGE_REQUIRED)
					errorMessageKey = MESSAGE_RESOURCE_SITE_LOGIN_REQUIRED_ERROR;
				else {
					mLogger.error("error updating site", e);
					setStackTrace(request, e);
					errorMessageKey = MESSAGE_RESOURCE_SITE_UPDATE_ERROR;
				}
				messages.add("updateError", new ActionMessage(errorMessageKey));
			} catch (Exception e) {
				mLogger.error("error updating site", e);
				setStackTrace(request, e);
				messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_SITE_UPDATE_ERROR));
			}

		}

		if (!messages.isEmpty())
			saveMessages(request, messages);

		// siteProperties reloads the site from storage using the request's vpath parameter, so the
		// page shows the saved state plus any messages added above.
		return siteProperties(mapping, form, request, response, messages);
	}

	/**
	 * Builds the selectable localized sites of a master site. A writable site file gives an
	 * enabled option labelled with its locale, and a read-only one gives a disabled option
	 * labelled with the non-editable message key. Every option starts selected.
	 */
	private List<LocaleOption> getRenditionSites(String vpath, BusinessSite businessSite, LiveSiteContext context)
	{
		List<LocaleOption> options = new ArrayList();
		// Any exception is logged and the options gathered so far are returned, so a failure
		// partway through gives a shorter list instead of an error.
		try {
			List<Site> sites = businessSite.getChildSites(vpath).getPackage();

			for (Site site : sites) {
				// Writability is checked on each child's site file, not on the folder, because
				// propagation rewrites that file.
				CSSimpleFile file = getFile(context, VPathHelper.getInstance().getSiteFileVPath(site.getVPath()));

				boolean isEditable = file.isWritable();
				String message = isEditable ? site.getLocale() : MESSAGE_RESOURCE_SITE_PROPAGATION_NONEDITABLE;
				LabelValueBean lvbean = new LabelValueBean(site.getName(), site.getVPath());
				LocaleOption option = new LocaleOption(lvbean, message);
				option.setSelected(true);
				option.setEnabled(isEditable);
				options.add(option);
			}
		} catch (Exception e) {
			mLogger.error("An error occurred while getting the rendition sites for the site.", e);
		}
		return options;
	}

	/**
	 * Propagates the changes of the master site, compared with its old state, to
	 * the selected localized sites and saves their site files.
	 */
	public ActionForward propagateLocalizedChanges(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{
		ActionMessages messages = new ActionMessages();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessSite businessSiteIfc = lsContext.getBusinessSite();

		// The master site is read fresh from storage as the "after" state, and the posted old-site
		// JSON supplies the "before" state.
		String masterSiteVPath = request.getParameter(BEAN_SITE_VPATH);
		String[] sitesVpaths = request.getParameterValues(BEAN_SELECTED_LOCALES);
		StringBuffer failureSites = new StringBuffer();

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("selected sites::" + sitesVpaths);
		}

		// With no locales selected nothing is propagated, and the method returns the plain success
		// response.
		if (null != sitesVpaths && sitesVpaths.length > 0) {

			Site masterSite = businessSiteIfc.getSite(masterSiteVPath);
			String siteJSON = request.getParameter(BEAN_OLD_SITE_JSON);
			SiteForm oldMasterSiteForm = new SiteForm();
			oldMasterSiteForm.setJson(siteJSON);
			Site oldMasterSite = oldMasterSiteForm.getSite();

			SitePropagator propagator = new SitePropagator(oldMasterSite, masterSite);

			for (String siteVPath : sitesVpaths) {
				// Each localized site is handled in its own try, so one failure is recorded and
				// the remaining sites are still processed.
				try {
					Site localizedSite = businessSiteIfc.getSite(siteVPath);
					// The site file is saved only when propagateLocalizedChanges reports that it
					// changed the localized site.
					if (propagator.propagateLocalizedChanges(localizedSite)) {
						// The localized site file is the file "default.site" inside the site's
						// folder.
						CSVPath siteFileVPath = new CSVPath(VPathHelper.getInstance().getSiteVPath(siteVPath)).concat("default.site");
						CSSimpleFile file = getFile(lsContext, siteFileVPath.toString());
						businessSiteIfc.saveSiteFile(localizedSite, file);
					}
				} catch (Exception e) {
					mLogger.error("Changes are not updated for " + siteVPath, e);
					// Failed site names are joined with HTML line breaks, so the error message
					// lists one site per line. For example, two failures give "<br/>de<br/>fr".
					failureSites.append("<br/>" + VPathHelper.getInstance().getSiteName(siteVPath));
				}
			}
		}

		if (failureSites.length() > 0) {
			messages.add("updateError",
					new ActionMessage(MESSAGE_RESOURCE_SITE_PROPAGATION_ERROR, failureSites.toString()));
			return jsonResponse(request, response, messages);
		} else {
			return jsonResponse(request, response, "STATUS", null, null);
		}

	}

	/**
	 * Turns the business validation results into messages under "insertError", also on update.
	 * Each map entry is an error code with an optional ':'-separated parameter string.
	 */
	private void validateSite(SiteForm siteForm, HttpServletRequest request, ActionMessages messages, BusinessSite businessSiteIfc, boolean isUpdate)
	{

		String errorMessageKey = null;
		String param;
		String[] parameters;

		try {
			// The directory-changed flag from the form is passed along so the business layer can
			// decide whether to check for directory duplicates.
			HashMap errors = businessSiteIfc.validateSite(siteForm.getSite(), isUpdate, siteForm.isDirectoryChanged());

			if (!errors.isEmpty()) {
				Iterator<Map.Entry> iter = errors.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<Integer, String> error = iter.next();
					int errorCode = error.getKey();
					param = error.getValue();

					if (BusinessErrors.DUPLICATE_SITE == errorCode)
						errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
					else if (BusinessErrors.DUPLICATE_DIRECTORY == errorCode)
						errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
					else if (BusinessErrors.DUPLICATE_DOMAIN == errorCode)
						errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
					else if (BusinessErrors.DUPLICATE_ALIAS == errorCode)
						errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_ALIAS_ERROR;

					// the parameter holds up to two message arguments separated by ':'
					if (param != null) {
						// A parameter "a:b" gives two message arguments and "a" gives one; with
						// more than two parts, only the first two are used.
						parameters = param.split(":");

						if (parameters.length == 1) {
							messages.add("insertError", new ActionMessage(errorMessageKey, parameters[0]));
						} else {
							messages.add("insertError", new ActionMessage(errorMessageKey, parameters[0], parameters[1]));
						}
					} else {
						messages.add("insertError", new ActionMessage(errorMessageKey));
					}
				}
			}
		} catch (BusinessException e) {
			setStackTrace(request, e);
			errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_ERROR;
			messages.add("insertError", new ActionMessage(errorMessageKey));
		}
	}

	/**
	 * edit site properties
	 */
	public ActionForward siteProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{
		ActionMessages messages = new ActionMessages();
		return siteProperties(mapping, form, request, response, messages);
	}

	/**
	 * Loads the site at the request's "vpath" parameter into the form and sets the attributes the
	 * properties page needs. It is shared by the siteProperties entry point and by updateSite.
	 */
	private ActionForward siteProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response,
			ActionMessages messages) throws java.io.IOException, ServletException
	{

		SiteForm siteForm = (SiteForm) form;

		try {

			// The vpath comes from the request parameter, not from the current form value, so
			// after updateSite the page reloads whatever the request names.
			siteForm.setVpath(request.getParameter("vpath"));

			String vpath = siteForm.getVpath();

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessSite businessSite = lsContext.getBusinessSite();
			BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();

			Site site = businessSite.getSite(vpath);
			siteForm.setSite(site);
			BeanList pages = null;
			pages = businessSite.getPagesByQuery(vpath);

			request.setAttribute(BEAN_AREA_VPATH, VPathHelper.getInstance().getAreaVPath(vpath));
			// Here the application types go out as a raw list, while createForm sends them as
			// JSON; the two views expect different forms.
			request.setAttribute(BEAN_APPLICATION_TYPES, getSupportedApplicationTypes());
			request.setAttribute(BEAN_DEFAULT_APPLICATION_TYPE, getDefaultApplicationType());
			request.setAttribute(BEAN_PAGES, pages);

			request.setAttribute(BEAN_IS_AFFINITY_GROUP_ADMIN, Boolean.FALSE.toString());
			request.setAttribute(BEAN_START_PAGE, siteForm.getSite().getStartPage());
			request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(vpath)));
			// Setting the method to updateSite makes the rendered form post back to the update
			// handler.
			siteForm.setMethod(METHOD_UPDATE_SITE);
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_SITE_PROPERTIES_ERROR));
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return mapping.findForward(TARGET_SITE_PROPERTIES);
	}

	public ActionForward getWorkareaInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{

		try {
			// The posted areaVPath is normalized to its area vpath before the model is built.
			String areaVPath = VPathHelper.getInstance().getAreaVPath(request.getParameter("areaVPath"));
			Map<String, Object> workareaDataModel = getWorkareaDataModel(request, response, areaVPath);

			return jsonResponse(request, response, BEAN_RESPONSE_DATA, workareaDataModel, null);

		} catch (Exception e) {
			ActionMessages messages = new ActionMessages();
			messages.add("insertError", new ActionMessage("Site.Error.Workarea"));
			mLogger.error("Failed to get workarea info", e);
			return jsonResponse(request, response, messages);
		}
	}

	/**
	 * Builds the workarea model from the branch's globalization settings: the master locale, the
	 * sites as JSON and, when globalization is on, the unused locales for each master site.
	 */
	private Map<String, Object> getWorkareaDataModel(HttpServletRequest request, HttpServletResponse response, String workareaVPath) throws Exception
	{

		Map<String, Object> workareaDataModel = new HashMap<String, Object>();

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessSite businessSite = lsContext.getBusinessSite();
		BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();

		CSBranch branch = lsContext.getCSClient().getBranch(new CSVPath(workareaVPath).getBranch(), false);
		boolean g11nEnabled = businessBranchConfig.isGlobalizationEnabled(branch);
		// Without globalization, the JVM default locale stands in as the master locale for
		// display.
		Locale masterLocale = g11nEnabled ? businessBranchConfig.getMasterLocale(branch) : Locale.getDefault();
		LabelValueBean masterLocaleBean = businessBranchConfig.getDisplayLocale(masterLocale, true);
		workareaDataModel.put(BEAN_MASTER_LOCALE, masterLocaleBean);

		// With globalization on, MasterSitePacker collects the sites; otherwise SiteObjectPacker
		// does. The same packer then supplies both the JSON and the master list iterated below.
		SitePacker sites = g11nEnabled ? new MasterSitePacker() : new SiteObjectPacker();

		businessSite.getSites(workareaVPath, true, false, sites);
		workareaDataModel.put(BEAN_SITES, sites.toJSON());

		if (g11nEnabled) {
			Set<LabelValueBean> branchLocales = businessBranchConfig.getBranchLocaleLabels(branch);
			// The master locale is removed so it is never offered as a new localized-site locale.
			branchLocales.remove(masterLocaleBean);

			// per master site id: the branch locales not yet used by one of its localized sites
			Map<String, Collection<LabelValueBean>> siteLocales = new HashMap<>();

			for (Object master : sites.getPackage()) {
				Site masterSite = (Site) master;
				SitePacker childSites = businessSite.getChildSites(masterSite.getVPath());

				List<String> usedLocales = new ArrayList<>();

				for (Object child : childSites.getPackage()) {
					usedLocales.add(((Site) child).getLocale());
				}

				// Each master site gets its own sorted copy, so removing locales for one site
				// leaves the shared branch set intact for the next.
				Set<LabelValueBean> unusedLocales = new TreeSet<>(branchLocales);

				for (Iterator<LabelValueBean> i = unusedLocales.iterator(); i.hasNext();) {
					LabelValueBean bean = i.next();
					// A child's locale is matched against the bean value. For example, branch
					// locales {de, fr, ja} and children in de leave {fr, ja}.
					if (usedLocales.contains(bean.getValue())) {
						i.remove();
					}
				}

				// Master sites with every locale already used are left out of the map, so a
				// missing key means no locale is available.
				if (!unusedLocales.isEmpty()) {
					siteLocales.put(masterSite.getId(), unusedLocales);
				}
			}

			workareaDataModel.put(BEAN_SITE_LOCALES, siteLocales);
		}

		return workareaDataModel;
	}

	public com.melvaza.livesite.runtime.ApplicationType getDefaultApplicationType()
	{
		SeedDal dal = SeedDal.getInstance();
		// Uses the default preview server's application type when one is configured, and java
		// otherwise; valueOf requires the stored name to match an ApplicationType constant
		// exactly.
		return dal.getDefaultPreviewServer() != null ? ApplicationType.valueOf(dal.getDefaultPreviewServer().getApplicationType()) : ApplicationType.java;
	}

	/**
	 * Lists the application types of the configured preview servers in the map's key order;
	 * ApplicationType's size serves only as the starting capacity.
	 */
	public List getSupportedApplicationTypes()
	{
		List applicationTypes = new ArrayList(ApplicationType.values().length);
		SeedDal dal = SeedDal.getInstance();
		for (String applicationType : dal.getPreviewServers().keySet()) {
			// .NET preview servers are only offered on Windows
			if (applicationType.equals("dotnet")) {
				if (File.separatorChar == '\\') {
					applicationTypes.add(ApplicationType.valueOf(applicationType));
				}
			} else {
				applicationTypes.add(ApplicationType.valueOf(applicationType));
			}
		}
		return applicationTypes;
	}

	public ActionForward getNewSiteDataModel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
	{
		try {
			// Unlike getWorkareaInfo, the workarea_vpath parameter is used as given, without
			// area-vpath normalization, for both the page types and the workarea model.
			String areaVPath = request.getParameter("workarea_vpath");

			Map<String, Object> model = new HashMap<String, Object>();

			SiteForm siteForm = (SiteForm) form;

			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();

			// Page types are nested as a JSON string, while the other model entries stay objects
			// and are serialized by jsonResponse.
			model.put(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(areaVPath)));

			Map<String, Object> workareaDataModel = getWorkareaDataModel(request, response, areaVPath);
			model.put(BEAN_WORKAREA_DATA_MODEL, workareaDataModel);

			model.put(BEAN_APPLICATION_TYPES, getSupportedApplicationTypes());
			model.put(BEAN_DEFAULT_APPLICATION_TYPE, getDefaultApplicationType());

			return jsonResponse(request, response, BEAN_RESPONSE_DATA, model, null);

		} catch (Exception e) {
			ActionMessages messages = new ActionMessages();
			messages.add("insertError", new ActionMessage("Site.Error.Workarea"));
			mLogger.error("Failed to get workarea info", e);
			return jsonResponse(request, response, messages);
		}
	}
}
