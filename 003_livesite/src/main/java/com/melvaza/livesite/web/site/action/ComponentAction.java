/*
 * Handles the Struts requests of a component editor: opening the editor, preparing the create or
 * update form, loading a base component, previewing, creating, updating and cancelling. Each
 * handler casts the form to ComponentForm and gets business objects from the per-request
 * LiveSiteContext. It then collects ActionMessages, sets beans on the request and returns a named
 * forward from the mapping. Preview, create, createFtl and update run properties, data and
 * stylesheet checks in that order and stop at the first that reports errors; createHTML skips
 * them. Preview, update and cancelEdit also manage a temporary component copy and the user's
 * preferred preview site.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.property.PropertyError;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.CacheTimeList;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This allows users to edit an LiveSite Component.
 */
public class ComponentAction extends LivesiteAction
{

    /**
     * The list of cache times
     */
    private static final String BEAN_ALL_CACHE_TIMES = "allCacheTimes";
    /**
     * The available sites.
     */
    private static final String BEAN_SITES = "sites";
    /**
     * The user preferences
     */
    private static final String BEAN_PREFERENCES = "preferences";

    /**
     * The list of stylesheets
     */
    private static final String BEAN_STYLESHEETS = "stylesheets";

    /**
     * A list of validation error messages
     */
    private static final String BEAN_VALIDATE_ERRORS = "validateErrors";
    
    /**
     * Used to signify that this edit is done.
     */
    protected static final String BEAN_DONE = "done";

    /**
     * A boolean value to indicate if this editor window should be force closed.
     */
    protected static final String BEAN_CLOSE_EDITOR = "closeEditorWindow";

    /**
     * The list of page types.
     */
    protected static final String BEAN_PAGE_TYPES = "pageTypes";
    
    /**
     * The required page layouts.
     */
    protected static final String BEAN_REQUIRED_PAGE_LAYOUTS = "requiredPageLayouts";
    
    /**
     * The content type.
     */
    protected static final String BEAN_CONTENT_TYPE = "contentType";
    

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_UPDATE_FORM = "updateForm";

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_UPDATE = "update";

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_CREATE = "create";
    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_XSL2_CREATE = "createXsl2";
    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_FTL_CREATE = "createFtl";

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_PREVIEW = "preview";

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_CREATE_HTML = "createHTML";

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_CREATE_FORM = "createForm";
    
    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_CREATE_HTML_FORM = "createHTMLForm";    

    /**
     * The TargetMethod for creating, or updating components.
     */
    protected static final String METHOD_SELECT_CREATE_COMPONENT_FORM = "selectCreateComponentForm";

    /**
     * Redirect to this page when the component edit form is loaded.
     */
    private static final String TARGET_EDIT_FORM = "editForm";

    /**
     * Redirect to this page after preview, update, create or cancel.
     */
    private static final String TARGET_EDIT_HIDDEN = "editHidden";

    /**
     * Redirect to this page when a component defn is loaded.
     */
    private static final String TARGET_LOAD_HIDDEN = "loadHidden";
    
    
    /**
     * Forward returned by both openComponentEdit and openComponentCreate, so both open the same
     * editor page whatever dispatch method the form carries.
     */
    private static final String TARGET_OPEN_COMPONENT_EDIT = "openComponentEdit";

    /**
     * Forward used by selectCreateComponentForm. Its string equals
     * METHOD_SELECT_CREATE_COMPONENT_FORM, but this one is looked up in the mapping while that one
     * is stored on the form as a dispatch method.
     */
    private static final String TARGET_SELECT_CREATE_FORM = "selectCreateComponentForm";
    
    
    /**
     * Redirect to the workflow submitwindow screen for submission to workflow.
     */
    private static final String TARGET_SUBMIT_WORKFLOW = "submitWorkflow";
    
    /**
     * Redirect here when the product is not licensed.
     */
    private static final String TARGET_NO_LICENSE = "noLicense";    

    /**
     * An error occurred loading a component for edit.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD =
            "Component.Error.Load";

    /**
     * An error occurred while updating a component
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE =
            "Component.Error.Update";

    /**
     * An error occurred while creating a component
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE =
            "Component.Error.Create";    
    
    
    /**
     * The component already exists.
     */
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE=
         "Component.Error.Duplicate";
    
    /**
     * The component is locked.
     */
    private static final String MESSAGE_RESOURCE_ERROR_LOCK=
        "Component.Error.Locked";


    /**
     * An error occurred while previewing a component.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW =
            "Component.Error.Preview";

    /**
     * The update failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED =
            "Component.Error.UpdateFailed";

    /**
     * The create failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED =
            "Component.Error.CreateFailed";
    /**
     * The preview failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED =
            "Component.Error.PreviewFailed";

    /**
     * The stylesheets failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET =
            "Component.Error.DOM.Stylesheet";

    /**
     * The properties failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES =
            "Component.Error.DOM.Properties";

    /**
     * The data failed validation.
     */
    private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA =
            "Component.Error.DOM.Data";

    /**
     * An component error for update failure.
     */
    private static final String ERROR_COMPONENT_EDIT =
            "errorComponentEdit";

    /**
     * An error occurred while loading a component.
     */
    private static final String ERROR_LOAD_COMPONENT =
            "errorLoadComponent";

    
    /**
     * Opens the editor for the vpath on the form. When the form's dispatch method is one of the
     * two create-form methods, the vpath is first replaced by a new component vpath computed from
     * it. A BusinessException becomes a load error message, and the same forward is still
     * returned.
     */
    public ActionForward openComponentEdit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        
        ComponentForm componentForm = (ComponentForm)form;
        ActionMessages messages = new ActionMessages();
        // Only createForm and createHTMLForm trigger the vpath rewrite below. Any other value,
        // including null, leaves the vpath as submitted, because equals is called on the constant.
        String dispatchMethod = componentForm.getDispatchMethod();

        try {
           
           LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
           lsContext.getBusinessComponent();
           if (METHOD_CREATE_FORM.equals(dispatchMethod) || METHOD_CREATE_HTML_FORM.equals(dispatchMethod))
           {
               // The new vpath overwrites the submitted one on the form, so the editor page sees
               // only the computed location. If the call throws, the form keeps the old vpath.
               componentForm.setVpath(lsContext.getBusinessComponent().getNewComponentVPath(componentForm.getVpath()));
           }
        }
        catch(BusinessException ex)
        {
        	 // The stack trace is kept on the request and the user gets the generic load error,
        	 // but the editor is still opened below.
        	 setStackTrace( request,ex);
            messages.add(ERROR_LOAD_COMPONENT, new ActionMessage(
                MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD));
        }
        // Messages are attached to the request only when some were collected; the forward is the
        // same either way.
        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        
        return mapping.findForward(TARGET_OPEN_COMPONENT_EDIT);
        
    }


    /**
     * Starts a component create. It marks the form so the editor goes on to the component-kind
     * selection. It proposes a new component vpath based on the current working directory vpath
     * rather than on the form's own vpath.
     */
    public ActionForward openComponentCreate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        ActionMessages messages = new ActionMessages();
        
        // Set before the try, so the dispatch method is in place even when computing the vpath
        // fails.
        componentForm.setDispatchMethod(METHOD_SELECT_CREATE_COMPONENT_FORM);
        try
        {

            // get the vpath of the current working asset directory.
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            // The result replaces the form's vpath; on a BusinessException the vpath stays as it
            // was and only the load error is reported.
            componentForm.setVpath(lsContext.getBusinessComponent().getNewComponentVPath(componentForm.getCWDVpath()));
        }
        catch(BusinessException ex)
        {
        	 setStackTrace( request,ex);
            messages.add(ERROR_LOAD_COMPONENT, new ActionMessage(
                MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD));
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        return mapping.findForward(TARGET_OPEN_COMPONENT_EDIT);
                
    }
    

    /**
     * Each of the four create*Form handlers stores its own target method on the form and then
     * builds the same edit page through editForm. Only the stored method value differs between
     * them.
     */
    public ActionForward createForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        componentForm.setMethod(METHOD_CREATE);
        return editForm(mapping,form,request,response);
    }
    
    /**
     * Like createForm, but records the createXsl2 target, whose handler simply delegates to
     * create.
     */
    public ActionForward createXsl2Form(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        componentForm.setMethod(METHOD_XSL2_CREATE);
        return editForm(mapping,form,request,response);
    }
    
    /**
     * Records the createFtl target method before building the shared edit page.
     */
    public ActionForward createFtlForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        componentForm.setMethod(METHOD_FTL_CREATE);
        return editForm(mapping,form,request,response);
    }
    
    /**
     * Records createHTML as the target method. createHTML is the only create handler that inserts
     * without the property, data and stylesheet checks.
     */
    public ActionForward createHTMLForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        componentForm.setMethod(METHOD_CREATE_HTML);
        return editForm(mapping,form,request,response);
    }

    /**
     * Prepares the edit form for updating an existing component.
     */
    public ActionForward updateForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;

        // Update differs from the create forms only in this stored method value; editForm itself
        // never reads it.
        componentForm.setMethod(METHOD_UPDATE);
        return editForm(mapping,form,request,response);
    }

    /**
     * Redirect to the component edit page.
     */
    private ActionForward editForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
    	// Every form-preparing handler passes through here, so an unlicensed installation gets the
    	// no-license page before any request bean is set.
    	if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
    	{
    	    return mapping.findForward(TARGET_NO_LICENSE);
    	}
    	
        ComponentForm componentForm = (ComponentForm)form;

        LiveSiteContext lsContext
			= LiveSiteContext.getInstance(request,response);
        
        BusinessSite businessSiteIfc = lsContext.getBusinessSite();
        
        // load all page types
        List<PageType> pageTypes = PageType.getPageTypes();

        // the user preferences
        request.setAttribute(BEAN_PREFERENCES,
        lsContext.getSession().getPreferences());

        // Cache time choices are built from the shared message resources in the request's locale,
        // so their labels follow the user's language.
        List allCacheTimes = CacheTimeList.
        		getCacheTimes(MessageResourcesHelper.getMessageResources(),getLocale(request));

        request.setAttribute(BEAN_ALL_CACHE_TIMES, allCacheTimes);

        // Only sites in the same store as the component are offered; the store name is taken from
        // the form's vpath.
        request.setAttribute(BEAN_SITES,
                businessSiteIfc.getAvailableSites(
                        VPathHelper.getInstance().getStoreName(componentForm.getVpath())
                        ));

        // The page types come from a static call on PageType, independent of the form and the
        // site.
        request.setAttribute(BEAN_PAGE_TYPES,pageTypes);

        try
        {
            // use the preferred preview site, otherwise the current site.
            Preferences prefs = lsContext.getSession().getPreferences();
            // A stored preference keyed by the component vpath wins. A null or empty value falls
            // back to the current site for that vpath.
            String siteVPath = prefs.getPreviewSiteVPath(componentForm.getVpath());

            // Both null and the empty string count as no preference, so clearing the preference to
            // an empty value also triggers the fallback.
            if ((null == siteVPath) || ("".equals(siteVPath)))
            {
                siteVPath = businessSiteIfc.getCurrentSite(componentForm.getVpath()).getVPath();
            }
            // Preview, create and update later use this site vpath to pick the area their
            // CsFileDal reads from.
            componentForm.setSiteVpath(siteVPath);
        }
        catch(BusinessException ex)
        {
            // error code 100 is tolerated, any other error is rethrown.
            if (ex.getErrorCode() != BusinessErrors.NO_SITES_AVAILABLE)
            {
                // BusinessException is rethrown although the method declares only IOException and
                // ServletException, so it is unchecked and leaves this handler. For the no-sites
                // code the edit form is still shown, with the site vpath left as it was.
                throw ex;
            }
        }

        return mapping.findForward(TARGET_EDIT_FORM);
    }

    /**
     * Redirect to the form for selecting the kind of component to create.
     */
    public ActionForward selectCreateComponentForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {

        // Returns the selection page without touching the form. Its name matches the dispatch
        // method value that openComponentCreate stores.
        return mapping.findForward(TARGET_SELECT_CREATE_FORM);
    }


    /**
     * Loads the base component and its stylesheets for editing.
     */
    public ActionForward loadComponent(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {

        ComponentForm componentForm = (ComponentForm)form;
        // doValidate supplies the form-level errors. The base component is loaded only when it
        // returned none; otherwise those errors are saved as they are.
        ActionMessages messages = componentForm.doValidate(mapping, request);

        // get the component property defn, and any stylesheets.
        if (messages.isEmpty())
        {
	        try
	        {

                LiveSiteContext lsContext
                        = LiveSiteContext.getInstance(request,response);
                BusinessComponent businessComponentIfc
                        = lsContext.getBusinessComponent();

                // The whole form is passed to getBaseComponent. The stylesheets it returns are
                // placed on the request for the load page.
                BeanList stylesheets = businessComponentIfc.getBaseComponent(componentForm);

                request.setAttribute(BEAN_STYLESHEETS,stylesheets);

	        }
	        catch(Exception ex)
	        {
	        	  // Unlike the other handlers, this catches any Exception, logs it and turns it
	        	  // into the load error, so failures inside the try still reach the hidden load
	        	  // page.
	        	  setStackTrace( request, ex);
	        	  mLogger.error("An error occurred while loading a component for edit.",ex);
	        	  messages.add(ERROR_LOAD_COMPONENT, new ActionMessage(
	                    MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD));
	        }
        }


        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }

        return mapping.findForward(TARGET_LOAD_HIDDEN);
    }

    /**
     * Validates the component and generates its preview page.
     */
    public ActionForward preview(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
	  
        ComponentForm componentForm = (ComponentForm)form;
        // Form-level validation comes first; the business checks below run only when it found
        // nothing.
        ActionMessages messages = componentForm.doValidate(mapping, request);

        if (messages.isEmpty())
        {
		    try 
		    {
                LiveSiteContext lsContext
                        = LiveSiteContext.getInstance(request,response);
                BusinessComponent businessComponentIfc
                        = lsContext.getBusinessComponent();

                // remember the selected site as preview site of an existing component.
                if (businessComponentIfc.componentExists(componentForm.getVpath()))
                {
                    // The preference is changed on the session's object and then persisted through
                    // the preferences business object, in that order. This happens only for a
                    // component that already exists.
                    Preferences prefs = lsContext.getSession().getPreferences();
                    prefs.setPreviewSiteVPath(componentForm.getVpath(),componentForm.getSiteVpath());
                    lsContext.getBusinessPreferences().updatePreferences(prefs);
                }

	       		BeanList validateErrors = null;
	       		// File access is rooted at the area of the chosen preview site, so property and
	       		// data checks resolve files there.
	       		FileDal file = new CsFileDal(
                        VPathHelper.getInstance().getAreaVPath(componentForm.getSiteVpath()),
                        lsContext.getCSClient());

                // The three checks run in order, and each runs only when the one before reported
                // zero errors. For example, two property errors skip the data and stylesheet
                // checks, add the preview-failed and properties messages, and show those two
                // resolved errors.
                validateErrors = businessComponentIfc.validateProperties(componentForm,file);
                if (0 == validateErrors.getLength())
                {
                    validateErrors = businessComponentIfc.validateData(componentForm,file);
                    if (0 == validateErrors.getLength())
                    {
                        validateErrors = businessComponentIfc.validateStylesheets(componentForm);
                        if (0 == validateErrors.getLength())
                        {
                            // place the component at the top left corner when requested.
                            if (componentForm.getLoadTopLeft())
                            {
                                // Top and left are reset on the form only, which is what
                                // getComponentPreviewPage then reads; nothing is saved here.
                                componentForm.setTop(0L);
                                componentForm.setLeft(0L);
                            }

                            // don't update the component.xml file, yet.  This should
                            // only be done in the update method.
                            businessComponentIfc.deleteTempComponent(componentForm.getVpath());		       				
                        
                            // use the properties as a generator for the page.
                            businessComponentIfc.getComponentPreviewPage(componentForm);
                        }
                        else
		       			{
                            // Every failed stage adds two messages, the general failure first and
                            // then the stage-specific one. It also puts the resolved detail list
                            // on the request under validateErrors.
                            messages.add(ERROR_COMPONENT_EDIT,
                                    new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                            messages.add(ERROR_COMPONENT_EDIT,
                                    new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET));

                            request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
		       			}
                    }
                    else
                    {
                       messages.add(ERROR_COMPONENT_EDIT, 
                               new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                       messages.add(ERROR_COMPONENT_EDIT,
                               new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA));
                       request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                    }
                }
                else
                {
                   messages.add(ERROR_COMPONENT_EDIT, 
                           new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                   messages.add(ERROR_COMPONENT_EDIT,
                           new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES));
                   request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                }

            }
            catch (BusinessException ex)
            {
            	// Any BusinessException from the checks, the preference update, temp deletion or
            	// preview generation yields the single generic preview error.
            	setStackTrace( request , ex);
                messages.add(ERROR_COMPONENT_EDIT,
                        new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW));
            }
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }

        // Every preview that returns normally ends at the hidden edit page; results travel only as
        // request attributes and messages.
        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }


    /**
     * Validates and saves the component.
     */
    public ActionForward update(ActionMapping mapping, ActionForm form,
                HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException
    {

        ComponentForm componentForm = (ComponentForm)form;
        // Nothing below runs unless doValidate found no form errors.
        ActionMessages messages = componentForm.doValidate(mapping, request);

        if (messages.isEmpty())
        {
			// The context, business object and file access are created outside the try. An
			// exception here is therefore not turned into the update error message.
			LiveSiteContext lsContext
   					= LiveSiteContext.getInstance(request,response);
            BusinessComponent businessComponentIfc
                    = lsContext.getBusinessComponent();

            FileDal file = new CsFileDal(
                VPathHelper.getInstance().getAreaVPath(componentForm.getSiteVpath()),
                lsContext.getCSClient());
            
            // Holds the result of whichever check ran last; only that list is resolved and shown.
            BeanList validateErrors = null;

            try
            {

		       	// Validate each of the property groups
                validateErrors = businessComponentIfc.validateProperties(componentForm,file);
                // Same three-stage order as preview, written with inverted tests. Only a clean
                // pass of all three reaches updateComponent.
                if (0 != validateErrors.getLength())
                {
                    messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                          MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED));
                    messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                         MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES));

                    request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                }
                else
                {
		       		// ensure that the data tags are valid for each data element
		       		validateErrors = businessComponentIfc.validateData(componentForm,file);
		       		if (0 != validateErrors.getLength())
		       		{
		       			messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
		       					MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED));
		       			messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
		       					MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA));

                        request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
		       		}
		       		else
		       		{
                        // ensure that the stylesheet and data configured in the properties
                        // can be used to view this component.
                        validateErrors = businessComponentIfc.validateStylesheets(componentForm);
                        if (0 != validateErrors.getLength())
                        {
                            messages.add(ERROR_COMPONENT_EDIT,
                                    new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                            messages.add(ERROR_COMPONENT_EDIT,
                                    new ActionMessage(MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET));

                            request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                        }
                        else
                        {
                            // The component is saved first. The temp copy is deleted only after a
                            // successful save, and only when the form asks to close after
                            // updating.
                            businessComponentIfc.updateComponent(componentForm);

                            // remove the temp bean if the close_after_update flag was set.
                            if (componentForm.getCloseAfterUpdate())
                            {
                                businessComponentIfc.deleteTempComponent(componentForm.getVpath());
                            }

                            
                            // change the users current preview vpath
                            Preferences prefs = lsContext.getSession().getPreferences();
                            // After every successful save the preview site is stored for this
                            // vpath and persisted, without the existence check that preview makes.
                            prefs.setPreviewSiteVPath(componentForm.getVpath(),componentForm.getSiteVpath());
                            lsContext.getBusinessPreferences().updatePreferences(prefs);
                            
                            if (componentForm.getSubmitWorkflow())
                            {
                                // Workflow submission takes priority and returns at once, with the
                                // vpath as a request attribute, so the close flag below is not
                                // set.
                                request.setAttribute("vpath",componentForm.getVpath());
                                return mapping.findForward(TARGET_SUBMIT_WORKFLOW);
                            }
                             
                            if (componentForm.getCloseAfterUpdate())
                            {
                               // The string "true" asks the hidden edit page to close the editor
                               // window; cancelEdit sets the same flag.
                               request.setAttribute(BEAN_CLOSE_EDITOR,"true");
                            }
                        }
                    }
                }
			} 
        	catch (BusinessException ex) 
		    {
            	setStackTrace( request,ex);
	            // Any BusinessException from validation, saving or the preference update gives the
	            // generic update error.
	            messages.add(ERROR_COMPONENT_EDIT,new ActionMessage(
	            						MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE));
        	}
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }

        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }

   
    /**
     * Validates a new component with the three-stage check and inserts it. On success the request
     * gets done set to yes. createXsl2 reuses this handler unchanged.
     */
    public ActionForward create(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm)form;
        ActionMessages messages = componentForm.doValidate(mapping, request);

        if (messages.isEmpty())
        {
            try
            {
                LiveSiteContext lsContext
                        = LiveSiteContext.getInstance(request,response);
                BusinessComponent businessComponentIfc
                        = lsContext.getBusinessComponent();

                FileDal file = new CsFileDal(
                    VPathHelper.getInstance().getAreaVPath(componentForm.getSiteVpath()),
                    lsContext.getCSClient());

               // Holds the result of the last check that ran; its resolved entries are what the
               // page lists.
               BeanList validateErrors = null;

               // Validate each of the property groups
                validateErrors = businessComponentIfc.validateProperties(componentForm,file);
                if (0 == validateErrors.getLength())
                {
                    validateErrors = businessComponentIfc.validateData(componentForm,file);
                    if (0 == validateErrors.getLength())
                    {
                        validateErrors = businessComponentIfc.validateStylesheets(componentForm);
                        if (0 == validateErrors.getLength())
                        {
                            businessComponentIfc.insertComponent(componentForm);
                            
                            // done is set only after insertComponent returns, so a thrown
                            // duplicate or lock error never marks the create as finished.
                            request.setAttribute(BEAN_DONE,"yes");
                        }
                        else
                        {
                            messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                                    MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                            messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                                    MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET));

                            request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                        }
                    }
                    else
                    {
                       messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                           MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED));
                       messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                           MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA));
                       request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                    }
                }
                else
                {
                   messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                       MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED));
                   messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                       MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES));
                   request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                }
            }
            catch (BusinessException ex)
            {
            	// 10: duplicate component, 15: locked component
            	if (BusinessErrors.DUPLICATE_RECORD == ex.getErrorCode())
            	{
            	    // Duplicate and locked errors get their own messages without a stored stack
            	    // trace. Only other error codes keep the trace and show the generic create
            	    // error.
            	    ActionMessage message = new ActionMessage(MESSAGE_RESOURCE_ERROR_DUPLICATE);
            		messages.add(ERROR_COMPONENT_EDIT,message);
            	}
            	else if ( BusinessErrors.FILE_ALLREADY_LOCKED == ex.getErrorCode())
            	{
            	    ActionMessage message = new ActionMessage(MESSAGE_RESOURCE_ERROR_LOCK);
            	    messages.add(ERROR_COMPONENT_EDIT,message);
            	}
            	else
            	{
            		setStackTrace( request,ex);
            		messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                            MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE));
            	}
            }
        }
        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }
    
    /**
     * Handles the createXsl2 target recorded by createXsl2Form by running create unchanged.
     */
    public ActionForward createXsl2(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        return create(mapping, form, request, response);
    }

    /**
     * Replaces each PropertyError in the list with its resolved resource
     * bundle message.
     */
    private BeanList loadValidationMessages(HttpServletRequest request,BeanList list)
    {
        // Entries are replaced in place and the same list is returned. Entries that are not
        // PropertyError stay unchanged, and an empty list comes back as is. For example,
        // [PropertyError with key K and params P, "x"] becomes [message for K with P, "x"].
        for (int cnt = 0; cnt < list.size();cnt++)
        {
           Object o = list.get(cnt);
           if (o instanceof PropertyError)
           {
               PropertyError pe = (PropertyError)o;
               list.set(cnt, getMessage(request,pe.getResourceKey(),(Object[])pe.getParams()));
           }
        }
        return list;
    }
    
    /**
     * Creates an HTML component without property, data or stylesheet validation.
     */
    public ActionForward createHTML(ActionMapping mapping, ActionForm genericForm, 
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {

        ComponentForm form = (ComponentForm)genericForm;
        // Only form-level validation applies. No FileDal is built, and no property, data or
        // stylesheet check runs before insertion.
        ActionMessages messages = form.doValidate(mapping, request);

        if (messages.isEmpty())
        {
            try
            {
			    LiveSiteContext lsContext
			            = LiveSiteContext.getInstance(request,response);
                BusinessComponent businessComponentIfc
                        = lsContext.getBusinessComponent();
                
                businessComponentIfc.insertComponent(form);

                // done marks a finished create, as in create and createFtl.
                request.setAttribute(BEAN_DONE,"yes");

            }
            catch(BusinessException ex)
            {
            	// 10: duplicate component, 15: locked component
            	if (BusinessErrors.DUPLICATE_RECORD == ex.getErrorCode()) {
        				 // Here the duplicate message gets the component name as its argument,
        				 // unlike in create and createFtl.
        				 messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                     MESSAGE_RESOURCE_ERROR_DUPLICATE,form.getName()));
        	           
            	} else if (BusinessErrors.FILE_ALLREADY_LOCKED == ex.getErrorCode() ) {
            		ActionMessage message = new ActionMessage(
                        MESSAGE_RESOURCE_ERROR_LOCK);
            		 messages.add(ERROR_COMPONENT_EDIT,message);
                    
            	} else {
            		// Other error codes keep the stack trace and show the generic create error.
            		setStackTrace( request,ex);
            		messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                            MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE));
            	}
            }
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }

        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }
    
    /**
     * Validates and creates a FreeMarker component.
     */
    public ActionForward createFtl(ActionMapping mapping, ActionForm genericForm, 
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {

        ComponentForm form = (ComponentForm)genericForm;
        // From here on the flow matches create step for step, including the error-code handling;
        // only the handler name differs.
        ActionMessages messages = form.doValidate(mapping, request);

        if (messages.isEmpty())
        {
            try
            {
     
                LiveSiteContext lsContext
                        = LiveSiteContext.getInstance(request,response);
                BusinessComponent businessComponentIfc
                        = lsContext.getBusinessComponent();

                FileDal file = new CsFileDal(
                    VPathHelper.getInstance().getAreaVPath(form.getSiteVpath()),
                    lsContext.getCSClient());

               BeanList validateErrors = null;

               // Validate each of the property groups
                validateErrors = businessComponentIfc.validateProperties(form,file);
                if (0 == validateErrors.getLength())
                {
                    validateErrors = businessComponentIfc.validateData(form,file);
                    if (0 == validateErrors.getLength())
                    {
                        validateErrors = businessComponentIfc.validateStylesheets(form);
                        if (0 == validateErrors.getLength())
                        {
                            // Insertion happens only after all three checks pass, and done is set
                            // only if it returns without throwing.
                            businessComponentIfc.insertComponent(form);
                            
                            request.setAttribute(BEAN_DONE,"yes");
                        }
                        else
                        {
                           messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                                   MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED));
                           messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                                   MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET));

                           request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                        }
                    }
                    else
                    {
                       messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                           MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED));
                       messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                           MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA));
                       request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                    }
                }
                else
                {
                   messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                       MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED));
                   messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                       MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES));
                   request.setAttribute(BEAN_VALIDATE_ERRORS,loadValidationMessages(request,validateErrors));
                }
            }
            catch(BusinessException ex)
            {
            	// 10: duplicate component, 15: locked component
            	if (BusinessErrors.DUPLICATE_RECORD == ex.getErrorCode()) {
            		ActionMessage message = new ActionMessage(
                        MESSAGE_RESOURCE_ERROR_DUPLICATE);
            		 messages.add(ERROR_COMPONENT_EDIT,message);
        	           
            	} else if (BusinessErrors.FILE_ALLREADY_LOCKED == ex.getErrorCode() ) {
            		ActionMessage message = new ActionMessage(
                        MESSAGE_RESOURCE_ERROR_LOCK);
            		 messages.add(ERROR_COMPONENT_EDIT,message);
                    
            	} else {
            		// As in create, only error codes other than duplicate and locked keep the
            		// stack trace.
            		setStackTrace( request,ex);
            		messages.add(ERROR_COMPONENT_EDIT, new ActionMessage(
                            MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE));
            	}
            }
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }

        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }
    
    /**
     * Discards the temporary component and closes the editor window.
     */
    public ActionForward cancelEdit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {

        // The component vpath on the form selects which temp copy is removed.
        ComponentForm componentForm = (ComponentForm)form;
        
        // There is no try here, so an exception from the context or from deleting the temp
        // component propagates instead of becoming a message.
        LiveSiteContext lsContext
                        = LiveSiteContext.getInstance(request,response);
        BusinessComponent businessComponentIfc
                = lsContext.getBusinessComponent();

        // Delete the temp component
        businessComponentIfc.deleteTempComponent(componentForm.getVpath());
        // The close flag is set every time deletion returns normally, so the editor window closes
        // after such a cancel.
        request.setAttribute(BEAN_CLOSE_EDITOR,"true");
        return mapping.findForward(TARGET_EDIT_HIDDEN);
    }
}
