/*
 * Serves the component properties dialog under /site/component. The form handlers (styleForm,
 * dataForm, propertyTabs and refreshDependentProperties) load a Page and its PageComponent through
 * the per-request LiveSiteContextService and fetch property lists from
 * BusinessComponentProperties. They publish those lists, with permission, lock and mode flags, as
 * request attributes, then return a JSP path built from "/Component/Properties/". The save
 * handlers (saveStyle and saveData) bind request parameters into the form and pass it to
 * BusinessComponentProperties together with a CsFileDal over the site's area, then answer with
 * JSON holding the undo/redo model or an error. The remaining AJAX endpoints return small XML,
 * JSON or plain-text answers; the only instance state is the injected smart summary service.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.BasePropertiesController;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;
import com.melvaza.livesite.web.site.form.SkinType;
import com.melvaza.livesite.web.smartsummary.SmartSummaryException;
import com.melvaza.livesite.web.smartsummary.SmartSummaryService;
import com.melvaza.support.service.util.VPathEncodeUtil;
import com.melvaza.ui.formspub.utils.TemplateManager;
import com.melvaza.ui.formspub.utils.TemplateManagerFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The component properties controller.
 */
@Controller
@RequestMapping("/site/component")
public class ComponentPropertiesController extends BasePropertiesController {

    /**
     * JSON keys written into the response maps of getPagesForAsset and
     * copySmartSummaryTemplateToBranch; the client reads these keys back.
     */
    private static final String SOURCE_VPATH_JSON_KEY = "sourceVPath";
    private static final String PAGE_LINKS_JSON_KEY = "pageLinks";
    private static final String COPY_TEMPLATE_TO_BRANCH_SUCCESS = "copySuccess";
    private static final String AREAVPATH_JSON_KEY = "areaVPath";

    /**
     * Request-attribute names shared with the JSPs. A handler sets each one with
     * request.setAttribute, mostly as "true"/"false" strings, though a few are stored as Boolean
     * objects or lists.
     */
    private static final String BEAN_PROPERTIES = "componentProperties";
    private static final String BEAN_SKIN_NAMES = "skinNames";
    private static final String BEAN_AVAILABLE_PAGES = "availablePages";
    public static final String BEAN_SITE_VPATH = "siteVPath";
    public static final String BEAN_PAGE_VPATH = "pageVPath";
    private static final String BEAN_IS_TEST_BRANCH = "isTestBranch";
    private static final String BEAN_CAN_EDIT_PROPERTIES = "canEditProperties";
    private static final String BEAN_CAN_LOCK_PROPERTIES = "canLockProperties";
    public static final String BEAN_IS_OPTIMOST_ENABLED = "isOptimostEnabled";
    private static final String BEAN_IS_MODULE_COMPONENT = "isModuleComponent";
    private static final String BEAN_SKIN_SELECTION_ENABLED = "enableSkinFileSelection";
    private static final String BEAN_IS_DYNAMIC_DCR = "isDynamicDcrComponent";
    private static final String BEAN_IS_BROWSE_SELECTED = "isBrowseSelected";
    private static final String BEAN_PRESENTATION_TEMPLATE_PATH_MAP = "presentationTemplatePaths";
    private static final String BEAN_RENDERING_ENGINES = "renderingEngines";
    private static final String BEAN_HAS_SUMMARY_SET = "hasSummarySet";

    /**
     * Method names stored on the form with setMethod. styleForm stores METHOD_SAVE_STYLE and
     * dataForm stores METHOD_SAVE_DATA, so the rendered form posts back to the matching save
     * handler.
     */
    protected static final String METHOD_STYLE_FORM = "styleForm";
    protected static final String METHOD_DATA_FORM = "dataForm";
    protected static final String METHOD_SAVE_STYLE = "saveStyle";
    protected static final String METHOD_SAVE_DATA = "saveData";

    /**
     * View names. The handlers build each returned view as "/Component/Properties/" followed by
     * one of the *_JSP names.
     */
    private static final String TARGET_FORM = "componentPropertiesForm";
    private static final String TARGET_FORM_JSP = "PropertiesForm";
    private static final String TARGET_TABS = "componentPropertiesTabs";
    private static final String TARGET_TABS_JSP = "PropertiesTabs";
    private static final String REDIRECT_URL = "/Component/Properties/";

    private static final String TARGET_REFRESH_DEPENDENT_PROPERTIES = "refreshDependentProperties";
    private static final String TARGET_REFRESH_DEPENDENT_PROPERTIES_JSP = "RefreshDependentProperties";
    private static final String TARGET_DONE = "done";

    /**
     * Message resource keys. Error keys are stored as values in each request's messages map and
     * resolved by saveMessages; headers and AJAX error texts are resolved directly with
     * getMessage.
     */
    private static final String MESSAGE_RESOURCE_PROPERTIES_HEADER = "ComponentProperties.Header";
    private static final String MESSAGE_RESOURCE_MODULE_PROPERTIES_HEADER = "ComponentProperties.ModuleHeader";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_HEADER = "ComponentProperties.Style.Header";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_HEADER = "ComponentProperties.Data.Header";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE = "ComponentProperties.Data.Error.Save";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT =
            "ComponentProperties.Data.Error.Get";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_NONE_AVAILABLE =
            "ComponentProperties.Data.Error."
                    + "NoPropertiesAvailable";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE =
            "ComponentProperties.Style.Error.Save";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SELECT =
            "ComponentProperties.Style.Error.Get";
    private static final String MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED =
            "ComponentProperties.Data.NoEdit.NotPermitted";

    private static final String MESSAGE_RESOURCE_ERROR_REFRESH_DEPENDENT_PROPERTIES =
            "ComponentProperties.Error.RefreshDependentProperties";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SKIN_NAMES =
            "ComponentProperties.Style.Error.SkinNames";
    private static final String MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID = "ComponentProperties.InContextEdit.UnknownPropertyID";
    private static final String MESSAGE_RESOURCE_PAGE_VARIANT_ERROR = "ComponentProperties.PageVariantError";

    /**
     * Property types that isInContextEditable maps to editor types. String and Number get the
     * simple text editor, Textarea gets the rich text editor, DCR gets the DCR editor, and any
     * other type, or more than one property, gets the lightweight editor.
     */
    private static final String PROPERTY_TYPE_TEXTAREA = "Textarea";
    private static final String PROPERTY_TYPE_STRING = "String";
    private static final String PROPERTY_TYPE_NUMBER = "Number";
    private static final String PROPERTY_TYPE_DCR = "DCR";
    private static final String EDITOR_TYPE_SIMPLE_TEXT = "SIMPLE_TEXT_EDITOR";
    private static final String EDITOR_TYPE_RICH_TEXT = "RICH_TEXT_EDITOR";
    private static final String EDITOR_TYPE_DCR = "DCR_EDITOR";
    private static final String EDITOR_TYPE_LIGHTWEIGHT = "LIGHTWEIGHT_EDITOR";

    /**
     * The request submits property values under brace-wrapped IDs, and the form reads them under
     * bracket-wrapped IDs; setPropertyId copies from the first spelling to the second. For
     * example, a value posted as "$PROPERTY_ID{title}" ends up under "$PROPERTY_ID[title]".
     */
    public static final String REQUEST_PROP_ID_PREFIX = "$PROPERTY_ID{";
    public static final String REQUEST_PROP_ID_SUFFIX = "}";
    public static final String PROP_ID_PREFIX = "$PROPERTY_ID[";
    public static final String PROP_ID_SUFFIX = "]";

    /**
     * A single shared JsonConfig that limits the fields getPropertyAsJson serializes to the six
     * names allowed in the static block. It is filled once at class load and only read afterwards.
     */
    protected static final JsonConfig JSON_CONFIG_PROPERTY = new JsonConfig();

    /**
     * The field carries the same name as its type, so every SmartSummaryService.getPagesForAsset
     * or copyTemplateToBranch call in this class goes through this injected instance.
     */
    @Autowired
    private SmartSummaryService SmartSummaryService;

    static {
        // Allow-list for property serialization: only type, ID, name, min, max and mask reach the
        // client.
        JSON_CONFIG_PROPERTY.allow("type");
        JSON_CONFIG_PROPERTY.allow("ID");
        JSON_CONFIG_PROPERTY.allow("name");
        JSON_CONFIG_PROPERTY.allow("min");
        JSON_CONFIG_PROPERTY.allow("max");
        JSON_CONFIG_PROPERTY.allow("mask");
    }

    /**
     * Selects the appearance properties associated with a component, site, and page VPath. Determines the skin file
     * names associated with a component based on a site VPath.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/styleForm")
    private String styleForm(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {

        // messages is local to each request, so errors collected here never reach another
        // request.
        HashMap<String, String> messages = new HashMap<String, String>();
        // setForm copies the raw parameter map into the form. It must run before any getter below
        // reads the vpath, site vpath, component ID, variant or selected skin.
        propertiesForm.setForm(request.getParameterMap());

        // Every business object used below comes from this per-request context, which is tied to
        // this request and response.
        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

        // postProcessedList and availablePages start as empty lists, and the catch block resets
        // them, so the JSP always receives a list even when the lookups fail.
        BeanList postProcessedList = new BeanList();
        BeanList styleProperties = null;
        BeanList skinNames = null;
        BeanList availablePages = new BeanList();
        BusinessComponentProperties propertiesIfc = null;

        // The flag is true only when the form's external app equals this literal. It selects the
        // overloads of getPage and of the property calls that take the extra boolean.
        boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());
        try {
            // The three-argument lookup also uses the site vpath. A BusinessException thrown here
            // skips every step in the try block and falls through to the selectError handling.
            Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(),
                    propertiesForm.getSiteVpath(), isEstudio);

            propertiesIfc = lsContext.getBusinessComponentProperties();

            // The optimization flag is looked up by site vpath here, whereas dataForm passes the
            // Site object.
            boolean isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled(propertiesForm.getSiteVpath());

            // The CsFileDal is built over the area vpath derived from the site vpath and is paired
            // with the context's CSClient. The business layer reads the style properties through
            // it.
            styleProperties = propertiesIfc.getStyleProperties(propertiesForm,
                    new CsFileDal(VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                            lsContext.getCSClient()), isEstudio);
            // skinNames may come back null; that case is handled after the try block, together
            // with the failure case.
            skinNames = propertiesIfc.getComponentSkinNames(propertiesForm, isEstudio);
            if (isOptimostEnabled) {
                // When optimization is on, optimizable properties are wrapped into OptimizedGroup
                // entries. The raw list is kept only when the form is both a component preview and
                // a template.
                postProcessedList = ((propertiesForm.getIsComponentPreview()) && (propertiesForm.getIsTemplate())) ?
                        styleProperties : setupOptimizedSections(styleProperties);

            } else {
                postProcessedList = styleProperties;
            }

            // The JSP receives "true" or "false" depending on whether the component with this ID
            // belongs to the page's template.
            request.setAttribute("isTemplateComponent", Boolean.toString
                    (page.isTemplateComponent(propertiesForm.getID())));
            request.setAttribute(BEAN_IS_OPTIMOST_ENABLED, Boolean.toString(isOptimostEnabled));
            // Tells the JSP which accessor to call on each bean to reach its child properties; it
            // matches the list shape chosen above.
            request.setAttribute("propertyGetter", (isOptimostEnabled ?
                    "propertiesAsOptimizedGroup" : "properties"));

            // The site's page links are queried only when some property, or a property nested in a
            // group, is of type PageLink or LiveSitePage. Otherwise availablePages stays empty.
            if (hasPageLinkDatum(postProcessedList)) {
                availablePages = lsContext.getBusinessSite().getPageLinksByQuery(page.getSiteVPath());
            }
        } catch (BusinessException e) {
            // On failure the stack trace is kept for display, and the properties and page lists
            // are reset to empty so the form renders with only the selectError message.
            setStackTrace(request, e);

            messages.put("selectError", MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SELECT);

            availablePages = new BeanList();
            postProcessedList = new BeanList();
        }

        // Makes the rendered form post back to saveStyle and marks its properties as component
        // (appearance) properties.
        propertiesForm.setMethod(METHOD_SAVE_STYLE);
        propertiesForm.setTypeOfProperties(BEAN_PROPERTIES);

        // If the skin belongs to a workarea which was shared with the selected component, then the select element
        // will fail unless we can get to the page and the associated component
        Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), isEstudio);
        // The site and component come from the two-argument page lookup just above. They supply
        // the lock state, display name, URL prefix and skin data used in the rest of this method.
        Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
        PageComponent component = page.getComponent(propertiesForm.getID());

        // The form's locked flag mirrors the component's stored appearance lock, so the dialog
        // opens showing the current state.
        propertiesForm.setLocked(component.isPropertiesLocked());
        // listError is raised when skinNames is null, or when it is empty and the component has no
        // selected skin path. An empty list paired with an existing skin path is accepted without
        // a message.
        if ((null == skinNames)
                || ((0 == skinNames.getLength()) && StringUtils.isEmpty(component.getSelectedStylesheet().getSkinPath()))) {
            messages.put("listError", MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SKIN_NAMES);
            skinNames = new BeanList();
        }

        // All three permissions are checked against the page vpath: locking appearance properties,
        // editing them, and running design experiments.
        boolean canLockProperties = lsContext.isPermitted("iw.cmd.livesite.component.properties.lock",
                propertiesForm.getVpath());
        boolean canEditProperties = lsContext.isPermitted("iw.cmd.livesite.component.properties.edit",
                propertiesForm.getVpath());
        boolean canEditOptimizedProperties = lsContext.isPermitted(
                "iw.cmd.livesite.design.experiment",
                propertiesForm.getVpath());
        // Appearance properties are read-only when they are locked or when the user lacks edit
        // permission; holding lock permission does not lift this flag here.
        boolean isReadOnly = component.isPropertiesLocked() || !canEditProperties;

        request.setAttribute(BEAN_CAN_LOCK_PROPERTIES, Boolean.toString(canLockProperties));
        request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
        request.setAttribute(BEAN_CAN_EDIT_PROPERTIES, Boolean.toString(canEditProperties));
        // This attribute is stored as a Boolean object, unlike the neighbouring flags, which are
        // stored as strings.
        request.setAttribute("hasCanOptimizePermission", canEditOptimizedProperties);

        request.setAttribute("componentName", component.getDisplayName());
        request.setAttribute("Header", getMessage(request,
                MESSAGE_RESOURCE_STYLE_PROPERTIES_HEADER));
        request.setAttribute(BEAN_PROPERTIES, postProcessedList);

        // Filter out the DCT (IW_COMP_SKIN_FILE_WRAPPER) from the skin names offered to the user
        BeanList updatedSkinNames = new BeanList(skinNames);
        // The loop walks the original skinNames while entries are removed from updatedSkinNames, a
        // list built from it. The cast assumes every skin entry is a LabelValueBean.
        for (Object skinName : skinNames) {
            LabelValueBean skinNameBean = (LabelValueBean) skinName;
            if (skinNameBean.getLabel().equals("IW_COMP_SKIN_FILE_WRAPPER")) {
                updatedSkinNames.remove(skinName);
            }
        }
        // Browse mode is on unless the selected skin is the default empty skin literal. The
        // dynamic DCR branch below may override this.
        propertiesForm.setIsBrowseSelected(!"Default Empty Skin".equals(propertiesForm.getSelectedSkin()));
        request.setAttribute(BEAN_SKIN_NAMES, updatedSkinNames);
        request.setAttribute(BEAN_AVAILABLE_PAGES, availablePages);
        request.setAttribute(BEAN_SITE_VPATH, page.getSiteVPath());
        request.setAttribute(BEAN_IS_TEST_BRANCH,
                Boolean.toString(VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));

        request.setAttribute("urlPrefix", VPathHelper.getInstance().getURLPrefix(site));


        // The summary is fetched for the requested variant. A non-empty value turns skin selection
        // on; otherwise selection is on only when the component vpath is a DCR.
        SummaryProperty summaryProperty = component.fetchSummaryElement(propertiesForm.getVariantId());

        // Skin file selection is enabled when a summary is set, otherwise only for DCR components
        if (summaryProperty != null && !StringUtils.isEmpty(summaryProperty.getValue())) {
            request.setAttribute(BEAN_SKIN_SELECTION_ENABLED, true);
        } else {
            request.setAttribute(BEAN_SKIN_SELECTION_ENABLED, VPathHelper.getInstance().isDCR(component.getVPath()));
        }

        //Setting the model if the component is of type dynamic DCR components
        request.setAttribute(BEAN_IS_DYNAMIC_DCR, false);
        // Dynamic DCR components always allow skin selection, use the embedded skin type, and have
        // their skin list rebuilt from the presentation templates of the page's allowed content
        // type.
        if (VPathHelper.getInstance().isDynamiDcrComponent(component.getVPath())) {
            request.setAttribute(BEAN_IS_DYNAMIC_DCR, true);
            request.setAttribute(BEAN_SKIN_SELECTION_ENABLED, true);
            String categoryType = page.getProperties().getAllowedContentType();
            // This call replaces the BEAN_SKIN_NAMES attribute set above with presentation
            // template names, so for dynamic DCR components the JSP sees templates rather than
            // ordinary skin files.
            setPageTemplatesToRequest(categoryType, request, lsContext.getCSClient(), propertiesForm.getVpath());
            propertiesForm.setSelectedSkinType(SkinType.EMBEDDED.toString());
            try {
                //if none is selected no need to check if it's valid.
                if ((categoryType != null && !"".equals(categoryType)) && !component.getSelectedSkin().equals("Default Empty Skin")) {
                    TemplateManager tempManger = TemplateManagerFactory.templateManager(lsContext.getCSClient());
                    // Browse mode is turned on when the selected skin is not a valid presentation
                    // template for that category and type, meaning it must have been chosen from
                    // the file system.
                    propertiesForm.setIsBrowseSelected(
                            !tempManger.isPTValid(categoryType.substring(0, categoryType.indexOf("/"))
                                    , categoryType.substring(categoryType.indexOf("/") + 1), component.getSelectedSkin()));

                    //populate the rendering egine if the skinpath is present
                    propertiesForm.setSelectedDcrSkinPathRenderingEngine(component.getSelectedStylesheet().getSkinRenderingEngine());
                }
            } catch (Exception e) {
                // Any failure in the validity check is only logged as a warning. The form keeps
                // the browse flag and skin type already set.
                mLogger.warn(e);
            }
        }
        // The JSP receives the rendering engine map after any entry under a null key has been
        // removed, so no blank engine appears in the list.
        Map renderingEngine = RenderingEngine.getRenderingEngines();
        renderingEngine.remove(null);
        request.setAttribute(BEAN_RENDERING_ENGINES, renderingEngine);
        // Messages are saved only when some check added an error; the JSP shows them next to the
        // form.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        // The same form JSP serves both styleForm and dataForm; the method and typeOfProperties
        // stored on the form tell them apart.
        return "/Component/Properties/" + TARGET_FORM_JSP;
    }

    /**
     * Sets the appearance properties associated with a component, site, and page VPath.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/saveStyle")
    public String saveStyle(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // The response body is JSON, but it is sent as UTF-8 plain text.
        response.setContentType("text/plain; charset=UTF-8");
        HashMap<String, String> messages = new HashMap<String, String>();
        propertiesForm.setForm(request.getParameterMap());

        // Values posted under the brace-wrapped IDs must be copied to the bracket-wrapped keys
        // before saveStyleProperties reads the form.
        setPropertyId(propertiesForm, propertiesForm.getForm());
        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Saving appearance data for component " + propertiesForm.getID()
                    + " and variant [" + propertiesForm.getVariantId() + "]");
        }


        // stackTrace stays empty unless a save fails while the form is in component preview mode.
        String stackTrace = "";
        boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());

        // messages is still empty at this point, so the save always runs; the check keeps the same
        // shape as the other handlers.
        if (messages.isEmpty()) {
            try {
                BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();

                // The dynamic DCR fields are copied onto the form only when the request parameter
                // is exactly "true". Otherwise the form keeps whatever the binding gave it.
                if (Boolean.TRUE.toString().equals(request.getParameter("isDynamicDcrComponent"))) {
                    propertiesForm.setIsDynamicDCRComponent(true);
                    propertiesForm.setIsBrowseSelected(Boolean.parseBoolean(request.getParameter("isBrowseSelected")));
                    propertiesForm.setPresentaionTemplatePaths(request.getParameter("presentationTemplatePaths"));
                }

                propertiesIfc.saveStyleProperties(propertiesForm,
                        new CsFileDal(VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                                lsContext.getCSClient()), isEstudio);

            } catch (BusinessException e) {

                // The full stack trace is returned to the client only for component previews; in
                // every other case the client receives just the message.
                if (propertiesForm.getIsComponentPreview()) {
                    stackTrace = ExceptionUtils.getStackTrace(e);
                }

                mLogger.error("An error occurred while saving component style.", e);

                messages.put("updateError", MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE);
            }
        }

        // Send response
        if (!messages.isEmpty()) {
            // Whatever key was collected, the client receives the resolved style-update error
            // text, plus the stack trace when one was captured.
            String msg = getMessage(request, MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE);
            return ajaxResponse(getErrorJson(msg, stackTrace), response);
        }

        // On success the client receives the page's undo/redo data model, so it can refresh its
        // undo and redo state after the save.
        Map responseMap = new HashMap();
        responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(propertiesForm.getVpath()));
        return ajaxResponse(JsonUtils.toJson(responseMap), response);
    }

    /* --- Data property methods --- */

    /**
     * Selects the data properties associated with a component, site, and page VPath.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/dataForm")
    private String dataForm(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                            HttpServletRequest request,
                            HttpServletResponse response) throws IOException,
            ServletException {

        HashMap<String, String> messages = new HashMap<String, String>();

        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);
        // The context is created before setForm here, which is harmless because nothing between
        // the two calls reads the form.
        propertiesForm.setForm(request.getParameterMap());

        BeanList dataProperties = null;
        BeanList availablePages = new BeanList();

        boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());

        try {
            Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(),
                    propertiesForm.getSiteVpath(), isEstudio);

            BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
            BusinessSite siteIfc = lsContext.getBusinessSite();
            Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());

            // The optimization flag is looked up from the Site object fetched just above.
            boolean isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled(site);

            request.setAttribute("isTemplateComponent", Boolean.toString
                    (page.isTemplateComponent(propertiesForm.getID())));

            PageComponent component = page.getComponent(propertiesForm.getID());

            // Lookup single property if this is an in-context edit, otherwise process in the normal way
            if (propertiesForm.getIsInContextEdit()) {

                // In-context edit takes a comma-separated ID list, so "title,body" makes two
                // lookups. Each ID is tried first as a root property and then as any property of
                // the component data.
                String propertyIDList = propertiesForm.getPropertyIdList();
                StringTokenizer propertyIdTokens = new StringTokenizer(propertyIDList, ",");
                dataProperties = new BeanList();

                while (propertyIdTokens.hasMoreElements()) {
                    String eachPropertyID = (String) propertyIdTokens.nextElement();

                    BaseProperty property = component.getData().getRootProperty(eachPropertyID);

                    if (property == null) {
                        property = component.getData().getProperty(eachPropertyID);
                    }

                    // A single unknown ID ends the whole request with "done" and the unknown-ID
                    // text as SuccessMessage. None of the attributes below are set, and the
                    // messages map is not saved.
                    if (property == null) {
                        request.setAttribute("SuccessMessage",
                                getMessage(request, MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID));
                        return TARGET_DONE;
                    }

                    dataProperties.add(property);
                }
            } else {

                dataProperties = propertiesIfc.getDataProperties(propertiesForm,
                        new CsFileDal(VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                                lsContext.getCSClient()), isEstudio);
            }

            // The list is passed through its raw List type because setupOptimizedSections takes a
            // List and indexes it by position.
            List beanList = dataProperties;

            BeanList postProcessedList;
            if (isOptimostEnabled) {
                // This follows the same rule as styleForm: optimizable properties are wrapped in
                // groups, except for the template preview case.
                postProcessedList = ((propertiesForm.getIsComponentPreview()) && (propertiesForm.getIsTemplate())) ?
                        dataProperties : setupOptimizedSections(beanList);
            } else {
                postProcessedList = dataProperties;
            }

            if (hasPageLinkDatum(postProcessedList)) {
                availablePages = siteIfc.getPageLinksByQuery(page.getSiteVPath());
            }

            // The form's locked flag mirrors the component's data lock, not its appearance lock.
            propertiesForm.setLocked(component.getIsDataLocked());

            boolean canLockProperties = lsContext.isPermitted("iw.cmd.livesite.component.data.lock",
                    propertiesForm.getVpath());
            boolean canEditProperties = lsContext.isPermitted("iw.cmd.livesite.component.data.edit",
                    propertiesForm.getVpath());
            boolean canEditOptimizedProperties = lsContext.isPermitted(
                    "iw.cmd.livesite.design.experiment",
                    propertiesForm.getVpath());
            // Data is read-only when it is locked or the user lacks data edit permission; lock
            // permission alone does not lift it.
            boolean isReadOnly = component.getIsDataLocked() || !canEditProperties;

            //combine css and set it to request
            LivesiteControllerHelper.setCombinedCSS(site, page, request);

            // Check if a summary is set on the component
            request.setAttribute(BEAN_HAS_SUMMARY_SET, Boolean.FALSE.toString());
            // The summary counts as set only if the "Summary" property is a SummaryProperty with a
            // non-empty value. Any other value leaves the attribute at "false".
            Object summaryProperty = component.getData().getProperty("Summary");
            if (summaryProperty != null && summaryProperty instanceof SummaryProperty) {
                String summaryVPath = ((SummaryProperty) summaryProperty).getValue();
                if (!StringUtils.isEmpty(summaryVPath)) {
                    request.setAttribute(BEAN_HAS_SUMMARY_SET, Boolean.toString(true));
                }
            }


            request.setAttribute(BEAN_CAN_LOCK_PROPERTIES, Boolean.toString(canLockProperties));
            request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
            request.setAttribute(BEAN_CAN_EDIT_PROPERTIES, Boolean.toString(canEditProperties));
            request.setAttribute("componentName", component.getDisplayName());
            request.setAttribute(BEAN_PROPERTIES, postProcessedList);

            request.setAttribute(BEAN_AVAILABLE_PAGES, availablePages);
            request.setAttribute(BEAN_SITE_VPATH, page.getSiteVPath());
            request.setAttribute(BEAN_PAGE_VPATH, page.getVPath());
            request.setAttribute(BEAN_IS_TEST_BRANCH,
                    Boolean.toString(VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));
            request.setAttribute("urlPrefix",
                    VPathHelper.getInstance().getURLPrefix(site));
            request.setAttribute("hasCanOptimizePermission", canEditOptimizedProperties);
            request.setAttribute(BEAN_IS_OPTIMOST_ENABLED, Boolean.toString(isOptimostEnabled));
            request.setAttribute("propertyGetter", (isOptimostEnabled ?
                    "propertiesAsOptimizedGroup" : "properties"));

            // Makes the rendered form post back to saveData. The typeOfProperties value is a
            // literal here, not BEAN_PROPERTIES as in styleForm.
            propertiesForm.setMethod(METHOD_SAVE_DATA);
            propertiesForm.setTypeOfProperties("dataProperties");
        } catch (BusinessException e) {
            // On failure the stack trace is kept and dataProperties becomes an empty list, so the
            // check below adds noPropertiesAvailable as well and both messages are shown.
            setStackTrace(request, e);

            messages.put("selectError", MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT);

            dataProperties = new BeanList();
        }

        // An empty result is reported even when loading succeeded, for example when a component
        // has no data properties at all.
        if ((dataProperties == null) || (dataProperties.getLength() == 0)) {
            messages.put("noPropertiesAvailable", MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_NONE_AVAILABLE);
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        // The header is set outside the try block, so it is present on both the success and the
        // error path.
        request.setAttribute("Header", getMessage(request,
                MESSAGE_RESOURCE_DATA_PROPERTIES_HEADER));

        return "/Component/Properties/" + TARGET_FORM_JSP;
    }

    /**
     * Determines whether or not any properties in a list contain page link data.
     *
     * @param properties The property list.
     * @return True if the value represents a page link datum, false otherwise.
     */
    protected boolean hasPageLinkDatum(BeanList properties) {

        // This variable never changes. Each match returns true immediately, so reaching the end
        // means no page-link property was found.
        boolean hasPageLink = false;

        for (Object bean : properties) {

            // Beans that are not BaseProperty are logged and skipped rather than failing the scan.
            if ((bean instanceof BaseProperty)) {
                BaseProperty property = (BaseProperty) bean;

                // A property counts as a page link when its type string is PageLink or
                // LiveSitePage.
                if ("PageLink".equals(property.getType())
                        || "LiveSitePage".equals(property.getType())) {
                    return true;
                } else if ("Group".equals(property.getType())
                        || "OptimizedGroup".equals(property.getType())) {
                    // The group's type string chooses the cast: Group to PropertyGroup,
                    // OptimizedGroup to OptimizedGroup. The cast relies on the type string
                    // matching the class.
                    List<BaseProperty> propertyList = null;
                    if ("Group".equals(property.getType())) {
                        PropertyGroup group = (PropertyGroup) property;
                        propertyList = group.getProperties();
                    } else {
                        OptimizedGroup opGroup = (OptimizedGroup) property;
                        propertyList = opGroup.getProperties();
                    }
                    // Nested groups are scanned by the recursive list variant, so a page link at
                    // any depth makes the whole list count.
                    if (hasPageLinkDatumInList(propertyList)) {
                        return true;
                    }
                }

            } else {
                mLogger.warn("hasPageLinkDatum: bean list contains non-property bean " + bean);
            }
        }

        return hasPageLink;
    }

    /**
     * Determines whether or not any properties in a list contain page link data.
     *
     * @param properties The property list.
     * @return True if the value represents a page link datum, false otherwise.
     */
    protected boolean hasPageLinkDatumInList(List<BaseProperty> properties) {

        // As above, this stays false, and true is returned at the first match.
        boolean hasPageLink = false;

        // The recursion depth follows the group nesting, so groups within groups are searched to
        // their leaves.
        for (BaseProperty property : properties) {
            if ("PageLink".equals(property.getType())
                    || "LiveSitePage".equals(property.getType())) {
                return true;
            } else if ("Group".equals(property.getType())
                    || "OptimizedGroup".equals(property.getType())) {
                List<BaseProperty> propertyList = null;
                if ("Group".equals(property.getType())) {
                    PropertyGroup group = (PropertyGroup) property;
                    propertyList = group.getProperties();
                } else {
                    OptimizedGroup opGroup = (OptimizedGroup) property;
                    propertyList = opGroup.getProperties();
                }
                // The scan stops at the first nested hit; sibling properties after a match are
                // never examined.
                if (hasPageLinkDatumInList(propertyList)) {
                    return true;
                }
            }
        }

        return hasPageLink;
    }

    /**
     * Sets the data properties associated with a component, site, and page VPath.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/saveData")
    public String saveData(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                           HttpServletRequest request,
                           HttpServletResponse response) throws IOException,
            ServletException, Exception {

        response.setContentType("text/plain; charset=UTF-8");
        HashMap<String, String> messages = new HashMap<String, String>();

        // convertMapIds rewrites the parameter keys before binding, and its result replaces the
        // empty map created on the line above.
        Map<String, String> requestParamMap = new HashMap<String, String>();
        requestParamMap = propertiesForm.convertMapIds(request.getParameterMap());
        propertiesForm.setForm(requestParamMap);

        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

        boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());

        // Sent back as the string "true" or "false", telling the client whether this save toggles
        // the data lock.
        String hasLockChanged = new String();

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Saving content data for component " + propertiesForm.getID()
                    + " and variant [" + propertiesForm.getVariantId() + "]");
        }

        // The page is loaded before saving so the stored lock state can be compared with the
        // submitted one. For example, stored unlocked plus a submitted locked flag gives "true".
        Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), isEstudio);
        PageComponent component = page.getComponent(propertiesForm.getID());

        if (propertiesForm.isLocked() != component.getIsDataLocked()) {
            hasLockChanged = "true";
        } else {
            hasLockChanged = "false";
        }

        String stackTrace = "";
        // Unlike saveStyle, this catch takes any Exception, so every save failure becomes an
        // updateError response.
        if (messages.isEmpty()) {
            try {
                BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();

                propertiesIfc.saveDataProperties(propertiesForm,
                        new CsFileDal(VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                                lsContext.getCSClient()), isEstudio);
            } catch (Exception e) {
                if (propertiesForm.getIsComponentPreview()) {
                    stackTrace = ExceptionUtils.getStackTrace(e);
                }

                mLogger.error("An error occurred while saving component data.", e);

                messages.put("updateError", MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE);
            }
        }

        // Send response
        if (!messages.isEmpty()) {
            // The client receives the resolved data-update error text and, in preview mode only,
            // the stack trace.
            String msg = getMessage(request, MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE);
            return ajaxResponse(getErrorJson(msg, stackTrace), response);
        }
        Map responseMap = new HashMap();
        responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(propertiesForm.getVpath()));
        // The success JSON carries both the undo/redo model and the lock-change flag.
        responseMap.put("hasLockChanged", hasLockChanged);
        return ajaxResponse(JsonUtils.toJson(responseMap), response);
    }

    /**
     * Selects the set of visible dependent properties based on the current value of the first.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/refreshDependentProperties")
    public String refreshDependentProperties(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response) throws IOException,
            ServletException {

        // The parameters are bound and brace-wrapped IDs copied to bracket keys before the
        // dependent properties are computed from the current values.
        propertiesForm.setForm(request.getParameterMap());

        setPropertyId(propertiesForm, propertiesForm.getForm());

        HashMap<String, String> messages = new HashMap<String, String>();

        BeanList dependentProperties = null;

        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

        if (messages.isEmpty()) {
            try {
                BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();

                // Unlike the other loaders, this call takes no external-app flag; it works only
                // from the form's values and the area's CsFileDal.
                dependentProperties = propertiesIfc.getDependentProperties(propertiesForm,
                        new CsFileDal(VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                                lsContext.getCSClient()));
            } catch (BusinessException e) {
                setStackTrace(request, e);

                messages.put("updateError", MESSAGE_RESOURCE_ERROR_REFRESH_DEPENDENT_PROPERTIES);
            }
        }

        // On error the properties attribute is not set, so the JSP sees only the saved message.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        } else {
            request.setAttribute(BEAN_PROPERTIES, dependentProperties);
        }

        // This returns the partial view that redraws only the dependent property section.
        return "/Component/Properties/" + TARGET_REFRESH_DEPENDENT_PROPERTIES_JSP;
    }

    /**
     * Builds a set of tabs for a property form.
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return The name of the JSP.
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching to a JSP.
     */
    @RequestMapping(value = "/propertyTabs")
    public String propertyTabs(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                               HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {

        HashMap<String, String> messages = new HashMap<String, String>();
        propertiesForm.setForm(request.getParameterMap());
        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);
        try {
            Page page = null;
            // The external app gets the three-argument lookup with true; every other caller uses
            // the two-argument overload with the site vpath.
            if ("Estudio".equals(propertiesForm.getExternalApp())) {
                page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(),
                        propertiesForm.getSiteVpath(), true);
            } else {
                page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), propertiesForm.getSiteVpath());
            }
            // Dynamic DCR components open on the appearance tab by default, because their data is
            // chosen through the skin.
            if (null != page.getComponent(propertiesForm.getID())) {
                boolean isDynamicDCRComponent = VPathHelper.getInstance().isDynamiDcrComponent(
                        page.getComponent(propertiesForm.getID()).getVPath());
                request.setAttribute(BEAN_IS_DYNAMIC_DCR, isDynamicDCRComponent);
                if (isDynamicDCRComponent) {
                    propertiesForm.setDefaultTab("appearance");
                }
            }

            // Check if a page variant with the id exists. If not, add an error message
            String variantID = propertiesForm.getVariantId();

            // The variant is checked only when an ID is given. A missing variant is logged and
            // adds an error, but the tabs are still built.
            if (StringUtils.isNotEmpty(variantID)) {
                PageVariant pageVariant = page.getPageVariant(variantID);
                if (pageVariant == null) {
                    mLogger.error(" page variant with id not found " + variantID);
                    messages.put("pageVariantError", MESSAGE_RESOURCE_PAGE_VARIANT_ERROR);
                } else {
                    request.setAttribute("pageVariantName", pageVariant.getName());
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("set BEAN_PAGE_VARIANT_NAME pageVariantName to " + pageVariant.getName());
                    }
                }
            }

            request.setAttribute("isTemplateComponent", Boolean.toString
                    (page.isTemplateComponent(propertiesForm.getID())));
            PageComponent component = page.getComponent(propertiesForm.getID());
            // A missing component saves its error and returns at once, so the tab flags below are
            // never set.
            if (component == null) {
                messages.put("selectError", MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT);
                saveMessages(request, messages);
                return "/Component/Properties/" + TARGET_TABS_JSP;
            }
            // The component counts as totally locked only when its data, appearance and container
            // properties are all locked.
            boolean isComponentTotallyLocked = (component.getIsDataLocked()
                    && component.isPropertiesLocked()
                    && component.isContainerPropertiesLocked());

            // This starts as read-only when the component is totally locked or the user holds none
            // of the three edit permissions.
            boolean isReadOnly = (isComponentTotallyLocked
                    || !(lsContext.isPermitted("iw.cmd.livesite.component.properties.edit", propertiesForm.getVpath())
                    || lsContext.isPermitted("iw.cmd.livesite.component.data.edit", propertiesForm.getVpath())
                    || lsContext.isPermitted("iw.cmd.livesite.component.container.edit", propertiesForm.getVpath())));

            // Any of the three lock permissions clears read-only again, so a user allowed to
            // unlock still gets an editable dialog. For example, all locked plus data lock
            // permission gives false.
            isReadOnly = isReadOnly
                    && !(lsContext.isPermitted("iw.cmd.livesite.component.properties.lock", propertiesForm.getVpath())
                    || lsContext.isPermitted("iw.cmd.livesite.component.data.lock", propertiesForm.getVpath())
                    || lsContext.isPermitted("iw.cmd.livesite.component.container.lock", propertiesForm.getVpath()));

            // The component is a module component only when the page has a module whose init
            // component ID equals this component's ID.
            boolean isModuleComponent = (page.getModule() != null)
                    && page.getModule().getInitComponentId().equals(component.getId());

            request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
            request.setAttribute("componentName", component.getDisplayName());
            request.setAttribute("componentVpath", component.getVPath());
            request.setAttribute(BEAN_IS_MODULE_COMPONENT, isModuleComponent);
            // The header text depends on whether the component is a module component.
            request.setAttribute("Header",
                    getMessage(request, isModuleComponent
                        ? MESSAGE_RESOURCE_MODULE_PROPERTIES_HEADER
                        : MESSAGE_RESOURCE_PROPERTIES_HEADER));
            // The dynamic DCR flag is set again from the fetched component, with the same value
            // computed above when the component exists.
            request.setAttribute(BEAN_IS_DYNAMIC_DCR, VPathHelper.getInstance().isDynamiDcrComponent(component.getVPath()));

        } catch (BusinessException e) {
            // The stack trace is kept and selectError is added; the messages are saved once,
            // below.
            setStackTrace(request, e);

            messages.put("selectError", MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT);

        }

        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return "/Component/Properties/" + TARGET_TABS_JSP;
    }

    /**
     * Each optimizable, non-replicatable property that is not already an OptimizedGroup is wrapped
     * in a new OptimizedGroup, and every other entry is copied unchanged. The order is kept, and
     * each entry must be a BaseProperty.
     */
    private BeanList setupOptimizedSections(List beanList) {
        BeanList postProcessedList = new BeanList();
        for (int i = 0; i < beanList.size(); i++) {
            BaseProperty property = (BaseProperty) beanList.get(i);
            if (!property.getType().equals("OptimizedGroup") && property.isOptimizable()
                    && !property.isReplicatable()) {
                OptimizedGroup optimizedGroup = new OptimizedGroup(property);
                postProcessedList.add(optimizedGroup);
            } else {
                postProcessedList.add(property);
            }
        }
        return postProcessedList;
    }



    @RequestMapping(value = "/checkEditPermission")
    public String checkEditPermission(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws IOException,
            ServletException {

        // Answers with XML: an error element carrying the resolved not-permitted message, or an
        // empty success element.
        response.setContentType("text/xml; charset=UTF-8");

        String fileVPath = request.getParameter("checkVPath");

        String msg = "";

        // Edit permission is decided by CommandUtils for the vpath given in the checkVPath
        // parameter.
        if (!CommandUtils.isEditPermissible(request, response, fileVPath)) {
            msg = "<error>\n<message>" + getMessage(request, MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED)
                    + "</message>\n</error>";
        } else {
            msg = "<success/>";
        }

        return ajaxResponse(msg, response);
    }

    /**
     * Checks whether the selected property can be edited in-place
     *
     * @param propertiesForm The incoming form.
     * @param request        The incoming request object.
     * @param response       The outgoing response object.
     * @return Returns the type of editor if the property can be edited in-place
     * @throws IOException      Can be thrown by doing I/O operations.
     * @throws ServletException Can be thrown if there is an exception resolving and/or dispatching.
     */
    @RequestMapping(value = "/isInContextEditable")
    public String isInContextEditable(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws IOException,
            ServletException {


        response.setContentType("text/xml; charset=UTF-8");

        String msg = "";
        // This starts true and turns false at the first ID that matches no property, which also
        // stops the loop.
        boolean isInContextEditable = true;

        try {
            propertiesForm.setForm(request.getParameterMap());
            setPropertyId(propertiesForm, propertiesForm.getForm());

            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

            // This uses the one-argument page lookup, with no site vpath or external-app flag.
            Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath());

            PageComponent component = page.getComponent(propertiesForm.getID());

            String propertyIDList = propertiesForm.getPropertyIdList();
            StringTokenizer propertyIdTokens = new StringTokenizer(propertyIDList, ",");
            // propertyType holds the type of the last property found, which matters only when
            // exactly one property was listed.
            int numOfProperties = 0;
            String propertyType = new String();

            while (propertyIdTokens.hasMoreElements()) {
                String eachPropertyID = (String) propertyIdTokens.nextElement();

                BaseProperty property = component.getData().getRootProperty(eachPropertyID);

                if (property == null) {
                    property = component.getData().getProperty(eachPropertyID);
                }

                // If property is unknown, do not display the in-place editor
                if (property == null) {
                    isInContextEditable = false;
                    break;
                } else {
                    propertyType = property.getType();
                    numOfProperties++;
                }
            }

            if (isInContextEditable) {
                String typeOfEditor = "";
                // Exactly one property picks the editor by its type, so a lone Number gives
                // SIMPLE_TEXT_EDITOR. Two or more, or an empty list with zero properties, give
                // LIGHTWEIGHT_EDITOR.
                if (numOfProperties == 1) {
                    if (PROPERTY_TYPE_STRING.equals(propertyType) || PROPERTY_TYPE_NUMBER.equals(propertyType)) {
                        // Inline single line text editor
                        typeOfEditor = EDITOR_TYPE_SIMPLE_TEXT;
                    } else if (PROPERTY_TYPE_TEXTAREA.equals(propertyType)) {
                        // Rich text editor
                        typeOfEditor = EDITOR_TYPE_RICH_TEXT;
                    } else if (PROPERTY_TYPE_DCR.equals(propertyType)) {
                        // DCR editor
                        typeOfEditor = EDITOR_TYPE_DCR;
                    } else {
                        // Lightweight editor
                        typeOfEditor = EDITOR_TYPE_LIGHTWEIGHT;
                    }
                } else {
                    typeOfEditor = EDITOR_TYPE_LIGHTWEIGHT;
                }
                // A successful answer wraps the editor type in XML for the client to read.
                msg = "<success>\n<typeOfEditor>" + typeOfEditor + "</typeOfEditor>\n</success>";
            } else {
                msg = "<error/>";
            }
        } catch (Exception e) {
            // Any failure, such as a missing page or component, is logged and answered with the
            // empty error element.
            setStackTrace(request, e);

            mLogger.error("An error occurred while validating the property.", e);

            msg = "<error/>";
        }

        return ajaxResponse(msg, response);
    }

    @RequestMapping(value = "/getPropertyJson")
    public String getPropertyAsJson(@ModelAttribute("propertiesForm") ComponentPropertiesForm propertiesForm,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws IOException,
            ServletException {


        // Answers with either the property JSON or the bare string "error".
        response.setContentType("text/plain; charset=UTF-8");

        try {
            propertiesForm.setForm(request.getParameterMap());
            setPropertyId(propertiesForm, propertiesForm.getForm());

            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);

            Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath());

            PageComponent component = page.getComponent(propertiesForm.getID());
            // The property ID comes from a dedicated form field, and it is looked up only with
            // getProperty, with no root-property lookup first.
            String propertyID = propertiesForm.getPropertyIdForJsonRepresentation();

            BaseProperty property = component.getData().getProperty(propertyID);

            if (property != null) {
                // Only the fields allowed in JSON_CONFIG_PROPERTY are serialized, which gives the
                // client the type, ID, name and validation limits.
                return ajaxResponse(JsonUtils.toJson(property, JSON_CONFIG_PROPERTY), response);
            } else {
                return ajaxResponse("error", response);
            }
        } catch (Exception e) {
            setStackTrace(request, e);

            mLogger.error("An error occurred while retrieving validation info.", e);

            // Any exception gives the same "error" answer as an unknown property ID.
            return ajaxResponse("error", response);
        }
    }

    @RequestMapping(value = "/getPagesForAsset")
    public void getPagesForAsset(@RequestParam String sourceVPath,
                                 @RequestParam String currentPage,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);
        Map<String, Object> responseMap = new HashMap<String, Object>();

        try {
            // The service receives sourceVPath exactly as posted, while the response reports the
            // decoded form.
            List<String> pageURLs = SmartSummaryService.getPagesForAsset(lsContext, sourceVPath, currentPage);

            responseMap.put(PAGE_LINKS_JSON_KEY, pageURLs);
            responseMap.put(SOURCE_VPATH_JSON_KEY, VPathEncodeUtil.decode(sourceVPath));
        } catch (SmartSummaryException e) {
            mLogger.error("An error occured while retrieving pages related to the asset: " + sourceVPath, e);
            // The exception's message is used as a resource key and resolved for the client under
            // "error".
            responseMap.put("error", getMessage(request, e.getMessage()));
        }

        // The handler returns void, so the response is written by ajaxResponse and its return
        // value is ignored.
        ajaxResponse(JsonUtils.toJson(responseMap), response);
    }

    @RequestMapping(value = "/copySmartSummaryTemplateToBranch")
    public void copySmartSummaryTemplateToBranch(@RequestParam String areaVPath,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) throws IOException {

        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);
        Map<String, Object> responseMap = new HashMap<String, Object>();

        try {
            // The response reports whether the service copied the template, together with the area
            // vpath it was asked to copy to.
            boolean copied = SmartSummaryService.copyTemplateToBranch(lsContext, areaVPath);

            responseMap.put(COPY_TEMPLATE_TO_BRANCH_SUCCESS, copied);
            responseMap.put(AREAVPATH_JSON_KEY, areaVPath);

        } catch (SmartSummaryException e) {
            mLogger.error("An error occured while copying DCT to workarea: " + areaVPath, e);
            // On failure only the resolved error is sent; the copySuccess and areaVPath keys are
            // absent.
            responseMap.put("error", getMessage(request, e.getMessage()));
        }

        ajaxResponse(JsonUtils.toJson(responseMap), response);
    }

    /**
     * Copies values submitted under request property ids ($PROPERTY_ID{id}) to the matching
     * property ids ($PROPERTY_ID[id]) in the form.
     */
    public void setPropertyId(ComponentPropertiesForm propertiesForm, Hashtable form) throws IOException {
        // Group IDs are processed first and property IDs second; both are handled the same way.
        List<String> ids = new LinkedList<String>();

        ids.addAll(Arrays.asList(propertiesForm.getGroupIDs()));
        ids.addAll(Arrays.asList(propertiesForm.getPropertyIDs()));
        String reqKey = "";
        String positionKey = "";
        String reqPropertyID = "";
        String propertyID = "";
        String repId = "";
        for (String id : ids) {
            // The bracket wrapper is stripped, so "$PROPERTY_ID[title]" becomes "title"; an ID
            // without the wrapper passes through unchanged. Both request and form keys are then
            // rebuilt from that bare ID.
            repId = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
            reqPropertyID = REQUEST_PROP_ID_PREFIX.concat(repId).concat(REQUEST_PROP_ID_SUFFIX);
            propertyID = PROP_ID_PREFIX.concat(repId).concat(PROP_ID_SUFFIX);
            // Position values use the same two ID spellings with a "position:" prefix.
            reqKey = "position:".concat(reqPropertyID);
            positionKey = "position:".concat(propertyID);
            // The font sub-values are copied only when a font colour was submitted. Family, style
            // or size sent without a colour are left under the request keys.
            if (form.get(reqPropertyID.concat(":fontcolor")) != null) {
                setFontDatumValues(reqPropertyID, propertyID, form);
            }
            if (form.get(reqKey) != null) {
                form.put(positionKey, form.get(reqKey));
            }
            // The main value overwrites any existing bracket-key value, because the submitted
            // request value takes precedence.
            if (form.get(reqPropertyID) != null) {
                // Move the value to the property ID field
                form.put(propertyID, form.get(reqPropertyID));
            }
        }
    }

    /**
     * Copies each of the four font sub-values from the request key to the form key, where a value
     * is present; the suffixes are shared by both spellings.
     */
    private void setFontDatumValues(String reqPropertyID, String propertyID, Hashtable form) {
        String fontColor = reqPropertyID.concat(":fontcolor");
        String fontColorKey = propertyID.concat(":fontcolor");
        String fontFamily = reqPropertyID.concat(":fontfamily");
        String fontFamilyKey = propertyID.concat(":fontfamily");
        String fontStyle = reqPropertyID.concat(":fontstyle");
        String fontStyleKey = propertyID.concat(":fontstyle");
        String fontSize = reqPropertyID.concat(":fontsize");
        String fontSizeKey = propertyID.concat(":fontsize");
        if (form.get(fontColor) != null) {
            form.put(fontColorKey, form.get(fontColor));
        }
        if (form.get(fontFamily) != null) {
            form.put(fontFamilyKey, form.get(fontFamily));
        }
        if (form.get(fontStyle) != null) {
            form.put(fontStyleKey, form.get(fontStyle));
        }
        if (form.get(fontSize) != null) {
            form.put(fontSizeKey, form.get(fontSize));
        }
    }

    /**
     * Lists the valid presentation templates in the branch's workarea folder
     * templatedata/<category>/<type>/presentation. It publishes them as skin names, together with
     * a map from each name to that folder path.
     */
    private void setPageTemplatesToRequest(String categoryType, HttpServletRequest request, CSClient csClient,
                                           String vPath) {

        BeanList presentationTemplateList = new BeanList();
        // With no allowed content type, an empty skin list is published and no path map is set.
        if (categoryType == null || "".equals(categoryType)) {
            request.setAttribute(BEAN_SKIN_NAMES, presentationTemplateList);
            return;
        }
        // The category and type are split at the first slash, so "news/article" gives "news" and
        // "article".
        String category = categoryType.substring(0, categoryType.indexOf("/"));
        String type = categoryType.substring(categoryType.indexOf("/") + 1);
        Map presentaionTemplatePathMap = new HashMap();
        // A value such as "news/" leaves the type empty, so an empty list is published.
        if ("".equals(category) || "".equals(type)) {
            request.setAttribute(BEAN_SKIN_NAMES, presentationTemplateList);
            return;
        }
        String branchVPath = VPathHelper.getInstance().getBranchVPath(vPath);
        String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
        // The workarea name is the last segment of the area vpath. For area ".../WORKAREA/wa1" and
        // content type "news/article", the path ends
        // "WORKAREA/wa1/templatedata/news/article/presentation".
        String workareaName = areaVPath.substring(areaVPath.lastIndexOf("/") + 1);
        StringBuilder pathToPresentation = new StringBuilder(branchVPath).append("/WORKAREA/").append(workareaName)
                .append("/").append("templatedata").append("/").append(categoryType).append("/")
                .append("presentation");
        try {
            CSDir presentationFolder = (CSDir) csClient.getFile(
                    new CSVPath(pathToPresentation.toString()));
            // A missing presentation folder also yields an empty list.
            if (presentationFolder == null) {
                request.setAttribute(BEAN_SKIN_NAMES, presentationTemplateList);
                return;
            }
            TemplateManager tempManger = TemplateManagerFactory.templateManager(csClient);
            // Each child is treated as a CSFile, and only names that TemplateManager accepts for
            // this category and type are listed. The map stores the StringBuilder itself as the
            // path value.
            for (CSNode node : presentationFolder.getChildren()) {
                String ptName = ((CSFile) node).getName();
                if (tempManger.isPTValid(category, type, ptName)) {
                    presentationTemplateList.add(new LabelValueBean(ptName, ptName));
                    presentaionTemplatePathMap.put(ptName, pathToPresentation);
                }
            }
            // Both attributes are set only after the loop completes. If an exception occurs, it is
            // printed and neither attribute is changed, so any earlier skin-name attribute
            // remains.
            request.setAttribute(BEAN_SKIN_NAMES, presentationTemplateList);
            request.setAttribute(BEAN_PRESENTATION_TEMPLATE_PATH_MAP, presentaionTemplatePathMap);
        } catch (Exception csException) {
            csException.printStackTrace();
        }
    }

}
