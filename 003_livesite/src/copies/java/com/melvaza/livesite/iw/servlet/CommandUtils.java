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
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.util.TeamsiteUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.context.ContextSet;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides utilities used by commands
 *
 */
public class CommandUtils {

    private static final Log LOGGER =  LogFactory.getLog(CommandUtils.class);
    
	protected CommandUtils() {}
	
	/**
	 * Internal enum includes Operation Types: DELETE, MOVE, RENAME, COPY
	 */
    public static enum OperationType {
        DELETE,
        MOVE,
        RENAME,
        COPY
    }

	/**
	 * Method to determine if asset's site is available
	 * @param context
	 * @param node
	 * @return Returns true if site is available
	 * @throws Exception
	 */
	public static boolean siteAvailable(ContextSet context, CSNode node) throws Exception {
        
		LiveSiteContext lsContext_ = LiveSiteContext.getInstance(context);
		// Results are cached by store name rather than by full vpath, so every node in the same
		// store shares a single lookup.
		String vpath = VPathHelper.getInstance().getStoreName(node.getVPath().toString());
		Boolean hasAvailableSite = lsContext_.hasAvailableSite(vpath);
        // A null from the cache means this store has not been checked yet. The business answer is
        // stored so later calls for the same store skip that lookup.
        if (null == hasAvailableSite) {
            boolean has = lsContext_.getBusinessSite().hasAvailableSite(vpath);
            lsContext_.setAvailableSite(vpath, has);
            return has;
        } 
        
        return hasAvailableSite;
	}
	
	/**
	 * Method to determine if vpath is allowed or not
	 * @param isAllowed
	 * @return human readable constant value
	 */
	public static String isAllowedConstantName(int isAllowed) {
		// Codes 1 to 3 have names. Any other value, such as 0 or 4, yields "UNKNOWN_0" or
		// "UNKNOWN_4" instead of failing.
		switch (isAllowed) {
			case 1:
				return "IS_ALLOWED";
			case 2:
				return "IS_NOT_ALLOWED";
			case 3:
				return "IS_NEVER_ALLOWED";
			default:
				return "UNKNOWN_" + isAllowed;
		}
	}

	/**
	 * Gets vpath of an object adaptable to CSNode
	 * 
	 * @param currentObject - current object
	 * @return a node's vpath
	 */
	public static String objectVpath(Object currentObject) {
		// This method never returns null. A node gives its vpath, null gives the text "null", and
		// anything else gives its class name plus identity hash, such as "java.lang.String@12345".
		if (currentObject instanceof CSNode) {
			return ((CSNode) currentObject).getVPath().toString();
		} else if (currentObject == null) {
			return "null";
		} else {
			return currentObject.getClass().getName() + "@"
					+ System.identityHashCode(currentObject);
		}
	}

	/**
	 * Determines if a selected object can be edited.
	 * <p>
	 * This logic depends on where the user clicks edit from.
	 * <p>
	 * For example:
	 * Click edit in the <b>content</b> UI will check command "iw.group.content.edit"
	 * Click edit in the <b>view all site assets</b> UI will check command "iw.group.assets.edit" 

	 * 
	 * @param request - http request
	 * @param response - http response
	 * @param vpathOfObjectForEditPermissionCheck - node vpath
	 * @return boolean if a node can be edited
	 */
	 public static boolean isEditPermissible (HttpServletRequest request, HttpServletResponse response, String vpathOfObjectForEditPermissionCheck) {
			String whichUI = TeamsiteUtil.getUiContext(request, response);
			// The command ID follows the UI the user came from, so a UI context of "content" gives
			// "iw.group.content.edit".
			String commandID = "iw.group." + whichUI + ".edit";
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			return lsContext.isPermitted(commandID, vpathOfObjectForEditPermissionCheck);

	 }
	 
	 /**
	  * Check if a file or directory has Optimost dependencies
	  * 
	  * @param context
	  * @param node
	  * @return whether the input file or directory has Optimost dependencies
	  */
	 public static boolean hasOptimostDependencies(ContextSet context, CSNode node) throws CSException {
	 	// Check database connectivity
	 	LiveSiteContext lsContext_ = LiveSiteContext.getInstance(context);
	 	BusinessOptimost bizOptimost = lsContext_.getBusinessOptimost();
	 	// With the database disabled, no counters can be looked up, so the node is reported as
	 	// having no dependencies.
	 	if (!RequestUtils.isDatabaseEnabled()) {
             return false;
         }

		// Any failure in the lookup is logged and reported as no dependency rather than thrown.
		// This includes a database error or a ClassCastException from the casts below.
		try {
			// Check if node has optimost dependency (must be a file, so convert to CSSimpleFile)
            if (node.getKind() == 2) {
                // For a directory, get files under this directory and check whether any file has dependency or not
                CSIterator i = ((CSDir) node).getFiles(4,null,-1,null,0,-1);
                while(i.hasNext()) {
                    CSSimpleFile file = (CSSimpleFile) i.next();
                    CSVPath vpath = file.getVPath();
                    // Check in database to see if this vpath has any counters associated
                    Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(vpath.toString());
                    // A counter with zero experiments does not count as a dependency. The method
                    // returns as soon as one counter has at least one experiment, and a node kind
                    // other than 1 or 2 falls through to false.
                    for (Counter counter : counters) {
                        int numExperiments = counter.getExperiments().size();
                        // Check if any experiments exist
                        if (numExperiments > 0) {
                            return true;
                        }
                    }
                }
            }
            else if (node.getKind() == 1) {
                // Check in database to see if this vpath has any counters associated
                Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(node.getVPath().toString());
                for (Counter counter : counters) {
                    int numExperiments = counter.getExperiments().size();
                    // Check if any experiments exist
                    if (numExperiments > 0) {
                        return true;
                    }
                }
            }
		}
		catch (Exception ex) {
			LOGGER.error("Exception while checking Optimost dependencies in hasOptimostDependencies, defaults to return false.", ex);
			
		}
        // If counters with experiments are not found, return false
		return false;
	}

    /**
     * Helper method to update Optimost Counters when assets get deleted or moved
     * @param vpath the File/Directory vpath
     * @param destVPath the target vpath
     * @param op Operation type
     * @param bizOptimost Business Optimost
     */
	public static void updateOptimostCounters(String vpath, String destVPath, OperationType op, BusinessOptimost bizOptimost) {
        Collection<Counter> counters = bizOptimost.getOptimostCountersByVpath(vpath);

        for (Counter counter : counters) {
            // DELETE removes the whole counter, even if it also lists other vpaths. Every other
            // operation, including COPY, takes the rename branch below.
            if (op == OperationType.DELETE) {
                /* For a delete, we want to remove both the Optimost counter as well as
                any Optimost experiments containing this as a subject page.
                This will orphan all the slots in the experiments (except for the slot we are deleting), and
                the user will have to do the manual cleanup using the Optimost GUI to remove the
                orphaned slots.*/
                bizOptimost.removeOptimostCounter(counter);
            }
            else {
                /* for a move/rename, we want to swap this vpath with destVPath. */
                Collection<String> vpaths = counter.getVpaths();
                // The source vpath is dropped and the destination added. If the source was not
                // listed, the destination is still added.
                vpaths.remove(vpath);
                vpaths.add(destVPath);
                bizOptimost.saveOptimostCounter(counter);
            }
        }
    }

	/**
     * Helper method to update Optimost Experiments when assets get deleted or moved
     * @param vpath the File/Directory vpath
     * @param destVPath the target vpath
     * @param op Operation type
     * @param bizOptimost Business Optimost
     */
    public static void updateOptimostExperiments(String vpath, String destVPath, OperationType op, BusinessOptimost bizOptimost) {
        Collection<Experiment> experiments = bizOptimost.getExperimentsByVpath(vpath);
        for (Experiment experiment : experiments) {
            // DELETE removes the whole experiment that uses this vpath.
            if (op == OperationType.DELETE) {
                /* For a delete, we want to remove the experiment associated with this as a subject page.
                * This will orphan all the slots in the experiment, 
                * and the user will have to do the manual cleanup using the Optimost GUI to remove the
                * orphaned slots.*/
                bizOptimost.removeExperiment(experiment);
            }
            else {
                /* for a move/rename, we want to update the subject page with destVPath,
                 * unless the asset has been moved to a different site, in which case
                 * we should just delete the experiment as well. */
                if (op == OperationType.MOVE) {
                    // The cross-site check applies only to MOVE. RENAME and COPY always keep the
                    // experiment and rewrite its subject page.
                    String srcSite = VPathHelper.getInstance().getSiteName(vpath);
                    String destSite = VPathHelper.getInstance().getSiteName(destVPath);
                    // If either site name cannot be resolved, the move is treated as staying on
                    // the same site and the subject page is rewritten.
                    if ((null != srcSite) && (null != destSite) && (!srcSite.equals(destSite))) {
                        bizOptimost.removeExperiment(experiment);
                        continue;
                    }
                }
                
                Subject subject = experiment.getSubjectByPageVpath(vpath);
                // If no subject page matches this vpath exactly, the experiment is left as it is
                // and not saved.
                if (null != subject) {
                    subject.setPageVpath(destVPath);
                    bizOptimost.updateOptimostExperimentModel(experiment);
                }
            }
        }
    }
	
	/**
	 * Method to update optimost after Move/Rename/Delete operations
	 * @param lsContext LiveSite context
	 * @param vpath source vpath
	 * @param destVPath destination vpath
	 * @param op operation type
	 * @return always true
	 * @throws CSException
	 */
    public static boolean updateOptimostDependencies(LiveSiteContext lsContext, String vpath, String destVPath, 
                                                  OperationType op) throws CSException {
        // Check database connectivity
        BusinessOptimost bizOptimost = lsContext.getBusinessOptimost();
        // This returns true even when nothing was updated, so callers cannot tell a skipped update
        // from a completed one.
        if (!RequestUtils.isDatabaseEnabled() ) {
            return true;
        }
        // Counters are updated before experiments. An exception from the counter step propagates
        // and the experiment step is never run.
        updateOptimostCounters(vpath, destVPath, op, bizOptimost);
        updateOptimostExperiments(vpath, destVPath, op, bizOptimost);
        return true;
    }
    
    /**
     * Checks whether the site of the given vpath is marked as being in site publish migration
     */
	public static boolean checkSiteinMigration(CSClient client, CSVPath vPath) throws CSException {
		// The result is false when the vpath has no site file, when that file is missing or not
		// kind 1, or when the status attribute is absent.
		String siteVpath = VPathHelper.getInstance().getSiteFileVPath(vPath.toString());
		if (siteVpath != null) {
			CSFile defaultSite = client.getFile(new CSVPath(siteVpath));
			if (defaultSite != null && defaultSite.getKind() == 1) {
				CSExtendedAttribute isInMigrationEA = ((CSSimpleFile) defaultSite).getExtendedAttribute(
						"TeamSite/LiveSite/SitePubMigration/status");
				// The comparison ignores case, so "inprogress" also counts. Any other status value
				// means the site is not in migration.
				if (isInMigrationEA != null
						&& "InProgress".equalsIgnoreCase(isInMigrationEA.getValue())) {
					return true;
				}
			}
		}
		return false;
	}
}
