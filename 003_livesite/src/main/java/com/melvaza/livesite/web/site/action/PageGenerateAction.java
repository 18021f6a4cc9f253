/*
 * Struts action that generates output files for the selected pages of a site. generate first
 * checks a "flag" parameter, then resolves the site from the first selected vpath. It derives the
 * area vpath and completion path, asks BusinessPageGenerator for the generation list, and then
 * runs the generation. On success it forwards to "done" with the saved files in the request; every
 * other outcome adds messages to the ErrorContext and forwards to "error". For a business error,
 * an "estudio=true" request instead gets a JSON response.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.PageGenerateForm;
import com.melvaza.ui.base.context.ErrorContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PageGenerateAction extends LivesiteAction
{
    /**
     * Request attribute holding the folder path where the generated files end up, built inside
     * generate.
     */
    private static final String BEAN_COMPLETION_PATH = "completionPath";
    protected static final String PARAM_VIEW_VPATH_SELECTION ="view_vpath_selection";
    protected static final String BEAN_PAGE_GENERATIONS = "pageGenerations";
    protected static final String METHOD_GENERATE = "generate";
    protected static final String BEAN_FILES = "files";
    protected static final String TARGET_DONE = "done";
    protected static final String TARGET_ERROR = "error";
    protected static final String BEAN_SITE_NAME = "siteName";
    /**
     * These keys are looked up in the "com.melvaza.livesite.common" bundle, which every call in
     * generate names explicitly.
     */
    protected static final String MESSAGE_RESOURCE_ERROR = "livesite.generate.error";
    protected static final String MESSAGE_RESOURCE_NO_PAGES = "livesite.generate.error.no_pages";
    protected static final String MESSAGE_RESOURCE_UNSUPPORTED = "livesite.generate.unsupported";
    protected static final String MESSAGE_RESOURCE_OVERLAPPED = "livesite.generate.overlapped";

	/**
	 * Each path leads to the "done" forward, the "error" forward, or a JSON response; a JSON
	 * response is returned only from the BusinessException handler.
	 */
	public ActionForward generate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
    {
        try
        {
            // The parameter must equal exactly "true" (case-sensitive). A missing parameter is
            // null, so it fails the check and produces the same "no pages" info message as an
            // empty generation list, without generating anything.
            String flag = request.getParameter("flag");
            if(!"true".equals(flag))
            {
                ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
                errorContext.addInfoMessage(MESSAGE_RESOURCE_NO_PAGES, "com.melvaza.livesite.common",new Object[] {});
                return mapping.findForward(TARGET_ERROR);
            }
            PageGenerateForm generateForm = (PageGenerateForm)form;
            LiveSiteContext context = LiveSiteContext.getInstance(request, response);
            BusinessPageGenerator bizGenerator = context.getBusinessPageGenerator();
            // Only the first selected vpath decides the site. An empty array throws
            // ArrayIndexOutOfBoundsException, which is a runtime exception and lands in the final
            // catch as a general error.
            Site site = context.getBusinessSite().getSite(generateForm.getVpath()[0]);
            request.setAttribute(BEAN_SITE_NAME, site.getName());
            String areaPath = VPathHelper.getInstance().getAreaVPath(site.getVPath());
            generateForm.setAreaVPath(areaPath);
            // Worked example: area "/area", destination "out" and site "shop" give
            // "/area/out/shop", the resolved folder that is shown to the user.
            String completionPath = areaPath +  "/" + generateForm.getDestDir()+ "/" + site.getName();
            request.setAttribute(BEAN_COMPLETION_PATH, completionPath);
            // Unlike completionPath, the generator receives the unresolved form, e.g.
            // "out/${siteName}".
            String destDir = generateForm.getDestDir() + "/${siteName}";  //-will be substituted by the name of current site
            List pageGenerations = bizGenerator.getPageGenerations(generateForm.getVpath(), generateForm.getSuffix() , destDir, generateForm.getAreaVPath(),generateForm.getProcessor());
            // Having no generation entries is reported as an info message, not an error, and
            // forwards to "error" in the same way the flag check does.
            if (pageGenerations.isEmpty())
            {
                ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
                errorContext.addInfoMessage(MESSAGE_RESOURCE_NO_PAGES, "com.melvaza.livesite.common",new Object[] {});
                return mapping.findForward(TARGET_ERROR);
            }
             List savedPages = bizGenerator.generatePages(pageGenerations, site, new HashMap<String, String[]>());
             // The list returned by generatePages is exposed as "files" for the "done" view.
             request.setAttribute(BEAN_FILES, savedPages);
             return mapping.findForward(TARGET_DONE);

        }
        catch(PageGenerationException pe)
        {
            ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
            // One general "overlapped" error is added first, then one error per affected page,
            // giving its area-relative path. This is done for each page in the PAGE_COLLISIONS
            // group and then for each page in the UNABLE_TO_WRITE group. This handler has no JSON
            // branch.
            errorContext.addError(MESSAGE_RESOURCE_OVERLAPPED, "com.melvaza.livesite.common",new Object[] {}, pe);
            for(CSSimpleFile file : pe.getPages(BusinessErrors.PAGE_COLLISIONS)) {
                errorContext.addError("livesite.preview.error.page_overlap", "com.melvaza.livesite.common",new Object[] {file.getVPath().getAreaRelativePath().toString()}, null);
            }
            for(CSSimpleFile file : pe.getPages(BusinessErrors.UNABLE_TO_WRITE)) {
                 errorContext.addError("livesite.preview.error.page_no_write", "com.melvaza.livesite.common",new Object[] {file.getVPath().getAreaRelativePath().toString()}, null);
            }
             return mapping.findForward(TARGET_ERROR);
        }
        catch(BusinessException e)
        {
            // A collision code gets the "overlapped" message, and any other business code gets the
            // general error. In both cases an "estudio" caller receives JSON carrying the general
            // MESSAGE_RESOURCE_ERROR under "insertError", not the overlap key.
            if(BusinessErrors.PAGE_COLLISIONS == e.getErrorCode())
            {
                ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
                errorContext.addError(MESSAGE_RESOURCE_OVERLAPPED, "com.melvaza.livesite.common",new Object[] {}, e);
                boolean estudio = "true".equals(request.getParameter("estudio"));
            	if(estudio)
	            {
	                ActionMessages messages = new ActionMessages();
	                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR));
	                return jsonResponse(request, response, messages);
	            }                
            	else
            	{
                    return mapping.findForward(TARGET_ERROR);
            	}
            }
            ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
            errorContext.addError(MESSAGE_RESOURCE_ERROR, "com.melvaza.livesite.common",new Object[] {}, e);	        
            boolean estudio = "true".equals(request.getParameter("estudio"));
        	if(estudio)        		
            {
                ActionMessages messages = new ActionMessages();
                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR));
                return jsonResponse(request, response, messages);
            }
        	else
        	{
        		return mapping.findForward(TARGET_ERROR);
        	}	        	
	        	
         }

        catch(Exception e)
        {
            // Any other failure, including runtime exceptions, is recorded as a general error and
            // falls through to the "error" forward below, never to JSON.
            ErrorContext errorContext = LivesiteActionHelper.getErrorContext(request, response);
            errorContext.addError(MESSAGE_RESOURCE_ERROR, "com.melvaza.livesite.common",new Object[] {}, e);

        }
        return mapping.findForward(TARGET_ERROR);
    }

}
