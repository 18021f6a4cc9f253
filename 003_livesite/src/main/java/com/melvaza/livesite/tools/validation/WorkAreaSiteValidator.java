/*
 * Validates the LiveSite sites of a work area by locating its sites folder and running each
 * configured LiveSiteValidator on every subfolder of it, one subfolder per site. A work area can
 * be given as a vpath, a CSWorkarea or a directory. The first two reduce to a directory, which
 * validateWorkArea(CSDir) uses to find the sites folder before validateSiteFolders iterates its
 * children. Results from all checkers and sites are merged into a single list.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.query.CSAttributeCase;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.tools.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates the LiveSite sites of a Work Area with a list of checkers.
 */
public class WorkAreaSiteValidator
    implements WorkAreaValidator
{    
    private static final Log LOGGER = LogFactory.getLog(WorkAreaValidator.class);

    /**
     * Name of the attribute that buildSitesQuery selects.
     */
    private final static String VPATH_PROPERTY = "vpath";

    private CSClient client; 

    /**
     * Run in list order on each site folder; every checker sees every site, and their errors are
     * appended in that order.
     */
    private List<LiveSiteValidator> checkers; 
    
    public WorkAreaSiteValidator(CSClient client)
    {
        // The default pair runs SiteFolderChecker before the dependency checker; the list is
        // fixed-size because it comes from Arrays.asList.
        this(client,
                Arrays.asList(
                    new LiveSiteValidator[]
                    {new SiteFolderChecker(client), new SiteFolderDependencyChecker(client)}));
    }

    public WorkAreaSiteValidator(CSClient client, LiveSiteValidator checker)
    {
        this.client = client;
        this.checkers = new ArrayList<LiveSiteValidator>(1);
        this.checkers.add(checker);
    }
    
    /**
     * The given list is stored as passed, without copying.
     */
    public WorkAreaSiteValidator(CSClient client, List<LiveSiteValidator> checkers)
    {
        this.client = client;
        this.checkers = checkers;
    }

    /*
     * @see com.melvaza.ui.teamsite.tools.validation.WorkAreaValidater#validateWorkArea(com.melvaza.cssdk.filesys.CSVPath)
     */
    public List<ValidationException> validateWorkArea(CSVPath workareaVpath)
            throws Exception
    {
        // A vpath that does not resolve is thrown as an exception rather than returned as an
        // error, so SitesValidator reports it through its failure path.
        CSFile csFile = client.getFile(workareaVpath);
        if (csFile == null)
        {
            LOGGER.error("validateWorkArea: work area vpath does not exist - " +
                workareaVpath);
            throw new Exception("validateWorkArea: work area vpath does not exist - " +
                workareaVpath);
        }
        CSDir dir;
        // kind 2 is a directory
        if (csFile.getKind() == 2)
        {
            dir = (CSDir)csFile;
        }
        else
        {
            // Anything that is not a directory is treated as a work area, and its root directory
            // is used.
            CSWorkarea wa = (CSWorkarea)csFile;
            dir = wa.getRootDir();
        }
        return validateWorkArea(dir);
    }
    
    /*
     * @see com.melvaza.ui.teamsite.tools.validation.WorkAreaValidater#validateWorkArea(com.melvaza.cssdk.filesys.CSWorkarea)
     */
    public List<ValidationException> validateWorkArea(CSWorkarea workarea)
            throws Exception
    {
        CSDir dir = workarea.getRootDir();
        
        return validateWorkArea(dir); 
    }

    /*
     * @see com.melvaza.ui.teamsite.tools.validation.WorkAreaValidater#validateWorkArea(com.melvaza.cssdk.filesys.CSDir)
     */
    public List<ValidationException> validateWorkArea(CSDir dir)
            throws Exception
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("validateWorkArea: validating " + dir.getVPath());
        }
        // When there is no sites folder, this shared empty list is returned; it cannot be added
        // to, so callers must copy from it, as SitesValidator does with addAll.
        List<ValidationException> errors = Collections.EMPTY_LIST;

        String sd = VPathHelper.getInstance().getSitesDirVPath(dir.getVPath().toString());
        CSFile sitesFolder =
            client.getFile(new CSVPath(sd));  
        // Only a directory counts as a sites folder; a missing entry or any other kind yields no
        // errors.
        if (sitesFolder != null && sitesFolder.getKind() == 2)
        {
            CSDir sitesDir = (CSDir)sitesFolder;
            errors = validateSiteFolders(sitesDir);
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("validateWorkArea: no sites folder in " + dir.getVPath());
            }
        }
        return errors;
    }
    
    /**
     * The sites folder vpath is derived again from the given directory through VPathHelper and
     * fetched again. A directory has each child checked, a missing entry or hole gives no errors,
     * and any other kind gives one error naming its class.
     */
    public List<ValidationException> validateSiteFolders(CSDir siteBaseDir)
    {
        List<ValidationException> errors = new ArrayList<ValidationException>();
        CSVPath sitesFolderVpath = null;
        try
        {
            String sitesFolderPath = VPathHelper.getInstance().getSitesDirVPath(siteBaseDir.getVPath().toString());
            sitesFolderVpath = new CSVPath(sitesFolderPath);
            CSFile sitesFolderCSFile = client.getFile(sitesFolderVpath);
            if (sitesFolderCSFile != null && sitesFolderCSFile.getKind() == 2)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("validateSiteFolders: validation sites in folder " + sitesFolderVpath);
                }
                
                CSDir sitesFolder = (CSDir)sitesFolderCSFile;
                CSNode[] children = sitesFolder.getChildren();
                for (CSNode node : children)
                {
                    // Each child must be a site folder; a file directly under the sites folder is
                    // reported as an error and skipped, while the remaining children are still
                    // checked.
                    if (node.getKind() == 2)
                    {
                        CSDir siteFolder = (CSDir)node;
                        for (LiveSiteValidator checker : this.checkers)
                        {
                            errors.addAll(checker.validate(siteFolder));
                        }
                    }
                    else
                    {
                        LOGGER.error("Child of sites folder is not a folder: " +
                            node.getVPath());
                        errors.add(
                            new LiveSiteValidationException("Child of sites folder is not a folder", 
                                                            node.getVPath()));
                    }
                }
            }
            // kind 3 is a hole
            else if (sitesFolderCSFile == null ||
                     sitesFolderCSFile.getKind() == 3)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("site folder not found: " + sitesFolderVpath);
                }
            }
            else
            {
                LOGGER.error("Invalid type for " + sitesFolderCSFile.getClass() + 
                        " site folder vpath " + sitesFolderVpath);
                errors.add(
                        new LiveSiteValidationException("Invalid type for " + sitesFolderCSFile.getClass() + " site folder vpath", 
                                                        sitesFolderVpath));
            }
        }
        catch (CSException e)
        {
            // A CSException is logged and added as an error to those collected before it.
            LOGGER.error("validateSiteFolders: error, getting site folder list returned", e);
            errors.add(
                    new LiveSiteValidationException("Error reading site folders: " + e.getMessage(),
                                                    sitesFolderVpath));
        }

        return errors;
    }
    
    /**
     * Builds a query that selects the vpath attribute of entries whose kind equals 2, the
     * directory kind, compared with the default attribute case.
     */
    protected CSQuery buildSitesQuery()
    {
        CSSelector attrSelector = new CSSelector(null);
        attrSelector.addAttribute(new CSSelectorAttribute(VPATH_PROPERTY,null,null, -1));
        CSComparisonConstraint dirConstraint = new CSComparisonConstraint(
                "kind",null,null,null, CSAttributeCase.DEFAULT, CSOperator.EQUALS, Integer.toString(2));

        CSQuery query = new CSQuery(attrSelector,dirConstraint,null);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildSitesQuery: query = " + query.toString());
        }

        return query;
    }


}
