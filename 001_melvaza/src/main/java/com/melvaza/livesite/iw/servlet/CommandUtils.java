package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.common.util.CollectionUtils;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.Model;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.TeamsiteUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandUtils
{
  private static final Log LOGGER = LogFactory.getLog(CommandUtils.class);

	/**
	 * Types of operations that can be done on a TeamSite object
	 */
	public enum OperationType
	{
		DELETE, MOVE, RENAME, COPY
	}

	// Do not permit instantiation
	protected CommandUtils()
	{
	}

	/**
	 * Is the site associated with the file system studio element available? 
	 */
	public static boolean siteAvailable(ContextSet contextSet, CSNode enabledNode) throws Exception
	{
		LiveSiteContextService lsContextSvc = LiveSiteContextServiceFactory.getInstance(contextSet);
		// Availability is keyed by store name, not by the full vpath, so every node in one store
		// shares the same answer.
		String storePath = VPathHelper.getInstance().getStoreName(enabledNode.getVPath().toString());
		Boolean available = lsContextSvc.hasAvailableSite(storePath);
		// Null means no answer is cached yet for this store. The business site is asked once and
		// the result is stored, so later calls reuse it.
		if (null == available)
		{
			boolean newValue = lsContextSvc.getBusinessSite().hasAvailableSite(storePath);
			lsContextSvc.setAvailableSite(storePath, newValue);
			return newValue;
		}
		else
		{
			return available.booleanValue();
		}
	}

	public static String isAllowedConstantName(int isAllowed)
	{
		String result = null;
		// Values 1 to 3 map to fixed names; any other value gives "UNKNOWN_" plus the number, e.g.
		// 7 gives "UNKNOWN_7". The result is never null.
		switch (isAllowed)
		{
			case 1 :
				result = "IS_ALLOWED";
				break;
			case 2 :
				result = "IS_NOT_ALLOWED";
				break;
			case 3 :
				result = "IS_NEVER_ALLOWED";
				break;
			default :
				result = "UNKNOWN_" + isAllowed;
		}
		return result;
	}

  public static String objectVpath(Object currentObject)
  {
    if (currentObject instanceof CSNode)
    {
      return ((CSNode)currentObject).getVPath().toString();
    }
    else
    {
      if (currentObject == null)
      {
        return "null";
      }
      // Objects that are not nodes are labelled by class name and identity hash. A null argument
      // gives the literal text "null".
      return currentObject.getClass().getName()+"@"+System.identityHashCode(currentObject);
    }
  }

  /**
   * Checks whether the edit command group of the current UI is permitted on the given vpath.
   */
  public static boolean isEditPermissible(HttpServletRequest request, HttpServletResponse response,String vpathOfObjectForEditPermissionCheck)
  {
		String whichUI = TeamsiteUtil.getUiContext(request,response);
		// For a UI context x the command id is "iw.group.x.edit".
		String commandID = "iw.group." + whichUI + ".edit";
		LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(request, response);
		return lsContext.isPermitted( commandID, vpathOfObjectForEditPermissionCheck);
  }

  /**
   * Tests if the given directory or file has files with optimost dependencies.
   * <p/>
   * Queries optimost database in order to find out which files in the directory
   * has optimost dependencies.
   *
   * @param contextSet user environment settings
   * @param node       resource being examined.
   * @return true if a file has at least a relationship with an Optimost model object,
   * false if not or any type of failure (e.g TS error or database failure).
   */
  public static boolean hasOptimostDependencies(ContextSet contextSet, CSNode node) throws CSException
  {
    LiveSiteContextService lsContextSvc = LiveSiteContextServiceFactory.getInstance(contextSet);
    BusinessOptimost bizOptimost = lsContextSvc.getBusinessOptimost();

    // With the database disabled the answer is false, before any query is made.
    if (!RequestUtils.isDatabaseEnabled())
    {
      return false;
    }

    try
    {

      // kind 2: directory
      if (node.getKind() == 2)
      {
        CSIterator fileIterator = ((CSDir) node).getFiles(4, null, -1, null, 0, -1);
        while (fileIterator.hasNext())
        {
          CSSimpleFile file = (CSSimpleFile) fileIterator.next();
          CSVPath vpath = file.getVPath();

          // Try and find all Counters dependant on each vpath
          Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(vpath.toString());
          for (Counter counter : counters)
          {
            // A counter counts as a dependency only if it is tied to at least one experiment. The
            // first such counter ends the search.
            if (counter.getExperiments().size() > 0)
            {
              return true;
            }
          }
        }
        return false;
      }
      // kind 1: simple file
      else if (node.getKind() == 1)
      {
        Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(node.getVPath().toString());
        for (Counter counter : counters)
        {
          if (counter.getExperiments().size() > 0)
          {
            return true;
          }
        }
        return false;
      }
    }
    catch (Exception ex)
    {
      LOGGER.error("Exception while checking Optimost dependencies in hasOptimostDependencies, defaults to return false.", ex);
    }
    // Node kinds other than 1 and 2, and any failure including database errors, also give false. A
    // caller cannot tell a failure from having no dependencies.
    return false;
  }

  /**
   * Updates Optimost dependencies.
   * Updates all counters from database that uses the given vpath.
   * @param vpath vpath that is being changed in some way (operation type is given)
   * @param destVPath new vpath if the file was moved (it may be the same as vpath)
   * @param op type of operation.
   * @param bizOptimost business object.
   */
  public static void updateOptimostCounters(String vpath, String destVPath, OperationType op, BusinessOptimost bizOptimost){
		Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(vpath);
		for (Counter counter : counters)
		{
			// DELETE drops the whole counter, even if it lists other vpaths. Every other operation
			// swaps vpath for destVPath and saves the counter.
			if (op == OperationType.DELETE)
			{
				bizOptimost.removeOptimostCounter(counter);
			}
			else
			{
				Collection<String> vpaths = counter.getVpaths();
				// Removing before adding keeps the entry when destVPath equals vpath.
				vpaths.remove(vpath);
				vpaths.add(destVPath);
				bizOptimost.saveOptimostCounter(counter);
			}
		}
  }
  
  /**
   * Updates Optimost dependencies. Updates all experiments from database that uses the given vpath.
   * @param vpath vpath that is being changed in some way (operation type is given)
   * @param destVPath new vpath if the file was moved (it may be the same as vpath)
   * @param op type of operation.
   * @param bizOptimost business object.
   */
  public static void updateOptimostExperiments(String vpath, String destVPath, OperationType op, BusinessOptimost bizOptimost){
		Collection<Experiment> experiments = bizOptimost.getExperimentsByVpath(vpath);
		for (Experiment experiment : experiments)
		{
			if (op == OperationType.DELETE)
			{
				bizOptimost.removeExperiment(experiment);
			}
			else if (op == OperationType.MOVE)
			{

				String srcSite = VPathHelper.getInstance().getSiteName(vpath);
				String destSite = VPathHelper.getInstance().getSiteName(destVPath);
				// A move across sites deletes the experiment outright. If either site name is
				// null, the move counts as same-site and the subject is repointed.
				if (srcSite != null && destSite != null && !srcSite.equals(destSite)){
					bizOptimost.removeExperiment(experiment);
					continue;
				}
				// Only the subject whose page is vpath is repointed. The experiment is saved only
				// when such a subject exists.
				Subject subject = experiment.getSubjectByPageVpath(vpath);
				if (subject != null){
					subject.setPageVpath(destVPath);
					bizOptimost.updateOptimostExperimentModel(experiment);
				}
			}
			else
			{
				Subject subject = experiment.getSubjectByPageVpath(vpath);
				if (subject != null){
					subject.setPageVpath(destVPath);
					bizOptimost.updateOptimostExperimentModel(experiment);
				}
			}
		}
  }
  
  /**
   * Updates any dependency the given vpath has with optimost counters and
   * experiments in the form of relationships.
   *
   * @param lsContextSvc LiveSite context service
   * @param vpath   vpath that is being deleted or moved.
   * @param destVPath new vpath if the file was moved (it may be the same as vpath)
   * @param op      type of operation being done to the vpath (e.g. move, delete, rename)
   * @return always {@code true}
   * @throws CSException if there is a problem accessing the StagingStore API
   */
  public static boolean updateOptimostDependencies(LiveSiteContextService lsContextSvc, String vpath, String destVPath, OperationType op) throws CSException
  {
    BusinessOptimost bizOptimost = lsContextSvc.getBusinessOptimost();

    // With the database disabled nothing is updated, but the result is still true.
    if (!RequestUtils.isDatabaseEnabled())
    {
      return true;
    }

    // Counters are updated before experiments. Both are looked up by the original vpath.
    updateOptimostCounters(vpath, destVPath, op, bizOptimost);
    updateOptimostExperiments(vpath, destVPath, op, bizOptimost);
    return true;
  }


  /**
   * Check if there is site publish migration going on
   * 
   * @return true if there is site publish migration, otherwise false
   */
  public static boolean checkSiteinMigration ( CSClient csClient, CSVPath vPath ) throws CSException
  {
    // The migration flag is read from the site file's extended attribute. No site file, a
    // non-simple file, a missing attribute, or any value other than "InProgress" (ignoring case)
    // gives false.
    String siteVpath  = VPathHelper.getInstance().getSiteFileVPath( vPath.toString() );
    if (siteVpath != null)
    {
      CSFile defaultSite = csClient.getFile( new CSVPath( siteVpath ) ) ;
      if (defaultSite != null && defaultSite.getKind() == 1)
      {
        CSExtendedAttribute isInMigrationEA = ((CSSimpleFile)defaultSite).getExtendedAttribute("TeamSite/LiveSite/SitePubMigration/status");
        if ( isInMigrationEA!=null )
        {
          if ("InProgress".equalsIgnoreCase(isInMigrationEA.getValue()))
          {
            return true;
          }
        }
      }      
    }
    
    return false;
  }

  public static Map<String,CSVPath> getLiveSiteFileMap(CSNode node) throws CSException
  {
    Map<String,CSVPath> files = new HashMap<String,CSVPath>();
    // A null node gives an empty map.
    if (node!=null)
    {
      Collection<CSSimpleFile> candidates = getSimpleFiles(node);
      for (CSSimpleFile candidate : candidates)
      {
        // Only files carrying a LiveSite Id are mapped. When two files share an id, the one seen
        // later replaces the earlier one.
        String val = NodeHelper.getStringEA(candidate, "TeamSite/LiveSite/Id");
        if ( val!=null ){
          files.put(val,candidate.getVPath());
        }
      }
    }
    return files;
  }


  /**
   * Returns the simple files contained in <b>node</b>.
   * If node is a simple file, only that file is returned; if it is a directory,
   * the simple files from the directory are returned.
   *
   * @return collection of simple files inside node
   */
  public static Collection<CSSimpleFile> getSimpleFiles(CSNode node)
  {
    Collection<CSSimpleFile> simpleFiles = new LinkedList<CSSimpleFile>();

    try
    {
      // Kind 1 is a simple file and kind 2 a directory. Any other kind is logged and an empty
      // collection is returned.
      if ( node.getKind() == 1 )
      {
        simpleFiles.add((CSSimpleFile)node);
      }
      else if ( node.getKind() == 2 )
      {
        CSDir destDir = (CSDir)node;
        CollectionUtils.populateCollection(destDir.getFiles(4, null, -1, null, 0, -1), simpleFiles );

        if ( LOGGER.isDebugEnabled() )
        {
          LOGGER.debug("getSimpleFiles: node is a directory: " + destDir.getVPath().toString() + ", found " + simpleFiles.size() + " candidate simple files in it.");
        }
      }
      else
      {
        if ( LOGGER.isErrorEnabled() )
        {
          LOGGER.error("getSimpleFiles: Invalid node type, only simple files and directories are allowed.");
        }
      }
    }
    catch ( CSException cse)
    {
      // The TeamSite failure is rethrown unchecked, so callers need not declare CSException.
      throw new RuntimeException( "Error while communicating with TeamSite: " + cse.getMessage(), cse );
    }

    return simpleFiles;
  }

  public static void deleteAssetsById( Map<String,CSVPath> idPathMap, DataAccessObjectFactory daoFactory )
  {
    // With the database disabled nothing is deleted.
    if ( RequestUtils.isDatabaseEnabled() )
    {
      DataAccessObject contentDao = null;
      DataAccessObject siteDao = null;

      for ( String id : idPathMap.keySet() )
      {
        // The server part is dropped before the path is tested as a site file.
        CSVPath vpath = idPathMap.get( id ).getPathNoServer();
        DataAccessObject dao = null;

        if ( VPathHelper.getInstance().isSiteFile(vpath.toString() ))
        {
          // Each DAO is created on first need and reused for the remaining ids.
          dao = ( siteDao == null ? daoFactory.getInstance( Site.class ) : siteDao);
          siteDao = dao;
        }
        else
        {
          Class contentClass = null;
          String className = "com.melvaza.livesite.model.content.Content";
          try
          {
            contentClass = Class.forName( className );
            dao = ( contentDao == null ? daoFactory.getInstance( contentClass ) : contentDao );
            contentDao = dao;
          }
          catch (ClassNotFoundException cnf)
          {
            LOGGER.error("could not find the class:" + className, cnf);
          }
        }

        // Ids with no stored asset are skipped. A found asset is removed through makeTransient.
        Model asset = (Model)dao.findById( id );
        if ( asset != null )
        {
          dao.makeTransient( asset );
          if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug( "deleteAssetsById: successfully deleted asset from development database, id: " + id + ", vpath: " + vpath.toString() + ", asset type: " + dao.getPersistentClass().getName() );
          }
        }
        else if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug( "deleteAssetsById: no asset found in development database with id: " + id + ", vpath: " + vpath.toString() + ", no database deletion necessary." );
        }
      }
    }
    else if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug( "deleteAssetsById: database functionality is disabled, skipping vpath deletion." );
    }
  }
}
