/*
 * Serves the Optimost screens of the site editor through Struts handler methods that share one
 * pattern: get a LiveSiteContext from the request and response, take its BusinessOptimost service,
 * and call one operation on it. The kaleidoscope and counter-dialog handlers put a JSON string in
 * the "dataModel" request attribute and forward to a named view. The value-switcher and counter
 * handlers write a small XML envelope through ajaxResponse, which is either <success> (with JSON
 * in CDATA when there is data) or <error>. The preview handler redirects to a seeded URL. The
 * static JsonConfig whitelists are built once and are reused by every request.
 */
package com.melvaza.livesite.web.site.action;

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
import com.melvaza.livesite.web.LivesiteAction;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Handles all the Optimost User-Interface
 *
 */
public class OptimostAction extends LivesiteAction
{
    /**
     * Request attribute that kaleidoscope and manageCountersDialog fill. It holds the serialized
     * JSON string, not the map itself.
     */
    private static final String BEAN_DATA_MODEL           = "dataModel";
    /**
     * Forward names are resolved through mapping.findForward, so each one must match a forward
     * declared for this action in the Struts mapping, or findForward yields null.
     */
    private static final String TARGET_COUNTERS_DIALOG    = "counterDialog";
    private static final String TARGET_KALEIDOSCOPE       = "kaleidoscope";
    private static final String TARGET_ERROR              = "error";
    
    
    /** Json configuration for the kaleidoscope objects */
    protected static final JsonConfig CONFIG_KALEIDOSCOPE = new JsonConfig();
    
    /** Json configuration for the counter json data only */
    protected static final JsonConfig CONFIG_COUNTER;
    
    /** Json configuration for the set of counters */
    protected static final JsonConfig CONFIG_COUNTERS;

    /**
     * Runs once at class load, before any handler can run. After this the three configs are only
     * read, so all concurrent requests share them. The names allowed in CONFIG_KALEIDOSCOPE must
     * match the keys that kaleidoscope puts into its data model map.
     */
    static
    {
        CONFIG_KALEIDOSCOPE.allow("vpath");
        CONFIG_KALEIDOSCOPE.allow("contextPath");
        CONFIG_KALEIDOSCOPE.allow("allowPublish");
        CONFIG_KALEIDOSCOPE.allow("creatives");
        CONFIG_KALEIDOSCOPE.allow("creatives.label");
        CONFIG_KALEIDOSCOPE.allow("creatives.value");

        // Shared by two callers: it is nested for each counter in CONFIG_COUNTERS and used
        // directly by saveCounter. The dialog list and a single saved counter therefore expose the
        // same counter properties.
        CONFIG_COUNTER = new JsonConfig();
        CONFIG_COUNTER.allow("id");
        CONFIG_COUNTER.allow("name");
        CONFIG_COUNTER.allow("vpaths");
        CONFIG_COUNTER.allow("external");
        CONFIG_COUNTER.allow("description");
        CONFIG_COUNTER.allow("experiments.name");
        CONFIG_COUNTER.allow("experiments.status");
        
        CONFIG_COUNTERS = new JsonConfig();
        // 'complex' json config which main object is an array of java objects
        CONFIG_COUNTERS.allow("siteVpath");
        CONFIG_COUNTERS.allow("areaVpath");
        // The second argument applies CONFIG_COUNTER to the "counters" value, which is the
        // collection returned by getOptimostCounters.
        CONFIG_COUNTERS.allow("counters", CONFIG_COUNTER);// the client will only get these properties of 'counter'

        
    }
    

    /**
     * Loads and renders the Kaleidoscope data.
     */
    public ActionForward kaleidoscope(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // The Struts mapping must bind an OptimostKaleidoscopeForm to this action, or this cast
        // throws ClassCastException.
        OptimostKaleidoscopeForm optimostForm = (OptimostKaleidoscopeForm) form;
        Map dataModel = new HashMap();

        Collection creatives;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            // Only BusinessException is caught here. Any runtime exception from the context or the
            // service reaches Struts unhandled.
            creatives = businessOptimost.getCreativeIds(optimostForm.getVpath());
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while loading the creatives viewer.", e);
            // On failure the page still renders, with an empty creatives list instead of an error
            // view, and the error is only logged.
            creatives = new ArrayList();
        }

        dataModel.put("creatives", creatives);
        dataModel.put("vpath", optimostForm.getVpath());
        dataModel.put("contextPath", request.getContextPath());
        dataModel.put("allowPublish", optimostForm.getAllowPublish());

        // The model is serialized through the kaleidoscope whitelist before it is stored, so the
        // view receives a JSON string.
        request.setAttribute(BEAN_DATA_MODEL, JsonUtils.toJson(dataModel, CONFIG_KALEIDOSCOPE));

        return mapping.findForward(TARGET_KALEIDOSCOPE);
    }

    /**
     * Displays the automatic preview frame for a Kaleidoscope variation.
     */
    public ActionForward kaleidoscopePreviewFrame(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ActionMessages messages = new ActionMessages();
        // Resolves the site and the Optimost context for the page vpath and the chosen creative,
        // asks SeedDal for a preview URL under the default segment, and redirects the browser to
        // it.
        try
        {
            OptimostKaleidoscopeForm optimostForm = (OptimostKaleidoscopeForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            String pageVpath = optimostForm.getVpath();
            String creativeId = optimostForm.getCreativeId();
            Site site = lsContext.getBusinessSite().getCurrentSite(pageVpath);
            OptimostContext optimostContext = lsContext.getBusinessOptimost().getKaleidoscopeContext(pageVpath, creativeId);

            // Segment.DEFAULT is fixed here, so every preview seeded by this handler uses the
            // default segment whatever the request holds.
            String url = SeedDal.getInstance().seedKaleidoscope(contextSet, site, pageVpath, Segment.DEFAULT, optimostContext);
            // sendRedirect commits the response, which is why the success path ends with a null
            // forward instead of a view.
            response.sendRedirect(url);
        }
        catch (Exception e)
        {
           // Any failure while building the seed is logged and the error page is shown.
           mLogger.error("Failed to build seed", e);
           // The catch takes any Exception, including an IOException from sendRedirect, so any
           // failure in the preview chain ends on the error forward.
           return mapping.findForward(TARGET_ERROR);
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
            return mapping.findForward("error");
        }
        // Returning null tells Struts the response is already handled and no forward is needed.
        return null;
    }

    /**
     * Will return the current value switcher model for a page.
     */
    public ActionForward getOptimostValueSwitcherModel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // XML response encoded in UTF-8
        response.setContentType("text/xml; charset=UTF-8");

        OptimostValueSwitcherForm optimostForm = (OptimostValueSwitcherForm) form;

        // The empty default is only a placeholder. The failure path returns before json is used,
        // so the success envelope always carries the serialized model.
        String json = "";
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            SwitcherDataModel model = businessOptimost.getOptimostValueSwitcherModel(optimostForm.getVpath());

            // The model uses its own whitelist, SwitcherDataModel.JSON_CONFIG, not one of the
            // configs defined in this class.
            json = JsonUtils.toJson(model, SwitcherDataModel.JSON_CONFIG);

        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while getting the value switcher model.", e);
            return ajaxResponse("<error/>", response);
        }
        // Wrapping the JSON in CDATA lets its quotes and angle brackets pass inside the XML
        // envelope without entity escaping.
        return ajaxResponse("<success><![CDATA[" + json + "]]></success>", response);
    }

    /**
     * Updates the value switcher model of a page with the submitted components.
     */
    public ActionForward updateOptimostValueSwitcherModel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // XML response encoded in UTF-8
        response.setContentType("text/xml; charset=UTF-8");

        OptimostValueSwitcherForm optimostForm = (OptimostValueSwitcherForm) form;

        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            // The components submitted in the form go to the service unchanged, and on success the
            // reply is a bare <success/> with no updated model.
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
     * Renders the manage counters dialog with the Optimost counters and the current site and area.
     */

    public ActionForward manageCountersDialog(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {

        // This handler has no try block, so any exception raised while loading counters goes to
        // Struts instead of producing an error reply.
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        Map dataModel = new HashMap();
        dataModel.put("counters", businessOptimost.getOptimostCounters());
        // Both the site vpath and the area vpath are derived from the same "cwd.vpath" request
        // parameter, the editor's current working location.
        dataModel.put("siteVpath", VPathHelper.getInstance().getSiteVPath(request.getParameter("cwd.vpath")));
        dataModel.put("areaVpath", VPathHelper.getInstance().getAreaVPath(request.getParameter("cwd.vpath")));
        request.setAttribute(BEAN_DATA_MODEL, JsonUtils.toJson(dataModel, CONFIG_COUNTERS));

        return mapping.findForward(TARGET_COUNTERS_DIALOG);
    }

    /**
     * Saves (ie: inserts or updates) a Counter defined in Optimost.
     */
    public ActionForward saveCounter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Every catch branch returns, so counter is always assigned when execution reaches the
        // success line below.
        Counter counter;
        try
        {
            // XML response encoded in UTF-8
            response.setContentType("text/xml; charset=UTF-8");

            OptimostCounterForm counterForm = (OptimostCounterForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            // The service decides between insert and update. The counter it returns, not the
            // submitted one, is what gets serialized back to the client.
            counter = businessOptimost.saveOptimostCounter(counterForm.getCounter());

        }
        catch (BusinessException e)
        {
            // Three known error codes each map to a fixed identifier inside <error>: duplicate
            // record, Optimost authentication failure and invalid vpath. Any other code gives an
            // empty <error/>.
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD)
            {
                return ajaxResponse("<error>Optimost.Counter.Error.Duplicate</error>", response);

            }
            else if (e.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR)
            {
                return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);

            }
            else if (e.getErrorCode() == BusinessErrors.INVALID_VPATH)
            {
                return ajaxResponse("<error>FileSystem.Error.InvalidPath</error>", response);
            }

            return ajaxResponse("<error/>", response);
        }
        return ajaxResponse("<success><![CDATA[" + JsonUtils.toJson(counter, CONFIG_COUNTER) + "]]></success>", response);
    }

    /**
     * Removes a Counter defined in Optimost.
     */
    public ActionForward removeCounter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            // XML response encoded in UTF-8
            response.setContentType("text/xml; charset=UTF-8");

            // The id comes straight from the request parameter and can be null when the parameter
            // is absent.
            String counterId = request.getParameter("counterId");

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

            Counter counter = businessOptimost.getOptimostCounter(counterId);
            // An unknown id is not treated as an error. Nothing is removed and the reply is still
            // <success>, so repeating a delete gives the same answer.
            if (null != counter)
            {
                businessOptimost.removeOptimostCounter(counter);
            }

            // The id is echoed back so the client can tell which counter the reply is about.
            // Escaping keeps it from breaking the single-quoted attribute; for example an id of
            // a'b is sent as a&apos;b, and a null id is sent as "null".
            return ajaxResponse("<success counterId='" + escapeXmlAttribute(counterId) + "'/>", response);
        }
        catch (BusinessException e)
        {
            // Only an Optimost authentication failure gets a specific identifier here. Every other
            // business error gives an empty <error/>.
            if (e.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR)
            {
                return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);
            }

            return ajaxResponse("<error/>", response);
        }

    }

    /**
     * Escapes a value for use inside an XML attribute; null becomes "null".
     */
    private static String escapeXmlAttribute(String value)
    {
        // The ampersand must be replaced first. Otherwise the entities produced by the later
        // replacements would be escaped again, so "<" would end up as "&amp;lt;" instead of
        // "&lt;". String.valueOf turns a null id into the literal text "null" rather than
        // throwing.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

}
