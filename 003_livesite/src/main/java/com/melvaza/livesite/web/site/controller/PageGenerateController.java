/*
 * Runs page generation for a site from one form submission and reports the outcome as a done page,
 * a message page or a JSON reply. The single handler first requires a flag parameter. It then
 * resolves the site from the form's first vpath, derives the destination paths, asks the business
 * page generator for a list of page generations and finally runs them. Failures are turned into
 * ErrorContext messages instead of escaping the method.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.PageGenerateForm;
import com.melvaza.ui.base.context.ErrorContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/page/generate")
public class PageGenerateController extends LivesiteController
{
    private static final String BEAN_COMPLETION_PATH = "completionPath";
    protected final static String PARAM_VIEW_VPATH_SELECTION = "view_vpath_selection";
    protected final static String BEAN_PAGE_GENERATIONS = "pageGenerations";
    protected final static String METHOD_GENERATE = "generate";
    protected final static String BEAN_FILES = "files";
    protected final static String TARGET_DONE = "/Site/Page/Generate/GenerateDone";
    protected final static String TARGET_ERROR = "error";
    /**
     * This has the same value as BEAN_SITE_NAME in PageEditControllerConstants; this class
     * declares its own copy rather than implementing that interface.
     */
    protected final static String BEAN_SITE_NAME = "siteName";

    /**
     * Resource keys, resolved against the "com.melvaza.livesite.common" bundle.
     */
    protected final static String MESSAGE_RESOURCE_ERROR = "livesite.generate.error";
    /**
     * This key is shown as an info message, not an error, both when the flag parameter is missing
     * and when no page generations are found.
     */
    protected final static String MESSAGE_RESOURCE_NO_PAGES = "livesite.generate.error.no_pages";
    protected final static String MESSAGE_RESOURCE_UNSUPPORTED = "livesite.generate.unsupported";
    protected final static String MESSAGE_RESOURCE_OVERLAPPED = "livesite.generate.overlapped";

    @RequestMapping("/generate")
    public String generate(@ModelAttribute("generateForm") PageGenerateForm generateForm,
                           HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            // if the flag is not set, return error message back to user.
            String flag = request.getParameter("flag");
            // The comparison is exact and null-safe, so a missing flag or a value such as TRUE
            // skips generation and shows the no-pages message.
            if(!"true".equals(flag))
            {
                ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
                errorContext.addInfoMessage(MESSAGE_RESOURCE_NO_PAGES, "com.melvaza.livesite.common", new Object[]{});
                return "/ccpro/common/show_msg_and_donepage";
            }
            LiveSiteContext context = LiveSiteContext.getInstance(request, response);
            BusinessPageGenerator bizGenerator = context.getBusinessPageGenerator();
            // Only the first selected vpath picks the site; an empty or null vpath array throws
            // here and ends in the general Exception catch.
            Site site = context.getBusinessSite().getSite(generateForm.getVpath()[0]);
            // The site name is set before generation, so it is already on the request if a later
            // step fails.
            request.setAttribute(BEAN_SITE_NAME, site.getName());
            String areaPath = VPathHelper.getInstance().getAreaVPath(site.getVPath());
            generateForm.setAreaVPath(areaPath);
            // For example, areaPath /x/area, destDir html and site name demo give
            // /x/area/html/demo.
            String completionPath = areaPath + "/" + generateForm.getDestDir() + "/" + site.getName();
            request.setAttribute(BEAN_COMPLETION_PATH, completionPath);
            // ${siteName} is literal text here, not Java interpolation, so destDir html becomes
            // html/${siteName}, whereas completionPath above holds the real name.
            String destDir = generateForm.getDestDir() + "/${siteName}";
            // The area path is read back through getAreaVPath, so setAreaVPath above must run
            // first.
            List pageGenerations = bizGenerator.getPageGenerations(generateForm.getVpath(), generateForm.getSuffix(), destDir, generateForm.getAreaVPath(), generateForm.getProcessor());
            if(pageGenerations.isEmpty())
            {
                ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
                errorContext.addInfoMessage(MESSAGE_RESOURCE_NO_PAGES, "com.melvaza.livesite.common", new Object[]{});
                return "/ccpro/common/show_msg_and_donepage";
            }
            // An empty map goes in as the last argument, and the returned list becomes the files
            // attribute for the done page.
            List pages = bizGenerator.generatePages(pageGenerations, site, new HashMap<String, String[]>());
            request.setAttribute(BEAN_FILES, pages);
            return TARGET_DONE;
        }
        catch(PageGenerationException e)
        {
            // Only this summary error carries the exception; the per-page errors below pass null
            // as the cause and give the page's area-relative path as the only message argument.
            ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
            errorContext.addError(MESSAGE_RESOURCE_OVERLAPPED, "com.melvaza.livesite.common", new Object[]{}, e);
            // Colliding pages and unwritable pages are listed separately, each with its own
            // preview message key.
            for(CSSimpleFile page : e.getPages(BusinessErrors.PAGE_COLLISIONS))
            {
                errorContext.addError("livesite.preview.error.page_overlap", "com.melvaza.livesite.common", new Object[]{page.getVPath().getAreaRelativePath().toString()}, null);
            }
            for(CSSimpleFile page : e.getPages(BusinessErrors.UNABLE_TO_WRITE))
            {
                errorContext.addError("livesite.preview.error.page_no_write", "com.melvaza.livesite.common", new Object[]{page.getVPath().getAreaRelativePath().toString()}, null);
            }
            return "/ccpro/common/show_msg_and_donepage";
        }
        catch(BusinessException e)
        {
            // Catches are tried in order, so a PageGenerationException is handled above and never
            // reaches this branch. Here a PAGE_COLLISIONS code gets the overlapped message and any
            // other code gets the general one.
            if(BusinessErrors.PAGE_COLLISIONS == e.getErrorCode())
            {
                ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
                errorContext.addError(MESSAGE_RESOURCE_OVERLAPPED, "com.melvaza.livesite.common", new Object[]{}, e);
                // Callers that send estudio=true get a JSON map instead of a view. Its insertError
                // entry holds the MESSAGE_RESOURCE_ERROR key, not the overlapped key, and the
                // error has still been added to the context first.
                if("true".equals(request.getParameter("estudio")))
                {
                    Map<String, String> messages = new HashMap<String, String>();
                    messages.put("insertError", MESSAGE_RESOURCE_ERROR);
                    return jsonResponse(request, response, messages);
                }
                return "/ccpro/common/show_msg_and_donepage";
            }
            else
            {
                ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
                errorContext.addError(MESSAGE_RESOURCE_ERROR, "com.melvaza.livesite.common", new Object[]{}, e);
                if("true".equals(request.getParameter("estudio")))
                {
                    Map<String, String> messages = new HashMap<String, String>();
                    messages.put("insertError", MESSAGE_RESOURCE_ERROR);
                    return jsonResponse(request, response, messages);
                }
                return "/ccpro/common/show_msg_and_donepage";
            }
        }
        catch(Exception e)
        {
            // Runtime failures from earlier steps also land here, and this branch sends no JSON
            // reply to estudio callers.
            ErrorContext errorContext = LivesiteControllerHelper.getErrorContext(request, response);
            errorContext.addError(MESSAGE_RESOURCE_ERROR, "com.melvaza.livesite.common", new Object[]{}, e);
            return "/ccpro/common/show_msg_and_donepage";
        }
    }
}
