package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.BasePropertiesAction;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Implement the functionality common to retrieving and saving style and data properties.
 * It extends <code>BasePropertiesAction</code>.
 * It contains the following Struts dispatch methods:
 * <pre>
 *     styleForm(mapping, form, request, response)
 *     saveStyle(mapping, form, request, response)
 *     dataForm(mapping, form, request, response)
 *     saveData(mapping, form, request, response)
 *     refreshDependentProperties(mapping, form, request, response)
 *     propertyTabs(mapping, form, request, response)
 *     checkEditPermission(mapping, form, request, response)
 *     isInContextEditable(mapping, form, request, response)
 *     getPropertyAsJson(mapping, form, request, response)
 * </pre>
 * <p>
 * The main purpose of this class is to get (and save) style and data properties for components.
 * This class also supports refreshing a list of dependent properties,
 * retrieving data for the properties tabs,
 * and checking to see if a page editor has permission to edit an item.
 *
 */
public class ComponentPropertiesAction extends BasePropertiesAction
{
    /** List of BaseProperty business objects, as retrieved from business layer. */
    private static final String BEAN_PROPERTIES         = "componentProperties";
    private static final String BEAN_SKIN_NAMES         = "skinNames";
    private static final String BEAN_AVAILABLE_PAGES    = "availablePages";
    /**
     * Public name of the request attribute holding the page's site vpath, set by both forms.
     */
    public  static final String BEAN_SITE_VPATH         = "siteVPath";
    private static final String BEAN_IS_TEST_BRANCH     = "isTestBranch";

    private static final String BEAN_CAN_EDIT_PROPERTIES = "canEditProperties";
    private static final String BEAN_CAN_LOCK_PROPERTIES = "canLockProperties";
    public  static final String BEAN_IS_OPTIMOST_ENABLED    = "isOptimostEnabled";

    private static final String BEAN_IS_MODULE_COMPONENT  = "isModuleComponent";

    /* Static strings related to form fields; these form as Struts method names */
    protected static final String METHOD_STYLE_FORM   = "styleForm";
    /**
     * These are the method names the forms are told to post back to through setMethod.
     */
    protected static final String METHOD_DATA_FORM    = "dataForm";
    protected static final String METHOD_SAVE_STYLE   = "saveStyle";
    protected static final String METHOD_SAVE_DATA    = "saveData";

    /* targets for return values */
    private static final String TARGET_FORM = "componentPropertiesForm";
    private static final String TARGET_TABS = "componentPropertiesTabs";
    private static final String TARGET_REFRESH_DEPENDENT_PROPERTIES = "refreshDependentProperties";
    /**
     * dataForm forwards here when an in-context property ID cannot be resolved.
     */
    private static final String TARGET_DONE = "done";

    /* Message resource keys for the component properties views */
    private static final String MESSAGE_RESOURCE_PROPERTIES_HEADER = "ComponentProperties.Header";
    private static final String MESSAGE_RESOURCE_MODULE_PROPERTIES_HEADER = "ComponentProperties.ModuleHeader";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_HEADER   = "ComponentProperties.Style.Header";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_HEADER    = "ComponentProperties.Data.Header";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE = "ComponentProperties.Data.Error.Save";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT = "ComponentProperties.Data.Error.Get";
    private static final String MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_NONE_AVAILABLE = "ComponentProperties.Data.Error.NoPropertiesAvailable";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE = "ComponentProperties.Style.Error.Save";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SELECT = "ComponentProperties.Style.Error.Get";
    private static final String MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED = "ComponentProperties.Data.NoEdit.NotPermitted";
    private static final String MESSAGE_RESOURCE_ERROR_REFRESH_DEPENDENT_PROPERTIES = "ComponentProperties.Error.RefreshDependentProperties";
    private static final String MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SKIN_NAMES     = "ComponentProperties.Style.Error.SkinNames";
    private static final String MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID   = "ComponentProperties.InContextEdit.UnknownPropertyID";
    
    /* Types of properties for InContextEdit */
    private static final String PROPERTY_TYPE_TEXTAREA   = "Textarea";
    private static final String PROPERTY_TYPE_STRING   = "String";
    private static final String PROPERTY_TYPE_NUMBER    = "Number";
    private static final String PROPERTY_TYPE_DCR  = "DCR";
    // Types of Editors
    private static final String EDITOR_TYPE_SIMPLE_TEXT         = "SIMPLE_TEXT_EDITOR";
    private static final String EDITOR_TYPE_RICH_TEXT           = "RICH_TEXT_EDITOR";
    private static final String EDITOR_TYPE_DCR                 = "DCR_EDITOR";
    private static final String EDITOR_TYPE_LIGHTWEIGHT                 = "LIGHTWEIGHT_EDITOR";
    
    protected static final JsonConfig JSON_CONFIG_PROPERTY;
    static {
        // Field names given to allow() for the property JSON written by getPropertyAsJson.
        JSON_CONFIG_PROPERTY = new JsonConfig();
        JSON_CONFIG_PROPERTY.allow("type");
        JSON_CONFIG_PROPERTY.allow("ID");
        JSON_CONFIG_PROPERTY.allow("name");
        JSON_CONFIG_PROPERTY.allow("min");
        JSON_CONFIG_PROPERTY.allow("max");
        JSON_CONFIG_PROPERTY.allow("mask");
    }

    //-------------------------------------------------------------------------
    // Public Methods:
    //-------------------------------------------------------------------------

    /**
     * Retrieve the style property values and set them up for the properties form.
     *
     * <p>
     * <b>Request Attributes Set:</b>
     * <pre>
     *     componentProperties    List of style properties for this component, with values.
     * </pre>
     * When done, forwards to the properties form target.
     */
    @SuppressWarnings("unchecked")
    public ActionForward styleForm( ActionMapping  mapping,
    							    ActionForm     form,
                                    HttpServletRequest request,
                                    HttpServletResponse response )
                             throws IOException, ServletException
    {
		ActionMessages actionMessages = new ActionMessages();
        return styleForm( mapping, form, request, response, actionMessages );
    }

    /** Helper method for workhorse method. */
    @SuppressWarnings("unchecked")
    private ActionForward styleForm( ActionMapping  mapping,
				    				 ActionForm     form,
				                	 HttpServletRequest request,
				                	 HttpServletResponse response,
				                	 ActionMessages actionMessages )
				          throws IOException, ServletException
    {
        BeanList styleProperties = null;
		BeanList skinNames       = null;
		BeanList postProcessedList    = new BeanList();
    	BeanList availablePages  = new BeanList();

    	ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;

        LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        // Exact, case-sensitive match. A null external app counts as not Estudio.
        boolean isEstudio = "Estudio".equals(
                propertiesForm.getExternalApp() );

		try
		{
			Page page
        					= lsContext.getBusinessPage().getPage( propertiesForm.getVpath(), 
				    				propertiesForm.getSiteVpath(), isEstudio );
			BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
            boolean isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled(propertiesForm.getSiteVpath());
			styleProperties = propertiesIfc.getStyleProperties( propertiesForm,
			        new CsFileDal(VPathHelper.getInstance().getAreaVPath(
			        propertiesForm.getSiteVpath()),lsContext.getCSClient()), isEstudio );
			skinNames = propertiesIfc.getComponentSkinNames( propertiesForm, isEstudio );
			// if Optimost is enabled, optimize the style properties that are optimizable
            if (isOptimostEnabled)
            {
                // A component preview of a template keeps the raw list. Every other case is
                // wrapped by setupOptimizedSections while Optimost is on.
                postProcessedList = (propertiesForm.getIsComponentPreview() && propertiesForm.getIsTemplate()) ? styleProperties : setupOptimizedSections(styleProperties);
            }
            else
            {
                postProcessedList = styleProperties;
            }
            // The flag is stored as the string "true" or "false".
            request.setAttribute("isTemplateComponent", Boolean.toString( page.isTemplateComponent(propertiesForm.getID())));
            request.setAttribute( BEAN_IS_OPTIMOST_ENABLED, Boolean.toString(isOptimostEnabled) );
            // The getter name depends only on isOptimostEnabled, not on whether the list was
            // actually wrapped.
            request.setAttribute("propertyGetter", isOptimostEnabled ?
                    "propertiesAsOptimizedGroup" :
                    "properties");
		
			// Get list of available pages only if the properties have page link data.  
			if ( hasPageLinkDatum( postProcessedList ) )
			{
				// The page query runs only when a PageLink exists at some depth. It uses the
				// page's own site vpath, not the one on the form.
				availablePages = lsContext.getBusinessSite().getPageLinksByQuery( page.getSiteVPath() );
			}
		}
		catch ( BusinessException e )
		{
			setStackTrace( request, e );
			actionMessages.add( "selectError", 
                                new ActionMessage( MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SELECT ));
			// Empty lists replace whatever was built, so the JSP never renders a partial list
			// after a failure.
			availablePages = new BeanList();
			postProcessedList = new BeanList();
		}

		// skinNames is still null if getPage, the Optimost check or getStyleProperties threw, so
		// such a failure reports listError alongside selectError. A null or empty result becomes
		// an empty list, so the JSP always gets a non-null skinNames.
		if ( null == skinNames  ||  0 == skinNames.getLength() )
		{
			actionMessages.add( "listError", 
								new ActionMessage( MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_SKIN_NAMES ));
			skinNames = new BeanList();
		}
		
        // Set form fields having constant values for all Livesite incontext pages
        propertiesForm.setMethod( METHOD_SAVE_STYLE );
        propertiesForm.setTypeOfProperties(BEAN_PROPERTIES);

        // Set things up for the JSPs
        Page page = lsContext.getBusinessPage().getPage( 
                propertiesForm.getVpath(), isEstudio );
        Site site = lsContext.getBusinessSite().getSite( page.getSiteVPath() );
        PageComponent component = page.getComponent( propertiesForm.getID() );
        // In the style form, locked reflects the component's properties lock. dataForm uses the
        // data lock instead.
        propertiesForm.setLocked(component.isPropertiesLocked());

        // check if permission to lock and edit component properties is set for current page
        boolean canLockProperties = lsContext.isPermitted(
                "iw.cmd.livesite.component.properties.lock",
                propertiesForm.getVpath());
        boolean canEditProperties = lsContext.isPermitted(
                "iw.cmd.livesite.component.properties.edit",
                propertiesForm.getVpath());
        boolean canEditOptimizedProperties =  lsContext.isPermitted("iw.cmd.livesite.design.experiment",
                propertiesForm.getVpath());
        // A lock permission does not make this form editable. Only the stored properties lock and
        // the edit permission count.
        boolean isReadOnly = component.isPropertiesLocked()
                || ! canEditProperties;

        request.setAttribute( BEAN_CAN_LOCK_PROPERTIES, Boolean.toString(canLockProperties ));
        request.setAttribute( "isReadOnly", Boolean.toString(isReadOnly) );
        request.setAttribute( BEAN_CAN_EDIT_PROPERTIES, Boolean.toString( canEditProperties ));
        // Stored as a Boolean object, unlike the string flags set beside it.
        request.setAttribute("hasCanOptimizePermission", canEditOptimizedProperties);
        request.setAttribute( "componentName", component.getDisplayName() );

        request.setAttribute( "Header", getMessage( request, MESSAGE_RESOURCE_STYLE_PROPERTIES_HEADER));
        request.setAttribute( BEAN_PROPERTIES, postProcessedList );
        request.setAttribute( BEAN_SKIN_NAMES, skinNames );
        request.setAttribute( BEAN_AVAILABLE_PAGES, availablePages );
        request.setAttribute( BEAN_SITE_VPATH, page.getSiteVPath() );       
        // Also a string flag, derived from the page vpath on the form.
        request.setAttribute(BEAN_IS_TEST_BRANCH, Boolean.toString( VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));
		request.setAttribute("urlPrefix",  VPathHelper.getInstance().getURLPrefix(site));

        if ( ! actionMessages.isEmpty() )
        {
            saveMessages( request, actionMessages );
        }
         
        return mapping.findForward( TARGET_FORM );
    }

    /**
     * Save the style property values contained in the form bean.
     * Respond in JSON.
    * <p>
    *  On error, responds with the error message and, for component previews,
    *  the stack trace. Otherwise responds with the undo/redo data model.
    */
    public ActionForward saveStyle( ActionMapping  mapping,
    							    ActionForm     form,
                                    HttpServletRequest request,
                                    HttpServletResponse response )
                             throws IOException, ServletException
    {
		// Set first, so error and success replies both go out as UTF-8 text.
		response.setContentType( "text/plain; charset=UTF-8" );
    	ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
		// Validation runs first, and the save is attempted only when it reports no messages.
		ActionMessages actionMessages = propertiesForm.doValidate( mapping, request);
		
		LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        // Stays empty unless this is a component preview and the save threw.
        String stackTrace = "";
        boolean isEstudio = "Estudio".equals(
                propertiesForm.getExternalApp() );
        
		if (actionMessages.isEmpty())
		{
			try
			{
			    BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
				propertiesIfc.saveStyleProperties( propertiesForm,
			            new CsFileDal(VPathHelper.getInstance().getAreaVPath(
			                    propertiesForm.getSiteVpath()),lsContext.getCSClient()),
                        isEstudio);
			}
			catch ( BusinessException e )
	        {   
                // The full stack trace goes to the client only for component previews. Otherwise
                // it reaches only the log.
                if (propertiesForm.getIsComponentPreview())
                {
                    stackTrace = ExceptionUtils.getFullStackTrace(e);
                }
                mLogger.error("An error occurred while saving component style.", e); 
				actionMessages.add( "updateError", 
									new ActionMessage( MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE ));
	        }

		}
		
		if (! actionMessages.isEmpty())
		{
			// The reply always carries the generic save error text, whether validation or the save
			// failed. The individual validation messages are not sent to the client.
			String msg = getMessage( request, MESSAGE_RESOURCE_STYLE_PROPERTIES_ERROR_UPDATE );
            return ajaxResponse(getErrorJson(msg, stackTrace), response);
		}

		Map responseMap = new HashMap();
		// The undo/redo model is looked up by the page vpath taken from the form.
		String version = propertiesForm.getVpath();
		responseMap.put("undoRedoDataModel", lsContext
				.getBusinessPage().getUndoRedoDataModel( version ));
		return ajaxResponse (JsonUtils.toJson(responseMap), response );
    }

    
    /**
     * Retrieve the data property values and set them up for the properties form.
     *
     * <p>
     * <b>Request Attributes Set:</b>
     * <pre>
     *     componentProperties    List of data properties for this component, with values.
     * </pre>
     * When done, forwards to the properties form target.
     */
    @SuppressWarnings("unchecked")
    public ActionForward dataForm( ActionMapping  mapping,
    							   ActionForm     form,
                                   HttpServletRequest request,
                                   HttpServletResponse response )
                            throws IOException, ServletException
    {
		ActionMessages actionMessages = new ActionMessages();
        return dataForm( mapping, form, request, response, actionMessages );
     }


     /** Helper method for workhorse method. */
    private ActionForward dataForm( ActionMapping  mapping,
    							    ActionForm     form,
                                    HttpServletRequest request,
                                    HttpServletResponse response,
                                    ActionMessages actionMessages )
                             throws IOException, ServletException
     {
    	ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
     	LiveSiteContext lsContext   = LiveSiteContext.getInstance( request, response );
        
        BeanList dataProperties = null;
        BeanList availablePages = new BeanList();
        boolean isOptimostEnabled;
        BeanList postProcessedList;
        boolean isEstudio = "Estudio".equals(
                propertiesForm.getExternalApp() );

        try
        {
			Page page
        					= lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), 
                                propertiesForm.getSiteVpath(), isEstudio);
        
			BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
			BusinessSite siteIfc = lsContext.getBusinessSite();
            Site site   = lsContext.getBusinessSite().getSite(page.getSiteVPath()); 
			// Optimost is checked against the Site object here, whereas styleForm passes the site
			// vpath.
			isOptimostEnabled = lsContext.getBusinessOptimost().isEnabled(site);
	        
            request.setAttribute( "isTemplateComponent", Boolean.toString( page.isTemplateComponent(propertiesForm.getID())));
			
			
            PageComponent component = page.getComponent( propertiesForm.getID() );
            
		
			// In-context edit: use only the requested properties of the component
			if (propertiesForm.getIsInContextEdit())
			{
				String propertyIDList = propertiesForm.getPropertyIdList();
				// Consecutive commas yield no empty tokens. An empty list leaves dataProperties
				// empty, which later adds the noPropertiesAvailable message. A null list makes
				// StringTokenizer throw NullPointerException, which the BusinessException catch
				// does not handle.
				StringTokenizer propertyIdTokens = new StringTokenizer(propertyIDList, ",");
				BaseProperty property = null;
				dataProperties = new BeanList();
				while (propertyIdTokens.hasMoreElements())
				{
					String eachPropertyID = (String) propertyIdTokens.nextElement();
					// The ID is looked up among the root properties first, then among nested ones
					// through getProperty.
					property = component.getData().getRootProperty(eachPropertyID);
					if (property == null)
					{
						property = component.getData().getProperty(eachPropertyID);
					}
					if (property == null)
					{
						// An unknown ID ends the request at the done target, with the unknown-ID
						// text in SuccessMessage. On this path no Header, componentProperties or
						// saved messages are set, and the form method is left unchanged.
						request.setAttribute("SuccessMessage", 
 								getMessage(request, MESSAGE_RESOURCE_UNKNOWN_PROPERTY_ID));
						return mapping.findForward(TARGET_DONE);
					}
					dataProperties.add(property);
				}
			}
			else
			{
				dataProperties = propertiesIfc.getDataProperties(
				        propertiesForm, new CsFileDal(VPathHelper.getInstance().getAreaVPath(
                                propertiesForm.getSiteVpath()),lsContext.getCSClient()),
                                isEstudio);
			}
			
            // if Optimost is enabled, optimize the data properties that are optimizable
            if (isOptimostEnabled)
            {
                // A component preview of a template keeps the raw list. Every other case is
                // wrapped by setupOptimizedSections while Optimost is on.
                postProcessedList = (propertiesForm.getIsComponentPreview() && propertiesForm.getIsTemplate()) ? dataProperties : setupOptimizedSections(dataProperties);
            }
            else
            {
                postProcessedList = dataProperties;
            }
	
			if (hasPageLinkDatum(postProcessedList))
			{
					availablePages 
						= siteIfc.getPageLinksByQuery(page.getSiteVPath());
			}

            // In the data form, locked reflects the component's data lock.
            propertiesForm.setLocked(component.getIsDataLocked());

            // check if permission to lock and edit component data is set for current page
            boolean canLockProperties = lsContext.isPermitted(
                    "iw.cmd.livesite.component.data.lock",
                    propertiesForm.getVpath());
            boolean canEditProperties = lsContext.isPermitted(
                    "iw.cmd.livesite.component.data.edit",
                    propertiesForm.getVpath());
            boolean canEditOptimizedProperties =  lsContext.isPermitted("iw.cmd.livesite.design.experiment",
                    propertiesForm.getVpath());
                // A lock permission does not make this form editable. Only the stored data lock
                // and the edit permission count.
                boolean isReadOnly = component.getIsDataLocked() 
                    || ! canEditProperties;

            LivesiteActionHelper.setCombinedCSS(site, page, request);
            
            request.setAttribute( BEAN_CAN_LOCK_PROPERTIES, Boolean.toString(canLockProperties ));
            request.setAttribute( "isReadOnly", Boolean.toString(isReadOnly) );
            request.setAttribute( BEAN_CAN_EDIT_PROPERTIES, Boolean.toString( canEditProperties ));
            request.setAttribute( "componentName", component.getDisplayName() );
            request.setAttribute( BEAN_PROPERTIES, postProcessedList );
            request.setAttribute( BEAN_AVAILABLE_PAGES, availablePages );
            request.setAttribute(BEAN_SITE_VPATH, page.getSiteVPath() );
            request.setAttribute(BEAN_IS_TEST_BRANCH, Boolean.toString( VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));
			request.setAttribute("urlPrefix",  VPathHelper.getInstance().getURLPrefix(site));
			request.setAttribute("hasCanOptimizePermission", canEditOptimizedProperties);
	        request.setAttribute( BEAN_IS_OPTIMOST_ENABLED, Boolean.toString(isOptimostEnabled) );        
            request.setAttribute("propertyGetter", isOptimostEnabled ? 
                    	"propertiesAsOptimizedGroup" :
                    	"properties");
	        // Set form fields having constant values for all Livesite incontext pages
	        propertiesForm.setMethod( METHOD_SAVE_DATA );
	        // typeOfProperties is the literal "dataProperties" here, whereas styleForm uses the
	        // componentProperties key.
	        propertiesForm.setTypeOfProperties("dataProperties");

        }
		catch ( BusinessException e )
		{
			// After a failure, componentProperties, the permission flags and the other view
			// attributes are not set, and the form method stays unchanged. Only the messages and
			// the Header reach the view.
			setStackTrace( request, e );
			actionMessages.add( "selectError", 
                                new ActionMessage( MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT ));
			dataProperties = new BeanList();
		}
        
  		// After a failure the list is empty, so noPropertiesAvailable is added next to
  		// selectError.
  		if ( dataProperties == null ||  dataProperties.getLength()  == 0 )
		{
			actionMessages.add( "noPropertiesAvailable", 
								new ActionMessage( MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_NONE_AVAILABLE ));
		}
        
        
        if ( ! actionMessages.isEmpty() )
        {
            saveMessages( request, actionMessages );
        }
        request.setAttribute( "Header", getMessage( request, MESSAGE_RESOURCE_DATA_PROPERTIES_HEADER));

		return mapping.findForward( TARGET_FORM );
    }

    
    /**
     * Determine if the property list contains a page link property,
     * searching nested groups and optimized groups as well.
     *
     * Beans that are not BaseProperty objects are logged and skipped.
     *
     * @param  properties - list of BaseProperty beans containing the properties for a component
     */
    
    @SuppressWarnings("unchecked")
    protected boolean hasPageLinkDatum( BeanList properties )
    {
		BaseProperty property = null;
		boolean 	 hasPageLink = false;

		// A null list throws NullPointerException. The search returns true on the first PageLink
		// found at any nesting depth.
		for ( Object bean : properties )
		{
			if ( bean instanceof BaseProperty )
			{
				property = (BaseProperty)bean;
				if ( "PageLink".equals(property.getType() ))	
				{
					return true;			//If there are any page links, return now.
				}
				
				if ( "Group".equals( property.getType()) 
				  || "OptimizedGroup".equals( property.getType()))
				{
					List <BaseProperty> propertyList = null;

					if ( "Group".equals(property.getType()))
					{
                		// The type string decides the cast. A property typed "Group" must be a
                		// PropertyGroup and one typed "OptimizedGroup" an OptimizedGroup, or a
                		// ClassCastException follows.
                		PropertyGroup group = (PropertyGroup)property;
						propertyList = group.getProperties();
					}
					else
					{
                		OptimizedGroup opGroup = (OptimizedGroup)property;
						propertyList = opGroup.getProperties();
					}

        			if ( hasPageLinkDatumInList( propertyList ))
        			{
        				return true;		//There is a page link datum somewhere in the group.
        			}
				}
			}
			else
			{
				// A non-property bean is logged and skipped rather than failing the whole form.
				mLogger.warn( "hasPageLinkDatum: bean list contains non-property bean " + bean );
			}
		}

		// If we reached here, there are no page link type properties in the list.
		return hasPageLink;
	}   // hasPageLinkDatum
    

	/**
	 * Recursive search over a group's properties. Unlike hasPageLinkDatum, every element is
	 * assumed to be a BaseProperty, and the recursion goes as deep as the groups nest.
	 */
	protected boolean hasPageLinkDatumInList( List <BaseProperty> properties )
    {
		BaseProperty property = null;
		boolean hasPageLink = false;
			
		for ( BaseProperty listProperty : properties )
		{
			property = listProperty;

			if ( "PageLink".equals( property.getType()) )	
			{
				return true;			//If there are any page links, return now.
			}

			// Search the nested properties if it is a group of properties
			if ( "Group".equals( property.getType()) 
				  ||  "OptimizedGroup".equals( property.getType()))
			{
				List <BaseProperty> propertyList = null;

				if ( "Group".equals(property.getType()))
				{
                	// Same type-to-class rule as in hasPageLinkDatum: the type string must match
                	// the class for this cast.
                	PropertyGroup group = (PropertyGroup)property;
					propertyList = group.getProperties();
				}
				else
				{
                	OptimizedGroup opGroup = (OptimizedGroup)property;
					propertyList = opGroup.getProperties();
				}

    			if ( hasPageLinkDatumInList( propertyList ))
    			{
    				return true;		//There is a page link datum somewhere in the group.
    			}
			}

		}

		// If we reached here, there are no page link type properties in group.
		return hasPageLink;
	} // hasPageLinkDatumInList
		

   /**
     * Save the data property values contained in the form bean.
     * Respond in JSON format.
     * <p>
     * On error, responds with the error message and, for component previews,
     * the stack trace. Otherwise responds with the undo/redo data model and
     * whether the lock state of the component data was changed.
     */
    @SuppressWarnings("unchecked")
    public ActionForward saveData( ActionMapping  mapping,
    							   ActionForm     form,
                                   HttpServletRequest request,
                                   HttpServletResponse response )
                            throws IOException, ServletException
    {
		response.setContentType( "text/plain; charset=UTF-8" );
    
		ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
		ActionMessages actionMessages = propertiesForm.doValidate( mapping, request );
		
		LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        boolean isEstudio = "Estudio".equals(
                propertiesForm.getExternalApp() );

		String hasLockChanged = new String();

		// for the lock/unlock to be consistent send the lock/unlock checkbox state
		// in the response.
		Page page = lsContext.getBusinessPage().getPage( propertiesForm.getVpath(), isEstudio );
		PageComponent component = page.getComponent( propertiesForm.getID() );
		// This compares the submitted checkbox with the data lock as stored before the save below
		// runs. It is worked out even when validation fails, but it is only sent on success. The
		// flag is the string "true" or "false", not a boolean.
		if(propertiesForm.isLocked() != component.getIsDataLocked()){
			// lock state was toggled. indicate this in the response
			hasLockChanged = "true";
		}else{
			hasLockChanged = "false";
		}


        String stackTrace = "";
		if (actionMessages.isEmpty())
		{
			// Unlike saveStyle, any exception from the save is caught and reported, not only
			// BusinessException.
			try
			{
			    BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
				propertiesIfc.saveDataProperties( propertiesForm, 
	                    new CsFileDal(VPathHelper.getInstance().getAreaVPath(
			                    propertiesForm.getSiteVpath()),lsContext.getCSClient()),
                        isEstudio);
			}
			catch ( Exception e )
	        {    
                if (propertiesForm.getIsComponentPreview())
                {
                    stackTrace = ExceptionUtils.getFullStackTrace(e);
                }
                mLogger.error("An error occurred while saving component data.", e); 
				actionMessages.add( "updateError", 
						 new ActionMessage( MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE ));
	        }
		}
		
		if (! actionMessages.isEmpty())
		{
			String msg = getMessage( request, MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_UPDATE );
           return ajaxResponse(this.getErrorJson(msg, stackTrace), response);
		}		

		
		Map responseMap = new HashMap();
		String version = propertiesForm.getVpath();
		responseMap.put("undoRedoDataModel", lsContext
				.getBusinessPage().getUndoRedoDataModel( version ));
		// explicitly set the lock status based on above calculation.
		responseMap.put("hasLockChanged", hasLockChanged);
		return ajaxResponse (JsonUtils.toJson(responseMap), response );
   }
    
    /**
    *  Get the dependent properties as a bean list so that the client
    *  can update the current Style form to reflect the changes
    *  in the related Style properties.
    *  @return forward to a view to populate style Form with new properties
    */
    public ActionForward refreshDependentProperties( ActionMapping  mapping,
    										 ActionForm     form,
                                             HttpServletRequest request,
                                             HttpServletResponse response )
                                      throws IOException, ServletException
	{
    	ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
        ActionMessages actionMessages = propertiesForm.doValidate( mapping, request );

		BeanList dependentProperties = null;
        LiveSiteContext lsContext   = LiveSiteContext.getInstance( request, response );
		
    	if ( actionMessages.isEmpty() )
    	{
    		try
    		{
    		    BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
          	    // Unlike the other loads, no Estudio flag is passed here.
          	    dependentProperties = propertiesIfc.getDependentProperties( propertiesForm, 
	                    new CsFileDal(VPathHelper.getInstance().getAreaVPath(
			                    propertiesForm.getSiteVpath()),lsContext.getCSClient()));
    		}
    		catch ( BusinessException e )
    		{
    			setStackTrace( request, e );
    			actionMessages.add( "updateError", 
    								new ActionMessage( MESSAGE_RESOURCE_ERROR_REFRESH_DEPENDENT_PROPERTIES ));
    		}
    	}
    	
    	// On error the messages are saved and componentProperties is left unset. Both outcomes
    	// forward to the same view.
    	if ( ! actionMessages.isEmpty() )
    	{
    		saveMessages( request, actionMessages );
    	}
    	else
    	{
            request.setAttribute( BEAN_PROPERTIES, dependentProperties );
    	}
    	
        return mapping.findForward( TARGET_REFRESH_DEPENDENT_PROPERTIES );
    }

    
    /**
     * Load header and the data for the properties tabs.
     *
     * <p>
     * <b>Request Attributes Set:</b>
     * <pre>
     *     isTemplateComponent - String "true" or "false".
     *     isReadOnly - String "true" or "false".
     *     componentName, componentVpath, isModuleComponent, Header.
     * </pre>
     */                                     
    public ActionForward propertyTabs( ActionMapping  mapping,
           							   ActionForm     form,
                                       HttpServletRequest request,
                                       HttpServletResponse response )
                                throws IOException, ServletException
    {

		ActionMessages actionMessages = new ActionMessages();
		
		ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
     	LiveSiteContext lsContext   = LiveSiteContext.getInstance( request, response );
        try
        {
            Page page = null;
            // Estudio pages use the three-argument getPage with true. Other pages use the
            // two-argument form.
            if ("Estudio".equals( propertiesForm.getExternalApp() ))
            {
                page = lsContext.getBusinessPage().getPage(
                        propertiesForm.getVpath(), propertiesForm.getSiteVpath(), true);
            }
            else
            {
                page = lsContext.getBusinessPage().getPage(
                        propertiesForm.getVpath(), propertiesForm.getSiteVpath());
            }
            request.setAttribute( "isTemplateComponent", Boolean.toString( page.isTemplateComponent(propertiesForm.getID())));
            PageComponent component = page.getComponent( propertiesForm.getID() );
            // Read-only needs both conditions. The first is that all three locks (data,
            // properties, container) are set, or that the user lacks all three edit permissions.
            // The second is that the user also lacks all three lock permissions. Example: a fully
            // locked component and a user holding only the data lock permission gives true for the
            // first part and false for the second, so the tabs stay editable.
            boolean isComponentTotallyLocked = component.getIsDataLocked() &&
                    component.isPropertiesLocked() &&
                    component.isContainerPropertiesLocked();

            // read-only if fully locked or no edit permission of any kind
            boolean isReadOnly = isComponentTotallyLocked || (
                    ! lsContext.isPermitted(
                        "iw.cmd.livesite.component.properties.edit",
                        propertiesForm.getVpath()) &&
                    ! lsContext.isPermitted(
                        "iw.cmd.livesite.component.data.edit",
                        propertiesForm.getVpath()) &&
                    ! lsContext.isPermitted(
                            "iw.cmd.livesite.component.container.edit",
                            propertiesForm.getVpath()));

            // any lock permission keeps the tabs editable
            isReadOnly = isReadOnly && (
                    ! lsContext.isPermitted(
                "iw.cmd.livesite.component.properties.lock",
                propertiesForm.getVpath()) &&
                    ! lsContext.isPermitted(
                "iw.cmd.livesite.component.data.lock",
                propertiesForm.getVpath()) &&
                    ! lsContext.isPermitted(
                            "iw.cmd.livesite.component.container.lock",
                            propertiesForm.getVpath()));

            // The component is the module component only when the page has a module and that
            // module's init component ID equals this component's ID.
            boolean isModuleComponent = page.getModule() != null ?
                    page.getModule().getInitComponentId().equals(component.getId()) :
                    false;

            request.setAttribute( "isReadOnly", Boolean.toString(isReadOnly) );
            request.setAttribute( "componentName", component.getDisplayName() );
            request.setAttribute( "componentVpath", component.getVPath() );
            // Stored as a Boolean object, unlike the string flags set beside it.
            request.setAttribute( BEAN_IS_MODULE_COMPONENT, isModuleComponent );
    
            request.setAttribute( "Header",
                getMessage( request, isModuleComponent ?
                        MESSAGE_RESOURCE_MODULE_PROPERTIES_HEADER :
                        MESSAGE_RESOURCE_PROPERTIES_HEADER));
        }
        catch ( BusinessException e )
        {
            setStackTrace( request, e );
            // The tabs reuse the data-properties load error message.
            actionMessages.add( "selectError", 
                                new ActionMessage( MESSAGE_RESOURCE_DATA_PROPERTIES_ERROR_SELECT ));
		}

		if ( ! actionMessages.isEmpty() )
        {
            saveMessages( request, actionMessages );
        }
				
        return mapping.findForward( TARGET_TABS);
    }

    


    /**
     * Wraps each optimizable, non-replicatable property that is not already
     * an optimized group in a new <code>OptimizedGroup</code>; all other
     * properties are passed through unchanged.
     * 
     * @param beanList list of BaseProperty beans
     * @return the post-processed list
     */
    @SuppressWarnings("unchecked")
    private BeanList setupOptimizedSections(List beanList)
    {
        // list containing optimized fields
        BeanList postProcessedList = new BeanList();

        // process each and every property list for optimized fields
        for (int i = 0; i < beanList.size(); i++)
        {
            // Every element must be a BaseProperty. Any other bean throws ClassCastException here,
            // whereas hasPageLinkDatum skips it. The order and length of the list are kept.
            BaseProperty property = (BaseProperty) beanList.get(i);

            // An entry already typed OptimizedGroup passes through as is. A replicatable property
            // is never wrapped, even when it is optimizable.
            if (! property.getType().equals("OptimizedGroup") && 
                                property.isOptimizable() && ! property.isReplicatable())
            {
                OptimizedGroup optimizedGroup = new OptimizedGroup(property);
                postProcessedList.add(optimizedGroup);  
            }
            else
            {   // Already an optimized group, not optimizable, or replicatable
                postProcessedList.add(property);
            }

        }

        return postProcessedList;
    }




    /**
     *  The method determines if the requesting user has permission to edit a specified file, 
     *  which is passed in as part of the request as the parameter <I>checkVPath</I>.
     *  
     * @param mapping - not used.
     * @param form - not used.
     * @param request - parameter set must have parameter named <I>checkVPath</I> 
     *                  that indicate the file which needs to be checked
     * @param response - Sets content type to text/xml, outputs a string.
     * @return the ajax response
     * @throws IOException when an I/O exception occurs.
     * @throws ServletException when an exception occurs.
     */
    
    @SuppressWarnings("unused")
    public ActionForward checkEditPermission ( ActionMapping  mapping,
	          								   ActionForm     form,
                          					   HttpServletRequest request,
                          					   HttpServletResponse response )
                                    throws IOException, ServletException  
    {
		response.setContentType("text/xml; charset=UTF-8");
		
		String fileVPath = request.getParameter("checkVPath");
		String msg = "";
		// The check runs on the checkVPath request parameter, not on the form vpath.
		if (!CommandUtils.isEditPermissible(request, response, fileVPath )) {
			msg = "<error>\n<message>" +
				  getMessage(request, MESSAGE_RESOURCE_NO_EDIT_NOT_PERMITTED)
				  + "</message>\n</error>";
			
		} else {
			msg = "<success/>";
		}
		
		return ajaxResponse( msg, response );
    }
    
	/** Check if a property can be In-Place Edited
	 * @param mapping 
	 * @param form - contains the properties to be In-Place Edited 
	 * @param request - the current request.
	 * @param response -  sets the type of editor supported by this property.
	 * @return the ajax response
	 * @throws IOException when an I/O exception occurs.
     * @throws ServletException when an exception occurs.
	 */
	@SuppressWarnings("unused")
    public ActionForward isInContextEditable ( ActionMapping  mapping,
										   	   ActionForm     form,
										   	   HttpServletRequest request,
										   	   HttpServletResponse response )
    										   throws IOException, ServletException
	{
		response.setContentType("text/xml; charset=UTF-8");
		String msg = "";
		// Starts true and turns false only when an ID cannot be resolved.
		boolean isInContextEditable = true;
	    try
	    {
			ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm)form;
			LiveSiteContext lsContext   = LiveSiteContext.getInstance( request, response );
		
			// get the component data object.
			Page page = lsContext.getBusinessPage().getPage( propertiesForm.getVpath() );
			PageComponent component = page.getComponent( propertiesForm.getID() );
			
			//the propertyIdList can be a comma-separated one. we need to do a separate
			// validation against each property.
			String propertyIDList = propertiesForm.getPropertyIdList();
			// Consecutive commas yield no empty tokens. A null list makes StringTokenizer throw
			// NullPointerException, which the catch below turns into "<error/>".
			StringTokenizer propertyIdTokens = new StringTokenizer(propertyIDList, ",");
			int numOfProperties = 0;
			// type determines the strategy for editor.
			String propertyType = new String();
			while ( propertyIdTokens.hasMoreElements())
			{
				String eachPropertyID = (String) propertyIdTokens.nextElement();
				BaseProperty property = component.getData().getRootProperty(eachPropertyID);
				
				// property can be a child of a PropertyGroup which is not part of root property.
				// so look up the child properties of root property too for the property. 
				if(property == null)
				{
					// look at the inner property list for the match.
					property = component.getData().getProperty(eachPropertyID);
				}
				
				// A single unknown ID rejects the whole list, and the reply is "<error/>".
				if (property == null) {
					isInContextEditable = false;
					break;
				}
				// propertyType is overwritten on every pass, so only the last ID's type is kept.
				// It is used only when a single ID was given.
				propertyType = property.getType();
				numOfProperties++;
			}
			if (isInContextEditable)
			{
				String typeOfEditor = "";
				// numOfProperties counts the resolved IDs. Only exactly one ID picks an editor by
				// its type. Two or more, as in "a,b", fall to the lightweight editor, and so does
				// an empty ID list with a count of zero.
				if (numOfProperties == 1)
				{
				    // Determine editor type based on property type          
					if (PROPERTY_TYPE_STRING.equals(propertyType)
					        || PROPERTY_TYPE_NUMBER.equals(propertyType))
					{
						typeOfEditor = EDITOR_TYPE_SIMPLE_TEXT;
					}
					else if (PROPERTY_TYPE_TEXTAREA.equals(propertyType) )
					{
						typeOfEditor = EDITOR_TYPE_RICH_TEXT;
					}
					else if (PROPERTY_TYPE_DCR.equals(propertyType))
					{
						typeOfEditor = EDITOR_TYPE_DCR;
					}
					else
					{
					    // No in-place editor for this property type.
					    typeOfEditor =EDITOR_TYPE_LIGHTWEIGHT;
					}
				}
				else
				{
					// multiple properties selected. This is always the lightweight editor.
					typeOfEditor = EDITOR_TYPE_LIGHTWEIGHT;
				}
				msg = "<success>\n<typeOfEditor>" + typeOfEditor +"</typeOfEditor>"
				+ "\n</success>";
			}
			else
			{
				msg = "<error/>";
			}
		} catch (Exception e)
		{
		    // record exception and return error to client
            setStackTrace(request, e);
            mLogger.error("An error occurred while validating the property.", e);
			msg = "<error/>";
		}
		return ajaxResponse( msg, response );
	}
	
	/** Returns a JSON representation of a property
	 * @param property ID as request param
	 * @return uses JSON readable format for the property
	 */
	@SuppressWarnings("unused")
    public ActionForward getPropertyAsJson ( ActionMapping  mapping,
	   									     ActionForm     form,
										     HttpServletRequest request,
										     HttpServletResponse response )
										     throws IOException, ServletException
	{
		response.setContentType("text/plain; charset=UTF-8");
		try
		{
			ComponentPropertiesForm propertiesForm = (ComponentPropertiesForm) form;
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			// get the component data object.
			Page page = lsContext.getBusinessPage().getPage(propertiesForm
					.getVpath());
			PageComponent component = page.getComponent(propertiesForm.getID());
			String propertyID = propertiesForm.getPropertyIdForJsonRepresentation();
			// Looked up with getProperty only, with no getRootProperty attempt first as on the
			// in-context paths.
			BaseProperty property = component.getData().getProperty(propertyID);
			if (property != null)
			{
			    // Serialized with JSON_CONFIG_PROPERTY, which names type, ID, name, min, max and
			    // mask.
			    return ajaxResponse(JsonUtils.toJson(property, JSON_CONFIG_PROPERTY), response);
            }
			else
			{
                // A missing property and an exception both answer with the plain string "error".
                return ajaxResponse("error", response);
            }

		} catch (Exception e)
		{
		    // record exception and return error to client
	        setStackTrace(request, e);
	        mLogger.error("An error occurred while retrieving validation info.", e);
            return ajaxResponse("error", response);
		}
	}
	

}
