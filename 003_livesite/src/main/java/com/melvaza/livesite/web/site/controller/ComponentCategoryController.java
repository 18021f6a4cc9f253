/*
 * Serves the component category tree used when editing pages. It renders frame and tree views for
 * adding a component to a page or template or for loading an existing one, hidden-frame responses
 * listing the components under a category, and plain-text AJAX replies holding components, images,
 * DCRs or a newly added page component as JSON. The views are chained through the form's method
 * field: addFrame sets it to addTree, addTree to addExpandCategory, loadFrame to loadTree and
 * loadTree to loadExpandCategory. Each step tells the rendered view which action to request next.
 * Data reaches the views as request attributes under the bean key constants, and all business work
 * goes through a LiveSiteContext built from the current request and response.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.ComponentTreeForm;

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

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller class to handles all actions for the Component Category Tree.
 * <ul>
 * <li>Load the Frame</li>
 * <li>Load the Tree</li>
 * <li>Expand Nodes in Tree (load children)</li>
 * </ul>
 *
 */
@Controller
@RequestMapping("/site/component/category")
public class ComponentCategoryController extends
		LivesiteController {

	// bean keys
	private static final String BEAN_CATEGORIES = "categories";
	/**
	 * Set only by addTree, and only when the page has a fixed layout; it holds every area of that
	 * page's canvas.
	 */
	private static final String BEAN_AREAS = "fixedLayoutAreas";
	/**
	 * Holds the session's component tree preference and is set by both addTree and loadTree;
	 * saveExpanded is the action that updates that preference.
	 */
	private static final String BEAN_COMPONENT_TREE_PREFERENCES = "componentTreePreference";
	/**
	 * The workarea list is set only when the page vpath lies in the test branch. The staging
	 * attribute then holds the value of the first workarea instead of the component staging path.
	 */
	private static final String BEAN_COMPONENT_WORKAREAS = "componentWorkAreas";
	private static final String BEAN_COMPONENT_STAGING = "componentStagingVPath";
	private static final String BEAN_DESCRIPTIVE_TEXT = "DescriptiveText";
	private static final String BEAN_HELP_LINK = "HelpLink";
	/**
	 * Set to "true" only when the root category "/" yields zero components, which marks that no
	 * component is available in this workarea.
	 */
	private static final String BEAN_NO_COMPONENTS_AVAILABLE = "NoComponentsAvailable";
	/**
	 * addTree sets the add script, loadTree sets the load script, and both expand actions set an
	 * empty string.
	 */
	private static final String BEAN_JAVASCRIPT = "Javascript";
	/**
	 * Both expand actions write "false" here.
	 */
	private static final String BEAN_SELECT_CATEGORY_ON_CLICK = "selectCategoryOnClick";
	/**
	 * saveExpanded writes "yes" here once the preference update returns without a
	 * BusinessException.
	 */
	private static final String BEAN_SAVE_EXPANDED = "saveExpanded";

	// javascript
	private static final String JAVASCRIPT_SRC_ADD  = "/livesite/javascript/addComponentCategoryTree.js";
    private static final String JAVASCRIPT_SRC_LOAD = "/livesite/javascript/loadComponentCategoryTree.js";


	// component category actions
	protected static final String METHOD_ADD_TREE = "addTree";
	/**
	 * Values written into the form's method field, so that the rendered view knows which action to
	 * call next; saveExpanded sets the delete value.
	 */
	protected static final String METHOD_LOAD_TREE = "loadTree";
	protected static final String METHOD_CLONE_EXPAND_CATEGORY = "cloneExpandCategory";
	protected static final String METHOD_REMOVE_EXPAND_CATEGORY = "removeExpandCategory";
	protected static final String METHOD_MOVE_EXPAND_CATEGORY = "moveExpandCategory";
	protected static final String METHOD_DELETE_EXPAND_CATEGORY = "deleteExpandCategory";
	protected static final String METHOD_DEPENDENCY_EXPAND_CATEGORY = "dependencyExpandCategory";
	protected static final String METHOD_ADD_EXPAND_CATEGORY = "addExpandCategory";
	protected static final String METHOD_ADD_COMPONENT_TO_PAGE = "addComponentToPage";
	protected static final String METHOD_LOAD_EXPAND_CATEGORY = "loadExpandCategory";
	protected static final String METHOD_SELECT_SITE = "selectSite";

	/**
	 * View name returned by both addFrame and loadFrame; the tree actions return explicit view
	 * paths instead.
	 */
	private static final String TARGET_FRAME  = "componentCategoryFrame";
	private static final String TARGET_TREE   = "componentCategoryTree";
	private static final String TARGET_HIDDEN = "componentCategoryHidden";

	// message resource keys
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE = "Help.ccpro.Page.AddComponents";
	/**
	 * Templates have no help key, so addFrame and addTree store a null help link for them instead
	 * of calling getMessage.
	 */
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE = null;
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE = "Category.Component.Header.AddToPage";
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE = "Category.Component.Header.AddToTemplate";
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT = "Category.Component.Header.LoadExistingComponent";
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA = "Category.Component.AddToFixedLayoutArea";
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE = "Category.Component.AddToPage";
	private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE = "Category.Component.AddToTemplate";
	/**
	 * Expansion errors and save errors are both stored under the single ERROR_EXPAND_CATEGORY key,
	 * so a response carries at most one such message.
	 */
	private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND = "Category.Error.Expand";
	private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_SAVE_EXPANDED = "Component.Error.SaveExpanded";

	private static final String ERROR_EXPAND_CATEGORY="errorExpandCategory";


    /**
     * Builds the outer frame for adding a component. It reads the page named by the form's
     * pageVPath, chooses header, info and help keys by whether that page is a template, and points
     * the form at addTree.
     */
    @RequestMapping(value="/addFrame")
    public String addFrame(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String infobox;            // informational box with explanation of usage
        String help;
        String header;            // page header
        boolean isTemplate;        // whether the target page is a template

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
	    Page page = lsContext.getBusinessPage().getPage(categoryForm.getPageVPath());    // check if page vpath refers to template

        isTemplate = page.getIsTemplate();
        // Three keys are chosen from one flag. A template gets the AddToTemplate header and info
        // keys and a null help key, while a page gets the AddToPage keys and the page help key.
        header = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE :
                MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE;
        infobox = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE :
                MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE;
        help = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE :
                MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE;

        // add the header and informational box to the request object
        request.setAttribute("Header", getMessage(request, header));
        request.setAttribute(BEAN_DESCRIPTIVE_TEXT, getMessage(request, infobox)) ;

        // add help text
        request.setAttribute(BEAN_HELP_LINK, (help == null) ? null : getMessage(request,help));

        categoryForm.setMethod(METHOD_ADD_TREE);

        return TARGET_FRAME;
    }


    /**
     * Builds the add-component tree form. Unlike addFrame, it reads the page from the form's
     * vpath, adds fixed-layout areas when the page has them, and picks the root that later
     * component requests use.
     */
    @RequestMapping(value="/addTree")
    public String addTree(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String help;
        String header;
        String infobox;
        boolean isTemplate;
        boolean hasFixedLayout;

        // The next request from this view expands a category through addExpandCategory.
        categoryForm.setMethod(METHOD_ADD_EXPAND_CATEGORY);

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
        Session session = lsContext.getSession();
        BusinessPage businessPage = lsContext.getBusinessPage();
	    // At this point vpath still names the page; later requests reuse vpath for category and
	    // component paths.
	    Page page = businessPage.getPage(categoryForm.getVpath());    // check if page vpath refers to template

        isTemplate = page.getIsTemplate();
		hasFixedLayout = page.hasFixedLayout();

        if (hasFixedLayout)
        {
            // fetch the areas
			FixedLayoutCanvasInfo canvasInfo = businessPage.getFixedLayoutCanvasInfo(page);
            // The areas come from the canvas of the page's fixed-layout info and let the view
            // offer areas as drop targets.
            request.setAttribute(BEAN_AREAS, canvasInfo.getCanvas().getAllAreas());
        }

        // The header and help keys follow the template flag, while the info text follows the
        // layout. For example, a fixed-layout template gets the AddToTemplate header, null help
        // and the AddToFixedLayoutArea text, while a plain page gets all three AddToPage keys.
        if (isTemplate)
        {
            help = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE;
            header = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE;
            infobox = hasFixedLayout ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA :
                    MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE;
        }
        else
        {
            help = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE;
            header = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE;
            infobox = hasFixedLayout ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA :
                         MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE;
        }

        // expanded category list
        request.setAttribute(BEAN_COMPONENT_TREE_PREFERENCES, session.getPreferences().getComponentTreePreference());

        // add the header and informational box to the request object
        request.setAttribute("Header", getMessage(request, header));
        request.setAttribute(BEAN_DESCRIPTIVE_TEXT, getMessage(request, infobox)) ;

        // add help text
        request.setAttribute(BEAN_HELP_LINK, (help == null) ? null : getMessage(request,help));
        // Selects the script that drives the add variant of the tree.
        request.setAttribute(BEAN_JAVASCRIPT, JAVASCRIPT_SRC_ADD);

        // In the test branch the user can pick among the component branch's workareas. The first
        // entry becomes the default root, so this relies on the list holding at least one
        // workarea.
        if (VPathHelper.getInstance().isInTestBranch(categoryForm.getVpath()))
        {
            BeanList workareas = businessPage.getLivesiteWorkareas(VPathHelper.getInstance().getComponentBranch());
            request.setAttribute(BEAN_COMPONENT_WORKAREAS, workareas);
            request.setAttribute(BEAN_COMPONENT_STAGING, ((LabelValueBean)workareas.get(0)).getValue());
        }
        else
            request.setAttribute(BEAN_COMPONENT_STAGING,VPathHelper.getInstance().getComponentStaging());

        // The page path is copied into pageVPath before vpath is reused for categories, because
        // addComponentToPage later reads the target page from pageVPath.
        categoryForm.setPageVPath(categoryForm.getVpath());

        return "/Component/Category/CategoryForm";
    }

    /**
     * Returns the components under the form's root and vpath as plain-text JSON. Any exception is
     * logged and answered with the literal text "error" in place of JSON.
     */
    @RequestMapping(value="/getComponents")
    public String getComponents(@ModelAttribute("componentForm") ComponentTreeForm componentForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        BeanList components = new BeanList();

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
            BusinessComponent componentIfc = lsContext.getBusinessComponent();
            components = componentIfc.getComponents(componentForm.getRootVpath(),componentForm.getVpath(),true,false);
        } catch (Exception e) {
            mLogger.error("Error getting components.", e);
            return ajaxResponse("error",response);
        }

        // The list is wrapped in a map so the JSON has a top-level "Components" property.
        Map map = new HashMap();
        map.put("Components", components);

        // The allow calls list the property paths used in the JSON: the Components list and its
        // description, name, vpath and previewVpath fields.
        JsonConfig config = new JsonConfig();
        config.allow("Components");
        config.allow("Components.description");
        config.allow("Components.name");
        config.allow("Components.vpath");
        config.allow("Components.previewVpath");

        return ajaxResponse(JsonUtils.toJson(map, config),response);
    }


    /**
     * Same pattern as getComponents, using getAllImages for the form's root and vpath, and listing
     * name and vpath under "Images" for the JSON.
     */
    @RequestMapping(value="/getImages")
    public String getImages(@ModelAttribute("componentForm") ComponentTreeForm componentForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        BeanList images = new BeanList();

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
            BusinessComponent componentIfc = lsContext.getBusinessComponent();
            images = componentIfc.getAllImages(componentForm.getRootVpath(),componentForm.getVpath());
        } catch (Exception e) {
            mLogger.error("Error getting components.", e);
            return ajaxResponse("error",response);
        }

        Map map = new HashMap();
        map.put("Images", images);

        JsonConfig config = new JsonConfig();
        config.allow("Images.name");
        config.allow("Images.vpath");

        return ajaxResponse(JsonUtils.toJson(map, config),response);
    }

    /**
     * Returns the DCRs under the form's root and vpath, together with the distinct category values
     * found in their extended attributes. Both are built inside the try block, so a failure in
     * either answers "error".
     */
    @RequestMapping(value="/getDCRs")
    public String getDCRs(@ModelAttribute("componentForm") ComponentTreeForm componentForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        BeanList dcrs = new BeanList();
        // Stays null only when an exception is thrown, and that path returns before the map is
        // built.
        Set dcrCategorySet = null;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
            BusinessComponent componentIfc = lsContext.getBusinessComponent();
            dcrs = componentIfc.getDCRs(componentForm.getRootVpath(),componentForm.getVpath());
            dcrCategorySet = buildDCRCategorySet(dcrs);
        } catch (Exception e) {
            mLogger.error("Error getting components.", e);
            return ajaxResponse("error",response);
        }

        Map map = new HashMap();
        map.put("DCRs", dcrs);
        map.put("DCRCategoryTypeValues", dcrCategorySet);

        JsonConfig config = new JsonConfig();
        // The category value set is listed whole, while each DCR exposes only its name, vpath and
        // the DCR_CATEGORY_TYPE entry of its extended attributes.
        config.allow("DCRCategoryTypeValues");
        config.allow("DCRs.name");
        config.allow("DCRs.vpath");
        config.allow("DCRs.extendedAttributes");
        config.allow("DCRs.extendedAttributes.DCR_CATEGORY_TYPE");

        return ajaxResponse(JsonUtils.toJson(map, config),response);
    }

    /**
     * Collects the value of every extended attribute of every item, not only the category type,
     * and the HashSet removes duplicates. For example, two DCRs whose attributes map
     * DCR_CATEGORY_TYPE to "news" and "news" give the set {"news"}. An empty list gives an empty
     * set, and each element is cast to FileListItem. Set iteration order is not defined.
     */
    private Set buildDCRCategorySet(List list) {

        Set set = new HashSet();

        Iterator dcrBeanListIterator = list.iterator();
        while (dcrBeanListIterator.hasNext())	{
            FileListItem item = (FileListItem)dcrBeanListIterator.next();
            for (Map.Entry<String,String> entry : item.getExtendedAttributes().entrySet()) {
                set.add(entry.getValue());
            }
        }

        return set;
    }

    /**
     * Lists the regular components of one category for the hidden frame under the add flow. The
     * messages map is empty when it is checked, so the expansion is always attempted. Only a
     * BusinessException is turned into a message; other exceptions propagate.
     */
    @RequestMapping(value="/addExpandCategory")
    public String addExpandCategory(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        Map<String, String> messages = new HashMap<String, String>();

        // if we don't have any errors try to expand
        if(messages.isEmpty())
        {
            try {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
                BusinessComponent componentIfc = lsContext.getBusinessComponent();
                // The root comes from the form, which the add view fills from the staging or
                // workarea value set by addTree.
                BeanList components = componentIfc.getRegularComponents(categoryForm.getRootVpath(),categoryForm.getVpath());
                request.setAttribute(BEAN_CATEGORIES, components);

                // if we haven't any categories in root, then its a indication that no component for this user in this workarea
                if(categoryForm.getVpath().equals("/") && components.getLength() == 0)
                    request.setAttribute(BEAN_NO_COMPONENTS_AVAILABLE,"true");

                // The expand response loads no extra script and disables selecting a category on
                // click.
                request.setAttribute(BEAN_JAVASCRIPT,"");
                request.setAttribute(BEAN_SELECT_CATEGORY_ON_CLICK,"false");
            }
            catch (BusinessException be)
            {
                // The stack trace is put on the request before the message key is recorded, so the
                // hidden view can show both.
                setStackTrace(request, be);
                messages.put(ERROR_EXPAND_CATEGORY, MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND);
            }
        }

        // if we got any error add it to messages bean for display
        if(!messages.isEmpty())
            saveMessages(request,messages);

        // Both outcomes render the same hidden view; errors reach it through the saved messages.
        return "/Component/Category/CategoryHidden";
    }

    /**
     * Adds the component at the form's vpath to the page at pageVPath, passing the z-index and the
     * fixed-layout area id and index. It answers with a one-element JSON list built from the page
     * component config, or with "error" on any exception.
     */
    @RequestMapping(value="/addComponentToPage")
    public String addComponentToPage(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        List<PageComponent> allComponents = new ArrayList<PageComponent>();

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
            BusinessPage pageIfc = lsContext.getBusinessPage();
            PageComponent component = pageIfc.addComponent(categoryForm.getPageVPath(),categoryForm.getVpath(),categoryForm.getZIndex(),categoryForm.getFixedLayoutAreaId(),categoryForm.getFixedLayoutAreaIndex());
            // A list is returned even for a single component, so the client receives the same list
            // shape as other page component responses.
            allComponents.add(component);
        } catch (Exception e) {
            mLogger.error("Error adding component to page.", e);
            return ajaxResponse("error",response);
        }

        return ajaxResponse(JsonUtils.toJson(allComponents, EditControllerJSONConfig.getPageComponentConfig()),response);
    }


    /**
     * Stores the form's list of expanded vpaths as the user's component tree preference; addTree
     * and loadTree read that preference back from the session. On a BusinessException it records
     * the save-error message under the shared error key.
     */
    @RequestMapping(value="/saveExpanded")
    public String saveExpanded(@ModelAttribute("componentTreeForm") ComponentTreeForm componentTreeForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // The method is set to the delete value before the update runs, whether or not the update
        // succeeds.
        componentTreeForm.setMethod(METHOD_DELETE_EXPAND_CATEGORY);
        Map messages = new HashMap();

        // if we don't have any errors try to expand
        if(messages.isEmpty())
        {
            try {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
                lsContext.getBusinessPreferences().updateComponentTreePreference(componentTreeForm.getExpandedVPathList());
                request.setAttribute(BEAN_SAVE_EXPANDED, "yes");
            }
            catch (BusinessException be)
            {
                setStackTrace(request, be);
                messages.put(ERROR_EXPAND_CATEGORY, MESSAGE_RESOURCE_CATEGORY_ERROR_SAVE_EXPANDED);
            }
        }

        if(!messages.isEmpty())
            saveMessages(request, messages);

        // Renders the same hidden view as the expand actions.
        return "/Component/Category/CategoryHidden";
    }


    /**
     * Builds the outer frame for loading an existing component; it sets only the header and points
     * the form at loadTree.
     */
    @RequestMapping(value="/loadFrame")
    public String loadFrame(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        categoryForm.setMethod(METHOD_LOAD_TREE);

        // add the header to the request object
        request.setAttribute("Header", getMessage(request, MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT));

        return TARGET_FRAME;
    }

    /**
     * Builds the load-component tree form from the session's tree preference and the load script.
     * It points the form at loadExpandCategory.
     */
    @RequestMapping(value="/loadTree")
    public String loadTree(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        categoryForm.setMethod(METHOD_LOAD_EXPAND_CATEGORY);

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
        Session session = lsContext.getSession();

        // expanded category list
        request.setAttribute(BEAN_COMPONENT_TREE_PREFERENCES, session.getPreferences().getComponentTreePreference());

        // add the header and javascript to the request object
        request.setAttribute("Header", getMessage(request, MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT));
        request.setAttribute(BEAN_JAVASCRIPT, JAVASCRIPT_SRC_LOAD);
        // Unlike addTree, this sets the staging attribute to the component branch and not to the
        // staging path or a workarea.
        request.setAttribute(BEAN_COMPONENT_STAGING, VPathHelper.getInstance().getComponentBranch()) ;

        return "/Component/Category/CategoryForm";
    }

    @RequestMapping(value="/loadRegularTree")
    public String loadRegularTree(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // Delegates unchanged, so this mapping renders exactly what loadTree renders.
        return loadTree(categoryForm, request, response);
    }



    /**
     * Expands a category in the load flow. Unlike addExpandCategory, it ignores the form's root
     * and derives the root from pageVPath on every request. It also publishes that root as the
     * staging attribute.
     */
    @RequestMapping(value="/loadExpandCategory")
    public String loadExpandCategory(@ModelAttribute("categoryForm") ComponentTreeForm categoryForm, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        Map messages = new HashMap();

        // if we don't have any errors try to expand
        if(messages.isEmpty())
        {
            try {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
                BusinessComponent componentIfc = lsContext.getBusinessComponent();
                String root = null;

                // if page vpath is in test branch, lets get a list of work areas so user can choose root area
                if(VPathHelper.getInstance().isInTestBranch(categoryForm.getPageVPath()))
                {
                    BeanList workareas = componentIfc.getLivesiteWorkareas(VPathHelper.getInstance().getComponentBranch());
                    request.setAttribute(BEAN_COMPONENT_WORKAREAS, workareas);
                    root = ((LabelValueBean)workareas.get(0)).getValue(); // set the first as a default root
                }
                else
                    root = VPathHelper.getInstance().getComponentStaging().toString();

                BeanList components = new BeanList();
                components = componentIfc.getRegularComponents(root, categoryForm.getVpath());

                // The chosen root is published so that the view shows and reuses the same root it
                // was expanded from.
                request.setAttribute(BEAN_COMPONENT_STAGING, root) ;
                request.setAttribute(BEAN_CATEGORIES, components);

                // if we haven't any categories in root, then its a indication that no component for this user in this workarea
                if(categoryForm.getVpath().equals("/") && components.getLength() == 0)
                    request.setAttribute(BEAN_NO_COMPONENTS_AVAILABLE,"true");

                request.setAttribute(BEAN_JAVASCRIPT,"");
                request.setAttribute(BEAN_SELECT_CATEGORY_ON_CLICK,"false");

            }
            catch (BusinessException be)
            {
                // Any BusinessException from the workarea lookup or the component listing ends
                // here, and the rest of the attributes stay unset.
                setStackTrace(request, be);
                messages.put(ERROR_EXPAND_CATEGORY, MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND);
            }
        }

        // if we got any error add it to messages bean for display
        if(!messages.isEmpty())
            saveMessages(request,messages);

        return "/Component/Category/CategoryHidden";
    }
}
