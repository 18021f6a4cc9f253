package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.ApplyTemplateForm;
import com.melvaza.livesite.web.site.form.PageTemplateVisibilityForm;
import com.melvaza.livesite.web.site.form.TemplateHierarchyForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @exclude
 *
 * Controller class for page templates, which can be used to apply templates to the pages.
 */
@Controller
@RequestMapping("/site/page/edit")
public class PageTemplateController extends LivesiteController {

    private static final String BEAN_CATEGORIES = "categories";
    private static final String BEAN_NO_TEMPLATES_AVAILABLE = "noTemplatesAvailable";
    protected static final String BEAN_RELOAD_CHILD_WINDOWS = "ReloadBothWindows";
    private static final String BEAN_TEMPLATE_STAGING = "templateStagingVPath";
    private static final String BEAN_TEMPLATE_WORKAREAS = "templateWorkAreas";
    private static final String BEAN_TEMPLATE = "template";
    private static final String BEAN_APPLIED_TEMPLATES = "appliedTemplates";

    private static final String METHOD_APPLY_TEMPLATE = "applyTemplate";

    private static final String TARGET_APPLY_TEMPLATE_TO_PAGE = "/Site/Page/Edit/ApplyTemplateToPage";
    private static final String TARGET_APPLY_TEMPLATE = "/Site/Page/Category/ApplyTemplateForm";
    private static final String TARGET_APPLY_TEMPLATE_HIDDEN = "/Site/Page/Category/ApplyTemplateHidden";
    private static final String MESSAGE_RESOURCE_APPLY_ERROR = "PageEdit.PMC.ApplyTemplatesError";
    private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND = "Category.Error.Expand";
    private static final String ERROR_EXPAND_CATEGORY = "errorExpandCategory";
    
	

    /**
     * Gets all the templates available for a page, sets the request attributes and sets the form method to
     * applyTemplate.
     *
     * @param applyTemplateForm Form that holds the properties being edited
     * @param request           The HttpServletRequest
     * @param response          The HttpServletResponse
     * @return The Freemarker target
     * @throws IOException      If something goes wrong during template processing
     * @throws ServletException If something goes wrong during template processing
     */
    @RequestMapping("/applyTemplateForm")
    private String applyTemplateForm(@ModelAttribute("applyTemplateForm") ApplyTemplateForm applyTemplateForm,
                                     HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Offers the templates that can be applied to the page, along with the templates it
        // already uses. The form method is set even when loading fails.
        HashMap<String, String> messages = new HashMap<String, String>();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        String pageVPath = applyTemplateForm.getVpath();
        try {
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            String root = null;
            // On a test branch, the template root is the first workarea of the template branch,
            // and the view gets the workarea list for switching. On any other branch, the root is
            // the template staging area.
            if (VPathHelper.getInstance().isInTestBranch(pageVPath)) {
                BeanList workareas = businessPageIfc.getLivesiteWorkareas(VPathHelper.getInstance().getTemplateBranch());
                request.setAttribute(BEAN_TEMPLATE_WORKAREAS, workareas);
                root = ((LabelValueBean) workareas.get(0)).getValue();
            } else {
                root = VPathHelper.getInstance().getTemplateStaging().toString();
            }
            Page page = businessPageIfc.getPage(pageVPath);
            BeanList templates;
            // Fixed grid templates are only shown if the page has a fixed grid
            boolean hasFixedLayout = page.hasFixedLayout();
            // A fixed layout page only gets templates for its own fixed layout canvas path.
            if (hasFixedLayout) {
                String fixedLayoutCanvasPath = page.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
                templates = businessPageIfc.getTemplates(root, "/", fixedLayoutCanvasPath);
            } else {
                templates = businessPageIfc.getTemplates(root, "/");
            }
            // The view shows a "no templates" state when the root holds none.
            if (templates.getLength() == 0) {
                request.setAttribute(BEAN_NO_TEMPLATES_AVAILABLE, "true");
            }               
            request.setAttribute(BEAN_TEMPLATE_STAGING, root);            
            // Retrieve the template info for the page as a JSON array
            request.setAttribute(BEAN_APPLIED_TEMPLATES, JsonUtils.toJson(businessPageIfc.getPageTemplateVpaths(pageVPath)));
        } catch (BusinessException e) {
            setStackTrace(request, e);
            messages.put("updateError", MESSAGE_RESOURCE_APPLY_ERROR);
            // Fallbacks so the view still renders after an error: "/" as the root and an empty
            // JSON array of applied templates.
            request.setAttribute(BEAN_TEMPLATE_STAGING, "/");
            request.setAttribute(BEAN_APPLIED_TEMPLATES, "[]");
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        applyTemplateForm.setMethod(METHOD_APPLY_TEMPLATE);
        return TARGET_APPLY_TEMPLATE;
    }

    /**
     * Calls the business layer to apply a template to the corresponding page.
     *
     * @param applyTemplateForm Form that holds the properties being edited
     * @param request           The HttpServletRequest
     * @param response          The HttpServletResponse
     * @return The Freemarker target
     * @throws IOException      If something goes wrong during template processing
     * @throws ServletException If something goes wrong during template processing
     */
    @RequestMapping("/applyTemplate")
    public String applyTemplate(@ModelAttribute("applyTemplateForm") ApplyTemplateForm applyTemplateForm,
                                HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        HashMap<String, String> messages = new HashMap<String, String>();
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            // Every exception is caught, not only business errors. Each one is logged and shown
            // with the apply-template error message.
            PageTemplate template = businessPageIfc.applyTemplateToPage(applyTemplateForm.getVpath(),applyTemplateForm.getTemplateVPath());
            // The applied template is serialized with the page-template JSON configuration.
            request.setAttribute(BEAN_TEMPLATE, JsonUtils.toJson(template, EditControllerJSONConfig.getPageTemplateConfig()));
        } catch (Exception e) {
            setStackTrace(request, e);
            messages.put("updateError", MESSAGE_RESOURCE_APPLY_ERROR);
            mLogger.error("Error applying template to page.", e);
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        return TARGET_APPLY_TEMPLATE_TO_PAGE;
    }

    /**
     * Expands the given category and sets the request attribute of all the templates under that category.
     *
     * @param templateHierarchyForm Template category form that holds the category name
     * @param request               The HttpServletRequest
     * @param response              The HttpServletResponse
     * @return The Freemarker target
     * @throws IOException      If something goes wrong during template processing
     * @throws ServletException If something goes wrong during template processing
     */
    @RequestMapping("/templateExpandCategory")
    public String templateExpandCategory(@ModelAttribute("templateHierarchyForm") TemplateHierarchyForm templateHierarchyForm,
                                         HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // Lists the templates in one category level below the root vpath.
        HashMap<String, String> messages = new HashMap<String, String>();
        // Retrieve the LiveSite context
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        if (messages.isEmpty()) {
            try {
                // Get a LiveSite business component that handles category selection for templates
                BusinessPage businessPageIfc = lsContext.getBusinessPage();
                // Expand the Category - Template tree by one level
                String pageVPath = templateHierarchyForm.getPageVpath();
                BeanList templates;
                // A null page vpath means no existing page, as when creating one, so templates are
                // looked up for page creation without any canvas filter.
                if (pageVPath != null) {
                    Page page = businessPageIfc.getPage(pageVPath);
                    boolean hasFixedLayout = page.hasFixedLayout();
		            /*
                     If the page has a fixed layout, the templates are looked up for its fixed layout canvas,
		            otherwise without one.
		            */
                    if (hasFixedLayout) {
                        String fixedLayoutCanvasPath = page.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
                        templates = businessPageIfc.getTemplates(templateHierarchyForm.getRootVpath(), templateHierarchyForm.getVpath(), fixedLayoutCanvasPath);
                    } else {
                        templates = businessPageIfc.getTemplates(templateHierarchyForm.getRootVpath(), templateHierarchyForm.getVpath());
                    }
                } else {
                    templates = businessPageIfc.getTemplatesForCreatePage(templateHierarchyForm.getRootVpath(), templateHierarchyForm.getVpath());
                }
                // Expose the templates to the view
                request.setAttribute(BEAN_CATEGORIES, templates);
                // The "no templates" flag is set only for the top category "/". An empty
                // subcategory sets nothing.
                if (templateHierarchyForm.getVpath().equals("/") && templates.getLength() == 0) {
                    request.setAttribute(BEAN_NO_TEMPLATES_AVAILABLE, "true");
                }
            } catch (BusinessException e) {
                setStackTrace(request, e);
                messages.put(ERROR_EXPAND_CATEGORY, MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND);
            }
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        return TARGET_APPLY_TEMPLATE_HIDDEN;
    }

    /**
     * Changes a template's visibility on a page and answers with a small XML element carrying the
     * same id. Failures are only logged and answered with an error element; no messages are
     * stored.
     */
    @RequestMapping("/setPageTemplateVisibility")
    public String setPageTemplateVisibility(@ModelAttribute("visibilityForm") PageTemplateVisibilityForm visibilityForm,
                                       HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {
        response.setContentType("text/xml; charset=UTF-8");

        String id = visibilityForm.getID();
        String vpath = visibilityForm.getVpath();
        String visibility = visibilityForm.getVisibility();

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();

            businessPageIfc.setPageTemplateVisibility(vpath,id,visibility);

        } catch (BusinessException e) {
            mLogger.error("An error occurred while setting page template visibility.", e);
            // The id is escaped because it comes straight from the request.
            return ajaxResponse("<error id='" + escapeXmlAttribute(id) + "'/>", response);
        }

        return ajaxResponse("<success id='" + escapeXmlAttribute(id) + "'/>", response);
    }

    // Escapes a value for use inside an XML attribute
    private static String escapeXmlAttribute(String value) {
        // String.valueOf turns a null id into "null". The ampersand is replaced first so the
        // entities produced by the later replacements are not escaped again. For example, a<b&'c
        // becomes a&lt;b&amp;&apos;c.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
