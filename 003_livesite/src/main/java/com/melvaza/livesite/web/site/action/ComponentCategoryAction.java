package com.melvaza.livesite.web.site.action;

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
import com.melvaza.livesite.web.LivesiteAction;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Actions for the CcPro launch categories area
 */
public class ComponentCategoryAction extends LivesiteAction
{

    /**
     * Request attribute names read by the tree and frame pages; changing a value here means
     * changing it in those pages too.
     */
    private static final String BEAN_CATEGORIES = "categories";
    private static final String BEAN_AREAS = "fixedLayoutAreas";
    private static final String BEAN_COMPONENT_TREE_PREFERENCES = "componentTreePreference";
    private static final String BEAN_COMPONENT_WORKAREAS = "componentWorkAreas";
    private static final String BEAN_COMPONENT_STAGING = "componentStagingVPath";
    
    private static final String BEAN_DESCRIPTIVE_TEXT = "DescriptiveText";
    private static final String BEAN_HELP_LINK = "HelpLink";
    private static final String BEAN_NO_COMPONENTS_AVAILABLE = "NoComponentsAvailable";
    private static final String BEAN_JAVASCRIPT = "Javascript";
    private static final String BEAN_SELECT_CATEGORY_ON_CLICK = "selectCategoryOnClick";
    private static final String BEAN_SAVE_EXPANDED = "saveExpanded";
    
    /**
     * The tree script differs between the add flow and the load flow; the expand actions set this
     * attribute to an empty string instead.
     */
    private static final String JAVASCRIPT_SRC_ADD = "/livesite/javascript/addComponentCategoryTree.js";
    private static final String JAVASCRIPT_SRC_LOAD = "/livesite/javascript/loadComponentCategoryTree.js";
    
    
    /**
     * Method names stored in the form so the tree frames know which action method to call on
     * submit.
     */
    protected static final String METHOD_ADD_TREE = "addTree";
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
    
    
    // forwards
    private static final String TARGET_FRAME = "componentCategoryFrame";
    private static final String TARGET_TREE = "componentCategoryTree";
    private static final String TARGET_HIDDEN = "componentCategoryHidden";
    
    //message resources
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE = "Help.ccpro.Page.AddComponents";
    /**
     * Null on purpose: addFrame and addTree skip the help lookup when this key is null.
     */
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE = null; // no help for templates
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE = "Category.Component.Header.AddToPage";
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE = "Category.Component.Header.AddToTemplate";
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT = "Category.Component.Header.LoadExistingComponent";
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA = "Category.Component.AddToFixedLayoutArea";
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE = "Category.Component.AddToPage";
    private static final String MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE = "Category.Component.AddToTemplate";
    
    /**
     * Message resource for category expansion errors
     */
    private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND = "Category.Error.Expand";
    
    /**
     * Message resource for errors while saving the expanded tree state
     */
    private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_SAVE_EXPANDED = "Component.Error.SaveExpanded";
    
    /**
     * Message property under which tree errors are stored
     */
    private static final String ERROR_EXPAND_CATEGORY = "errorExpandCategory";
    
    /*
     * Fill the maincomponent frame
     */
    public ActionForward addFrame( ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response ) throws IOException, ServletException
    {
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        
        // get the livesite context
        LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        
        // get the page
        Page page = lsContext.getBusinessPage().getPage(categoryForm.getPageVPath());
        // The template flag picks the header, description and help keys below.
        boolean isTemplate = page.getIsTemplate();
        
        String header = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE : MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE;
        String infobox = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE : MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE;
        String help = isTemplate ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE : MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE;
        
        request.setAttribute( "Header", getMessage( request, header ) );
        request.setAttribute( BEAN_DESCRIPTIVE_TEXT, getMessage( request, infobox ) );
        // The template help key is null, so this test keeps getMessage from being called with a
        // null key and leaves HelpLink null for templates.
        request.setAttribute( BEAN_HELP_LINK, (help == null)? null : getMessage( request, help ) );
        
        // The tree inside this frame is then requested through addTree.
        categoryForm.setMethod( METHOD_ADD_TREE );
        return mapping.findForward( TARGET_FRAME );
    }
    
    /*
     * Fill the maincomponent frame
     */
    public ActionForward addTree( ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response ) throws IOException, ServletException
    {
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        // Set first, so every submit from the tree rendered by this call goes to
        // addExpandCategory.
        categoryForm.setMethod( METHOD_ADD_EXPAND_CATEGORY );
        
        // get the livesite context
        LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        Session session = lsContext.getSession();
        
        // get the page
        BusinessPage businessPage = lsContext.getBusinessPage();
        Page page = businessPage.getPage(categoryForm.getVpath());
        boolean isTemplate = page.getIsTemplate();

        // get fixed layout areas if applicable
        boolean hasFixedLayout = page.hasFixedLayout();
        // Areas are put in the request only for fixed layout pages. For those, the description
        // switches to the add-to-area wording, for pages and templates alike.
        if ( hasFixedLayout )
        {
            FixedLayoutCanvasInfo canvasInfo = businessPage.getFixedLayoutCanvasInfo( page );
            request.setAttribute( BEAN_AREAS, canvasInfo.getCanvas().getAllAreas() );
        }

        String help;
        String header;
        String infobox;
        if ( isTemplate )
        {
            help = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_TEMPLATE;
            header = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_TEMPLATE;
            infobox = (hasFixedLayout == true) ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA : MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_TEMPLATE;
        }
        else
        {
            help = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HELP_ADD_TO_PAGE;
            header = MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_ADD_TO_PAGE;
            infobox = (hasFixedLayout == true) ? MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_AREA : MESSAGE_RESOURCE_CATEGORY_COMPONENT_ADD_TO_PAGE;
        }

        // set tree preference and titles
        // set the preferences
        request.setAttribute( BEAN_COMPONENT_TREE_PREFERENCES, session.getPreferences().getComponentTreePreference() );
        request.setAttribute( "Header", getMessage( request, header ) );
        request.setAttribute( BEAN_DESCRIPTIVE_TEXT, getMessage( request, infobox ) );
        // Same null test as in addFrame: for templates help is always null here, so HelpLink is
        // set to null instead of being resolved.
        request.setAttribute( BEAN_HELP_LINK, (help == null)? null : getMessage( request, help ) );
        request.setAttribute( BEAN_JAVASCRIPT, JAVASCRIPT_SRC_ADD );
        
        // test branch or approved
        if(VPathHelper.getInstance().isInTestBranch(categoryForm.getVpath()))
        {
            // On the test branch the first workarea returned for the component branch becomes the
            // staging root; the whole list goes to the request so the tree can offer the others.
            BeanList workareas = businessPage.getLivesiteWorkareas(VPathHelper.getInstance().getComponentBranch());
    	
            // put the values in the request scope
        	request.setAttribute( BEAN_COMPONENT_WORKAREAS, workareas );
        	request.setAttribute( BEAN_COMPONENT_STAGING, ((LabelValueBean)workareas.get(0)).getValue() );
        	
            
        }
        else
        	request.setAttribute( BEAN_COMPONENT_STAGING, VPathHelper.getInstance().getComponentStaging() );  
       
        // so the tree and content frametag know which page we are working on
        categoryForm.setPageVPath( categoryForm.getVpath() );
        
        // addComponentToPage reads the page from pageVPath and the component from vpath, which is
        // why vpath was copied into pageVPath before this forward.
        return mapping.findForward( TARGET_TREE );
    }

    /**
     * Get all the Livesite component items available beneath a given location
     *
     * @param mapping Mapping.
     * @param form Form.
     * @param request Request.
     * @param response Response.
     * @return Ajax response with the components as JSON.
     * @throws IOException.
     * @throws ServletException.
     */
    public ActionForward getComponents( ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response ) throws IOException, ServletException
    {
        // Set before the try so the plain "error" body of the failure path also goes out as UTF-8
        // text.
        response.setContentType( "text/plain; charset=UTF-8" );
        // cast the form
        ComponentTreeForm componentForm = (ComponentTreeForm) form;

        // initialise the list to send back to the client
        BeanList components = new BeanList();

        try
        {
            // create the livesite context
            LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );

            // get the components beneath the given folder
            BusinessComponent componentIfc = lsContext.getBusinessComponent();
            components = componentIfc.getComponents( componentForm.getRootVpath(), componentForm.getVpath(), true, false );
            
        }
        catch ( Exception e )
        {
            // Any exception ends here, not only BusinessException: it is logged and the client
            // receives the literal string "error" instead of JSON.
            mLogger.error( "Error getting components.", e );
            return ajaxResponse( "error", response);
        }

        Map map = new HashMap();
        map.put( "Components", components );

        JsonConfig config=new JsonConfig();
        // Same coupling as in getDCRs: these paths start with the "Components" key put into the
        // map.
        config.allow("Components");
        config.allow("Components.description");
        config.allow("Components.name");
        config.allow("Components.vpath");
        config.allow( "Components.previewVpath" );
        return ajaxResponse(JsonUtils.toJson(map, config),response);
    }
    
    
	/**
	 * Get all the Live Site images available beneath a given location
	 * 
	 * @param mapping
	 *            Mapping.
	 * @param form
	 *            Form.
	 * @param request
	 *            Request.
	 * @param response
	 *            Response.
	 * @return Ajax response with the images as JSON.
	 * @throws IOException.
	 * @throws ServletException.
	 */
	public ActionForward getImages( ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response )
			throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		// cast the form
		ComponentTreeForm componentForm = (ComponentTreeForm) form;

		// initialise the list to send back to the client
		BeanList images = new BeanList();

		try {
			// create the livesite context
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);

			BusinessComponent componentIfc = lsContext.getBusinessComponent();
			images = componentIfc.getAllImages(componentForm.getRootVpath(),
					componentForm.getVpath());

		} catch (Exception e) {
			// Same failure handling as getComponents, including the log text.
			mLogger.error("Error getting components.", e);
			return ajaxResponse("error", response);
		}

		Map map = new HashMap();
		map.put("Images", images);

		JsonConfig config = new JsonConfig();
		// Here only fields under "Images" are listed, while getComponents also lists its bare
		// "Components" key.
		config.allow("Images.name");
		config.allow("Images.vpath");
		return ajaxResponse(JsonUtils.toJson(map, config), response);
	}

	/**
	 * Get all the Live Site DCRs available beneath a given location
	 * 
	 * @param mapping
	 *            Mapping.
	 * @param form
	 *            Form.
	 * @param request
	 *            Request.
	 * @param response
	 *            Response.
	 * @return Ajax response with the DCRs and their category values as JSON.
	 * @throws IOException.
	 * @throws ServletException.
	 */
	public ActionForward getDCRs(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        // cast the form
        ComponentTreeForm componentForm = (ComponentTreeForm) form;

        // initialize the list to send back to the client
        BeanList dcrs = new BeanList();
        Set dcrCategorySet = null;
        try
        {
            // create the livesite context
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

            BusinessComponent componentIfc = lsContext.getBusinessComponent();
            dcrs = componentIfc.getDCRs(componentForm.getRootVpath(), componentForm.getVpath());
            dcrCategorySet = buildDCRCategorySet(dcrs);
        }
        catch (Exception e)
        {
            // A failure in buildDCRCategorySet also lands here, so a bad DCR item turns the whole
            // reply into "error".
            mLogger.error("Error getting components.", e);
            return ajaxResponse( "error", response);
        }

        Map map = new HashMap();
        map.put("DCRs", dcrs);
        // On success this is never null, because the set was built inside the try; the null start
        // value is only left on the error path, which has already returned.
        map.put("DCRCategoryTypeValues", dcrCategorySet);
        JsonConfig config = new JsonConfig();
	    // Each allowed path starts with a key put into the map above, so renaming a map key means
	    // renaming its paths too.
	    config.allow( "DCRCategoryTypeValues" );
        config.allow("DCRs.name");
        config.allow("DCRs.vpath");
        config.allow("DCRs.extendedAttributes");
        config.allow("DCRs.extendedAttributes.DCR_CATEGORY_TYPE");
        return ajaxResponse(JsonUtils.toJson(map, config),response);
    }

    /**
     * Builds the set of distinct extended attribute values over all DCRs in the list; an empty
     * list gives an empty set.
     */
    @SuppressWarnings( value = "unchecked" )
    private Set buildDCRCategorySet(List list) {
        // A HashSet keeps no order, so the category values reach the client in no fixed order.
        Set dcrCategorySet = new HashSet();  //collects unique values
        FileListItem currentItem;
        // iterate over the dcr's and process extended properties
        Iterator dcrBeanListIterator = list.iterator();
        while (dcrBeanListIterator.hasNext()) {
            currentItem = (FileListItem) dcrBeanListIterator.next();
            // Values of every extended attribute are collected, not only DCR_CATEGORY_TYPE, and
            // the keys are dropped. Equal values from different DCRs are kept once, so "news",
            // "news" and "sports" give {news, sports}.
            for (Map.Entry<String, String> entry : currentItem.getExtendedAttributes().entrySet()) {
                dcrCategorySet.add(entry.getValue());
            }
        }
        return dcrCategorySet;
    }

    public ActionForward addExpandCategory(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response) throws IOException, ServletException
    {
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        
        // validate the form
        ActionMessages messages = categoryForm.doValidate( mapping, request );
        // A validation failure skips the lookup entirely; the validation messages go to the hidden
        // frame instead.
        if ( messages.isEmpty() )
        {
            try 
            {
                // get the livesite context    
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
                
                // get the components beneath the given folder
                BusinessComponent componentIfc = lsContext.getBusinessComponent();
                BeanList components = componentIfc.getRegularComponents( categoryForm.getRootVpath(),categoryForm.getVpath());
                
                // ensure that the bean list contains something. Cannot be in the tag because
                // we also need to be prepared for an empty Beanlist and the tag needs a list for 
                // its internal logic.
                request.setAttribute(BEAN_CATEGORIES, components);
                
                // The no-components flag is raised only for an empty root; an empty subfolder just
                // yields an empty categories list.
                if (categoryForm.getVpath().equals("/") && components.getLength()==0)
                {
                    request.setAttribute(BEAN_NO_COMPONENTS_AVAILABLE,"true");
                }
                
                // disable javascript in the nxjhtml for this request
                request.setAttribute(BEAN_JAVASCRIPT, "");
                
                // don't click to select categories
                request.setAttribute(BEAN_SELECT_CATEGORY_ON_CLICK, "false");
            } 
            catch (BusinessException e) 
            {
                // A business failure becomes a message under errorExpandCategory. The hidden frame
                // is still forwarded to, so it receives either the categories or the error.
                setStackTrace(request, e);
                messages.add(ERROR_EXPAND_CATEGORY, new ActionMessage(MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND));
            }
        }
        
        // if there are any messages then they need to be saved
        if ( !messages.isEmpty() ) 
        {
            // Messages are saved only when validation or the lookup produced some. The forward
            // below happens in every case.
            saveMessages( request, messages );
        }
        return mapping.findForward( TARGET_HIDDEN );
    }
    
    /**
     * Add PageComponent object(s) to PageContent
     * 
     * @param mapping
     *            Mapping.
     * @param form
     *            Form.
     * @param request
     *            Request.
     * @param response
     *            Response.
     * @return Ajax response with the added component as JSON.
     * @throws IOException
     *             .
     * @throws ServletException
     *             .
     */
    public ActionForward addComponentToPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {
        // define content type
        response.setContentType( "text/plain; charset=UTF-8" );
        
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        
        // initialize the list to send back the client
        List<PageComponent> allComponents = new ArrayList<PageComponent>();
        
        try
        {
            // create the live site context
            LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
            BusinessPage pageIfc = lsContext.getBusinessPage();
            
            // add the component to the page
            PageComponent component = pageIfc.addComponent( categoryForm.getPageVPath(), categoryForm.getVpath(), categoryForm.getZIndex(), categoryForm.getFixedLayoutAreaId(), categoryForm.getFixedLayoutAreaIndex() );
            // The reply is always a list, here holding the single added component, so the client
            // parses an array even for one add.
            allComponents.add( component );
        }
        catch ( Exception e )
        {
            mLogger.error( "Error adding component to page.", e );
            return ajaxResponse( "error", response );
        }
        
        return ajaxResponse( JsonUtils.toJson( allComponents, EditActionJSONConfig.getPageComponentConfig() ), response );
    }

    public ActionForward saveExpanded(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        
        // cast the form
        ComponentTreeForm ccprotreeForm = (ComponentTreeForm) form;
       
        // set the method directly
        ccprotreeForm.setMethod(METHOD_DELETE_EXPAND_CATEGORY);
             
        // validate the form
        ActionMessages messages = ccprotreeForm.doValidate( mapping, request );
        if ( messages.isEmpty() )
        {
            try 
            {
                // get the livesite context
                LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );

                // save the user preferences
                lsContext
                        .getBusinessPreferences()
                        .updateComponentTreePreference( ccprotreeForm.getExpandedVPathList() );
                 
                // Tells the hidden frame the preference update went through; it is set only when
                // no exception occurred.
                request.setAttribute(BEAN_SAVE_EXPANDED, "yes");
            } 
            catch (BusinessException e) 
            {
                setStackTrace(request, e);
                // Save failures reuse the errorExpandCategory property, but with the save-expanded
                // message key.
                messages.add(ERROR_EXPAND_CATEGORY, new ActionMessage(MESSAGE_RESOURCE_CATEGORY_ERROR_SAVE_EXPANDED));
            }
        }
        
        // if there are any messages then they need to be saved
        if ( !messages.isEmpty() ) 
        {
            saveMessages( request, messages );
        }
        
        return mapping.findForward( TARGET_HIDDEN );
    }
    
    /**
     * Opens the frame for loading an existing component; the tree inside it is requested through
     * loadTree.
     */
    public ActionForward loadFrame(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {

        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;

        // so the tree knows which method to use for action submits.
        categoryForm.setMethod( METHOD_LOAD_TREE );

        // make sure the correct text is displayed in header of treePage and
        // contentPage
        request.setAttribute("Header", getMessage( request, MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT ) );

        // Same frame forward as addFrame; only the form method and the header differ.
        return mapping.findForward( TARGET_FRAME );
    }
    
    public ActionForward loadTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {

        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;

        // so the tree knows which method to use for action submits
        // this needs to be set here, not in loadFrame,
        // because it is also called from loadRegularTree
        categoryForm.setMethod( METHOD_LOAD_EXPAND_CATEGORY );
        
        // get the livesite context and other objects required for this tree
        LiveSiteContext lsContext = LiveSiteContext.getInstance( request, response );
        Session session = lsContext.getSession();
        
        // set the preferences from the users settings here too
        // because it is also called from loadRegularTree
        request.setAttribute( BEAN_COMPONENT_TREE_PREFERENCES,
                session.getPreferences().getComponentTreePreference() );
        
        // make sure the correct text is displayed in header of treePage and
        // contentPage
        request.setAttribute( "Header",
                getMessage( request,MESSAGE_RESOURCE_CATEGORY_COMPONENT_HEADER_LOAD_COMPONENT) );

        request.setAttribute(BEAN_JAVASCRIPT, JAVASCRIPT_SRC_LOAD);
    	// Unlike addTree, the load tree always gets the component branch as its staging value,
    	// whichever branch the page is on.
    	request.setAttribute( BEAN_COMPONENT_STAGING, VPathHelper.getInstance().getComponentBranch() );

        return mapping.findForward( TARGET_TREE );
    }
    
    /**
     * Opens the "regular" component tree by delegating to loadTree.
     */
    public ActionForward loadRegularTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException
    {
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        
        // loadRegularTree adds nothing of its own, so every attribute and the form method come
        // from loadTree, and changes there apply to both entry points.
        return loadTree(mapping, form, request, response);
    }
    
    /**
     * Get data for the sub categories beneath a given category
     *
     * @param mapping Mapping.
     * @param form Form.
     * @param request Request.
     * @param response Response.
     * @return Forward to the hidden frame.
     * @throws IOException Cannot write page.
     * @throws ServletException Error in Servlet.
     */
    public ActionForward loadExpandCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException
    {
        // cast the form
        ComponentTreeForm categoryForm = (ComponentTreeForm) form;
        
        // validate the form
        ActionMessages messages = categoryForm.doValidate( mapping, request );
        // Same flow as addExpandCategory: validate, look up, then save any messages and always
        // forward to the hidden frame.
        if ( messages.isEmpty() )
        {
            try 
            {
                // create livesite context
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);
                
                // get the business layer
                BusinessComponent componentIfc = lsContext.getBusinessComponent();
                
                // define the root
                String root = null;

                // test branch or approved
                if(VPathHelper.getInstance().isInTestBranch(categoryForm.getPageVPath()))
                {
                	// get the workares
                	BeanList workareas = componentIfc.getLivesiteWorkareas(VPathHelper.getInstance().getComponentBranch());
                    // put the values in the request scope
                    request.setAttribute( BEAN_COMPONENT_WORKAREAS, workareas );
                    
                    // pick the first workarea as the selected workarea
                    root = ((LabelValueBean)workareas.get(0)).getValue();
                }
                else
                {
                	// Outside the test branch the root is the component staging path. Either way
                	// the same root is used for the lookup and then published as
                	// componentStagingVPath, so the tree and its lookup agree.
                	root = VPathHelper.getInstance().getComponentStaging().toString();
                }

                BeanList components = new BeanList();
                // get sub category folders beneath of a given folder
                components = componentIfc.getRegularComponents( root, categoryForm.getVpath());
                
                // put the values in the request scope
                request.setAttribute( BEAN_COMPONENT_STAGING, root );
                
                // ensure that the bean list contains something. Cannot be in
                // the tag because
                // we also need to be prepared for an empty Beanlist and the tag
                // needs a list for
                // its internal logic.
                request.setAttribute(BEAN_CATEGORIES, components);
                
                // flag an empty root
                if (categoryForm.getVpath().equals("/") && components.getLength() == 0)
                {
                    // As in addExpandCategory, only an empty root is flagged.
                    request.setAttribute(BEAN_NO_COMPONENTS_AVAILABLE,"true");
                }

                // disable javascript in the nxjhtml for this request
                request.setAttribute( BEAN_JAVASCRIPT, "" );
                
                // don't click to select categories
                request.setAttribute( BEAN_SELECT_CATEGORY_ON_CLICK, "false" );
            }
            catch (BusinessException e) 
            {
                setStackTrace( request, e );
                messages.add(ERROR_EXPAND_CATEGORY,  new ActionMessage(MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND));
            }
        }
        
        // if there are any messages then they need to be saved
        if ( !messages.isEmpty() ) 
        { 
            saveMessages( request, messages );
        }
        return mapping.findForward( TARGET_HIDDEN );
    }

}
