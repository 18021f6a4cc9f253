/*
 * Serves in-context editing of a single page component property. dispatchInContextEdit loads the
 * page and component, checks edit permission, lock state, property existence and property type,
 * then fills request attributes for the edit dispatch view; the form it prepares submits to
 * updateProperty, which saves the value through the properties business component. Each refusal
 * puts a resolved message text in the "SuccessMessage" request attribute and returns the hidden
 * done view instead of the edit view. A BusinessException while loading is saved as a message, and
 * the dispatch view is still returned.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.BasePropertiesController;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;
import com.melvaza.livesite.web.site.form.InContextEditForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller used for in-context editing.
 */
@Controller
@RequestMapping("/site/page/edit/")
public class InContextEditController extends BasePropertiesController {

    // request attribute names
    private static final String BEAN_ICE_FORM = "inContextEditForm";
    /**
     * Request attribute names read by the dispatch view; the DCR attributes are always set, as
     * empty strings when the target is not a DCR.
     */
    private static final String BEAN_AVAILABLE_PAGES = "availablePages";
    private static final String BEAN_DCR_EDIT = "dcrEdit";
    private static final String BEAN_DCR_ITEM_PATH = "dcrItemPath";
    private static final String BEAN_DCR_FULL_VPATH = "dcrFullVpath";

    // method names
    protected static final String METHOD_UPDATE_PROPERTY = "updateProperty";

    // viewport paths
    private static final String TARGET_DONE = "/Site/Page/Edit/EditHidden";

    /**
     * View returned when the edit form can be shown, and also after a load failure caught as
     * BusinessException.
     */
    private static final String TARGET_DISPATCH_IN_CONTEXT_EDIT =
            "/Site/Page/Edit/InContextEditDispatch";

    // message resources
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD =
            "Component.Error.Load";
    /**
     * Message map key, not a resource key, under which load failures are saved.
     */
    private static final String ERROR_IN_CONTEXT_EDIT = "errorInContextEdit";

    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE =
            "ComponentProperties.Data.Error.Save";

    private static final String MESSAGE_RESOURCE_UNSUPPORTED_TYPE =
            "ComponentProperties.InContextEdit.UnsupportedPropertyType";

    private static final String MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID =
            "ComponentProperties.InContextEdit.UnknownPropertyID";

    /**
     * The three no-edit messages are resolved with getMessage and placed directly in
     * "SuccessMessage", not saved through the messages map.
     */
    private static final String MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED =
            "ComponentProperties.Data.NoEdit.NotPermitted";
    private static final String MESSAGE_RESOURCE_NO_EDIT_LOCKED =
            "ComponentProperties.Data.NoEdit.Locked";
    private static final String MESSAGE_RESOURCE_NO_EDIT_LOCKED_CAN_UNLOCK =
            "ComponentProperties.Data.NoEdit.LockedCanUnlock";

    /**
     * Method called when we have to display the in-context edit form.
     *
     * @param inContextEditForm    InContextEditForm.
     * @param request  The servlet request we are processing
     * @param response  A reference to the HttpServletResponse
     * @return forward
     * @throws IOException  If an error occurs while forwarding the request.
     * @throws ServletException If an exception occurred during servlet processing
     */
    @RequestMapping("/dispatchInContextEdit")
    public String dispatchInContextEdit(@ModelAttribute("inContextEditForm") InContextEditForm inContextEditForm,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException {
        HashMap messages = new HashMap();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        inContextEditForm.setMethod(METHOD_UPDATE_PROPERTY); // set which
        // action method
        // to call when
        // this form is
        // sumitted.
        boolean isInContextEditTypeDatum = true;
        // A "vpath" edit type targets a DCR named by propertyID rather than a component datum, so
        // the property lookup below may return null without being an error.
        if (inContextEditForm.getInContextEditType().equals("vpath")) {
            isInContextEditTypeDatum = false;
        }

        String componentID = inContextEditForm.getComponentID();
        boolean isOptimostEnabled = false;
        boolean isDCRTarget = false;
        try {
            Page page = null;
            // Requests from the "Estudio" external app load the page through the two-argument
            // getPage overload, and all other requests use the one-argument overload.
            if("Estudio".equals(inContextEditForm.getExternalApp())){
                page = lsContext.getBusinessPage().getPage(inContextEditForm.getVpath(), true);
            }else{
                page = lsContext.getBusinessPage().getPage(inContextEditForm.getVpath());
            }
            PageComponent component = page.getComponent(componentID);


            // Make sure the user is allowed to edit the component data.
            if (!lsContext.isPermitted("iw.cmd.livesite.component.data.edit",
                                inContextEditForm.getVpath())) {
                request.setAttribute("SuccessMessage", getMessage(
                                request, MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED));
                return TARGET_DONE;
            } else if (component.getIsDataLocked()) {
                // A locked component is always refused here; the message only varies by whether
                // the user holds the lock permission and so could unlock it.
                boolean canLockProperties = lsContext.isPermitted(
                                "iw.cmd.livesite.component.data.lock",
                                inContextEditForm.getVpath());
                String lockedMessage = canLockProperties
                                ? MESSAGE_RESOURCE_NO_EDIT_LOCKED_CAN_UNLOCK
                                : MESSAGE_RESOURCE_NO_EDIT_LOCKED;
                request.setAttribute("SuccessMessage", getMessage(
                                request, lockedMessage));
                return TARGET_DONE;
            }

            // The site is resolved from the page's own vpath and is needed for the Optimost check
            // and the combined CSS.
            Site site =
                    lsContext.getBusinessSite().getCurrentSite(page.getVPath());

            request.setAttribute("isTemplateComponent",
                                 Boolean.toString(
                                         page.isTemplateComponent(componentID)));
            isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled(site);
            String propertyID = inContextEditForm.getPropertyID();
            Property property =
                    component.getData().getProperty(propertyID);

            // An unknown property ID is only an error for datum edits; for vpath edits a null
            // property is expected.
            if (null == property && isInContextEditTypeDatum) {
                request.setAttribute("SuccessMessage", getMessage(
                                request, MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID));
                return TARGET_DONE;
            }
            // Vpath edits are always treated as type "DCR"; datum edits take the property's
            // declared type.
            String type="";
            if (isInContextEditTypeDatum == false) {
                type = "DCR";
            } else {
                type = property.getType();
            }
            // Only Textarea, String, Number and DCR properties can be edited in context; any other
            // type ends at the done view.
            if (!"Textarea".equals(type) && !"String".equals(type) &&
                !"Number".equals(type) && !"DCR".equals(type)) {
                request.setAttribute("SuccessMessage", getMessage(
                                request, MESSAGE_RESOURCE_UNSUPPORTED_TYPE));
                return TARGET_DONE;
            }

            BeanList availablePages = new BeanList();
            // The property null check matters for vpath edits, where no property may exist; page
            // links are queried only for page-link typed properties.
            if (property != null && hasPageLinkDatum(property)) {
                availablePages = lsContext.getBusinessSite().getPageLinksByQuery(page.getSiteVPath());
            }

            boolean isReadOnly =
                    component.getIsDataLocked() && !lsContext.isPermitted(
                                    "iw.cmd.livesite.component.data.lock",
                                    inContextEditForm.getVpath());

            String dcrFullVpath = "";
            String dcrItemPath = "";
            if ("DCR".equals(type)) {
                dcrItemPath = inContextEditForm.getDcrItemPaths();
                isDCRTarget = true;
                // A DCR edit needs item paths from the form; null or empty is reported with the
                // unsupported-type message.
                if (dcrItemPath == null || dcrItemPath.equals("")) {
                    request.setAttribute("SuccessMessage", getMessage(
                                    request,
                                    MESSAGE_RESOURCE_UNSUPPORTED_TYPE));
                    return TARGET_DONE;
                }
                
                // The DCR path is built under the site's area vpath; for example area "/x/y" and
                // DCR value "data/a" give "/x/y/data/a".
                String areaVpath = VPathHelper.getInstance().
                                getAreaVPath(page.getSiteVPath());
                if (isInContextEditTypeDatum == false) {
                    // For vpath edits the property ID itself is the DCR path relative to the area,
                    // while datum edits use the property's stored value.
                    dcrFullVpath = areaVpath + "/" + propertyID;
                } else {
                    dcrFullVpath = areaVpath + "/" +
                                   property.getValue();
                }
                try {
                    // The edit command depends on the UI context: "ccstd" gives
                    // "iw.group.ccstd.edit" and any other value gives "iw.group.ccpro.edit".
                    ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
                    WhichUIContext whichUIContext = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);
                    String whichUI = whichUIContext.getWhichUI().equals("ccstd") ? "ccstd" : "ccpro";
                    String commandID = "iw.group." + whichUI +".edit";

                    // Permission is checked against the DCR's full vpath, separately from the
                    // component data permission checked on the page vpath.
                    if (!lsContext.isPermitted(commandID,
                                               dcrFullVpath)) {
                        request.setAttribute("SuccessMessage", getMessage(
                                        request,
                                        MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED));
                        return TARGET_DONE;
                    }
                } catch (ContextValidationException cve) {
                    // A missing or invalid UI context is saved through the messages map under the
                    // "SuccessMessage" key instead of as a direct attribute.
                    messages.put("SuccessMessage",
                                 MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD);
                    saveMessages(request, messages);
                    return TARGET_DONE;
                }
            }
            
            // Only reached when every check passed, so the view gets the page's combined CSS and
            // all edit attributes together.
            LivesiteControllerHelper.setCombinedCSS(site, page, request);
            request.setAttribute("disableReplication", "true");
            request.setAttribute(BEAN_ICE_FORM, inContextEditForm);
            // Flags are stored as the strings "true" or "false" rather than Boolean objects.
            request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
            request.setAttribute("componentName", component.getDisplayName());
            request.setAttribute(BEAN_AVAILABLE_PAGES, availablePages);
            request.setAttribute("urlPrefix", "");
            // support for DCR or component content
            request.setAttribute(BEAN_DCR_EDIT,
                                 Boolean.toString(isDCRTarget));
            request.setAttribute(BEAN_DCR_ITEM_PATH,
                                 dcrItemPath);
            request.setAttribute(BEAN_DCR_FULL_VPATH,
                                 dcrFullVpath);
            request.setAttribute("isOptimostEnabled",
                                 Boolean.toString(isOptimostEnabled));

        } catch (BusinessException e) {
            // Load failures fall through to the dispatch view with an error message instead of the
            // done view.
            setStackTrace(request, e);
            messages.put(ERROR_IN_CONTEXT_EDIT,
                         MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD);
        }

        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return TARGET_DISPATCH_IN_CONTEXT_EDIT;
    }

    /**
     * True only for "PageLink" or "LiveSitePage" property types, which need the site's page list
     * for choosing a link target; protected so a subclass can widen it.
     */
    protected boolean hasPageLinkDatum(Property property) {
        return ("PageLink".equals(property.getType()) || "LiveSitePage".equals(property.getType()));
    }

     /**
     * Update a property.
     *
     * @param componentPropertiesForm form to format data for business layer.
     * @param request  The servlet request we are processing
     * @param response  The servlet response we are processing
     * @return  forward
     * @throws IOException  If an error occurs while forwarding the request.
     * @throws ServletException If an exception occurred during servlet processing
     */
    @RequestMapping("/updateProperty")
    public String updateProperty(@ModelAttribute("componentPropertiesForm") ComponentPropertiesForm componentPropertiesForm,
                               HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException {

        HashMap messages = new HashMap();
        // The form is filled from the raw request parameter map before saving, in addition to the
        // model attribute binding.
        componentPropertiesForm.setForm(request.getParameterMap());
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        if (messages.isEmpty()) {
            try {
                BusinessComponentProperties propertiesIfc =
                        lsContext.getBusinessComponentProperties();

                // The save runs against a file access object rooted at the area vpath of the
                // form's site vpath and using the context's CS client; the form's in-context flag
                // is passed through.
                propertiesIfc.saveSingleDataProperty(
                                                 componentPropertiesForm,
                                                 new CsFileDal(
                                                         VPathHelper.getInstance().getAreaVPath(componentPropertiesForm.getSiteVpath()),
                                                         lsContext.getCSClient()),
                                                     componentPropertiesForm.getIsInContextEdit());

            } catch (BusinessException e) {
                setStackTrace(request, e);
                // A failed save is reported with the data-properties save error; nothing is rolled
                // back here.
                messages.put("updateError",
                                 MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE);
            }
        }

        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        // The done view is returned whether or not the save succeeded; failures reach it only
        // through saved messages.
        return TARGET_DONE;
    }
}
