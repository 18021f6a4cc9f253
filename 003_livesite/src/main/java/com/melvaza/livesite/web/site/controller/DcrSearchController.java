package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.search.DcrSearchParameters;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.DcrSearchForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.util.DCRFURLMappingFileXMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * DcrSearchController controller. Handles requests to search <i>Dynamic Content Repository</i> assets
 * within a given branch.
 *
 */
@Controller
@RequestMapping("/site/component/properties/dcrSearchController")
public class DcrSearchController extends LivesiteController {
    /** Bean id: the <kbd>Dynamic Content</kbd> category and type of item we are searching on*/
    private static final String    BEAN_DCR_TYPE_LABEL                       = "dcrTypeLabel";
    /** Bean id: whether or not a search returned no results */
    private static final String    BEAN_NO_RESULTS                           = "noResults";
    /** Bean id: the results of a search */
    private static final String    BEAN_RESULTS                              = "results";
    /** Bean id: list of all categories available for a property */
    private static final String    BEAN_DCR_CATEGORY_LIST                    = "dcrCategoryList";
    /** Bean id: list of all languages allowed for the current branch */
    private static final String    BEAN_DCR_LANGUAGE_LIST                    = "languageList";
    /** Bean id: list of all attributes allowed for a category of content */
    private static final String    BEAN_DCR_ATTRIBUTES_LIST                  = "attributesList";
    /** Bean id: the id of the property being searched for */
    private static final String    BEAN_PROPERTY_ID                          = "propertyID";
    /** Bean id: whether or not search is available for the current vpath */
    private static final String    BEAN_SEARCH_UNAVAILABLE                   = "searchUnavailable";
    /** Bean id: the current year */
    private static final String    BEAN_TODAY_YEAR                           = "todayYear";
    /** Bean id: the current month */
    private static final String    BEAN_TODAY_MONTH                          = "todayMonth";
    /** Bean id: the current day */
    private static final String    BEAN_TODAY_DAY                            = "todayDay";
    /** HTTP parameter name for the flag telling whether the property is a data property */
    private static final String    PARAM_DATA_PROPERTY                       = "dataProperty";
    /** HTTP parameter name for the component id */
    private static final String    PARAM_COMPONENT_ID                        = "componentID";
    /** HTTP parameter name for the property id */
    private static final String    PARAM_PROPERTY_ID                         = "propertyID";
    /** HTTP parameter name for the vpath to the primary area (either page or template) */
    private static final String    PARAM_PAGE_VPATH                          = "pageVpath";

    /** Forward target for the search form */
    private static final String    TARGET_SEARCH_FORM                        = "/Search/SearchForm";
    /** Forward target for the search results */
    private static final String    TARGET_SEARCH_RESULTS                     = "/Search/SearchResults";
    /** Forward target indicating search is unavailable */
    private static final String    TARGET_SEARCH_UNAVAILABLE                 = "/Search/SearchUnavailable";

    /** i18n resource key to use in case of general exception in search */
    private static final String    MESSAGE_RESOURCE_ERROR_SEARCH             = "DcrSearch.Error.Search";
    /** i18n resource key to use when the search is unavailable due to something */
    private static final String    MESSAGE_RESOURCE_ERROR_SEARCH_UNAVAILABLE = "DcrSearch.Error.SearchUnavailable";
    /** i18n resource key to use when the branch is unindexed for a search */
    private static final String    MESSAGE_RESOURCE_ERROR_BRANCH_UNINDEXED    = "DcrSearch.Error.BranchUnindexed";

    /** Default search method set on the form */
    private static final String    METHOD_SEARCH                             = "search";


    public DcrSearchController() {
        super();
    }

    /**
     * GUI backing for a dcr asset search action. Prepares and shows the search form.
     *
     * @param searchForm - input form bean
     * @param request - servlet request
     * @param response - servlet response
     * @return target
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/searchForm")
    public String searchForm(@ModelAttribute("dcrSearchForm") DcrSearchForm searchForm, final HttpServletRequest request, final HttpServletResponse response) throws IOException,
                    ServletException {
        // errors collected for this request only
        final HashMap<String, String> messages = new HashMap<String, String>();
        // Access the business objects to perform business operations
        final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        final BusinessDcrSearch bizSearch = lsContext.getBusinessDcrSearch();
        final BusinessComponentProperties bizProperties = lsContext.getBusinessComponentProperties();

        try {
            // We get the page vpath from where we launch the search
            final String pageVPath = request.getParameter(PARAM_PAGE_VPATH);
            // The area vpath is stored on the form so that the later search request reads it back
            // from the form and does not derive it again.
            String areaVPath = VPathHelper.getInstance().getAreaVPath(pageVPath);
            searchForm.setVpath(areaVPath);
            //check if search is possible on the current branch (1: available, 0: branch not indexed)
            int availability = bizSearch.isSearchAvailable(areaVPath);
            // This returns before any property lookup, so the unavailable view gets only the
            // message attribute and none of the lists or date fields. Any value other than 0 or 1
            // gets the general unavailable message.
            if (availability != BusinessDcrSearch.STATUS_READY) {
                String errorMessage = null;
                if (availability == BusinessDcrSearch.STATUS_NOT_INDEXED) {
                    errorMessage = getMessage(request, MESSAGE_RESOURCE_ERROR_BRANCH_UNINDEXED);
                } else {
                    errorMessage = getMessage(request, MESSAGE_RESOURCE_ERROR_SEARCH_UNAVAILABLE);
                }
                request.setAttribute(BEAN_SEARCH_UNAVAILABLE, errorMessage);
                return TARGET_SEARCH_UNAVAILABLE;

            }

            /* get property */
            String propertyID = request.getParameter(PARAM_PROPERTY_ID);
            request.setAttribute(BEAN_PROPERTY_ID, propertyID);
            final String componentID = request.getParameter(PARAM_COMPONENT_ID);
            final String dataProperty = request.getParameter(PARAM_DATA_PROPERTY);
            // Boolean parsing is true only for "true" in any case. A missing parameter or any
            // other text gives false.
            final boolean data = new Boolean(dataProperty).booleanValue();

            // We get the page property
            DCRProperty property = (DCRProperty) bizProperties.getPageProperty(pageVPath, componentID, data, propertyID);
            //we set the original DCR type we were looking for
            searchForm.getParams().setDcrType(property.getDCRCategory() + "/" + property.getDCRType());
            // The label joins category and type with ": " for display only. The "/" form set just
            // above is the value passed on to getDCRAttributes.
            request.setAttribute(BEAN_DCR_TYPE_LABEL, property.getDCRCategory() + ": " + property.getDCRType());
            // The DCR directory is derived from the page vpath, not from the area vpath used for
            // the search itself.
            String dcrDirVPath = VPathHelper.getInstance().getDCRDirectory(pageVPath);
            // categories and types available for the selected property
            List dcrCategoryList = bizSearch.getDCRCategoriesTypes(property, dcrDirVPath);
            // This list is reused for the attribute lookup together with the dcrType set above, so
            // both must be in place before that lookup.
            request.setAttribute(BEAN_DCR_CATEGORY_LIST, dcrCategoryList);
            //we set a default search method
            searchForm.setMethod(METHOD_SEARCH);
            //we get the list of attributes that will be diplayed in the advanced search form
            request.setAttribute(BEAN_DCR_ATTRIBUTES_LIST, bizSearch.getDCRAttributes(dcrCategoryList, searchForm.getParams().getDcrType(), areaVPath));
            //we get the list of languages that will be displayed in the advanced search form
            request.setAttribute(BEAN_DCR_LANGUAGE_LIST, getLanguagesList(request));
            //we set a default language
            searchForm.getParams().setLanguage(Locale.getDefault().toString());
            //finally, we set todays date
            Calendar today = Calendar.getInstance();
            // The date comes from Calendar.getInstance, which uses the server's default time zone,
            // not the user's.
            request.setAttribute(BEAN_TODAY_YEAR, new Integer(today.get(Calendar.YEAR)));
            // Calendar.MONTH is zero-based, so 1 is added to publish 1 to 12; for example, March
            // is 2 and is published as 3.
            request.setAttribute(BEAN_TODAY_MONTH, new Integer(today.get(Calendar.MONTH) + 1));
            request.setAttribute(BEAN_TODAY_DAY, new Integer(today.get(Calendar.DAY_OF_MONTH)));

        } catch (Exception e) {
            // Any failure while preparing the form still returns the form view. It carries a
            // general error key, and attributes not yet set by then stay absent.
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_SEARCH);
        }

        // Messages are saved to the request only when an error key was added.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return TARGET_SEARCH_FORM;
    }

    /**
     * Retrieves the languages allowed on the branch of the page.
     *
     * @param request
     *            request of current thread
     * @return list of languages
     * @throws BranchConfigException
     *             thrown by underlying API when accessing BLC provider
     * @throws CSException
     */
    protected List getLanguagesList(final HttpServletRequest request) throws BranchConfigException, CSException {
        // The list stays empty when G11N is not enabled for the branch of the page.
        final List languages = new ArrayList();
        Locale masterLocale, pageLocale, defaultLocale;
        defaultLocale = Locale.getDefault();
        final BranchConfigProviderIfc cfgProvider = BranchConfigProviderFactory.getProvider();
        final ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
        final CSClientContext clientCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
        final CSClient client = clientCtx.getCSClient();
        // The branch is taken from the page vpath request parameter, not from the form's area
        // vpath.
        final String pageVPath = request.getParameter(PARAM_PAGE_VPATH);
        final CSVPath vpath = new CSVPath(pageVPath);
        final CSBranch branch = client.getBranch(vpath.getBranch(), true);
        if (cfgProvider.isG11NEnabled(client, branch)) {
            // grab page locale
            final LocaleContext localeCtx = (LocaleContext) contextSet.getContext(LocaleContext.class);
            // Display names are rendered in the page's locale, not in the JVM default locale.
            pageLocale = localeCtx.getLocale();
            // add all locales allowed by current branch configuration
            final Set allowedLocales = cfgProvider.getAllowedLocales(client, branch);
            if (allowedLocales != null && !allowedLocales.isEmpty()) {
                for (final Iterator iterator = allowedLocales.iterator(); iterator.hasNext();) {
                    Locale locale = (Locale) iterator.next();
                    // We built labelvalue bean for populating id
                    final LabelValueBean bean = new LabelValueBean(G11NUtilities.getDisplayNameForLocale(locale, pageLocale), locale.toString());
                    // The value is Locale.toString(), for example "en_US". This is the same form
                    // used for the default language set on the search form.
                    languages.add(bean);
                }
            }
            // get Master Locale
            masterLocale = cfgProvider.getMasterLocale(client, branch);
            // The master locale is always appended last, whether or not the branch allows any
            // other locales.
            languages.add(new LabelValueBean(G11NUtilities.getDisplayNameForLocale(masterLocale, pageLocale), masterLocale.toString()));
        }
        return languages;
    }


    /**
     * This is the same handling as search, with the advanced flag set on the search parameters.
     */
    @RequestMapping("/advancedSearch")
    public String advancedSearch(@ModelAttribute("dcrSearchForm") DcrSearchForm searchForm, final HttpServletRequest request, final HttpServletResponse response) throws IOException,
                    ServletException {
        return search(searchForm, request, response, true);
    }

    /**
     * GUI backing for a dcr asset search action
     *
     * @param searchForm - input form bean
     * @param request - servlet request
     * @param response - servlet response
     * @param advanced - whether this is an advanced search
     * @return target/ action forward directive
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/search")
    protected String search(@ModelAttribute("dcrSearchForm") DcrSearchForm searchForm, final HttpServletRequest request, final HttpServletResponse response, final boolean advanced)
                    throws IOException, ServletException {
        final HashMap<String, String> messages = new HashMap<String, String>();
        final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        final BusinessDcrSearch bizSearch = lsContext.getBusinessDcrSearch();
        try {
            //search within the current area vpath
            String areaVPath = searchForm.getVpath();
            DcrSearchParameters params = searchForm.getParams();
            // The flag is written onto the form's own parameter object, so it is set per request
            // before the search runs.
            params.setAdvanced(advanced);

            // The area vpath is the one placed on the form when the search form was prepared.
            List results = bizSearch.search(areaVPath, params);
            // we add all results to the current request attribute for other actions to use
            if (results.isEmpty()) {
                // Exactly one of noResults or results is set, so the view can branch on which
                // attribute is present.
                request.setAttribute(BEAN_NO_RESULTS, Boolean.TRUE);
            } else {
                request.setAttribute(BEAN_RESULTS, results);
            }
        } catch (Exception e) {
            // A failed search still renders the results view with the error key, and neither
            // result attribute is set.
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_SEARCH);
            mLogger.debug(e);
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return TARGET_SEARCH_RESULTS;
    }
    
    @RequestMapping(value="/aliasCheck", method = RequestMethod.POST)
    public @ResponseBody String checkAliasName( final HttpServletRequest req) throws Exception, ServletException  {
    	// The client comes from the request's context set rather than from LiveSiteContext.
    	final ContextSet contextSet = ContextManager.getContextSetFromRequest(req);
	    final CSClientContext clientCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
	    final CSClient client = clientCtx.getCSClient();
    	String furl = req.getParameter("furl");
    	String vPath = req.getParameter("vPath");
    	// Concatenating with "" turns the result into its string form, which @ResponseBody writes
    	// out as the whole response body.
    	String response= DCRFURLMappingFileXMLUtils.ifAliasExists(client, vPath,furl)+"";
		return response;
    }
}
