package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.form.BaseForm;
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
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.SiteMapForm;

import java.io.IOException;
import java.util.Arrays;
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

/**
 * This class is the Spring MVC controller for the Site Map. It is responsible
 * for performing all of the Site Map tasks.
 */

@Controller
@RequestMapping("/site/siteMap")
public class SiteMapController extends LivesiteController {

    /** bean identifier for the list of sites */
    private static final String BEAN_SITES = "sites";

    /** bean identifier to relogin */
    private static final String BEAN_RELOGIN = "relogin";

    /** bean identifier for a set of changed nodes */
    private static final String BEAN_CHANGED_NODES = "changedNodes";

    /** bean identifier to denote whether the rules editor is enabled */
    private static final String BEAN_IS_RULES_ENABLED = "isRulesEnabled";

    /** bean identifier to store whether the tree of nodes should be auto loaded */
    private static final String BEAN_AUTO_LOAD_VIEW_CHILDREN = "autoLoadViewChildrenNodeId";

    /** bean identifier to store the details of a given node */
    private static final String BEAN_AUTO_LOAD_VIEW_DETAILS = "autoLoadViewDetailsNodeId";

    /** bean identifier for the list of page link popups */
    private static final String BEAN_PAGE_LINK_POPUPS = "pageLinkPopups";

    /** bean identifier for the availability of database connectivity */
    private static final String BEAN_IS_DATABASE_ENABLED = "databaseEnabled";

    /** bean identifier */
    private static final String BEAN_USER_HAS_WORKAREA = "userHasWorkarea";

    /** bean identifier */
    // Determines if a user has authority to change workarea status from inprogress to submitted for approval
    private static final String BEAN_USER_CAN_SUBMIT = "userCanSubmit";

    /** bean identifier */
    // Determines if a user has authority to edit a segment
    private static final String BEAN_USER_CAN_EDIT_SEGMENT = "userCanEditSegment";

    /** bean identifier */
    // Determines if a user has authority to edit a content rule
    private static final String BEAN_USER_CAN_EDIT_CONTENT_RULE = "userCanEditContentRule";

    /** bean identifier */
    // Determines if a user has authority to edit a taxonomy
    private static final String BEAN_USER_CAN_EDIT_TAXONOMY = "userCanEditTaxonomy";

    /** bean identifier */
    // determines if a user has authority to edit an EStudio page
    private static final String BEAN_USER_CAN_EDIT_PAGE = "userCanEditPage";

    /** bean identifier */
    //Determines if a user has authority to edit an EStudio site
    private static final String BEAN_USER_CAN_EDIT_SITE = "userCanEditSite";

    /** bean identifier */
    //Determines if a user has authority to create an EStudio site
    private static final String BEAN_USER_CAN_CREATE_SITE = "userCanCreateSite";

    /** bean identifier */
    //Determines if a user has authority to edit a sitemap
    private static final String BEAN_USER_CAN_EDIT_SITE_MAP = "userCanEditSiteMap";

    /** bean identifier */
    //Determines if a user has authority to enable or disable a segment or an entire site map
    private static final String BEAN_USER_CAN_ENABLE_DISABLE_SEGMENT = "userCanEnableDisableSegment";

    /** identifies the site map editor view */
    private static final String TARGET_SITE_MAP_EDITOR = "/Site/SiteMap/SiteMapEditor";

    /** identifies the done (or reload nav tab) view */
    private static final String TARGET_IFRAME_DONE = "/Site/SiteMap/IframeDone";

    /** identifies the create node method / page */
    private static final String METHOD_CREATE_NODE = "createNode";

    /** identifies the update node details method / page */
    private static final String METHOD_UPDATE_NODE_DETAILS = "updateNodeDetails";

    /** identifies the target view for the node details page */
    private static final String TARGET_NODE_DETAILS_FORM = "/Site/SiteMap/NodeDetailsForm";

    /** Message resource key for read error */
    private static final String MESSAGE_RESOURCE_ERROR_READ = "SiteMap.Error.Read";

    /** Message resource key for write error */
    private static final String MESSAGE_RESOURCE_ERROR_WRITE = "SiteMap.Error.Write";

    /** Message resource key for locked error */
    private static final String MESSAGE_RESOURCE_ERROR_LOCKED = "SiteMap.Error.Locked";

    /** Message resource key for children not allowed error */
    private static final String MESSAGE_RESOURCE_ERROR_DISALLOWED = "SiteMap.Error.ChildrenNotAllowed";
    
    /** Message resource key for EStudio pre-defined alias conflicting with site directory error */
    private static final String MESSAGE_RESOURCE_ERROR_ALIAS_SITE_DIR_CONFLICT = "SiteMap.Error.Alias.SiteDirConflict";
    
    /** Message resource key for EStudio pre-defined alias conflicting with Segment Root Page or Home Page error */
    private static final String MESSAGE_RESOURCE_ERROR_ALIAS_SEGMENT_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.SegmentDuplicateConflict";
    
    /** Message resource key for alias conflicting with the same Alias in the same Sitemap error */
    private static final String MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.NodeDuplicateConflict";
    
    /** Message resource key for alias conflicting with EStudio URL Alias in other Sitemaps error */
    private static final String MESSAGE_RESOURCE_ERROR_SITE_NODE_DUPLICATE_CONFLICT = "SiteMap.Error.Alias.SiteNodeDuplicateConflict";

    /**
     * Dumping happens only when debug logging is on. The cast assumes a SiteMapForm, and any
     * exception while dumping, including a failed cast, is logged and never propagates, so debug
     * output cannot fail a request.
     */
    protected void debugRequest(final BaseForm form) {
        if (mLogger.isDebugEnabled()) {
            try {
                mLogger.debug(((SiteMapForm)form).debug());
            } catch (Exception e) {
                mLogger.debug("Error dumping form.", e);
            }
        }
    }


    /**
     * This is the page loader that displays the site map editor page. It
     * calculates what special rights (such as content rules or taxonomy rights)
     * the user has, retrieves the list of sites and passes it along with the
     * correct view name to the viewer.
     * 
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/editor")
    public String editor(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // fill in the model with necessary data
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
        HashMap<String, String> messages = new HashMap<String, String>();

        try {

            Preferences prefs = lsContext.getSession().getPreferences();

            BeanList siteMaps = null;

            // Only the exact string "true" selects the EStudio sitemap for the given vpath; any
            // other value, or none, lists all sitemaps.
            if ("true".equals(request.getParameter("estudio"))) {
                siteMaps =
                        businessSiteMap.getSiteMapEStudio(request
                                .getParameter("vpath"));
            } else {
                siteMaps = businessSiteMap.getSiteMaps();
            }

            request.setAttribute(BEAN_SITES, siteMaps);

            request.setAttribute(BEAN_IS_RULES_ENABLED,
                    String.valueOf(lsContext.isRulesEnabled()));

            request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS,
                    prefs.getSiteMapViewDetails());

            request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN,
                    prefs.getSiteMapViewChildren());

            request.setAttribute(BEAN_IS_DATABASE_ENABLED,
                    Boolean.toString(RequestUtils.isDatabaseEnabled()));

            // check whether the user has a workarea in which sites can be created
            BeanList workareas = lsContext.getBusinessSite().getAvailableWorkAreas("iw.cmd.livesite.create.site");
            // A user with at least one workarea that allows site creation gets the create-site
            // flag, even if no sitemap grants it.
            boolean hasWorkarea = (workareas.getLength() > 0);
            request.setAttribute(BEAN_USER_HAS_WORKAREA, String.valueOf(hasWorkarea));
            if (hasWorkarea) {
                request.setAttribute(BEAN_USER_CAN_CREATE_SITE, "yes");
            }


            // The permission flags are a union across every sitemap root: one root granting a
            // right sets "yes" for the whole page. A flag is never set to any other value, so an
            // absent attribute means the right was not granted.
            Iterator localizedRootIter = siteMaps.iterator();
            while (localizedRootIter.hasNext()) {
                // Elements are cast to SiteMapLocalizedRoot and their roots to SiteMapRoot; an
                // element of another type throws ClassCastException.
                SiteMapLocalizedRoot localizedRoot = (SiteMapLocalizedRoot)localizedRootIter.next();

                Iterator siteMapRootIter = localizedRoot.getRoots().iterator();
                while (siteMapRootIter.hasNext()) {
                    SiteMapRoot siteMap = (SiteMapRoot)siteMapRootIter.next();

                    if (siteMap.getCanSubmit()) {
                        request.setAttribute(BEAN_USER_CAN_SUBMIT, "yes");
                    }
                    if (siteMap.getCanEditSegment()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_SEGMENT, "yes");
                    }
                    if (siteMap.getCanEditContentRule()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_CONTENT_RULE, "yes");
                    }
                    if (siteMap.getCanEditTaxonomy()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_TAXONOMY, "yes");
                    }
                    if (siteMap.getCanEditPage()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_PAGE, "yes");
                    }
                    if (siteMap.getCanEditSite()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_SITE, "yes");
                    }
                    if (siteMap.getCanCreateSite()) {
                        request.setAttribute(BEAN_USER_CAN_CREATE_SITE, "yes");
                    }
                    if (siteMap.getCanEditSiteMap()) {
                        request.setAttribute(BEAN_USER_CAN_EDIT_SITE_MAP, "yes");
                    }
                    if (siteMap.getCanEnableDisableSegment()) {
                        request.setAttribute(BEAN_USER_CAN_ENABLE_DISABLE_SEGMENT, "yes");
                    }
                }
            }
        } catch (BusinessException e) {
            // On a BusinessException the view gets empty defaults. Attributes set before the
            // failure, such as permission flags already found, stay on the request.
            setStackTrace(request, e);
            messages.put("updateError",
                    MESSAGE_RESOURCE_ERROR_READ);
            request.setAttribute(BEAN_SITES, new BeanList());
            request.setAttribute(BEAN_IS_RULES_ENABLED, false);
            request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, "");
            request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, "");
        }

        // Messages are saved only when a read failure added one.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return TARGET_SITE_MAP_EDITOR;
    }


    /**
     * This action is called to save the current user's preference for which
     * node ID the tree should auto view the children of. If the AJAX call fails
     * for some reason, the failure is output and an error flag is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/setSiteMapViewChildren")
    public String setSiteMapViewChildren(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // The reply is plain text: an empty body on success and "error" on failure. All exceptions
        // are caught, so the client always receives one of these two.
        response.setContentType("text/plain; charset=UTF-8");
        String ajaxResult = "";

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Preferences prefs = lsContext.getSession().getPreferences();
            // The preferences object comes from the session and is saved by updatePreferences
            // after the change.
            prefs.setSiteMapViewChildren(siteMapForm.getNodeId());
            lsContext.getBusinessPreferences().updatePreferences(prefs);
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = "error";
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action is called to save the current user's preference for which
     * node ID the details should be auto viewed for. If the AJAX call fails for
     * some reason, the failure is output and an error flag is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/setSiteMapViewDetails")
    public String setSiteMapViewDetails(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/plain; charset=UTF-8");
        String ajaxResult = "";

        try {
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
     * This action is called to save the current user's preference to open a
     * specific node in the site map tree. If the AJAX call fails for some
     * reason, the failure is output and an error flag is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/setSiteMapNodeOpen")
    public String setSiteMapNodeOpen(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/plain; charset=UTF-8");
        String ajaxResult = "";

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Preferences prefs = lsContext.getSession().getPreferences();
            // Opening or shutting a node also sets the purge flag before the preferences are
            // saved.
            prefs.setSiteMapNodeOpen(siteMapForm.getNodeId());
            prefs.setSiteMapPurge(true);
            lsContext.getBusinessPreferences().updatePreferences(prefs);
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = "error";
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action is called to save the current user's preference to close a
     * specific node in the site map tree. If the AJAX call fails for some
     * reason, the failure is output and an error flag is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/setSiteMapNodeShut")
    public String setSiteMapNodeShut(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/plain; charset=UTF-8");
        String ajaxResult = "";

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Preferences prefs = lsContext.getSession().getPreferences();
            prefs.setSiteMapNodeShut(siteMapForm.getNodeId());
            prefs.setSiteMapPurge(true);
            lsContext.getBusinessPreferences().updatePreferences(prefs);
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = "error";
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action is called to retrieve the list of site segments. If the AJAX
     * call fails for some reason, the failure is output and an error document is
     * passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getSegments")
    public String getSegments(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            ajaxResult = businessSiteMap.getSegments(siteMapForm.getVpath(), siteMapForm.getNodeId());
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(
                            getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action retrieves the children of a single node or of several nodes,
     * depending on the parameters passed in via the siteMapForm. If no nodeIds
     * are passed in, the children of the node identified by nodeId are
     * gathered; otherwise the children of all of the given nodes are returned in
     * a single document. If the AJAX call fails for some reason, the failure is
     * output and an error document is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getNodeChildren")
    public String getNodeChildren(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // With an empty nodeIds array, only nodeId is expanded and the auto-loader flag is
            // passed. With one or more nodeIds, nodeId and the auto-loader flag are not used, and
            // the children of every listed node come back in one document. A null array throws and
            // is reported as a read error.
            if (siteMapForm.getNodeIds().length == 0) {
                ajaxResult =
                        businessSiteMap.getChildNodes(siteMapForm.getVpath(),
                                siteMapForm.getNodeId(),
                                siteMapForm.getIsAutoLoader());
            } else {
                ajaxResult = businessSiteMap.getChildNodes(
                        siteMapForm.getVpath(), siteMapForm.getNodeIds());
            }
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request,
                    MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action retrieves the child nodes of the node passed in via the
     * siteMapForm's 'nodeId' variable.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getNodeLinkTypeDependencies")
    public String getNodeLinkTypeDependencies(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // This is the same call as the single-node branch of getNodeChildren, but without the
            // auto-loader flag.
            ajaxResult = businessSiteMap.getChildNodes(siteMapForm.getVpath(), siteMapForm.getNodeId());
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action performs the move of a node (via drag and drop).
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/moveNode")
    public String moveNode(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // Checks run in order: a locked sitemap gives the locked error, a refused destination
            // gives the children-not-allowed error, and only then is the move made. nodeIds
            // carries the other nodes of a multi-select drag.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
                if (businessSiteMap.isDestinationAllowed(
                        siteMapForm.getVpath(), siteMapForm.getTargetNodeId(),
                        siteMapForm.getPosition())) {
                    ajaxResult = businessSiteMap.moveNode(
                            siteMapForm.getVpath(), siteMapForm.getNodeId(),
                            siteMapForm.getTargetNodeId(),
                            siteMapForm.getPosition(),
                            siteMapForm.getNodeIds());
                } else {
                    ajaxResult = AjaxUtils.createErrorDocument(
                            getMessage(request,
                                    MESSAGE_RESOURCE_ERROR_DISALLOWED));
                }
            } else {
                ajaxResult = AjaxUtils.createErrorDocument(
                        getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            // The form is logged with the exception so the failing move can be traced.
            mLogger.error(siteMapForm.toString());
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action copies a node (or list of nodes for drag and drop
     * multiselectable moves).
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/copyNode")
    public String copyNode(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // The checks and error messages follow the same order as in moveNode.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
                if (businessSiteMap.isDestinationAllowed(
                        siteMapForm.getVpath(), siteMapForm.getTargetNodeId(),
                        siteMapForm.getPosition())) {
                    ajaxResult = businessSiteMap.copyNode(
                            siteMapForm.getVpath(), siteMapForm.getNodeId(),
                            siteMapForm.getTargetNodeId(),
                            siteMapForm.getPosition(),
                            siteMapForm.getNodeIds());
                } else {
                    ajaxResult = AjaxUtils.createErrorDocument(
                            getMessage(request,
                                    MESSAGE_RESOURCE_ERROR_DISALLOWED));
                }
            } else {
                ajaxResult = AjaxUtils.createErrorDocument(
                        getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action retrieves the list of pages for the given node (identified
     * by the input parameter 'nodeId'). If the AJAX call fails for some reason,
     * the failure is output and an error document is passed back.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getPages")
    public String getPages(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            ajaxResult = businessSiteMap.getPages(
                    siteMapForm.getVpath(), siteMapForm.getNodeId());
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action retrieves the list of all pages.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getAllPages")
    public String getAllPages(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            ajaxResult = businessSiteMap.getPages(siteMapForm.getVpath());
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action handles the creation of a node via the form submission of
     * the node details form. It validates any URL aliases and then calls the
     * businessSiteMap's createNode method, storing the changed nodes on the
     * request. In an error, the error messages are saved, the 'pageLinkPopups'
     * are set and the NodeDetailsForm is displayed back. In non-error cases the
     * TARGET_IFRAME_DONE view is returned.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/createNode")
    public String createNode(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        Map<String, String> messages = new HashMap<String, String>();
        debugRequest(siteMapForm);

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // Checks run in this order: writeable, then aliases, then destination. An alias
            // conflict therefore stops creation before the destination is checked.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {             

                if(siteMapForm.getNodeDetails().getAliases().length > 0) {	
                	validateUrlAlias(lsContext, siteMapForm, messages);
                }
                
                if(messages.isEmpty()) {
                  
                    if (businessSiteMap.isDestinationAllowed(siteMapForm.getVpath(),
                            siteMapForm.getTargetNodeId(),siteMapForm.getPosition())) {
                        Set changedNodes = businessSiteMap.createNode(siteMapForm.getVpath(), siteMapForm.getNodeDetails(),
                                siteMapForm.getTargetNodeId(), siteMapForm.getPosition(),siteMapForm.getNodeIds());
                        request.setAttribute(BEAN_CHANGED_NODES, changedNodes);

                    } else {
                        messages.put("selectError", MESSAGE_RESOURCE_ERROR_DISALLOWED);
                    }
                }
              
            } else {
                messages.put("selectError", MESSAGE_RESOURCE_ERROR_LOCKED);
            }
        } catch (Exception e) {
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_WRITE);
        }
        // Any message sends the user back to the details form with the popup list; only a clean
        // create reaches the done view.
        if (!messages.isEmpty()) {

            saveMessages(request, messages);

            request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
                    .getInstance().getPageLinkPopups());

            return TARGET_NODE_DETAILS_FORM;
        }

        return TARGET_IFRAME_DONE;
    }


    /**
     * This method is the exit point when the iframe needs to relogin. It
     * returns to the iframe an attribute called 'relogin' with the value 'yes'.
     * 
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/relogin")
    public String relogin(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Only the relogin flag is set. The same done view that follows a successful edit is
        // returned.
        request.setAttribute(BEAN_RELOGIN, "yes");

        return TARGET_IFRAME_DONE;
    }


    /**
     * This action handles the deletion of a node. It calls the
     * businessSiteMap's deleteNode method which in turn addresses the deletion
     * of a node.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/deleteNode")
    public String deleteNode(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);

        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // Only the writeable check applies here; no destination check is made. An exception
            // becomes an error document without being logged.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
                ajaxResult = businessSiteMap.deleteNode(
                        siteMapForm.getVpath(), siteMapForm.getNodeId(),
                        siteMapForm.getNodeIds());
            } else {
                ajaxResult = AjaxUtils.createErrorDocument(
                        getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action calls the business layer to restore the site map to the
     * previous state prior to the last edit made. This method should not be
     * called until after first checking whether getUndoAvailable to validate an
     * undo is allowed.
     * 
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/undo")
    public String undo(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // No availability check is made here; the client calls getUndoAvailability first. A
            // success document means only that undo() returned without throwing.
            businessSiteMap.undo();
            ajaxResult = AjaxUtils.createSuccessDocument();
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action calls the business layer to obtain whether an undo is
     * allowed.
     * 
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getUndoAvailability")
    public String getUndoAvailability(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // The business layer's answer is returned directly as the response body.
            ajaxResult = businessSiteMap.isUndoAvailable();
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action is called to re-execute a site map command previous undo'd.
     * 
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/redo")
    public String redo(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // A success document means only that redo() returned without throwing.
            businessSiteMap.redo();
            ajaxResult = AjaxUtils.createSuccessDocument();
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action calls through to business interface to retrieve the details
     * for a specific site or sitemap, identified by the vpath parameter. The
     * details are bundled up in XML form and are then returned by this action.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getSiteDetails")
    public String getSiteDetails(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            ajaxResult = businessSiteMap.getSiteDetailsXml(siteMapForm.getVpath());
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action calls through to business interface to retrieve the details
     * of a node in the sitemap identified by the vpath parameter. The id
     * specifies the id of the node for which you want the details. The details
     * are bundled up in XML form and are then returned by this action.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getNodeDetails")
    public String getNodeDetails(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            ajaxResult = businessSiteMap.getNodeDetailsXml(
                    siteMapForm.getVpath(), siteMapForm.getNodeId());
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action calls through to the business interface to retrieve the nodes
     * whose links would be broken, for the node passed in as the parameter
     * 'targetNodeId' in the sitemap form. If the call fails, an error document
     * is returned.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/getNodeReferences")
    public String getNodeReferences(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // The lookup uses targetNodeId, not nodeId, as the node whose dependent links are
            // gathered.
            ajaxResult = businessSiteMap.getBreakLinkageNodes(
                    siteMapForm.getVpath(), siteMapForm.getTargetNodeId());
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            mLogger.error(siteMapForm.toString());
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action can be called in advance of an actual node move to verify that
     * the node move will be permitted if the user dragging the node actually
     * releases it.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/tryMoveLinkedNodes")
    public String tryMoveLinkedNodes(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/xml; charset=UTF-8");
        debugRequest(siteMapForm);
        String ajaxResult;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();

            // The checks match moveNode, but nothing is moved and nodeIds is not passed. An
            // exception is reported as a read error rather than a write error.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {

                if (businessSiteMap.isDestinationAllowed(
                        siteMapForm.getVpath(), siteMapForm.getTargetNodeId(),
                        siteMapForm.getPosition())) {
                    ajaxResult = businessSiteMap.tryMoveNode(
                            siteMapForm.getVpath(), siteMapForm.getNodeId(),
                            siteMapForm.getTargetNodeId(),
                            siteMapForm.getPosition());
                } else {
                    ajaxResult = AjaxUtils.createErrorDocument(
                            getMessage(request,
                                    MESSAGE_RESOURCE_ERROR_DISALLOWED));
                }
            } else {
                ajaxResult = AjaxUtils.createErrorDocument(
                        getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
        } catch (Exception e) {
            ajaxResult = AjaxUtils.createErrorDocument(
                    getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }

        return ajaxResponse(ajaxResult, response);
    }


    /**
     * This action loads the details of the node identified by nodeId into the
     * form and dispatches the user to the NodeDetailsForm view with the method
     * set to 'updateNodeDetails', so that if the user modifies the data and
     * submits the form, the saving of the node details is initiated (see
     * updateNodeDetails). In the event of error, the error messages are saved
     * and the same view is displayed.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/editNodeDetailsForm")
    public String editNodeDetailsForm(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        HashMap<String, String> messages = new HashMap<String, String>();
        debugRequest(siteMapForm);

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            siteMapForm.setNodeDetails(
                    businessSiteMap.getNodeDetails(siteMapForm.getVpath(),
                            siteMapForm.getNodeId()));

            request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
                    .getInstance().getPageLinkPopups());
        } catch (Exception e) {
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_READ);

            // On a read failure the popup attribute is an empty string rather than the popup list.
            request.setAttribute(BEAN_PAGE_LINK_POPUPS, "");
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        // The method is set even after a read failure, so the form always submits to
        // updateNodeDetails.
        siteMapForm.setMethod(METHOD_UPDATE_NODE_DETAILS);

        return TARGET_NODE_DETAILS_FORM;
    }


    /**
     * This action handles the update of a node via the form submission of the
     * node details form. It calls the businessSiteMap's updateNodeDetails
     * method which in turn addresses the update of a node, and stores the
     * changed nodes on the request.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/updateNodeDetails")
    public String updateNodeDetails(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        Map<String, String> messages = new HashMap<String, String>();
        debugRequest(siteMapForm);

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

            // A browser leaves an unchecked checkbox out of the submission entirely, so only the
            // presence of each parameter is tested. These four checks only ever set a flag to
            // true; they never clear one.
            if (request.getParameter("nodeDetails.visibleInSiteMap") != null) {
                siteMapForm.getNodeDetails().setVisibleInSiteMap(true);
            }
            if (request.getParameter("nodeDetails.visibleInBreadCrumbs") != null) {
                siteMapForm.getNodeDetails().setVisibleInBreadCrumbs(true);
            }
            if (request.getParameter("nodeDetails.allowChildren") != null) {
                siteMapForm.getNodeDetails().setAllowChildren(true);
            }
            if (request.getParameter("nodeDetails.preserveQueryStringData") != null) {
                siteMapForm.getNodeDetails().setPreserveQueryStringData(true);
            }
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            // The writeable check comes before alias validation, so a locked sitemap reports the
            // lock error and no alias errors.
            if (businessSiteMap.isSiteMapWriteable(siteMapForm.getVpath())) {
                
                // Aliases are validated only if at least one was entered. Any conflict lands in
                // messages and blocks the update below.
                if(siteMapForm.getNodeDetails().getAliases().length > 0) {
                        	
                	validateUrlAlias(lsContext, siteMapForm, messages);
                }
               
                if(messages.isEmpty()) {
                	
                	// This is reached only when validation added no message. The changed nodes are
                	// handed to the done view.
                	Set changedNodes = businessSiteMap.updateNodeDetails(siteMapForm.getVpath(), siteMapForm.getNodeId(),
                            siteMapForm.getNodeDetails(), siteMapForm.getNodeIds());

                    request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
				}
                
            } else {
                messages.put("selectError",
                        MESSAGE_RESOURCE_ERROR_LOCKED);
            }
        } catch (Exception e) {
            setStackTrace(request, e);
            // The form is logged with the exception so the failing input can be traced.
            mLogger.error(siteMapForm.toString());
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_WRITE);
        }
        // Any message, whether a lock error, an alias conflict or an exception, returns the user
        // to the details form with the popup list. Only a run with no messages reaches the done
        // view.
        if (!messages.isEmpty()) {

            saveMessages(request, messages);

            request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
                    .getInstance().getPageLinkPopups());

            return TARGET_NODE_DETAILS_FORM;
        }

        return TARGET_IFRAME_DONE;
    }


    /**
     * This action is the node creation entry point. The method passed from
     * within the siteMapForm is preset to be 'createNode' since the
     * NodeDetailsForm needs to know what type of action to route upon. A new
     * node with fresh initial settings is placed in the form, and the current
     * node becomes the target node.
     * 
     * @param siteMapForm
     *            the sitemap form data
     * @param request
     *            the standard servlet request
     * @param response
     *            the servlet response object
     * @return a view name and model data to be rendered as HTML
     * @throws IOException 
     * @throws ServletException 
     */
    @RequestMapping("/createNodeForm")
    public String createNodeForm(
            @ModelAttribute("siteMapForm") SiteMapForm siteMapForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        debugRequest(siteMapForm);

        // A new node starts with children allowed and with visibility in breadcrumbs and the site
        // map. Its other settings keep the SiteMapNode defaults.
        SiteMapNode siteMapNode = new SiteMapNode();
        siteMapNode.setAllowChildren(true);
        siteMapNode.setVisibleInBreadCrumbs(true);
        siteMapNode.setVisibleInSiteMap(true);
        siteMapForm.setNodeDetails(siteMapNode);
        // The node this form was opened on becomes the target, and nodeId is cleared to "".
        // validateUrlAlias relies on that blank nodeId to tell creation from editing.
        siteMapForm.setTargetNodeId(siteMapForm.getNodeId());
        siteMapForm.setNodeId("");
        // This method value tells the NodeDetailsForm view to submit to createNode.
        siteMapForm.setMethod(METHOD_CREATE_NODE);

        request.setAttribute(BEAN_PAGE_LINK_POPUPS, PageLinkPopupConfig
                .getInstance().getPageLinkPopups());

        return TARGET_NODE_DETAILS_FORM;
    }
    
    /**
     * This action validates the input Aliases(URL Aliases) to be checked as follows:</br>
	 *   - Check if any user input alias conflicts with EStudio pre-defined and reserved aliases site wide.<br/>
	 *   - Check if any user input alias conflicts with aliases Segment Root Page or Home Page for all the pages in current Segment only.<br/>
	 *   - Check if any aliases entered by the user already exists for the same SiteMap template.<br/>
	 *   - Check if any aliases entered by the user already exists for EStudio across all sitemaps. 
     * 
     * @param lsContext ls context
     * @param siteMapForm all data for a site map
     * @param messages set of error messages
     * @throws BusinessException 
     */
    
    private void validateUrlAlias(LiveSiteContext lsContext, final SiteMapForm siteMapForm, Map<String, String> messages) throws BusinessException {
    	
    	// map to store the error message arguments
    	errorMessageArguments = new HashMap<String, Object[]>();
    	
    	// business layer
    	MetadataBuilder metadataBuilder = new MetadataBuilder(lsContext);
    	BusinessSite bizSite = lsContext.getBusinessSite();
    	
    	// The area vpath of the sitemap scopes both the reserved-alias constraints and the sitemap
    	// alias lookup further down.
    	String wa = VPathHelper.getInstance().getAreaVPath(siteMapForm.getVpath());
		// Every entered alias is compared with every reserved term, so the work grows with terms
		// times aliases.
		Set siteDirValidation = bizSite.getAllSiteAliasConstraints(wa);
		
		// Callers invoke this method only when this array has at least one entry.
		String[] aliases = siteMapForm.getNodeDetails().getAliases();
		
		// The raw Set is read as ReservedAliasTerm elements; an element of any other type fails
		// with ClassCastException at next().
		Iterator<ReservedAliasTerm> iter = siteDirValidation.iterator();
		while (iter.hasNext()) {
			ReservedAliasTerm rat = iter.next();
			
			// Matching is exact and case-sensitive (String.equals), so "Home" does not conflict
			// with "home".
			for (int i = 0; i < aliases.length; i++) {
				// Check if any user input alias conflicts with EStudio pre-defined and reserved aliases
				if (aliases[i].equals(rat.getAlias())) {
					// Every conflict writes to the same "selectError" key, so messages ends up
					// naming only the last conflict type found. errorMessageArguments keeps the
					// arguments of the last offending alias for each message key. Checking
					// continues after a conflict, so later checks can replace the message set
					// here.
					errorMessageArguments.put(MESSAGE_RESOURCE_ERROR_ALIAS_SITE_DIR_CONFLICT, new Object[] { aliases[i], rat.getName() });
					messages.put("selectError", MESSAGE_RESOURCE_ERROR_ALIAS_SITE_DIR_CONFLICT);
				}
			}	
		}
			
		BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
		// A blank nodeId means a new node is being created, because createNodeForm clears it to
		// "". In that case the segment is looked up from the target node the new node is placed
		// relative to; otherwise it comes from the node being edited.
		SiteSegment siteSegment = businessSiteMap.getSiteSegment(siteMapForm.getVpath(),
				StringUtils.isNotBlank(siteMapForm.getNodeId()) ?  siteMapForm.getNodeId() : siteMapForm.getTargetNodeId());

		// The sitemap vpath must contain "default.sitemap", and the site directory is everything
		// before its first occurrence. For example, "a/b/default.sitemap" gives "a/b/". If the
		// text is absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
		// which the calling action reports as a write error.
		String siteDirPath = siteMapForm.getVpath().substring(0, siteMapForm.getVpath().indexOf("default.sitemap"));
		// The site definition sits beside the sitemap in the same directory, so "a/b/" becomes
		// "a/b/default.site".
		Site site = bizSite.getSite(siteDirPath + "default.site");
		
		// The node id is passed only when editing; for a new node null is passed, since no node
		// exists yet.
		Set aliasValidationSet = metadataBuilder.buildSegmentAliasInfo(siteMapForm.getVpath(), siteSegment.getSegment().getId(), 
				StringUtils.isNotBlank(siteMapForm.getNodeId()) ? siteMapForm.getNodeId() : null);
		
		
		// The check for repeats within the entered list runs only when an existing node is edited.
		// When a node is created, aliases repeated among themselves are not caught by this block.
		if (StringUtils.isNotBlank(siteMapForm.getNodeId())) {
			// Check if any aliases entered by the user already exists for the same Sitemap template.
			SiteMapNode siteMapNode = businessSiteMap.getNodeDetails(siteMapForm.getVpath(), siteMapForm.getNodeId());
			
			// This is to prevent the same entered aliases from being added twice, two entered aliases pointing to the same Sitemap node
			Set matchedNodeAliases = new HashSet();
						
			// a set from the original SiteMap details
			Set originalNodeAliases = new HashSet(Arrays.asList(siteMapNode.getAliases()));

			// In either branch, the first occurrence of an alias is recorded and any later
			// occurrence in the entered list is reported as a duplicate. For example, entering
			// {"x", "y", "x"} reports "x".
			for (int y = 0; y < aliases.length; y++) {				
				if (originalNodeAliases.contains(aliases[y])) {
			
	                if (matchedNodeAliases.contains(aliases[y])) {
					errorMessageArguments.put(MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT, new Object[] { aliases[y] });
					messages.put("selectError", MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT);
					} else {
						matchedNodeAliases.add(aliases[y]);
					}
				} else {
					if (matchedNodeAliases.contains(aliases[y])) {
						errorMessageArguments.put(MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT, new Object[] { aliases[y] });
						messages.put("selectError", MESSAGE_RESOURCE_ERROR_ALIAS_NODE_DUPLICATE_CONFLICT);
					} else {
						matchedNodeAliases.add(aliases[y]);
					}
				}
			}
		}
		
		Iterator<ReservedAliasTerm> iter1 = aliasValidationSet.iterator();
		while (iter1.hasNext()) {
			ReservedAliasTerm rat = iter1.next();
	
			// Only terms of type "segment" count here; other entries in the segment set are
			// ignored.
			for (int i = 0; i < aliases.length; i++) {

				// Check if any aliases entered by the user already exists in the current segment.
				if ((aliases[i].equals(rat.getAlias())) && (rat.getType().equals("segment"))) {
					errorMessageArguments.put(MESSAGE_RESOURCE_ERROR_ALIAS_SEGMENT_DUPLICATE_CONFLICT, new Object[]{ aliases[i] });
					messages.put("selectError", MESSAGE_RESOURCE_ERROR_ALIAS_SEGMENT_DUPLICATE_CONFLICT);
				}
			}
		}
			
		List<Site> familySites = bizSite.getSiteFamilySites(site);
				
		// The array holds one slot per family site and is filled in iteration order, so every slot
		// is set.
		String[] excludedSiteMapVPaths = new String[familySites.size()];
		int index = 0;
		Iterator<Site> iter2 = familySites.iterator();
		while (iter2.hasNext()) {
			Site familySite = iter2.next();  
			// Each family site's sitemap path is its vpath plus "/default.sitemap". For example,
			// "a/b" gives "a/b/default.sitemap".
			excludedSiteMapVPaths[index++] = familySite.getVPath() + "/" + "default.sitemap";
		}
		
		// These sitemap paths and the workarea together determine the alias set searched by the
		// last check.
		Set allSiteAliases = metadataBuilder.buildSiteMapAliasInfo(excludedSiteMapVPaths, wa);

		Iterator<ReservedAliasTerm> iter3 = allSiteAliases.iterator();
		while (iter3.hasNext()) {
			ReservedAliasTerm rat = iter3.next();
	
			// Only terms of type "site" count here; a match reports the alias together with the
			// term's name.
			for (int i = 0; i < aliases.length; i++) {

				// Check if any aliases entered by the user already exists for EStudio across all sitemaps. 
				if ((aliases[i].equals(rat.getAlias())) && (rat.getType().equals("site"))) {
					errorMessageArguments.put(MESSAGE_RESOURCE_ERROR_SITE_NODE_DUPLICATE_CONFLICT, new Object[]{ aliases[i], rat.getName() });
					messages.put("selectError", MESSAGE_RESOURCE_ERROR_SITE_NODE_DUPLICATE_CONFLICT);
				}
			}
		}
		
	}
}
