/*
 * Checks the dependency associations of a LiveSite site. For a site folder it validates the
 * default.site file, then every .page file in the folder tree. For each Sitepub.Deployable
 * association, it looks up the associated parent file in the checked file's own area and tries to
 * read its Localizable status. validate(CSDir) drives the work: it hands the site file to
 * validate(CSSimpleFile), which loads it into the shared LiveSiteContext before
 * checkSiteFileDependencies runs, then calls checkPageFileDependencies, which recurses into
 * subfolders; both paths end in checkPageAssociation. Failures are logged and returned as
 * LiveSiteValidationException entries in lists the caller merges, so one bad file or association
 * does not stop the rest.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checker for dependencies/associations defined in the site file and page files of a LiveSite site.
 */
public class SiteFolderDependencyChecker
        implements LiveSiteValidator
{
    private static final Log LOGGER = LogFactory.getLog(com.melvaza.livesite.tools.validation.SiteFolderDependencyChecker.class);
    
    /**
     * CS client used to look up the site file and the association parents by vpath; set once by
     * the constructor.
     */
    private CSClient client;
    
    public SiteFolderDependencyChecker(CSClient client)
    {
        this.client = client;
    }

    /**
     * Validate the Dependencies or Associations defined in Site File of LiveSite site.
     *  
     * @see com.melvaza.livesite.tools.validation.LiveSiteValidator#validate(com.melvaza.cssdk.filesys.CSSimpleFile)
     */
    @Override
    public List<LiveSiteValidationException> validate(CSSimpleFile siteFile)
	{
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("validating site file " + siteFile.getVPath());
        }
        List<LiveSiteValidationException> errors =
            new ArrayList<LiveSiteValidationException>();
        try
        {
            LiveSiteContext context = LiveSiteContext.getInstance();
            // Load the site into the context before checking its dependencies
            try
            {
                // A load failure is only logged, not returned as an error, so the dependency check
                // below still runs on the site file.
                context.getBusinessSite().loadSite(siteFile);
            }
            catch (Exception e)
            {
                LOGGER.error("validate: error on validating site file " + siteFile.getVPath(), e);
            }
            
            errors.addAll(checkSiteFileDependencies(siteFile));
        }
        catch (CSException e)
        {
            LOGGER.error("validate: error on site file " + siteFile.getVPath(), e);
            errors.add(
                    new LiveSiteValidationException("Exception processing site file", e,
                            siteFile.getVPath()));
        }
		return errors;
	}

    /**
     * Returns an empty list for a null site file or a hole. A CSException from reading the
     * associations or from any single check ends the loop; errors already gathered from earlier
     * associations are kept and one more error for the site file is appended.
     */
    protected List<LiveSiteValidationException> checkSiteFileDependencies(CSSimpleFile siteFile)
    {
        List<LiveSiteValidationException> errors =
            new ArrayList<LiveSiteValidationException>();
        VPathHelper.getInstance();
        if (null != siteFile && !(siteFile instanceof CSHole))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Counting dependencies of " + siteFile.getVPath());
            }
            CSVPath area = siteFile.getVPath().getArea();
            try 
            {
                // Only Sitepub.Deployable associations in which the site file is the child are
                // checked, and each parent is looked up in the site file's own area.
                CSAssociation[] siteFileAssocs = siteFile.getParentAssociations("Sitepub.Deployable");
                for (CSAssociation association : siteFileAssocs)
                {
                    errors.addAll(checkPageAssociation(association, siteFile, area));
                }
            }
            catch (CSException e)
            {
                LOGGER.error("Error getting associations of " + siteFile.getVPath(), e);
                errors.add(
                    new LiveSiteValidationException(
                            "Error getting associations", e, siteFile.getVPath()));
            }
        }
        return errors;
    }


    
    /**
     * Validate the site file and the page file Dependencies or Associations of a LiveSite site folder.
     * 
     * @see com.melvaza.livesite.tools.validation.LiveSiteValidator#validate(com.melvaza.cssdk.filesys.CSDir)
     */
    @Override
    public List<LiveSiteValidationException> validate(CSDir siteFolder)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("validating folder " + siteFolder.getVPath());
        }
        List<LiveSiteValidationException> errors =
            new ArrayList<LiveSiteValidationException>();
        
        // The site file is always named default.site inside the site directory that VPathHelper
        // derives from the folder's vpath, so a site directory X gives X/default.site.
        String siteFileVpath = 
            VPathHelper.getInstance().getSiteVPath(siteFolder.getVPath().toString()) +
                                    "/" + "default.site";
        try
        {
            CSFile siteFile = client.getFile(new CSVPath(siteFileVpath));
            // kind 3 is a hole, kind 1 a simple file
            if (siteFile != null &&
                siteFile.getKind() != 3 &&
                siteFile.getKind() == 1)
            {
                errors.addAll(validate((CSSimpleFile)siteFile));
            }
        }
        catch (CSException e)
        {
            LOGGER.error("validate: error on site file " + siteFileVpath, e);
            errors.add(
                    new LiveSiteValidationException("Error accessing site file", e, siteFolder.getVPath()));
        }

        // Page files are checked even if the site file could not be read; the separate try lets
        // both failures be reported.
        try
        {
            errors.addAll(checkPageFileDependencies(siteFolder));
        }
        catch (CSException e)
        {
            LOGGER.error("Error processing site folder " + siteFolder.getVPath(), e);
            errors.add(
                    new LiveSiteValidationException("Error processing site folder", e, siteFolder.getVPath()));
        }
        
        return errors;
    }
        
    /**
     * Walks the folder tree depth first. Each simple file whose name matches the pattern .*\.page
     * has its Sitepub.Deployable associations checked, each in its own try, so one failing
     * association is reported and the rest still run. A CSException from listing or reading a page
     * file in this folder is not caught here and goes to the caller; for a subfolder that caller
     * is the loop below, which records it against the parent folder's vpath and skips the
     * remaining sibling subfolders.
     */
    protected List<LiveSiteValidationException> checkPageFileDependencies(CSDir folder)
            throws CSException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("validating folder " + folder.getVPath());
        }
        List<LiveSiteValidationException> errors =
            new ArrayList<LiveSiteValidationException>();

        // page files matched by name pattern
        CSIterator i = folder.getFiles(4, null,
                                       4, ".*\\.page",
                                       0, Integer.MAX_VALUE, true);
        while (i.hasNext())
        {
            CSFile pageCsFile = (CSFile)i.next();
            // Entries of any other kind returned by the listing are ignored.
            if (1 == pageCsFile.getKind()) {
                CSSimpleFile pageFile = (CSSimpleFile)pageCsFile;
                CSAssociation[] pageFileAssocs = pageFile.getParentAssociations("Sitepub.Deployable");
                // Each page's associations are resolved against the page's own area.
                CSVPath area = pageFile.getVPath().getArea();
                for (CSAssociation assoc : pageFileAssocs)
                {
                    try
                    {
                        errors.addAll(checkPageAssociation(assoc, pageFile, area));
                    }
                    catch (CSException e)
                    {
                        LOGGER.error("Error processing association of " + pageFile.getVPath(), e);
                        errors.add(
                                new LiveSiteValidationException("Error processing association", e, pageFile.getVPath()));
                    }
                }
            }
        }
        try 
        {
            // sub folders
            for (CSIterator i1 = folder.getFiles(1, null, 1, null, 0,
                                                 Integer.MAX_VALUE); i1.hasNext();)
            {
                CSDir s = (CSDir) i1.next();
                errors.addAll(checkPageFileDependencies(s));
            }
        }
        catch (CSException e) 
        {
            String message = "Error processing folder ";
            LOGGER.error(message + folder.getVPath(), e);
            errors.add(
                    new LiveSiteValidationException(message, e, folder.getVPath()));
        }
        return errors;
    }
    
    /**
     * Returns at most one error per association. The parent is checked only when it is not
     * external and is a simple file that VPathHelper does not classify as a page or a rule file.
     * Its area-relative path is joined onto the given area, so a parent at path p in another area
     * is looked up as area + p. A missing file or hole there gives
     * AssociationParentNotFoundException. Otherwise the Localizable status is read and only
     * logged; any exception while reading it, including a failed cast when the found file is not a
     * simple file, gives LocalizableStatusException.
     */
    protected List<LiveSiteValidationException> checkPageAssociation(CSAssociation assoc, CSSimpleFile pageFile, CSVPath area)
    	throws CSException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("validating association " + assoc.getType() + " on " + pageFile.getVPath());
        }
        List<LiveSiteValidationException> errors =
            new ArrayList<LiveSiteValidationException>();
        VPathHelper vph = VPathHelper.getInstance();
        CSAssociatable as = assoc.getParent();
        // The cast is outside the try so that the catch block below can report a CSException
        // against the parent's own vpath.
        CSFile asFile = (CSFile)as;
        try
        {
            if (!as.isExternal() && 1 == asFile.getKind())
            {
                // Pages and rule files are skipped
                CSSimpleFile parentFile = (CSSimpleFile) as;
                String localeFileVPath = parentFile.getVPath().toString();
                if (!vph.isPage(localeFileVPath) && !vph.isRuleFile(localeFileVPath))
                {
                    CSVPath dependeeWorkareaVpath = area.concat(parentFile.getVPath().getAreaRelativePath().toString());
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("checking whether " + dependeeWorkareaVpath  + " is Localizable.");
                    }
                    CSFile dependeeWorkareaCSfile = client.getFile(dependeeWorkareaVpath);
                    if ((dependeeWorkareaCSfile == null) || (dependeeWorkareaCSfile.getKind() == 3))
                    {
                        String message = "Parent file " + dependeeWorkareaVpath +
                                " of association " + assoc.getType() + " for " +
                                pageFile.getVPath() + " not found in workarea -  cannot determine if it is Localizable";
                        LOGGER.error(message);
                        errors.add(
                                new AssociationParentNotFoundException(dependeeWorkareaVpath, 
                                                                       pageFile.getVPath(), assoc.getType()));
                    }
                    else
                    {
                        try
                        {
                            boolean localizable = G11NUtilities.isFileLocalizable((CSSimpleFile)dependeeWorkareaCSfile);
                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug("Localizable status of " + dependeeWorkareaCSfile.getVPath() + "=" + localizable);
                            }
                        }
                        catch (Exception g11e)
                        {
                            LOGGER.error("Failure getting Localizable status of " + dependeeWorkareaCSfile.getVPath(), g11e);
                            errors.add(
                                new LocalizableStatusException(g11e, dependeeWorkareaCSfile.getVPath()));
                        }
                    }
                }
            }
        }
        catch (CSException e)
        {
            LOGGER.error("Error processing " + asFile.getVPath(), e);
            errors.add(
                    new LiveSiteValidationException("Error processing ", e, asFile.getVPath()));
        }
        return errors;
    }
}
