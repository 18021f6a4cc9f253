package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.error.BaseLiveSiteError;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.site.form.PageGenerateForm;
import com.melvaza.livesite.workflow.task.PageConversionTask;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class PageConversionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Default suffix (".html") to use for generated files if a suffix is not specified.
     */
    public static final String DEFAULT_SUFFIX = ".html";

    /**
     * Default processor (com.melvaza.livesite.model.page.PostRenderingProcessor) to use for generated files if
     * a processor is not specified.
     */
    public static final String DEFAULT_PROCESSOR = "com.melvaza.livesite.model.page.PostRenderingProcessor";

    /**
     * Basic service method - invokes convertPages and prints the Document (Response) to the response stream.
     * Checks if SitePublisher license is present and throws an exception if not.
     *
     * @param request The request.
     * @param response The response.
     * @throws ServletException if no SitePublisher license is present.
     * @throws IOException if the response cannot be written.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // We need the SitePublisher license to use this servlet.
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
            throw new ServletException("Page conversion not available - functionality not available without a " +
                    "SitePublisher license.");
        }

        Document doc = null;

        // Wrap the conversion process in a try/catch that converts exceptions into a payload entry.
        try {
            doc = convertPages(request, response);
        } catch (Exception e) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("service: caught exception while converting pages.", e);
            }
            doc = Dom4jUtils.newDocument("<Response/>");
            doc.getRootElement().add(new BaseLiveSiteError("Error while converting pages.", e).toElement());
        }

        // Print the response document to the response.
        response.setContentType("text/xml");
        response.getWriter().print(Dom4jUtils.toString(doc.getRootElement(), false, true));
        response.getWriter().close();
    }

    /**
     * Converts the specified pages (from the request param 'vpath') using a PageGeneration.
     * Required parameters are vpath (multi-valued, the pages to convert) and destDir; optional
     * parameters are suffix, processor and 'param.', which is simply a prefix prepended to a parameter to create a
     * component argument e.g. a parameter named param.foo with a value of bar will result in a component
     * argument with a name of foo and value of bar.
     *
     * @param request The request.
     * @param response The response.
     * @return Document describing the output files (the "OutputFiles" elements) if successful, or a document
     * describing which pages could not be converted (an Error element).
     */
    public Document convertPages(HttpServletRequest request, HttpServletResponse response) {

        // Set default conversion results document to an empty one, so we can add errors to it.
        Document doc = Dom4jUtils.newDocument("<Response/>");
        Element root = doc.getRootElement();

        // Map the request parameters to a page generation form.
        PageGenerateForm form = buildForm(request);

        try {
            // Organize the vpaths passed in by site so they can be converted site-by-site.
            Map<String, List> sitePageMap = buildSitePageMap(form.getVpath());
            if (sitePageMap.size() > 0) {
                // Get a properly configured business page generator for use in converting the pages.
                LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);
                BusinessPageGenerator bizGenerator = liveSiteContext.getBusinessPageGenerator();
                VPathHelper vpathHelper = VPathHelper.getInstance();

                // Collect the 'param.'-prefixed request parameters as component parameters.
                Map componentParams = PageConversionTask.parsePrefixedParameters("param.", request.getParameterMap());

                // Go through each site.
                for (Map.Entry<String, List> entry : sitePageMap.entrySet()) {

                    // Get the current site and its area vpath.
                    Site site = liveSiteContext.getBusinessSite().getSite(entry.getKey());
                    String areaVpath = vpathHelper.getAreaVPath(entry.getKey());
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("convertPages: generating pages for site: " + site.getName() +
                                ", area:" + areaVpath);
                    }
                    // Generate the page objects from the params, site and area.
                    List<PageGeneration> pageGenerations = bizGenerator.getPageGenerations(
                            (String[]) entry.getValue().toArray(new String[0]), form.getSuffix(), form.getDestDir(),
                            areaVpath, form.getProcessor());

                    // Generate real CS CSFiles from the page generation objects.
                    List<CSFile> savedPages = bizGenerator.generatePages(pageGenerations, site, componentParams);

                    // Create an OutputFiles element and add the output file entries to it,
                    // which are generated by a call to an XML utility.
                    Element output = root.addElement("OutputFiles");
                    for (int i = 0; i < savedPages.size(); i++) {
                        CSFile file = savedPages.get(i);
                        output.add(CSXmlUtils.toElement(file));
                    }
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("convertPages: converted " + savedPages.size() + " pages for site: " + site.getName());
                    }
                }
            }
        } catch (PageGenerationException e) {
            // On a page generation exception, turn the exception into an error element, then add it to the document.
            LiveSiteError error = new BaseLiveSiteError("The following pages cannot be generated:");
            // 20: pages with overlapping components
            Collection<CSSimpleFile> overlapping = e.getPages(BusinessErrors.PAGE_COLLISIONS);
            for (CSSimpleFile page : overlapping) {
                error.getMessages().add(page.getVPath().getAreaRelativePath().toString() + " (overlapping components)");
            }
            // 6868: pages that could not be written
            Collection<CSSimpleFile> unwritable = e.getPages(BusinessErrors.UNABLE_TO_WRITE);
            for (CSSimpleFile page : unwritable) {
                error.getMessages().add(page.getVPath().getAreaRelativePath().toString() + " (unable to write file)");
            }
            doc.getRootElement().add(error.toElement());
        }
        return doc;
    }

    /**
     * Populate a PageGenerateForm from the parameter map of the given request.  Runtime exception thrown
     * if mapping fails for some reason (e.g. IllegalAccessException) or if destDir is missing.
     *
     * @param request The request.
     * @return A PageGenerateForm populated from the request, or throw a runtime exception.
     */
    protected PageGenerateForm buildForm(HttpServletRequest request) {
        PageGenerateForm form = new PageGenerateForm();
        try {
            BeanUtils.populate(form, request.getParameterMap());
            if (form.getSuffix() == null || "".equals(form.getSuffix())) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("buildForm: no suffix was specified, using default: " + DEFAULT_SUFFIX);
                }
                form.setSuffix(DEFAULT_SUFFIX);
            }
            if (form.getProcessor() == null || "".equals(form.getProcessor())) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("buildForm: no processor specified, using default: " + DEFAULT_PROCESSOR);
                }
                form.setProcessor(DEFAULT_PROCESSOR);
            }
            if (form.getDestDir() == null || "".equals(form.getDestDir())) {
                // A destDir is required; there is no fallback.
                throw new RuntimeException("Missing request parameter: destDir");
            }
            return form;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not populate PageGenerateForm from request parameter map.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not populate PageGenerateForm from request parameter map.", e);
        }
    }

    /**
     * Given an array of vpaths, build a map of sites to the pages that belong to them (Map of site vpath to List of
     * page file vpaths), ignoring vpaths that aren't pages.
     *
     * @param vpaths The vpaths to group.
     * @return Map of site vpath to the list of page vpaths in that site.
     */
    protected Map<String, List> buildSitePageMap(String[] vpaths) {
        Map<String, List> sitePageMap = new HashMap<String, List>();
        VPathHelper vpathHelper = VPathHelper.getInstance();
        for (String vpath : vpaths) {
            if (vpathHelper.isPage(vpath)) {
                String siteVpath = vpathHelper.getSiteVPath(vpath);

                // Get or create the list of pages for the current site.
                List sitePages = sitePageMap.get(siteVpath);
                if (sitePages == null) {
                    sitePages = new LinkedList<String>();
                    sitePageMap.put(siteVpath, sitePages);
                }

                // Add the current page vpath to the page list.
                sitePages.add(vpath);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("buildSitePageMap: added page: " + vpath + " for conversion.");
                }
            }
        }
        return sitePageMap;
    }
}
