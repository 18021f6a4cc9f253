package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.optimization.SwitcherDataModel;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.optimize.ComponentXmlControlRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlOptimizedRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.optimost.OptimostAuthenticationException;
import com.melvaza.livesite.optimost.OptimostService;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.optimost.model.ComponentCreative;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Creative;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Module;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.livesite.optimost.model.Recipe;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.ControlOptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.DynamicOptimostContext;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.optimost.OptimostTicket;
import com.melvaza.optimost.util.AccountMcaEnablePair;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.hibernate.HibernateException;

/**
 * This is the proxy for all LiveSite - Optimost business logic.
 */
public class BusinessOptimost extends BaseBusiness
{

   /**
    * Classpath location of the preview shell stylesheet.
    */
   public static final String PREVIEW_SHELL_STYLESHEET_PATH = "com/melvaza/xsl/optimost/PreviewShell.xsl";

   /**
    * Initializes the BusinessOptimost.
    *
    * @param liveSiteContext the live site context
    */
   public BusinessOptimost(LiveSiteContextService liveSiteContext)
   {
      super(liveSiteContext);
   }

   /**
    * While false, mOptimostService and mDaoFactory are still null.
    */
   private boolean mInitialized = false;

   protected OptimostService mOptimostService = null;

   protected DataAccessObjectFactory mDaoFactory = null;

   /**
    * Comparator to keep Control creative at the top of lists.
    */
   public static class CreativeNameComparator implements Comparator<String>
   {

      /** shared instance */
      public static final CreativeNameComparator INSTANCE = new CreativeNameComparator();

      /** string for control creative - assumes not localized */
      public static final String CONTROL = "Control";

      /*
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      public int compare(String o1, String o2)
      {
         // sort control creative to top of list always
         if (CONTROL.equals(o1))
         {
            // Control always sorts first and equals only itself, e.g. ["beta", "Control", "Alpha"]
            // sorts to Control, Alpha, beta.
            return CONTROL.equals(o2) ? 0 : -1;
         }
         else if (CONTROL.equals(o2))
         {
            return 1;
         }
         else
         {
            // Other names sort ignoring case.
            return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
         }
      }
   }

   protected void init()
   {
      // The flag is set only after both lookups succeed, so a failed getBean leaves the fields
      // unset and the next call retries. Every method that uses these fields calls init() or
      // connect() first.
      if (!mInitialized)
      {
         mOptimostService = (OptimostService) ApplicationContextUtils
               .getBean("optimost.OptimostService");
         mDaoFactory = (DataAccessObjectFactory) ApplicationContextUtils
               .getBean("dao.DataAccessObjectFactory");
         mInitialized = true;
      }
   }

   /**
    * Handles update of the Optimost model stored on the TempPage.
    * 
    * @param vPath The vpath for the page file.
    * @param components The components for the selected page that should be
    *           evaluated.
    * @throws BusinessException if the data model could not be processed.
    */
   public void updateOptimostValueSwitcherModel(String vPath, Collection components)
   {
      try
      {
         // The components must form a List for this cast. Any failure while reading or writing the
         // TempPage becomes code -1.
         SwitcherDataModel model = new SwitcherDataModel((List) components);
         OptimostContext optCtx = model.getCurrentRecipes();

         // A control-equivalent selection is stored as null. getOptimostValueSwitcherModel turns a
         // null context back into a ControlOptimostContext, so the two forms read back the same.
         if (optCtx.isControlEquivalent())
         {
            optCtx = null;
         }

         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vPath);
         TempPage tp = workDir.readTempPage(client, pageVpath, vPath);
         tp.setOptimostContext(optCtx);
         workDir.writeTempPage(client, tp, pageVpath, false);
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to process data model for vpath: " + vPath, e);
      }
   }

   /**
    * Returns the data model required by the Value Switcher.
    * 
    * @param vPath the vPath of the page being edited.
    * @return the data model for the Value Switcher.
    */
   public SwitcherDataModel getOptimostValueSwitcherModel(String vPath)
   {

      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vPath);
         SwitcherDataModel model;
         // Temp pages are keyed by session. Without one, an empty model is returned rather than an
         // error.
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = workDir.readTempPage(client, pageVpath, vPath);
            Page p = tp.getPage(vPath);
            OptimostContext optCtx = tp.getOptimostContext();
            if (optCtx == null)
            {
               optCtx = new ControlOptimostContext();
            }
            model = new SwitcherDataModel(p, optCtx);
         }
         else
         {
            model = new SwitcherDataModel();
         }
         return model;
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to produce data model for vpath: " + vPath, e);
      }
   }

   /**
    * Handles retrieval of an {@link Experiment} from Optimost.
    * 
    * @param id - the experiment identifier.
    * @return Experiment - an Experiment with the passed in id.
    */
   public Experiment getExperiment(String id)
   {
      init();
      return mOptimostService.getExperiment(id);
   }

   /**
    * Handles retrieval of a {@link Collection} of {@link Experiment}s from
    * Optimost.
    * 
    * @param ids - a list of the id's of the experiments
    * @return Collection<Experiment> - the experiments with the requested ids;
    *         may throw or return null if not all found
    */
   public Collection<Experiment> getExperiments(Collection<String> ids)
   {
      init();
      return mOptimostService.getExperiments(ids);
   }

   /**
    * Gets the experiments for a page vpath.
    * 
    * @param pageVpath the page vpath
    * @return the experiments
    */
   public Collection<Experiment> getExperimentsByVpath(String pageVpath)
   {
      List<String> vpaths = new ArrayList<String>(1);
      vpaths.add(pageVpath);
      return getExperimentsByVpath(vpaths);
   }

   /**
    * Gets the experiments for a page vpath.
    * 
    * @param pageVpaths the page vpaths.
    * @return the experiments for the pageVpaths.
    */
   public Collection<Experiment> getExperimentsByVpath(Collection<String> pageVpaths)
   {
      init();
      return mOptimostService.getExperimentsByVpath(pageVpaths);
   }

   /**
    * Updates the model for all experiments (if any) on the given TempPage
    * without performing any operations at Optimost. The TempPage is saved if
    * experiments were processed.
    * 
    * @param tempPage the TempPage to be updated
    * @param site theSite of the page
    * @param pageVpath the page vpath; "safe" value - we need this, can't get it
    *           from CSNode in case of new working/working copy
    * @throws BusinessException if something goes wrong
    */
   public void updateOptimostExperimentModel(
      TempPage tempPage,
      Site site,
      String pageVpath)
         throws BusinessException
   {
      init();
      try
      {
         // With Optimost disabled or no temp experiments, the TempPage is left untouched and not
         // rewritten.
         if (isEnabled(site) && !tempPage.getOptimostExperiments().isEmpty())
         {
            for (Experiment exp : tempPage.getOptimostExperiments())
            {
               updateOptimostExperimentModel(exp);
            }

            // done with temp experiments...
            tempPage.getOptimostExperiments().clear();
            // The experiment list is cleared before the TempPage is written, so experiments
            // already sent to the service are not sent again on the next call. If any save throws,
            // the list is neither cleared nor written.
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            workDir.writeTempPage(
               mLiveSiteContext.getCSClient(),
               tempPage,
               new CSVPath(pageVpath),
               false);
         }
      }
      catch (BusinessException e)
      {
         // A BusinessException is rethrown as is to keep its own code. Any other exception becomes
         // code -1.
         throw e;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error updating experiments on the TempPage for vpath: "
               + pageVpath);
      }
   }

   /**
    * Handles update of the Optimost.
    * 
    * @param model the experiment model to update
    * @return Experiment - an Experiment with the updated id.
    */
   public Experiment updateOptimostExperimentModel(Experiment model)
   {
      init();
      // only check for portfolio if we don't have one
      if (model.getPortfolio() == null)
      {
         // get a vpath - need to determine the Site, and check for a portfolio
         // for that
         String vPath = model.getSubjects().iterator().next().getPageVpath();
         // Portfolios are kept per branch, so the first subject's page decides the branch. At
         // least one subject is required, or next() throws NoSuchElementException.
         String branchVPath = VPathHelper.getInstance().getBranchVPath(vPath);
         Portfolio portfolio = getOrCreatePortfolio(branchVPath);
         model.setPortfolio(portfolio);
      }
      // Callers should use the returned experiment, since it is what the service saved.
      return mOptimostService.saveExperiment(model);
   }

   /**
    * Gets the portfolio for a site vpath, creating it if none exists.
    * 
    * @param siteVPath the site vpath
    * @return the portfolio for the site
    */
   public Portfolio getOrCreatePortfolio(String siteVPath)
   {
      init();
      Portfolio portfolio = mOptimostService.getPortfolioByBranch(siteVPath);
      // Unlike createPortfolio, this path saves without a ticket and sets no internal domains.
      if (portfolio == null)
      {
         portfolio = new Portfolio();
         portfolio.setBranch(siteVPath);
         portfolio = mOptimostService.savePortfolio(portfolio);
      }
      return portfolio;
   }

   /**
    * Creates a portfolio in OP for a site if none exists.
    * 
    * @param siteVPath - the vpath to site
    * @param internalDomains - the internalDomains to use for the new portfolio
    * @return Portfolio - the Optimost Portfolio.
    */
   public Portfolio createPortfolio(String siteVPath, String internalDomains)
   {

      init();
      OptimostTicket ticket = connect();
      Portfolio portfolio = mOptimostService.getPortfolioByBranch(siteVPath);
      // An existing portfolio is returned unchanged, and internalDomains is then ignored.
      if (portfolio == null)
      {
         portfolio = new Portfolio();
         portfolio.setBranch(siteVPath);
         portfolio.setInternalDomains(internalDomains);
         portfolio = mOptimostService.savePortfolio(portfolio, ticket);
      }

      return portfolio;
   }

   /**
    * Gets the portfolio for a site vpath.
    * 
    * @param siteVPath the site vpath
    * @return the portfolio for the site
    */
   public Portfolio getPortfolio(String siteVPath)
   {
      init();
      // Called only to authenticate; the ticket is discarded, and a failed login throws
      // BusinessException 200.
      connect();
      Portfolio portfolio = mOptimostService.getPortfolioByBranch(siteVPath);
      return portfolio;
   }


   /**
    * Gets a closable counter by the id.
    * 
    * @param id the id of the counter to return.
    * @return a counter closable object.
    */
   public Counter getOptimostCounter(String id)
   {

      OptimostTicket ticket = connect();
      return mOptimostService.getCounter(ticket, id);
   }

   /**
    * Gets all the closable counters.
    * 
    * @return a collection of the closable counter objects.
    */
   public Collection<Counter> getOptimostCounters()
   {

      init();
      return mOptimostService.getCounters();
   }

   /**
    * Gets all the Optimost counters that are associated with the given page
    * virtual path.
    * 
    * @param pageVPath the page virtual path.
    * @return all the Optimost counters for a given page.
    */
   public Collection<Counter> getOptimostCountersByVpath(String pageVPath)
   {

      init();
      List<String> vpaths = new ArrayList<String>(1);
      vpaths.add(pageVPath);
      return mOptimostService.getCounters(vpaths);
   }

   /**
    * Retrieves the closeable counter code (JavaScript) from Optimost.
    * 
    * @param counter - the closeable counter.
    * @return String - the js for the given closeable counter.
    */
   public String getOptimostCounterJavascript(Counter counter)
   {

      OptimostTicket ticket = connect();

      List<Counter> counters = new ArrayList<Counter>(1);
      counters.add(counter);

      Map<Long, String> resultMap = mOptimostService.getCounterCode(ticket, counters);

      // The code is returned only when exactly one entry comes back; an empty or larger map gives
      // null.
      if (resultMap.size() == 1)
      {
         return resultMap.values().iterator().next();
      }
      return null;
   }

   /**
    * Generates the header javascript files needed for functionality of Optimost.
    * <p>
    * The js written includes the page code and the trial code of each subject.
    * 
    * @param experiments the experiments that need script for header usage
    * @return the virtual paths of the script files written
    */
   public Collection<String> generateHeaderJavaScript(Collection<Experiment> experiments)
   {

      OptimostTicket ticket = connect();
      String pageCode = mOptimostService.getPageCode(ticket);
      // Page code and trial code are each fetched once for all experiments, not once per subject.
      Map<Long, String> trialIdCodeMap = mOptimostService.getTrialCode(ticket, experiments);

      Collection<String> vpaths = new HashSet<String>();
      for (Experiment experiment : experiments)
      {
         for (Subject subject : experiment.getSubjects())
         {
            vpaths.add(writeJavaScriptFile(
                  subject.getPageVpath(),
                  pageCode.concat(trialIdCodeMap.get(subject.getTrialId())),
                  "optimost-header.js"));
         }
      }
      return vpaths;
   }

   /**
    * Delete the header javascript files associated with the specified list of
    * experiments.
    * <p>
    * Only the header file is deleted; other files in the JavaScript directory
    * are left alone.
    * 
    * @param experiments the experiments to delete header JavaScript for
    * @return the vpaths of files deleted
    */
   public Collection<String> deleteHeaderJavaScript(Collection<Experiment> experiments)
   {
      Collection<String> vpaths = new HashSet<String>();

      for (Experiment experiment : experiments)
      {
         for (Subject subject : experiment.getSubjects())
         {
            try
            {
               // Pages whose workarea cannot be accessed are skipped instead of failing the
               // deletion.
               CSVPath jsDirectoryVpath = getJavaScriptDirectoryVpath(subject.getPageVpath());
               if (jsDirectoryVpath == null)
               {
                  continue;
               }
               CSVPath headerJavaScriptVpath = jsDirectoryVpath
                     .concat("optimost-header.js");
               CSFile file = mLiveSiteContext.getCSClient().getFile(
                  new CSVPath(headerJavaScriptVpath));
               if (file != null)
               {
                  // could be virtual parent, which could have other children
                  switch (file.getKind())
                  {
                     // Kind 1 is deleted and reported. Kind 3 is reported without deletion. Any
                     // other kind is left alone and not reported.
                     case 1:
                        file.delete();
                        vpaths.add(headerJavaScriptVpath.toString());
                        if (mLogger.isDebugEnabled())
                        {
                           mLogger.debug("deleteHeaderJavaScript: deleted javascript file: "
                                 + headerJavaScriptVpath.toString());
                        }
                        break;
                     case 3:
                        vpaths.add(headerJavaScriptVpath.toString());
                        break;
                     default:
                        break;
                  }
               }
            }
            catch (CSException cse)
            {
               // A TeamSite error stops the whole loop, and files deleted for earlier subjects
               // stay deleted.
               throw new RuntimeException("Error while communicating with TeamSite.", cse);
            }
         }
      }
      return vpaths;
   }

   /**
    * Delete the footer-javascript files associated with the specified list of
    * experiments.
    * 
    * @param experiments the experiments to delete footer JavaScript for
    * @return the vpaths of files deleted
    */
   public Collection<String> deleteFooterJavaScript(Collection<Experiment> experiments)
   {
      Collection<String> vpaths = new HashSet<String>();

      // Pages are found through internal counters only. A page reached only by external counters
      // keeps its footer file.
      Collection<Counter> counters = getInternalCounters(experiments);
      Map<String, List<Long>> pageVpathToCounterIdMap = buildPageCounterIdMap(counters);
      for (String vpath : pageVpathToCounterIdMap.keySet())
      {
         try
         {
            CSVPath jsDirectoryVpath = getJavaScriptDirectoryVpath(vpath);
            if (jsDirectoryVpath == null)
            {
               continue;
            }
            CSVPath footerJavaScriptVpath = jsDirectoryVpath
                  .concat("optimost-footer.js");
            CSFile file = mLiveSiteContext.getCSClient().getFile(new CSVPath(footerJavaScriptVpath));
            if (file != null)
            {
               // could be virtual parent, which could have other children
               switch (file.getKind())
               {
                  // Same kind handling as the header deletion: kind 1 deleted, kind 3 only
                  // reported, other kinds ignored.
                  case 1:
                     file.delete();
                     if (mLogger.isDebugEnabled())
                     {
                        mLogger.debug("deleteHeaderJavaScript: deleted javascript file: "
                              + footerJavaScriptVpath.toString());
                     }
                     vpaths.add(footerJavaScriptVpath.toString());
                     break;
                  case 3:
                     vpaths.add(footerJavaScriptVpath.toString());
                     break;
                  default:
                     break;
               }
            }
         }
         catch (CSException cse)
         {
            throw new RuntimeException("Error while communicating with TeamSite.", cse);
         }
      }
      return vpaths;
   }

   /**
    * Gets the internal counters from a list of experiments. Used to assemble all
    * counters involved in the experiments for creating temp files or deleting.
    * <p>
    * Collected counters are unique using the equals of the counter object.
    * 
    * @param experiments the experiments to gather the internal counters from.
    * @return the internal counters.
    */
   protected Collection<Counter> getInternalCounters(Collection<Experiment> experiments)
   {
      // Uniqueness depends on Counter.equals and hashCode. External counters are never collected.
      Collection<Counter> counters = new HashSet<Counter>(experiments.size());

      for (Experiment experiment : experiments)
      {
         for (Counter c : experiment.getCounters())
         {
            if (!c.isExternal() && !counters.contains(c))
            {
               counters.add(c);
            }
         }
      }
      return counters;
   }

   /**
    * Builds a map of the page vpath to the counters that are internal and
    * associated with a given page of the counters. This is useful to know what
    * counters go with n pages to minimize the calls to Optimost to get the
    * codes.
    * 
    * @param counters the counters to be associated to pages.
    * @return the map of the counters to the pages.
    */
   protected Map<String, List<Long>> buildPageCounterIdMap(Collection<Counter> counters)
   {

      // Example: counter 5 on /a and /b plus counter 7 on /a gives {/a: [5, 7], /b: [5]}. Order
      // within a list follows iteration of the input collection.
      Map<String, List<Long>> pageVpathToCounterIdMap = new HashMap<String, List<Long>>();
      for (Counter c : counters)
      {
         // External counters are skipped here too, so any counter collection can be passed in.
         if (!c.isExternal())
         {
            for (String pageVpath : c.getVpaths())
            {
               List<Long> ids = pageVpathToCounterIdMap.get(pageVpath);
               if (ids == null)
               {
                  ids = new ArrayList<Long>();
                  pageVpathToCounterIdMap.put(pageVpath, ids);
               }
               ids.add(c.getOptimostId());
            }
         }
      }
      return pageVpathToCounterIdMap;
   }

   /**
    * Generates the footer javascript files needed for functionality of Optimost.
    * <p>
    * Gets the counter codes for all internal counters and writes them into a
    * footer file for every page that has an internal counter.
    * 
    * @param experiments the experiments that need script for footer usage
    * @return the virtual paths of the script files written
    */
   public Collection<String> generateFooterJavaScript(Collection<Experiment> experiments)
   {

      OptimostTicket ticket = connect();
      Collection<Counter> counters = getInternalCounters(experiments);
      Map<String, List<Long>> pageVpathToCounterIdMap = buildPageCounterIdMap(counters);

      Collection<String> vpaths = new HashSet<String>();

      // All counter codes come from one service call and are then grouped per page.
      Map<Long, String> counterIdCodeMap = mOptimostService.getCounterCode(ticket, counters);

      for (String vpath : pageVpathToCounterIdMap.keySet())
      {
         StringBuilder builder = new StringBuilder();
         for (Long id : pageVpathToCounterIdMap.get(vpath))
         {
            // Each code is followed by a newline. An id missing from counterIdCodeMap is written
            // as the text "null".
            builder.append(counterIdCodeMap.get(id)).append("\n");
         }
         String vp = writeJavaScriptFile(vpath, builder.toString(),
            "optimost-footer.js");
         // A page whose workarea cannot be accessed yields null and is left out of the result.
         if (vp != null)
         {
            vpaths.add(vp);
         }
      }

      return vpaths;
   }

   /**
    * Gets the JavaScript directory VPath for the Optimost JavaScript, where the
    * header and footer files are kept.
    * 
    * @param pageVpath the page vpath.
    * @return the vpath to the JavaScript directory, or null if the area cannot
    *         be accessed.
    * @throws CSException if something goes wrong in TeamSite.
    */
   protected CSVPath getJavaScriptDirectoryVpath(String pageVpath) throws CSException
   {

      VPathHelper helper = VPathHelper.getInstance();
      String siteName = helper.getSiteName(pageVpath);
      String pageName = helper.getPageName(pageVpath);
      String areaVpath = helper.getAreaVPath(pageVpath);

      CSWorkarea area = mLiveSiteContext.getCSClient().getWorkarea(new CSVPath(areaVpath), true);
      if (area != null)
      {
         // The directory lies under the page's workarea, derived from its site and page names.
         return area.getVPath().concat(
            OptimostUtils.getOptimostJavaScriptDirectory(siteName, pageName));
      }
      else if (mLogger.isErrorEnabled())
      {
         // Null tells callers to skip this page.
         mLogger.error("getJavaScriptDirectoryVpath: unable to access area: " + areaVpath);
      }
      return null;
   }

   /**
    * A utility method to write a new file in the JavaScript directory for a
    * given page.
    * 
    * @param pageVpath the page that this file applies to.
    * @param javascript the data to write in the file.
    * @param baseFileName the base name of the JavaScript file.
    * @return the vpath of the file written, or null if the workarea cannot be
    *         determined
    * @throws RuntimeException if something fails while writing javascript for
    *            Optimost. It's up to the caller to make the decision whether to
    *            wrap and handle the exception or to propagate.
    */
   protected String writeJavaScriptFile(String pageVpath, String javascript, String baseFileName)
   {
      String fileVpath = null;

      try
      {
         CSVPath dirVpath = getJavaScriptDirectoryVpath(pageVpath);

         if (dirVpath != null)
         {
            CSDir jsDir = NodeHelper.createDir(mLiveSiteContext.getCSClient(), dirVpath);

            fileVpath = jsDir.getVPath().concat(baseFileName).toString();

            CSNode jsSimpleFile = mLiveSiteContext.getCSClient().getFile(new CSVPath(fileVpath));
            // An existing node is reused only if it is present, valid and not of kind 3; otherwise
            // a new file is created. A reused node must be a CSSimpleFile for the cast below to
            // succeed.
            if (jsSimpleFile == null || jsSimpleFile.getKind() == 3
                  || !jsSimpleFile.isValid())
            {
               jsSimpleFile = NodeHelper.createFile(jsDir, baseFileName);
            }
            NodeHelper.writeFileData((CSSimpleFile) jsSimpleFile, javascript);
         }
         else
         {
            // fileVpath stays null, which callers read as "workarea not found".
            mLogger.warn("cannot determine workarea skipping " + pageVpath);
         }
      }
      catch (CSException cse)
      {
         String message = "Unable to write Optimost Header javascript. Error while communicating with TeamSite.";
         // Only TeamSite errors are wrapped here; the caller decides whether to handle them.
         throw new RuntimeException(message, cse);
      }
      return fileVpath;
   }

   /**
    * Saves the counter.
    * 
    * @param counter the counter to save.
    * @return the counter that was created.
    * @throws BusinessException if something goes wrong.
    */
   public Counter saveOptimostCounter(Counter counter)
   {
      String js = null;
      Counter savedCounter = null;
      try
      {
         // first save to Optimost
         OptimostTicket ticket = connect();
         // The name check runs only when creating (null or empty id) and ignores case, so "Clicks"
         // clashes with "clicks". Updates skip it.
         if ((counter.getId() == null) || (counter.getId().equals("")))
         {
            Collection<Counter> counters = mOptimostService.getCounters();
            Iterator<Counter> iterator = counters.iterator();
            Counter c;
            while (iterator.hasNext())
            {
               c = iterator.next();
               if (c.getName().equalsIgnoreCase(counter.getName()))
               {
                  throw new BusinessException(BusinessErrors.DUPLICATE_RECORD,
                     "Counter name already exists");
               }
            }

         }

         savedCounter = mOptimostService.saveCounter(ticket, counter);
         // Only external counters get a js file here. It is written at the counter's first vpath,
         // whose parent must already be a directory.
         if (savedCounter.isExternal())
         {
            // then if external write js file
            Collection<Counter> savedCounters = new ArrayList<Counter>(1);
            savedCounters.add(savedCounter);
            // The code map for a single counter is assumed to hold one entry; an empty map throws
            // NoSuchElementException.
            js = mOptimostService.getCounterCode(ticket, savedCounters).values().iterator().next();
            String vpath = savedCounter.getVpaths().iterator().next();
            CSVPath csVPath = new CSVPath(vpath);

            CSClient client = mLiveSiteContext.getCSClient();
            CSDir csDir = (CSDir) client.getFile(csVPath.getParentPath());
            if (null == csDir)
            {
               mLogger.error("Invalid directory for counter js:\n" + csVPath.getParentPath());
               // delete from OP.
               removeOptimostCounter(savedCounter);
               throw new BusinessException(BusinessErrors.INVALID_VPATH,
                  "Invalid directory for counter js.");
            }
            CSSimpleFile file = NodeHelper.createFile(csDir, csVPath.getName());
            NodeHelper.writeFileData(file, js);
         }
      }
      catch (CSException cse)
      {
         // delete from OP
         removeOptimostCounter(savedCounter);
         mLogger.error("Couldn't write counter js:\n" + js, cse);
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
            "Couldn't save counter js.");

      }
      return savedCounter;
   }

   /**
    * Handles removal of a closable counter from Optimost.
    * 
    * @param counter - the closable counter to remove.
    */
   public void removeOptimostCounter(Counter counter)
   {

      OptimostTicket ticket = connect();
      mOptimostService.removeCounter(ticket, counter.getId());
   }

   /**
    * Removes an experiment from Optimost.
    * 
    * @param experiment the experiment to remove.
    */
   public void removeExperiment(Experiment experiment)
   {

      OptimostTicket ticket = connect();
      mOptimostService.removeExperiment(ticket, experiment.getId());
   }

   /**
    * Removes a portfolio and all experiments it contains.
    * 
    * @param portfolio the portfolio to remove.
    */
   public void removePortfolio(Portfolio portfolio)
   {

      OptimostTicket ticket = connect();
      Collection<Experiment> experiments = portfolio.getExperiments();
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("removePortfolio: portfolio: " + portfolio + ", has " + experiments.size()
               + " experiments... ");
      }
      // Experiments are removed one by one before the portfolio. If one removal fails, the
      // portfolio and the remaining experiments stay.
      for (Experiment e : experiments)
      {
         mOptimostService.removeExperiment(ticket, e.getId());
      }
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("removePortfolio: removed " + experiments.size() + " experiments.");
      }
      Portfolio p = mOptimostService.removePortfolio(ticket, portfolio.getId());
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("removePortfolio: removed portfolio: " + p);
      }
   }

   /**
    * Generates a "source" xml document for the preview shell. This document is
    * used by the stylesheet which generates the preview shell HTML. The XML
    * document contains the site, the current page, its enabled resources and
    * the modules of the experiment that exist on the page.
    * 
    * @param experiment the experiment
    * @param page - the page that the segments and modules will be based on.
    * @return Document - the shell xml document for XSL transformation.
    */
   protected Document generatePreviewShellXml(Experiment experiment, Page page)
   {

      BusinessSite businessSite = mLiveSiteContext.getBusinessSite();

      Document doc = Dom4jUtils.newDocument("<Root/>");
      Element root = doc.getRootElement();

      // Add site object.
      Site site = businessSite.getSite(page.getSiteVPath());
      // Document shape: Root holds the site element, then Pages/page, Resources/resource and
      // Modules/Module.
      root.add(site.toElement());

      // Add page object.
      Element pagesElement = root.addElement("Pages");
      pagesElement.add(page.toElement());

      // Get resources.
      Element resourcesElement = root.addElement("Resources");
      List<Resource> resources = Resource.getEnabledResources(site, page.getProperties());
      for (Resource resource : resources)
      {
         resourcesElement.add(resource.toElement());
      }

      /*
       * Find the target module they are focusing on.
       */
      Subject subject = experiment.getSubjectByPageVpath(page.getVPath());

      // Only modules whose component still exists on the page are emitted. Each gets Name and
      // ComponentId attributes for the stylesheet.
      Element modulesElement = root.addElement("Modules");
      for (Module module : subject.getModules())
      {
         PageComponent component = page.getComponent(module.getComponentId());
         if (component != null)
         {
            Element moduleElement = modulesElement.addElement("Module");
            moduleElement.addAttribute("Name", module.getName());
            moduleElement.addAttribute("ComponentId", module.getComponentId());

            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("generatePreviewShellXml: added module: " + module.getName()
                     + ", to preview shell source xml doc.");
            }
         }
         else if (mLogger.isErrorEnabled())
         {
            mLogger.error("generatePreviewShellXml: component id: " + module.getComponentId()
                  + ", not found in page: " + page.getVPath() + ", unable to generate component .");
         }
      }

      return doc;
   }

   /**
    * Generates the Optimost preview shell and sets it on each segment of the
    * page's subject. Preview shells are specific to the current page and page's
    * content.
    * 
    * @param experiment - the experiment
    * @param page - the page that the segments are based on.
    */
   public void generatePreviewShells(Experiment experiment, Page page)
   {

      Document doc = generatePreviewShellXml(experiment, page);
      // With no module on the page, no preview shell is set and segments keep any earlier shell.
      List<Node> nodes = doc.selectNodes("/Root/Modules/Module");
      if (nodes != null && nodes.size() > 0)
      {
         /*
          * Find the target module they are focusing on.
          */
         Subject subject = experiment.getSubjectByPageVpath(page.getVPath());

         InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(
            PREVIEW_SHELL_STYLESHEET_PATH);
         // A missing stylesheet is logged and no shells are set; nothing is thrown.
         if (inStream != null)
         {

            StylesheetWrapper wrapper = new StylesheetWrapper(inStream);
            String workareaVpath = VPathHelper.getInstance().getAreaVPath(page.getVPath());
            // File references in the stylesheet are resolved through the page's own workarea.
            String previewShell = wrapper.transformToString(doc, new CsFileDal(workareaVpath,
                  mLiveSiteContext.getCSClient()));

            // One shell is generated per page and shared by every segment of the subject.
            for (Segment segment : subject.getSegments())
            {
               segment.setPreviewShell(previewShell);
               if (mLogger.isDebugEnabled())
               {
                  mLogger.debug("generatePreviewShells: set preview shell for segment: "
                        + segment.getName());
               }
            }

         }
         else if (mLogger.isErrorEnabled())
         {
            mLogger.error("generatePreviewShells: could not find stylesheet resource: "
                  + PREVIEW_SHELL_STYLESHEET_PATH);
         }
      }
   }

   /**
    * Connect with Optimost.
    * 
    * @return an OptimostTicket for the session.
    * @throws BusinessException if authentication fails.
    */
   protected OptimostTicket connect() throws BusinessException
   {
      init();
      OptimostTicket ticket = null;
      try
      {
         // Authenticates with the session's stored credentials. Failure becomes BusinessException
         // 200 with the localized test-failure message.
         ticket = mOptimostService.authenticate(mLiveSiteContext);
      }
      catch (OptimostAuthenticationException e)
      {
         throw new BusinessException(BusinessErrors.OPTIMOST_AUTH_ERROR,
            mLiveSiteContext.getMessageResourcesHelper().getMessage(
               "Optimost.Authentication.Test.Failure"), e);
      }
      return ticket;
   }

   /**
    * Test Authentication.
    * 
    * @param userName username
    * @param password password
    * @throws BusinessException if connecting to OP fails
    * @return ticket authorization ticket
    */
   public OptimostTicket connect(String userName, String password) throws BusinessException
   {
      init();
      OptimostTicket ticket = null;
      try
      {
         // Tests the given credentials, not the session's.
         ticket = mOptimostService.authenticate(mLiveSiteContext, userName, password);
      }
      catch (OptimostAuthenticationException e)
      {
         throw new BusinessException(BusinessErrors.OPTIMOST_AUTH_ERROR,
            mLiveSiteContext.getMessageResourcesHelper().getMessage(
               "Optimost.Authentication.Test.Failure"), e);
      }
      return ticket;
   }

   /**
    * Validates the system credentials configured for Optimost.
    * 
    * @return true in case of successful, false in case of validation failed.
    * @throws OptimostAuthenticationException in case of internal authentication
    *            failure
    */
   public boolean validateSystemCredentials() throws OptimostAuthenticationException
   {
      init();
      return mOptimostService.validateSystemCredentials();
   }

   /**
    * Delegates the fetching of the Account MCA enable values to the Optimost
    * service.
    * 
    * @return a pair of values
    * @throws OptimostAuthenticationException in case of API retrieval is not
    *            allowed
    */
   public AccountMcaEnablePair getOptimostAPIJson() throws OptimostAuthenticationException
   {
      init();
      return mOptimostService.getOptimostAPIJson();
   }

   /**
    * Determine if authentication is needed and validate the current credentials
    * when needed.
    * 
    * @param forceNewSession if true, flush the current session
    * @return true if authentication is valid
    */
   public boolean checkAuthentication(boolean forceNewSession)
   {
      init();
      OptimostTicket ticket = mOptimostService.authenticate(mLiveSiteContext, forceNewSession);
      // A null ticket is treated as failed authentication.
      return null != ticket;
   }

   /**
    * Test authentication - NOTE - This tests the given values, not anything
    * stored in the session.
    * 
    * @param username the username
    * @param password the password
    * @return true if successful, false if connection fails.
    */
   public boolean login(String username, String password)
   {
      try
      {
         init();
         OptimostTicket ticket = mOptimostService.authenticate(mLiveSiteContext, username,
            password);
         // Any exception, including authentication failure, yields false instead of propagating.
         return null != ticket;
      }
      catch (Exception e)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.error("auth failed", e);
         }
         return false;
      }
   }

   /**
    * Gets the recipes for a given experiment.
    * 
    * @param experiment The experiment for recipes requested.
    * @param page the page for recipes requested
    * @return An experiment that contains component creative selections.
    */
   public Experiment getRecipes(Experiment experiment, Page page)
   {
      init();
      OptimostTicket ticket = connect();
      return mOptimostService.getRecipes(ticket, experiment, page);
   }

   /**
    * Gets the creative names and ids of the current recipe for the page. The id
    * is used in Kaleidoscope to identify the creative to retrieve.
    * 
    * @param pageVpath the page virtual path that the creative names will be
    *           retrieved.
    * @return collection of names in the order they are retrieved.
    */
   public List<LabelValueBean> getCreativeIds(String pageVpath)
   {
      init();
      OptimostTicket ticket = connect();
      Page page = mLiveSiteContext.getBusinessPage().getPage(pageVpath);

      // assuming that the rule segment ID is the default of 0.
      Recipe recipe = getRecipe(page, "0", ticket);
      List<LabelValueBean> beans = new ArrayList<LabelValueBean>(recipe.getCreatives().size());
      for (Creative creative : recipe.getCreatives())
      {
         beans.add(new LabelValueBean(creative.getName(), String.valueOf(creative.getOptimostId())));
      }
      return beans;
   }

   /**
    * Get a recipe for the page associated to an experiment in OP.
    * 
    * @param page the page to be acted on
    * @param ruleSegmentId the rule segment id
    * @param ticket the ticket
    * @return the recipe
    */
   protected Recipe getRecipe(Page page, String ruleSegmentId, OptimostTicket ticket)
   {
      Experiment experiment = null;
      Subject subject = null;

      // A "View Creatives" temp experiment on the TempPage takes precedence over the page's saved
      // experiments.
      experiment = loadViewCreativesExperiment(page.getVPath());
      if (experiment == null)
      {
         Collection<Experiment> experiments = getExperimentsByVpath(page.getVPath());
         if (experiments.isEmpty())
         {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "The page has no experiment: " + page.getVPath());
         }
         assert experiments.size() == 1 : "The page has the wrong number of experiments; expected 1 but was "
               + experiments.size();
         // The asserts run only with -ea. Without them, a page with several experiments uses
         // whichever the collection yields first.
         experiment = experiments.iterator().next();
      }
      assert experiment != null : "The page must have an experiment or temp experiment.";

      // Recipes are read from the experiment the service returns, not from the one passed in.
      experiment = mOptimostService.getRecipes(ticket, experiment, page);

      subject = experiment.getSubjectByPageVpath(page.getVPath());
      assert subject != null : "The experiment should have a subject for the page.";
      Wave wave = subject.getCurrentWave(ruleSegmentId);
      assert wave != null : "The subject should have a wave for the segment.";

      return wave.getRecipe();
   }

   /**
    * Gets OptimostContext for a page in kaleidoscope preview.
    * 
    * @param pageVpath the virutal path of the page
    * @param creativeId the creative id
    * @return the OptimostContext for the page.
    */
   public OptimostContext getKaleidoscopeContext(String pageVpath, String creativeId)
   {
      init();
      OptimostTicket ticket = connect();
      Page page = mLiveSiteContext.getBusinessPage().getPage(pageVpath);

      Recipe recipe = getRecipe(page, "0", ticket);
      // creativeId must be a decimal long, or NumberFormatException is thrown.
      long creativeOptimostId = Long.parseLong(creativeId);

      Creative creative = recipe.getCreativeById(creativeOptimostId);
      assert creative != null : "Creative should exist at this point: creativeId=" + creativeId
            + ", recipe=" + recipe;

      DynamicOptimostContext optimostContext = new DynamicOptimostContext();

      for (String componentId : creative.getComponentCreatives().keySet())
      {
         ComponentCreative componentCreative = creative.getComponentCreatives().get(componentId);
         assert componentCreative != null && componentCreative.getSelectedDatums() != null
               && !componentCreative.getSelectedDatums().isEmpty() : "ComponentCreative must have datums: "
               + componentCreative;
         // The recipe is keyed by the creative's Optimost id as a string, with the component's
         // selected datums.
         ComponentXmlRecipe componentRecipe = new ComponentXmlOptimizedRecipe(
            String.valueOf(creative.getOptimostId()),
            componentCreative.getSelectedDatums());
         optimostContext.addRecipe(componentId, componentRecipe);
      }

      // optimized components without a creative fall back to the control recipe
      for (PageComponent component : page.getOptimizedComponents())
      {
         // Only components that got no creative recipe above fall back to the control recipe;
         // existing entries are kept.
         ComponentXmlRecipe componentRecipe = optimostContext.getRecipe(component.getId());
         if (componentRecipe == null)
         {
            optimostContext.addRecipe(component.getId(), ComponentXmlControlRecipe.getInstance());
         }
      }

      return optimostContext;
   }

   /**
    * Determines if the Optimost service is available and enabled.
    * 
    * @return boolean indicating if Optimost is enabled.
    */
   public boolean isEnabled()
   {
      init();
      // The null check covers a getBean lookup that yielded nothing.
      return mOptimostService != null && mOptimostService.isEnabled();
   }

   /**
    * Determines if Optimost is enabled and the site is Optimost-enabled.
    * 
    * @param site the optimost site
    * @return true or false if Optimost is enabled.
    */
   public boolean isEnabled(Site site)
   {
      init();
      // Both the service-wide flag and the site's own flag must be on.
      return (isEnabled() && site.getIsOptimostEnabled());
   }

   /**
    * Determines if Optimost is enabled in the site containing the given vpath.
    * 
    * @param vpath the vpath to check .
    * @return true or false if Optimost is enabled.
    */
   public boolean isEnabled(String vpath)
   {
      // Vpaths outside any site are treated as disabled without a site lookup.
      if (VPathHelper.getInstance().getSiteName(vpath) != null)
      {
         Site site = mLiveSiteContext.getBusinessSite().getSite(vpath);
         return site != null ? isEnabled(site) : false;
      }
      else
      {
         return false;
      }
   }

   /**
    * Is the service currently functioning?
    * 
    * @return true if service available - false otherwise
    */
   public boolean isAvailable()
   {
      init();
      return mOptimostService.isAvailable();
   }

   /**
    * Load the contextual "temp" Experiment for the "View Creatives" feature off
    * the TempPage for the given vpath.
    * 
    * @param vpath the page vpath for which to load the "view creatives"
    *           experiment(s)
    * @return the temporary experiment to be used for the "View Creatives"
    *         feature
    * @throws BusinessException if something goes wrong loading the temporary
    *            experiment
    * @see #clearViewCreativesExperiment
    * @see #saveViewCreativesExperiment
    */
   public Experiment loadViewCreativesExperiment(String vpath)
   {
      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vpath);
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = workDir.readTempPage(client, pageVpath, vpath);
            // Null when there is no TempPage or no "View Creatives" experiment on it.
            return tp.getViewCreativesTempExperiment();
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load temp experiment", e);
      }
      return null;
   }

   /**
    * Clear (delete) the "View Creatives" temp experiment from the TempPage for
    * the given vpath.
    * 
    * @param vpath the vpath for which to clear the temp experiment
    * @throws BusinessException if something goes wrong saving the temporary
    *            experiment
    * @see #saveViewCreativesExperiment
    * @see #loadViewCreativesExperiment
    */
   public void clearViewCreativesExperiment(String vpath)
   {
      // Clearing is saving null; detach passes null through unchanged.
      saveViewCreativesExperiment(vpath, null);
   }

   /**
    * Save the given experiment as the "View Creatives" temp experiment for on the
    * TempPage for the given vpath.
    * <p>
    * Will do nothing if the file does not exist.
    * 
    * @param vpath the vpath for which to save the temp experiment
    * @param experiment the experiment to save for the "View Creatives" feature
    * @throws BusinessException if something goes wrong saving the temporary
    *            experiment
    * @see #clearViewCreativesExperiment
    * @see #loadViewCreativesExperiment
    */
   public void saveViewCreativesExperiment(String vpath, Experiment experiment)
   {
      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vpath);
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = workDir.readTempPage(client, pageVpath, vpath);
            // Detached first so the TempPage holds no live persistence state.
            tp.setViewCreativesTempExperiment(detach(experiment));
            workDir.writeTempPage(client, tp, pageVpath, false);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
            "Unable to save temp experiment for View Creatives", e);
      }
   }

   /**
    * Save (or delete) a temporary experiment to the TempPage.
    * <p>
    * The given temporary experiment is detached so that it may be persisted - or
    * not persisted - outside of transactional scope.
    * <p>
    * Will do nothing if the file does not exist.
    * 
    * @param vpath the vpath for which to save (or delete) the temp experiment
    * @param experiment the experiment to save, or null to delete
    * @throws BusinessException if something goes wrong saving the temporary
    *            experiment
    * @see #loadTempExperiment
    */
   public void saveTempExperiment(String vpath, Experiment experiment)
   {
      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vpath);
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = workDir.readTempPage(
               mLiveSiteContext.getCSClient(),
               pageVpath,
               vpath);
            // Null clears every stored experiment, not just one.
            if (experiment == null)
            {
               // we only support one experiment per page -- so just clear the
               // collection when the UI asks to delete the experiment
               tp.getOptimostExperiments().clear();
            }
            else
            {
               experiment = detach(experiment);
               // Exactly one stored experiment is replaced in place. With none, the experiment is
               // appended, so one save on an empty page gives a list of one.
               if (tp.getOptimostExperiments().size() == 1)
               {
                  // we only support one experiment per page -- so just replace
                  // the value in the collection when the UI asks to save the
                  // experiment
                  tp.getOptimostExperiments().set(0, experiment);
               }
               else
               {
                  tp.getOptimostExperiments().add(experiment);
               }
            }
            workDir.writeTempPage(client, tp, pageVpath, false);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to save temp experiment", e);
      }
   }

   /**
    * Detach an experiment - including its portfolio and counters.
    * 
    * @param experiment the experiment to detach
    * @return the detached experiment
    * @throws HibernateException if something goes wrong detaching the
    *            experiment
    */
   protected Experiment detach(Experiment experiment)
         throws HibernateException
   {
      if (experiment != null)
      {
         init();
         DataAccessObject experimentDao = mDaoFactory.getInstance(Experiment.class);
         DataAccessObject portfolioDao = mDaoFactory
               .getInstance(Portfolio.class);
         DataAccessObject counterDao = mDaoFactory.getInstance(Counter.class);
         experimentDao.initialize(experiment);
         portfolioDao.initialize(experiment.getPortfolio());
         counterDao.initialize(experiment.getCounters());
         experiment = (Experiment) experimentDao.makeDetached(experiment);
         experiment.setPortfolio((Portfolio) portfolioDao.makeDetached(experiment
            .getPortfolio()));
         experiment.setCounters(counterDao.makeDetached(experiment
            .getCounters()));
      }
      return experiment;
   }

   /**
    * Load the contextual "temp" Experiment off the TempPage for the given vpath.
    * <p>
    * This is an Optimost experiment created from the UI that has not yet been
    * saved to the Optimost.
    * 
    * @param vpath the page vpath for which to load the experiments
    * @return the temporary experiment
    * @throws BusinessException if something goes wrong loading the temporary
    *            experiments
    * @see #saveTempExperiment
    */
   public Experiment loadTempExperiment(String vpath)
   {
      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vpath);
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = workDir.readTempPage(client, pageVpath, vpath);
            // Only the first stored experiment is used, matching one experiment per page.
            if (tp.getOptimostExperiments().size() < 1)
            {
               // One experiment expected.
               return null;
            }

            // Returned as stored, without detaching again.
            return tp.getOptimostExperiments().get(0);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load temp experiment", e);
      }
      return null;
   }

   /**
    * Activate the given experiments in Optimost.
    * 
    * @param experiments the experiments to be activated
    */
   public void activateExperiments(Collection<Experiment> experiments)
   {
      init();
      OptimostTicket ticket = connect();
      for (Experiment experiment : experiments)
      {
         // Activation is sequential. A failure partway leaves the earlier experiments activated.
         mOptimostService.activateExperiment(ticket, experiment);
      }
   }

   /**
    * Register an experiment in Optimost.
    * 
    * @param experiment the experiment to be registered
    * @param page the page that will be updated with the experiment information
    * @return the registered experiment
    */
   public Experiment registerExperiment(Experiment experiment, Page page)
   {
      init();
      OptimostTicket ticket = connect();

      // Preview shells are set on the segments before registration so they go to Optimost with the
      // experiment.
      generatePreviewShells(experiment, page);

      BusinessSite businessSite = mLiveSiteContext.getBusinessSite();
      CSClient client = mLiveSiteContext.getCSClient();
      try
      {
         Site site = businessSite.getSite(page.getSiteVPath());
         boolean optimostSecure = site.getIsOptimostSecure();
         for (Subject subj : experiment.getSubjects())
         {
            subj.setSecure(optimostSecure);
         }
      }
      catch (BusinessException be)
      {
         // If the site cannot be read, the subjects keep their current secure flags and
         // registration still proceeds.
         if (mLogger.isErrorEnabled())
         {
            mLogger.error("registerExperiment: error while setting "
                  + "isOptimostSecure flag on experiment: " + experiment.toString());
            mLogger.error("registerExperiment: could not access site " + "at vpath: "
                  + page.getSiteVPath(), be);
         }
      }

      Experiment exp = mOptimostService.registerExperiment(ticket, experiment, page);

      //After the experiment is registered, set the portfolioId in the site file.
      Site opSite = businessSite.getSite(page.getSiteVPath());
      // The portfolio id is written to the site's default.site file. Failures are logged and
      // swallowed, so the registered experiment is still returned even if the site file is
      // unchanged.
      opSite.setPortfolioId(String.valueOf(exp.getPortfolio().getOptimostId()));
      try
      {
         //Get the site file and use the content of the site in saveSiteFile.
         CSDir siteDir = (CSDir) mLiveSiteContext.getCSClient().getFile(
            new CSVPath(opSite.getVPath()));
         CSVPath siteDirPath = siteDir.getVPath();
         CSSimpleFile siteFile = (CSSimpleFile) client.getFile(siteDirPath
               .concat("default.site"));
         businessSite.saveSiteFile(opSite, siteFile);
      }
      catch (BusinessException e)
      {
         if (mLogger.isErrorEnabled())
         {
            mLogger.error("error while trying to copy the optimost site "
                  + "with portfolio ID after register with OP");
         }
      }
      catch (Exception e)
      {
         if (mLogger.isErrorEnabled())
         {
            mLogger.error("error while trying to copy the optimost site "
                  + "with portfolio ID after register with OP ");
         }
      }

      return exp;
   }

   /**
    * Register additional creatives for the given experiment.
    * 
    * @param experiment the experiment for which to register creatives
    * @return the registered experiment
    */
   public Experiment registerCreatives(Experiment experiment)
   {
      init();
      OptimostTicket ticket = connect();
      return mOptimostService.registerCreatives(ticket, experiment);
   }

   /**
    * Can the Optimost Business find experiments associated with the given
    * csnode?
    * 
    * @param csNode teamsite node
    * @return true if we can get experiments.
    */
   public boolean canFindExperiments(CSNode csNode)
   {
      try
      {
         // The listed kinds cannot carry experiments; every other kind is accepted. A null node or
         // any failure reading the kind yields false.
         switch (csNode.getKind())
         {
            case 8 :
            case 9 :
            case 13 :
            case 14 :
            case 16 :
               return false;
            default :
               break;
         }
      }
      catch (Exception e)
      {
         mLogger.error("Invalid or null CSNode: " + csNode);
         return false;
      }
      return true;
   }

   /**
    * When a component is deleted, check all experiments on the given components
    * page to remove any modules associated with the now nonexistent component.
    * 
    * @param page the page that probably has components removed
    * @param site the site of the page.
    */
   public void removeDeletedComponents(Page page, Site site)
   {
      init();

      if (isEnabled(site))
      {
         String vPath = page.getVPath();

         // Iterate through each experiment that the vpath is associated to.
         for (Experiment experiment : getExperimentsByVpath(vPath))
         {
            // assume there wasn't modules removed
            boolean experimentModified = false;

            // Find the subject of the experiment for the vpath.
            Subject subject = experiment.getSubjectByPageVpath(vPath);

            // Iterate through the modules and if they don't exist in the page
            // then remove them from the experiment.
            for (String componentId : subject.getComponentIds())
            {
               // A module is dropped when its component id is no longer on the page.
               if (!page.containsComponentID(componentId))
               {
                  // remove the module
                  subject.removeModuleByComponentId(componentId);
                  experimentModified = true;
               }
            }

            // If modules were removed then update the service.
            if (experimentModified)
            {
               // The experiment is saved at most once, and only when at least one module was
               // removed.
               mOptimostService.saveExperiment(experiment);
            }
         }
      }

   }
}
