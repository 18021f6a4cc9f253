package com.melvaza.livesite.web.site.action;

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
import com.melvaza.livesite.web.BasePropertiesAction;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;
import com.melvaza.livesite.web.site.form.InContextEditForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class used to handled the "in context edit" dialog.
 */
public class InContextEditAction extends BasePropertiesAction
{

    /**
     * The in-context name used to represent the ICE form object.
     */
    private static final String BEAN_ICE_FORM = "iceForm";

    /**
     * in-context bean key under which the available pages collection will be stored
     */
    private static final String BEAN_AVAILABLE_PAGES = "availablePages";

    /**
     * in-context bean key for whether the current is targeted at DCR
     */
    private static final String BEAN_DCR_EDIT = "dcrEdit";

    /**
     * in-context bean key for dcr item path
     */
    private static final String BEAN_DCR_ITEM_PATH = "dcrItemPath";

    /**
     * in-context bean key for dcr item full vpath
     */
    private static final String BEAN_DCR_FULL_VPATH = "dcrFullVpath";

    /**
     * The method name used to update a given property.
     */
    protected static final String METHOD_UPDATE_PROPERTY = "updateProperty";

    /**
     * The target name used to reference the "done" page.
     */
    private static final String TARGET_DONE = "done";


    /**
     * The target name used to reference the in context edit page.
     */
    private static final String TARGET_DISPATCH_IN_CONTEXT_EDIT = "dispatchInContextEdit";

    /**
     * in-context key for error messages when an error occurs during load.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD =
            "Component.Error.Load";

    /**
     * in-context key for error messages when an error occurs during load.
     */
    private static final String ERROR_IN_CONTEXT_EDIT =
            "errorInContextEdit";

    /**
     * Error key for when the update was not possible.
     */
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE =
        "ComponentProperties.Data.Error.Save";

    /**
     * Error key for when the property type cannot be edited in context.
     */
    private static final String MESSAGE_RESOURCE_UNSUPPORTED_TYPE =
        "ComponentProperties.InContextEdit.UnsupportedPropertyType";

    /**
     * Error key for when the property id is not known.
     */
    private static final String MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID =
        "ComponentProperties.InContextEdit.UnknownPropertyID";

    /**
     * Error key when it is not permitted to edit component data.
     */
    private static final String MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED =
            "ComponentProperties.Data.NoEdit.NotPermitted";

    /**
     * Error key for when a component is locked
     */
    private static final String MESSAGE_RESOURCE_NO_EDIT_LOCKED =
            "ComponentProperties.Data.NoEdit.Locked";

    /**
     * Error key for when a component is locked and the user can unlock.
     */
    private static final String MESSAGE_RESOURCE_NO_EDIT_LOCKED_CAN_UNLOCK =
            "ComponentProperties.Data.NoEdit.LockedCanUnlock";


    /**
     * Executes the dispatching details when in context editing of a property was started
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the session details.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     *
     * @return the forward to be used
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward dispatchInContextEdit( ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response )
            throws IOException, ServletException
    {
        // The form must be an InContextEditForm. updateProperty, reached next through the method
        // set below, expects a ComponentPropertiesForm instead.
        InContextEditForm iceForm = (InContextEditForm) form;

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // form messages
        ActionMessages messages = new ActionMessages();

        // move to the update method
        iceForm.setMethod( METHOD_UPDATE_PROPERTY );

        // work out what type of data is going to be used
        boolean isInContextEditTypeDatum = true;
        // Any type other than exactly "vpath" is treated as datum editing. A null type throws
        // NullPointerException here, before the try block, so it is not turned into a load error.
        if ( iceForm.getInContextEditType().equals( "vpath" ))
        {
            isInContextEditTypeDatum = false;
        }

        // work out what the component id to be used is
        String componentID = iceForm.getComponentID();

        // whether optimost is enabled
        boolean isOptimostEnabled = false;

        // process whether to dcr edit
        boolean isDCRTarget = false;

        // Every early return below forwards to done with a SuccessMessage request attribute. Only
        // a BusinessException reaches the catch and the dispatch view.
        try
        {
            // retrieve the page details
            Page page = null;
            
            // Estudio integration
            if ("Estudio".equals(iceForm.getExternalApp())) 
            {
            	// Only the Estudio external app uses the two-argument getPage overload. The
            	// constant-first comparison sends a missing external app to the plain lookup.
            	page = lsContext.getBusinessPage().getPage(iceForm.getVpath(), true);
            }
            else 
            {
            	page = lsContext.getBusinessPage().getPage(iceForm.getVpath());
            }
            
            // retrieve the component from the page
            PageComponent component = page.getComponent(componentID);

            // check it is possible to edit of this component data from this page
            if ( !lsContext.isPermitted(
                     "iw.cmd.livesite.component.data.edit",
                     iceForm.getVpath()) )
            {
                // not permitted.
                request.setAttribute( "SuccessMessage",
                    getMessage( request,
                         MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED ) );

                // just close the window immediately
                return mapping.findForward( TARGET_DONE );
            }

            // check whether the component data is locked
            if ( component.getIsDataLocked() )
            {
                // check whether the user can unlock a locked component
                boolean canLockProperties = lsContext.isPermitted(
                        "iw.cmd.livesite.component.data.lock",
                        iceForm.getVpath() );

                // With the lock permission the user is told they can unlock; otherwise the lock is
                // only reported. The edit permission check runs first, so a user who may not edit
                // gets the not-permitted message even for a locked component.
                String lockedMessage = canLockProperties
                        ? MESSAGE_RESOURCE_NO_EDIT_LOCKED_CAN_UNLOCK
                        : MESSAGE_RESOURCE_NO_EDIT_LOCKED;

                // locked.
                request.setAttribute( "SuccessMessage",
                    getMessage( request, lockedMessage ) );

                // just close the window immediately
                return mapping.findForward( TARGET_DONE );
            }

            // retrieve the site for the given page
            Site site = lsContext.getBusinessSite().getCurrentSite( page.getVPath() );

            // work out whether the component is in a template
            request.setAttribute( "isTemplateComponent",
                    Boolean.toString( page.isTemplateComponent( componentID ) ) );

            // retrieve the Optimost status
            isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled( site );

            // retrieve the associated property
            String propertyID = iceForm.getPropertyID();
            // For vpath editing the property may be null. It is then never dereferenced, because
            // the type is forced to DCR below. For datum editing a null property ends the request
            // just after.
            Property property = component.getData().getProperty( propertyID );

            // check for whether the property is known
            if ( ( null == property ) && isInContextEditTypeDatum )
            {
                // property not known
                request.setAttribute( "SuccessMessage",
                    getMessage( request, MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID ) );

                // just close the window immediately
                return mapping.findForward( TARGET_DONE );
            }

            // check for the type
            String type = "";
            if ( !isInContextEditTypeDatum )
            {
                // vpath editing is always treated as a DCR edit, whatever type the property itself
                // has.
                type = "DCR";
            }
            else
            {
                // property is non-null here because datum editing with no property has already
                // returned above.
                type = property.getType();
            }

            // Only Textarea, String, Number and DCR can be edited in context. Every other type,
            // PageLink included, ends the request with the unsupported-type message.
            if ( (!"Textarea".equals( type ) ) &&
                 (!"String".equals( type )) &&
                 (!"Number".equals( type ) ) &&
                 (!"DCR".equals( type ) ) )
            {
                // property type not supported
                request.setAttribute( "SuccessMessage",
                    getMessage( request, MESSAGE_RESOURCE_UNSUPPORTED_TYPE ) );

                // just close the window immediately
                return mapping.findForward( TARGET_DONE );
            }

            // retrieve the available pages (if required for PageLink)
            BeanList availablePages = new BeanList();

            // The null check matters for vpath editing, where property can be null.
            if ( property != null && hasPageLinkDatum( property ) )
            {
                // retrieve the available pages
                availablePages = lsContext.getBusinessSite().getPageLinksByQuery(
                    page.getSiteVPath());
            }

            // work out if property is to be used in read-only mode
            // read-only is required when no permissions are available
            boolean isReadOnly = component.getIsDataLocked() &&
                !lsContext.isPermitted( "iw.cmd.livesite.component.data.lock",
                                        iceForm.getVpath() );

            // Both DCR values default to empty strings, so the request attributes below are never
            // null for non-DCR edits.
            String dcrFullVpath = "";
            String dcrItemPath = "";
            // in case this is going to trigger a DCR operation
            if ( "DCR".equals(type))
            {

                dcrItemPath = iceForm.getDcrItemPaths();
                //item path is needed
                //if we don't receive any input -> we should halt
                isDCRTarget = true;
                // A missing or empty item path ends the request with the unsupported-type message,
                // not a permission error.
                if(dcrItemPath == null || dcrItemPath.equals("")){
                    request.setAttribute( "SuccessMessage",
                        getMessage( request, MESSAGE_RESOURCE_UNSUPPORTED_TYPE ) );
                    return mapping.findForward( TARGET_DONE );
                }

                // The DCR path is appended to this area vpath. Example: area vpath A and value
                // templatedata/x/y.xml give A/templatedata/x/y.xml.
                String areaVpath = VPathHelper.getInstance().getAreaVPath(page.getSiteVPath());

                // build the full vpath for the item
                // base it on whether a vpath is being used or not
                if ( !isInContextEditTypeDatum )
                {
                    // a vpath has been used.
                    // just add the datum to it
                    dcrFullVpath = areaVpath + "/" + propertyID;
                }
                else
                {
                    // some ICE data has been used.
                    // use that in combination
                    dcrFullVpath = areaVpath + "/" +
                                   property.getValue();
                }

                // work out the edit command for the current UI
                try
                {
                    ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
                    WhichUIContext whichUIContext = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);
                    // Any UI other than ccstd is treated as ccpro, so the command becomes
                    // iw.group.ccstd.edit or iw.group.ccpro.edit.
                    String whichUI = whichUIContext.getWhichUI().equals(
                        "ccstd") ? "ccstd"
                        : "ccpro";

                    // Edit permission is checked on the DCR's full vpath, not on the page vpath
                    // used for the component checks above.
                    String commandID = "iw.group." + whichUI + ".edit";
                    // check whether this user has permissions to edit the given item
                    if(!lsContext.isPermitted( commandID,
                                               dcrFullVpath))
                    {
                        request.setAttribute( "SuccessMessage",
                            getMessage( request, MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED ) );
                        return mapping.findForward( TARGET_DONE );
                    }
                }
                catch ( ContextValidationException cve )
                {
                    messages.add( "SuccessMessage",
                                  new ActionMessage( MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD ) );
                    saveMessages( request, messages );

                    // just use the done forward
                    return mapping.findForward( TARGET_DONE );
                }
            }

            // set combined css and stylesheets
            LivesiteActionHelper.setCombinedCSS(site, page, request);

            // don't replicate if in context editing
            request.setAttribute("disableReplication", "true");

            // add to the current request
            request.setAttribute( BEAN_ICE_FORM, iceForm );
            request.setAttribute( "isReadOnly",
                                  Boolean.toString( isReadOnly ) );
            request.setAttribute( "componentName",
                                  component.getDisplayName() );
            request.setAttribute( BEAN_AVAILABLE_PAGES,
                                  availablePages );
            request.setAttribute( "urlPrefix",
                                  "" );
            // Reaching this point with isDCRTarget true means the type was DCR and an item path
            // was supplied; an empty path returned earlier.
            request.setAttribute( BEAN_DCR_EDIT,
                                  Boolean.toString( isDCRTarget ) );
            request.setAttribute( BEAN_DCR_ITEM_PATH,
                                  dcrItemPath );
            request.setAttribute( BEAN_DCR_FULL_VPATH,
                                   dcrFullVpath );
            request.setAttribute( "isOptimostEnabled",
                                  Boolean.toString(isOptimostEnabled) );

        }
        catch ( BusinessException e )
        {
            // After a BusinessException none of the view attributes are set, and the dispatch view
            // receives only the load error.
            setStackTrace( request, e );
            messages.add( ERROR_IN_CONTEXT_EDIT,
                          new ActionMessage( MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD ) );
        }

        // save any messages
        if ( !messages.isEmpty() )
        {
            saveMessages( request, messages );
        }

        // Reached both on success and after a BusinessException; the view tells them apart by the
        // saved messages.
        return mapping.findForward( TARGET_DISPATCH_IN_CONTEXT_EDIT );
    }

    /** Checks whether the datum provided uses a pagelink.
     *
     * @param property the property to be checked.
     * @return true if the datum uses a page link, false otherwise.
     */
    protected boolean hasPageLinkDatum( Property property )
    {
        // The constant is compared first, so a null type gives false rather than an exception.
        return "PageLink".equals( property.getType() );
    }

    /**
     * View the form to update the properties.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the session details.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     *
     * @return the forward to be used
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward updateProperty( ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response )
                             throws IOException, ServletException
    {
        // Must be a ComponentPropertiesForm, unlike the InContextEditForm used by
        // dispatchInContextEdit.
        ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm) form;

        // check for validation first
        ActionMessages messages = propertiesForm.doValidate( mapping, request );

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // Nothing is saved unless validation passed. Validation messages are then saved and shown
        // through the done forward.
        if ( messages.isEmpty() )
        {
            try
            {
                // Save this property
                BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();

                // File access is rooted at the area vpath of the form's site vpath and uses the CS
                // client of the current request.
                propertiesIfc.saveSingleDataProperty(
                    propertiesForm,
                    new CsFileDal( VPathHelper.getInstance().getAreaVPath(propertiesForm.getSiteVpath()),
                                   lsContext.getCSClient()),
                                   propertiesForm.getIsInContextEdit() );
            }
            catch ( BusinessException e )
            {
                setStackTrace( request, e );
                messages.add( "updateError", new ActionMessage( MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE ));
            }
        }

        // save any messages that might be present
        if ( !messages.isEmpty() )
        {
            saveMessages( request, messages );
        }

        // done is returned whether the save succeeded, failed or never ran.
        return mapping.findForward( TARGET_DONE );
    }

}
