package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.ApplyTemplateForm;
import com.melvaza.livesite.web.site.form.PageTemplateVisibilityForm;
import com.melvaza.livesite.web.site.form.TemplateHierarchyForm;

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
 * Action class to process page template actions - listing, applying and setting visibility.
 * <br>
 * 
 * Form actions come throught the 'method' field, whose value is a part of the action parameters. Form buttons and links send an
 * event which causes processing as follows:<br>
 * (1) Action URL + Method-specific parameters --&gt;<br>
 * (2) ActionServlet -&gt;<br>
 * (3) <b>PageTemplateAction</b> for the specific method (see, [[Page.Properties(...]]) --[[business
 * methods]]-Struts--&gt;<br>
 * (4) Appropriate forward in PageTemplateForm --&gt;<br>
 * (5) JSP view. <br>
 * 
 */

public class PageTemplateAction extends LivesiteAction
{
    // ** View beans **
    /** Template category listing for applying templates to a page */
    private static final String BEAN_CATEGORIES = "categories";

    /** Property bean set when no templates are available */
    private static final String BEAN_NO_TEMPLATES_AVAILABLE = "noTemplatesAvailable";
    
    /** Attribute informing user templates have been created so the template hierarchy must be reloaded */
    protected static final String BEAN_RELOAD_CHILD_WINDOWS = "ReloadBothWindows";

    /** Property bean containing the path to the template staging area */
    private static final String BEAN_TEMPLATE_STAGING = "templateStagingVPath";

    /** Property bean containing the workareas in the templates area */
    private static final String BEAN_TEMPLATE_WORKAREAS = "templateWorkAreas";

    // ** forward name constants used for Struts forwarding - keys for Struts-config forward element **

    // ** page template action forwards **
    /** Target forward to open page template form for applying templates */
    private static final String TARGET_APPLY_TEMPLATE_TO_PAGE = "applyTemplateToPage";

    /** forward name for page template application form */
    private static final String TARGET_APPLY_TEMPLATE = "applyTemplateForm";

    /** forward name for apply template hidden frame action */
    private static final String TARGET_APPLY_TEMPLATE_HIDDEN = "applyTemplateHidden";

    // ** method constants for jsps or common method names used in struts-config xml
    // for applying a template to page
    private static final String METHOD_APPLY_TEMPLATE = "applyTemplate";

    /** Property bean containing the template that has been applied */
	private static final String BEAN_TEMPLATE = "template";
	
	/** Property bean containing the list of page template vpaths that have been applied */
	private static final String BEAN_APPLIED_TEMPLATES = "appliedTemplates";

    // ** error codes passed via exceptions - used by code which catches these exceptions and produces
    // corresponding
    
    /** General template application error */
    private static final String MESSAGE_RESOURCE_APPLY_ERROR = "PageEdit.PMC.ApplyTemplatesError";

    /** General category expansion error */
    private static final String MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND = "Category.Error.Expand";

    /** template category error type for expanding categories **/
    private static final String ERROR_EXPAND_CATEGORY = "errorExpandCategory";

    /** Action to load a form with a list of page templates for applying to a page. <br>
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * 
     * @return Forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     * 
     */
    public ActionForward applyTemplateForm(ActionMapping mapping, ActionForm form,
                HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // The public entry starts with an empty message set. The private overload also accepts
        // messages already collected by the caller.
        return applyTemplateForm(mapping, form, request, response, new ActionMessages());
    }

    /** PRIVATE Action to load a form with a list of page templates for applying to page. <br>
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * @param messages ActionMessages object to put stored information into
     * 
     * @return Forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     * 
     */
    private ActionForward applyTemplateForm(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
        throws IOException, ServletException
    {
        ApplyTemplateForm applyTemplateForm = (ApplyTemplateForm)form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request,response);

        String pageVPath = applyTemplateForm.getVpath();
        try
        {
            BusinessPage businessPageIfc = lsContext.getBusinessPage();

            String root = null;

            // if the page is in the test branch, there is no template staging area,
            // so the templates area will be the first workarea in the templates branch
            if (VPathHelper.getInstance().isInTestBranch(pageVPath))
            {
                // The whole workarea list is exposed to the view, and the first entry's value
                // becomes the template root.
                BeanList workareas = businessPageIfc.getLivesiteWorkareas(VPathHelper.getInstance().getTemplateBranch());

                request.setAttribute(BEAN_TEMPLATE_WORKAREAS, workareas);
                root = ((LabelValueBean)workareas.get(0)).getValue();
            }
            else
            {
                // Outside the test branch, the root is always the template staging area.
                root = VPathHelper.getInstance().getTemplateStaging().toString();
            }
            
            Page page = businessPageIfc.getPage(pageVPath);            
            boolean hasFixedLayout = page.hasFixedLayout();           
            
 			// get the list of page templates which can be applied 
 			// this list will be based on the the fixed layout type of the page
            BeanList templates;
            if (hasFixedLayout)
            {
            	String fixedLayoutCanvasPath = page.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
				// "/" is the top category, so the first listing starts at the root. Fixed-layout
				// pages are further limited to templates for their own canvas path.
				templates = businessPageIfc.getTemplates(root, "/", fixedLayoutCanvasPath);
			}
            else
            {
            	templates = businessPageIfc.getTemplates(root, "/");
            }            
            // The no-templates flag is set only when the top-level listing is empty; otherwise it
            // is absent.
            if (templates.getLength() == 0)
            {
                request.setAttribute(BEAN_NO_TEMPLATES_AVAILABLE, "true");
            }
            request.setAttribute(BEAN_TEMPLATE_STAGING, root);
            
            // Templates already applied to the page are passed as a JSON array of vpaths.
            request.setAttribute(BEAN_APPLIED_TEMPLATES, 
            			JsonUtils.toJson(businessPageIfc.getPageTemplateVpaths(pageVPath)));
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_APPLY_ERROR));
            // put something in the control - it can't render correctly without some dummy variable set
            request.setAttribute(BEAN_TEMPLATE_STAGING, "/");
            request.setAttribute(BEAN_APPLIED_TEMPLATES, "[]");
        }
        
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        
        // Set even after an error, so the next submit dispatches to applyTemplate.
        applyTemplateForm.setMethod(METHOD_APPLY_TEMPLATE);
        return mapping.findForward(TARGET_APPLY_TEMPLATE);
    }

    /**
     * Action to apply a template to a page.<br>
     * 
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * 
     * @return Forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     * 
     */
    public ActionForward applyTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
            HttpServletResponse response)
            throws IOException, ServletException
    {
        ApplyTemplateForm applyTemplateForm = (ApplyTemplateForm)form;
        // Validation messages are saved and stop the template from being applied.
        ActionMessages messages = applyTemplateForm.doValidate(mapping, request);
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
            return mapping.findForward(TARGET_APPLY_TEMPLATE_TO_PAGE);
        }
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();

            PageTemplate template = businessPageIfc.applyTemplateToPage(applyTemplateForm.getVpath(),
                                                             applyTemplateForm.getTemplateVPath());
            // The applied template is serialized with the page-template JSON configuration so the
            // view can use it directly.
            request.setAttribute(BEAN_TEMPLATE, JsonUtils.toJson(template,EditActionJSONConfig.getPageTemplateConfig()));
        }
        catch (Exception e)
        {
            setStackTrace(request, e);
            messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_APPLY_ERROR));

            mLogger.error("Error applying template to page.", e);
        }
        
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        
        return mapping.findForward(TARGET_APPLY_TEMPLATE_TO_PAGE);
    }
    
    /**
     * Action to expand a category node for applying a template - forwards to the hidden frame
     * with the templates of the category.<br>
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * 
     * @return Forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     * 
     */
    public ActionForward templateExpandCategory(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        TemplateHierarchyForm tempHierForm = (TemplateHierarchyForm)form;
        
        ActionMessages messages = new ActionMessages();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        
        if (messages.isEmpty())
        {
            try
            {
                BusinessPage businessPageIfc = lsContext.getBusinessPage();
                
                // if a page is given, only the templates matching its fixed layout canvas are listed
                String pageVPath = tempHierForm.getPageVpath();
                BeanList templates;
               
                // A null page vpath means a page being created. Such a page has no fixed layout
                // yet, so the unfiltered workarea listing is used.
                if (pageVPath != null)
                {
                    Page page = businessPageIfc.getPage(pageVPath);  
			        boolean hasFixedLayout = page.hasFixedLayout();   
			            
			        if (hasFixedLayout)
			        {
			           	String fixedLayoutCanvasPath = page.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
						templates = businessPageIfc.getTemplates(tempHierForm.getRootVpath(), tempHierForm.getVpath(), fixedLayoutCanvasPath);
					}
				    else
				    {
				        templates = businessPageIfc.getTemplates(tempHierForm.getRootVpath(), tempHierForm.getVpath());
				    }  
				}
				else
				{
					// in the case of a new page, the page would have to be created first
					// in order to determine the corresponding fixed layout, which is not allowed
					// therefore, the workarea templates are read in and all templates are shown
				    templates = businessPageIfc.getTemplatesForCreatePage(tempHierForm.getRootVpath(), tempHierForm.getVpath());
				}   
				
                request.setAttribute(BEAN_CATEGORIES, templates);
                

                // Only an empty root category "/" raises the no-templates flag. An empty
                // subcategory just yields an empty list.
                if (tempHierForm.getVpath().equals("/") && templates.getLength() == 0)
                {

                    request.setAttribute(BEAN_NO_TEMPLATES_AVAILABLE, "true");
                }
            }
            catch (BusinessException e)
            {
                setStackTrace(request, e);
                // Stored under the expand-category key rather than "updateError", so the hidden
                // frame can tell this failure apart.
                messages.add(ERROR_EXPAND_CATEGORY, new ActionMessage(MESSAGE_RESOURCE_CATEGORY_ERROR_EXPAND));
            }
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        // Always forwards to the hidden frame, with or without results.
        return mapping.findForward(TARGET_APPLY_TEMPLATE_HIDDEN);
    }
    
	/**
	 * Action sets the visibility of a page template
	 * 
	 * 
	 * @param mapping Struts action mapping associated with this call
	 * @param form Struts action form associated with this call
	 * @param request HTTP request
	 * @param response HTTP reply
	 * 
	 * @return Forwarding object.
	 * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
	 * @throws ServletException in case of errors your code doesn't handle properly
	 * 
	 */
	public ActionForward setPageTemplateVisibility(ActionMapping mapping, 
									ActionForm form,
									HttpServletRequest request, 
									HttpServletResponse response)
                    throws IOException, ServletException
    {
	    // set content type to xml
		response.setContentType("text/xml; charset=UTF-8");
		
		// The id is used only to label the XML reply, so the client can match the reply to the
		// request that sent it.
		PageTemplateVisibilityForm visibilityForm = (PageTemplateVisibilityForm)form;
		String id = visibilityForm.getID();
		String vpath = visibilityForm.getVpath();
		String visibility = visibilityForm.getVisibility();
		
		try
        {

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            
            // Only business errors are turned into an error element. Any other exception leaves
            // this method and no XML reply is written.
            businessPageIfc.setPageTemplateVisibility(vpath, id, visibility);
                       
        }
        catch (BusinessException e)
        {
        	mLogger.error("An error occurred while setting page template visibility.", e);
        	// The error reply repeats the escaped id in the same format as the success reply.
        	return ajaxResponse("<error id='" + escapeXmlAttribute(id) + "'/>", response);
        }
		
		// For example, the id a'b produces <success id='a&apos;b'/>.
		return ajaxResponse("<success id='" + escapeXmlAttribute(id) + "'/>", response);
    }

	/**
	 * Escapes a value for use inside a single-quoted XML attribute.
	 */
	private static String escapeXmlAttribute(String value)
	{
		// A null value yields the four-character text "null", because String.valueOf(Object) is
		// used. The reply then carries id='null'.
		if (value == null)
		{
			return String.valueOf(value);
		}
		// The original length is only a starting capacity; the builder grows as entities lengthen
		// the text.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Each character is examined once, so an "&" produced by an entity is never escaped
			// again. Both quote kinds are escaped, so the result fits inside single or double
			// quotes. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '\'': escaped.append("&apos;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
