/*
 * Spring MVC controller under /optimostCounter that backs the Optimost tools in the site editor: a
 * creative viewer, a preview redirect for one creative, reading and updating the value switcher
 * model, and listing, saving and removing counters. Each handler builds a LiveSiteContext from the
 * request and response and takes its BusinessOptimost. It then either stores a JSON data model in
 * a request attribute and returns a view name, or writes an XML envelope through ajaxResponse and
 * returns its result. JSON output is shaped by the static JsonConfig allow lists built once in the
 * static block. Most handlers catch BusinessException and turn it into a logged fallback or an
 * error reply.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.optimization.SwitcherDataModel;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.OptimostCounterForm;
import com.melvaza.livesite.web.site.form.OptimostKaleidoscopeForm;
import com.melvaza.livesite.web.site.form.OptimostValueSwitcherForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Provides utility actions for Optimost.
 */
@Controller
@RequestMapping("/optimostCounter")
public class OptimostController extends LivesiteController {

    //Constants
    @SuppressWarnings("hiding")
    private static final String BEAN_DATA_MODEL = "dataModel";
    /**
     * View names returned to the framework; TARGET_ERROR is used only by the preview handler once
     * it has queued messages.
     */
    private static final String TARGET_COUNTERS_DIALOG = "/livesite/Optimost/OptimostCounters";
    private static final String TARGET_KALEIDOSCOPE = "/livesite/Site/Page/Edit/OptimostKaleidoscope";
    private static final String TARGET_ERROR = "error";
    
    /**
     * Allow lists of property paths passed to JsonUtils.toJson; each key put into a data model
     * must match a path listed here.
     */
    protected static final JsonConfig CONFIG_KALEIDOSCOPE = new JsonConfig();
    protected static final JsonConfig CONFIG_COUNTER;
    protected static final JsonConfig CONFIG_COUNTERS;
  
    static {
      CONFIG_KALEIDOSCOPE.allow("vpath");
      CONFIG_KALEIDOSCOPE.allow("contextPath");
      CONFIG_KALEIDOSCOPE.allow("allowPublish");
      // The nested paths creatives.label and creatives.value allow those two entries inside each
      // creative.
      CONFIG_KALEIDOSCOPE.allow("creatives");
      CONFIG_KALEIDOSCOPE.allow("creatives.label");
      CONFIG_KALEIDOSCOPE.allow("creatives.value");

      // CONFIG_COUNTER is built before CONFIG_COUNTERS because CONFIG_COUNTERS nests it for the
      // counters list, so each listed counter gets the same fields as the single counter that
      // saveCounter returns.
      CONFIG_COUNTER = new JsonConfig();
      CONFIG_COUNTER.allow("id");
      CONFIG_COUNTER.allow("name");
      CONFIG_COUNTER.allow("vpaths");
      CONFIG_COUNTER.allow("external");
      CONFIG_COUNTER.allow("description");
      CONFIG_COUNTER.allow("experiments.name");
      CONFIG_COUNTER.allow("experiments.status");

      CONFIG_COUNTERS = new JsonConfig();
      CONFIG_COUNTERS.allow("siteVpath");
      CONFIG_COUNTERS.allow("areaVpath");
      CONFIG_COUNTERS.allow("counters", CONFIG_COUNTER);
    }
    
    //Public
    /**
     * Opens the optimost kaleidoscope viewer dialog.
     */
    @RequestMapping("/kaleidoscope")
    public String kaleidoscope(@ModelAttribute("optimostForm") OptimostKaleidoscopeForm optimostForm,  HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException
    {
        // Keys put here must match the paths allowed in CONFIG_KALEIDOSCOPE.
        Map<String,Object> dataModel = new HashMap<String,Object>();
        Collection<?> creatives;

        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            creatives = businessOptimost.getCreativeIds(optimostForm.getVpath());
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while loading the creatives viewer.", e);
            // Only a BusinessException falls back to an empty list, so the viewer still opens with
            // no creatives; other exceptions propagate.
            creatives = new ArrayList<Map<String,String>>();
        }
        dataModel.put("creatives", creatives);
        dataModel.put("vpath", optimostForm.getVpath());
        dataModel.put("contextPath", request.getContextPath());
        dataModel.put("allowPublish", optimostForm.getAllowPublish());
        
        // The model is stored as a JSON string under "dataModel" for the kaleidoscope view to
        // read.
        request.setAttribute(BEAN_DATA_MODEL, JsonUtils.toJson(dataModel, CONFIG_KALEIDOSCOPE));
        return TARGET_KALEIDOSCOPE;
    }

    /**
     * Preview a specific page for a given creative.
     */
    @RequestMapping("/kaleidoscopePreviewFrame")
    public String kaleidoscopePreviewFrame(@ModelAttribute("optimostForm") OptimostKaleidoscopeForm optimostForm,  HttpServletRequest request, HttpServletResponse response) 
        throws Exception
    {
        // Collects message keys; a non-empty map is what sends the handler to the error view.
        HashMap<String,String> messages = new HashMap<String,String>();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            String pageVpath = optimostForm.getVpath();
            String creativeId = optimostForm.getCreativeId(); 
        	// The site is resolved from the page vpath and passed with the creative context to the
        	// seeding step.
        	Site site = lsContext.getBusinessSite().getCurrentSite(pageVpath);
        	OptimostContext optimostContext = lsContext.getBusinessOptimost().getKaleidoscopeContext(pageVpath, creativeId);

    		// Seed the page
    		String url = SeedDal.getInstance().seedKaleidoscope(contextSet, site, pageVpath, Segment.DEFAULT, optimostContext);

    		// Redirect to preview
            response.sendRedirect(url);
        }
        catch (Exception e)
        {
            // Catches any Exception, so a failure while seeding or while sending the redirect ends
            // in the generic error key.
            mLogger.error("Failed to build seed", e);
            messages.put("error", "PageEdit.Error.General");
        }

        // Only queued messages lead to the error view; an exception that is caught is logged and
        // queues a message.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
            return TARGET_ERROR;
        }
        // Returning null renders no view, since the redirect has already been sent.
        return null;
    }
    
    /**
     * Performs the action of getting the component tree to the optimost value switcher.
     */
    @RequestMapping("/getOptimostValueSwitcherModel")
    public String getOptimostValueSwitcherModel(@ModelAttribute("optimostForm") OptimostValueSwitcherForm optimostForm,  HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException
    {
        // Set before the try so the success and error replies are both sent as XML.
        response.setContentType("text/xml; charset=UTF-8");
        // Starts empty and is only used on the success path, where the model has been serialized.
        String json = "";

        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            SwitcherDataModel model = businessOptimost.getOptimostValueSwitcherModel(optimostForm.getVpath());
            json = JsonUtils.toJson(model, SwitcherDataModel.JSON_CONFIG);
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while getting the value switcher model.", e);
            return ajaxResponse("<error/>", response);
        }
        // The JSON sits inside a CDATA section so characters such as < and & in it need no XML
        // escaping.
        return ajaxResponse("<success><![CDATA[" + json + "]]></success>", response);
    }
    
    /**
     * Performs the action of updating the component tree model for the optimost value switcher.
     */
    @RequestMapping("/updateOptimostValueSwitcherModel")
    public String updateOptimostValueSwitcherModel(@ModelAttribute("optimostForm") OptimostValueSwitcherForm optimostForm,  HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");

        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            // The whole component tree from the form is passed with the vpath in a single update
            // call.
            businessOptimost.updateOptimostValueSwitcherModel(optimostForm.getVpath(), optimostForm.getComponents());
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while updating the value switcher model.", e);
            return ajaxResponse("<error/>", response);
        }
        return ajaxResponse("<success/>", response);
    }

    /**
     * Opens the manage counters dialog.
     */
    @RequestMapping("/manageCountersDialog")
    public String manageCountersDialog(@ModelAttribute("counterForm") OptimostCounterForm counterForm,  HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException
    {
      // This handler has no try block, so any exception here or in getOptimostCounters propagates
      // to the framework.
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
      BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

      Map<String,Object> dataModel = new HashMap<String,Object>();
      dataModel.put("counters", businessOptimost.getOptimostCounters());
      // Site and area vpaths both come from the raw "cwd.vpath" request parameter, not from the
      // bound form.
      dataModel.put("siteVpath", VPathHelper.getInstance().getSiteVPath(request.getParameter("cwd.vpath")));
      dataModel.put("areaVpath", VPathHelper.getInstance().getAreaVPath(request.getParameter("cwd.vpath")));

      // Uses the literal "dataModel", the same name as BEAN_DATA_MODEL.
      request.setAttribute("dataModel", JsonUtils.toJson(dataModel, CONFIG_COUNTERS));
      return TARGET_COUNTERS_DIALOG;
    }

    /**
     * Performs the action of saving an Optimost counter.
     */
    @RequestMapping("/saveCounter")
    public String saveCounter(@ModelAttribute("counterForm") OptimostCounterForm counterForm,  HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException
    {
      Counter counter;
      try
      {
        // Set first, so the content type is already in place if any later step in the try throws.
        response.setContentType("text/xml; charset=UTF-8");
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        counter = businessOptimost.saveOptimostCounter(counterForm.getCounter());
      }
      catch (BusinessException e)
      {
        // Known error codes map to message keys sent inside the error element; for example
        // DUPLICATE_RECORD yields "<error>Optimost.Counter.Error.Duplicate</error>". Any other
        // code gets a bare "<error/>".
        if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD)
          return ajaxResponse("<error>Optimost.Counter.Error.Duplicate</error>", response);
        if (e.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR)
          return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);
        if (e.getErrorCode() == BusinessErrors.INVALID_VPATH)
          return ajaxResponse("<error>FileSystem.Error.InvalidPath</error>", response);
        
        return ajaxResponse("<error/>", response);
      }
      // The counter returned by the save, not the one in the form, is serialized with
      // CONFIG_COUNTER.
      return ajaxResponse("<success><![CDATA[" + JsonUtils.toJson(counter, CONFIG_COUNTER) + "]]></success>", response);
    }

    /**
     * Performs the action of removing an Optimost counter.
     */
    @RequestMapping("/removeCounter")
    public String removeCounter(@ModelAttribute("counterForm") OptimostCounterForm counterForm,  HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException
    {
      try
      {
        response.setContentType("text/xml; charset=UTF-8");
        // The id is read from the raw request parameter rather than from counterForm.
        String counterId = request.getParameter("counterId");

        // Remove the counter
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        // A counter that cannot be found is skipped without error, so the reply is still success
        // with the requested id.
        Counter counter = businessOptimost.getOptimostCounter(counterId);
        if (null != counter)
          businessOptimost.removeOptimostCounter(counter);
        
        // The id is echoed back in a single-quoted attribute, so it is escaped first; for example
        // a'b becomes a&apos;b.
        return ajaxResponse("<success counterId='" + escapeXmlAttribute(counterId) + "'/>", response);
      }
      catch (BusinessException e)
      {
        // An authentication failure gets its own message key; every other BusinessException gets a
        // bare "<error/>".
        if (e.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR)
          return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);
        
        return ajaxResponse("<error/>", response);
      }
    }

    /**
     * Escapes a value for use inside a single-quoted XML attribute; null stays as "null".
     */
    private static String escapeXmlAttribute(String value)
    {
      // A missing id is written as the text "null" rather than failing, giving counterId='null' in
      // the reply.
      if (value == null)
        return "null";
      // The ampersand is replaced first so the entities added by the later replacements are not
      // escaped again; for example < becomes &lt;, not &amp;lt;.
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
          .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
