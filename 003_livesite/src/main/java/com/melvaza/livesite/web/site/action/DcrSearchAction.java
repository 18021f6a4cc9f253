package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.search.DcrSearchParameters;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.DcrSearchForm;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.config.ConfigManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.search.CustomAttributeConfig;
import com.melvaza.ui.search.CustomAttributeListConfig;
import com.melvaza.ui.search.SearchConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 
 * Class that manages the user interaction of the DCR Search feature. 
 * Uses {@link BusinessDcrSearch BusinessDcrSearch} to access information.
 *
 */
public class DcrSearchAction extends LivesiteAction
{
   /**
    * <p> Request bean that stores the label of the DCR type for the DCR being searched. </p>
    */
   private static final String BEAN_DCR_TYPE_LABEL    = "dcrTypeLabel";
   
   /**
    * <p> Request bean that holds the information about whether the search found results or not. </p>
    */
   private static final String BEAN_NO_RESULTS        = "noResults";
   
   /**
    * <p> Request bean that stores the results. </p>
    */
   private static final String BEAN_RESULTS           = "results";

   /**
    * <p> Request bean that stores the list of DCR categories and types for the DCR being searched. </p>
    */
   private static final String BEAN_DCR_CATEGORY_LIST = "dcrCategoryList";
   
   /**
    * <p> Request bean that stores the list of available languages. </p>
    */
   private static final String BEAN_DCR_LANGUAGE_LIST = "languageList";

   /**
    * <p> Request bean that stores the list of available attributes for the DCR type being searched. </p>
    */
   private static final String BEAN_DCR_ATTRIBUTES_LIST = "attributesList";
   
   /**
    * <p> Request bean that stores the DCR property ID. </p>
    */
   private static final String BEAN_PROPERTY_ID       = "propertyID";
   
   /**
    * <p> Request bean that holds the message shown when search is unavailable for the branch of the
    * page being searched. </p>
    */
   private static final String BEAN_SEARCH_UNAVAILABLE = "searchUnavailable";
   
   /*
    * Beans to hold todays date
    */
   /**
    * <p> Request bean that holds the current year. </p>
    */
   private static final String BEAN_TODAY_YEAR = "todayYear";
   /**
    * <p> Request bean that holds the current month. </p>
    */
   private static final String BEAN_TODAY_MONTH = "todayMonth";
   /**
    * <p> Request bean that holds the current day. </p>
    */
   private static final String BEAN_TODAY_DAY = "todayDay";
   
   /**
    * <p> Request parameter that tells whether the DCR property is a data property. </p>
    */
   private static final String PARAM_DATA_PROPERTY  = "dataProperty";
   
   /**
    * <p> Request parameter that holds the component ID in which the DCR is used. </p>
    */
   private static final String PARAM_COMPONENT_ID = "componentID";
   
   /**
    * <p> Request parameter that holds the DCR's property ID. </p>
    */
   private static final String PARAM_PROPERTY_ID = "propertyID";
   
   /**
    * <p> Request parameter that holds the virtual path of the page in which the DCR being searched
    * is contained. </p>
    */
   private static final String PARAM_PAGE_VPATH = "pageVpath";
   
   /**
    * <p> Target: Search form. </p>
    */
   private static final String TARGET_SEARCH_FORM = "searchForm";
   
   /**
    * <p> Target: Search results. </p>
    */
   private static final String TARGET_SEARCH_RESULTS = "searchResults";
   /**
    * <p> Target: Search unavailable. </p>
    */
   private static final String TARGET_SEARCH_UNAVAILABLE = "searchUnavailable";
   
   /**
    * <p> Message key for search error. </p>
    */
   private static final String MESSAGE_RESOURCE_ERROR_SEARCH = "DcrSearch.Error.Search";
   /**
    * <p> Message key for search unavailability. </p>
    */
   private static final String MESSAGE_RESOURCE_ERROR_SEARCH_UNAVAILABLE = "DcrSearch.Error.SearchUnavailable";
   /**
    * <p> Message key for feedback when the branch is unindexed. </p>
    */
   private static final String MESSAGE_RESOURCE_ERROR_BRANCH_UNINDEXED = "DcrSearch.Error.BranchUnindexed";
   
   /**
    * <p> Name of the search method. </p>
    */
   private static final String METHOD_SEARCH = "search";

   /**
    * <p>
    * Displays the search form.
    * </p>
    * 
    * @param mapping
    *           The ActionMapping used to select this instance
    * @param form
    *           The ActionForm bean for this request (if any)
    * @param request
    *           The HTTP request we are processing
    * @param response
    *           - The HTTP response we are creating
    * @return The ActionForward to be used in this request
    * @throws IOException
    * @throws ServletException
    */
   public ActionForward searchForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                   HttpServletResponse response) throws IOException, ServletException
   {
      return searchForm(mapping, form, request, response, new ActionMessages());
   }

   /**
    * <p>
    * Displays the Search Options page.
    * </p>
    * 
    * @param mapping
    *           The ActionMapping used to select this instance
    * @param form
    *           The ActionForm bean for this request (if any)
    * @param request
    *           The HTTP request we are processing
    * @param response
    *           - The HTTP response we are creating
    * @param messages
    *           - An ActionMessages object to display messages to the screen if necessary
    * @return The ActionForward to be used in this request
    * @throws IOException
    * @throws ServletException
    */
   private ActionForward searchForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response, ActionMessages messages) throws IOException,
            ServletException
   {
      // The private overload backs the public searchForm action. Any exception in the block below
      // still forwards to the form page, but with an error message and whatever request attributes
      // were set before the failure.
      DcrSearchForm searchForm = (DcrSearchForm) form;
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
      BusinessDcrSearch bizSearch = lsContext.getBusinessDcrSearch();
      BusinessComponentProperties bizProperties = lsContext.getBusinessComponentProperties();

      try
      {
         String pageVPath = request.getParameter(PARAM_PAGE_VPATH);
         // The area path is stored on the form because search() reads it back through getVpath, so
         // a search depends on this form having been shown first.
         String areaVPath = VPathHelper.getInstance().getAreaVPath(pageVPath);
         searchForm.setVpath(areaVPath);
         
         // 1: available, 0: branch unindexed, anything else: search unavailable
         int availability = bizSearch.isSearchAvailable(areaVPath);
         // Only the value 1 lets the form through. The early return skips saving messages and
         // forwards to the unavailable page, not the form page.
         if (availability != BusinessDcrSearch.STATUS_READY)
         {
            if (availability == BusinessDcrSearch.STATUS_NOT_INDEXED)
            {
               request.setAttribute(BEAN_SEARCH_UNAVAILABLE, getMessage(request, MESSAGE_RESOURCE_ERROR_BRANCH_UNINDEXED));
            }
            else
            {
               request.setAttribute(BEAN_SEARCH_UNAVAILABLE, getMessage(request, MESSAGE_RESOURCE_ERROR_SEARCH_UNAVAILABLE));
            }
            return mapping.findForward(TARGET_SEARCH_UNAVAILABLE);
         }
         
         String propertyID = request.getParameter(PARAM_PROPERTY_ID);
         request.setAttribute(BEAN_PROPERTY_ID, propertyID);
         String componentID = request.getParameter(PARAM_COMPONENT_ID);
         String dataProperty = request.getParameter(PARAM_DATA_PROPERTY);
         // Boolean.valueOf yields true only for "true", ignoring case. A missing parameter or any
         // other value means false.
         boolean data = Boolean.valueOf(dataProperty).booleanValue();

         // If the property is not a DCRProperty, the ClassCastException is caught below and
         // reported as a search error.
         DCRProperty property = (DCRProperty) bizProperties.getPageProperty(pageVPath, componentID, data, propertyID);

         // The type is stored as category and type joined by a slash. For example, category "news"
         // and type "article" give "news/article", and the label below gives "news: article".
         searchForm.getParams().setDcrType(property.getDCRCategory() + "/" + property.getDCRType());
         request.setAttribute(BEAN_DCR_TYPE_LABEL, property.getDCRCategory() + ": " + property.getDCRType());

         String dcrDirVPath = VPathHelper.getInstance().getDCRDirectory(pageVPath);
         List dcrCategoryList = bizSearch.getDCRCategoriesTypes(property, dcrDirVPath);
         request.setAttribute(BEAN_DCR_CATEGORY_LIST, dcrCategoryList);
         
         
         // This sets the method to search, so submitting the form runs the search action.
         searchForm.setMethod(METHOD_SEARCH);
         //Get dcr attributes list
         request.setAttribute(BEAN_DCR_ATTRIBUTES_LIST, bizSearch.getDCRAttributes(dcrCategoryList, searchForm.getParams().getDcrType()));
         //Get language list
         request.setAttribute(BEAN_DCR_LANGUAGE_LIST, getLanguagesList(request));
         
         //Default locale
         searchForm.getParams().setLanguage(Locale.getDefault().toString());

         //Get todays date
         Calendar today = Calendar.getInstance();
         
         request.setAttribute(BEAN_TODAY_YEAR, new Integer(today.get(Calendar.YEAR)));
         // Calendar months start at zero, so one is added: January is exposed as 1 and December as
         // 12. The date uses the server's default time zone.
         request.setAttribute(BEAN_TODAY_MONTH, new Integer(today.get(Calendar.MONTH) + 1));
         request.setAttribute(BEAN_TODAY_DAY, new Integer(today.get(Calendar.DAY_OF_MONTH)));
      }
      catch (Exception e)
      {
         setStackTrace(request, e);
         messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SEARCH));
      }

      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
      }

      return mapping.findForward(TARGET_SEARCH_FORM);
   }
   
   /**
    * <p>
    * Get languages list from the search configuration.
    * </p>
    * 
    * @param request
    *           The HTTP request we are processing
    * @return  The list of language label/value beans
    */
   protected List getLanguagesList(HttpServletRequest request)
   {
      // Returns an empty list when the "iw.search.languages" list is not configured or has no
      // entries.
      List languages = new ArrayList();
      Locale defaultLocale = Locale.getDefault();
      
      SearchConfig searchCfg = (SearchConfig) ConfigManager.instance().getConfig(SearchConfig.class);
      CustomAttributeListConfig languagesCfg = searchCfg.getCustomAttributeListConfig("iw.search.languages");
      
      if (languagesCfg != null && languagesCfg.size() != 0)
      {
          // Entries are iterated through the request's context set, so the list can differ from
          // one request to another.
          ContextSet contextSet = ContextManager.getContextSetFromRequest( request );
          String langListBundle = languagesCfg.getResourceBundle();
          Iterator it = languagesCfg.iterator(contextSet);
          while (it.hasNext())
          {
              CustomAttributeConfig attr = (CustomAttributeConfig) it.next();
              String languageId = attr.getId();
              // Entries without an id are skipped, so every returned bean has a non-null value.
              if (languageId == null)
                  continue;

              String label = attr.getLabel();
              if (label == null)
              {
                  // With no configured label, the id is read as a locale and named in the server
                  // default locale. For example, "fr_FR" gives "French (France)" on an English
                  // default.
                  label = LocaleBean.stringToLocale(languageId).getDisplayName(defaultLocale);
              }
              else
              {
                  // A configured label is treated as a message key. The entry's own bundle is
                  // preferred, and the list's bundle is used when the entry has none.
                  String bundle = attr.getResourceBundle();
                  if (bundle == null)
                      bundle = langListBundle;
                  label = TUserMessage.LocalizeMessage(defaultLocale, label, bundle);
              }
              //now we have an id and a label
              LabelValueBean bean = new LabelValueBean(label, languageId);
              languages.add(bean);
          }
      }
      
      return languages;
   }
   

   /**
    * <p>
    * Executes a simple search.
    * </p>
    * 
    * @param mapping
    *           The ActionMapping used to select this instance
    * @param form
    *           The ActionForm bean for this request (if any)
    * @param request
    *           The HTTP request we are processing
    * @param response
    *           - The HTTP response we are creating
    * @return The ActionForward to be used in this request
    * @throws IOException
    * @throws ServletException
    */
   public ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException 
   {
      // Simple and advanced searches share one path and differ only in the advanced flag.
      return search(mapping, form, request, response, new ActionMessages(), false);
   }

   /**
    * <p>
    * Executes an advanced search using the information entered into the search options page.
    * </p>
    * 
    * @param mapping
    *           The ActionMapping used to select this instance
    * @param form
    *           The ActionForm bean for this request (if any)
    * @param request
    *           The HTTP request we are processing
    * @param response
    *           - The HTTP response we are creating
    * @return The ActionForward to be used in this request
    * @throws IOException
    * @throws ServletException
    */
   public ActionForward advancedSearch(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws IOException, ServletException  
   {
      return search(mapping, form, request, response, new ActionMessages(), true);
   }
   
   /**
    * <p>
    * Executes simple searches and advanced search requests.
    * </p>
    * 
    * @param mapping
    *           The ActionMapping used to select this instance
    * @param form
    *           The ActionForm bean for this request (if any)
    * @param request
    *           The HTTP request we are processing
    * @param response
    *           - The HTTP response we are creating
    * @param messages
    *           - An ActionMessages object to display messages to the screen if necessary
    * @param advanced
    *           - A boolean that indicates whether this search request is advanced or not.
    * @return The ActionForward to be used in this request
    * @throws IOException
    * @throws ServletException 
    */
   protected ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                  HttpServletResponse response, ActionMessages messages, boolean advanced) throws IOException,
            ServletException 
   {
      DcrSearchForm searchForm = (DcrSearchForm) form;
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
      BusinessDcrSearch bizSearch = lsContext.getBusinessDcrSearch();
      
      try
      {
         String areaVPath = searchForm.getVpath();
         DcrSearchParameters params = searchForm.getParams();
         // The flag is set on every call, so parameters carried on the form never keep an earlier
         // mode.
         params.setAdvanced(advanced);
         
         List results = bizSearch.search(areaVPath, params);
         // Exactly one of noResults and results is set on success, so the results page can branch
         // on either attribute.
         if (results.isEmpty())
         {
            request.setAttribute(BEAN_NO_RESULTS, Boolean.TRUE);
         }
         else
         {
            request.setAttribute(BEAN_RESULTS, results);
         }
      }
      catch (Exception e)
      {
         // Failures are reported as a search error and logged only at debug level. The results
         // page is still the forward target.
         setStackTrace(request, e);
         messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SEARCH));
         mLogger.debug(e); 
      }

      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
      }

      return mapping.findForward(TARGET_SEARCH_RESULTS);
   }
   
}
