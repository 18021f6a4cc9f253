/*
 * Converts a site directory into a master site. The constructor resolves the directory and counts
 * its dependencies to set the total work. run() then writes the master locale into default.site
 * and marks it and its asset dependencies as master files, writes default.sitemap back and marks
 * it master, and updates and marks each file matching the page pattern. Failures are recorded with
 * addError instead of being thrown, and synchCall runs both stages in the calling thread and
 * rethrows the first recorded error after each stage.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.Locale;

public class ConvertToMasterSiteTask<V extends DefaultTaskStatus> extends BaseSitePubTask<V>
{
    /**
     * Obtained from the context's client at construction; run() uses it to mark the site file,
     * site map and each page as master files.
     */
    protected GlobalizationService mG11Nhelper;
    /**
     * Stays null if resolving the path fails; run() then fails on its first use and records an
     * error.
     */
    protected CSDir mSiteDir;
    public ConvertToMasterSiteTask(V status, LiveSiteContextService livesiteContext, String siteDirVPath)
    {
        super(status, "ConvertToMasterSite", livesiteContext);
        mG11Nhelper = GlobalizationServiceFactory.getInstance(livesiteContext.getCSClient());
        try
        {
            mSiteDir = (CSDir) mLivesiteContext.getCSClient().getFile( new CSVPath(siteDirVPath) );
            // The dependency count becomes the total that the incrementItemsProcessed calls in
            // run() measure progress against.
            setTotalItems(mLivesiteContext.getBusinessDependencyService().countDependencies(mSiteDir, true,true));
        } 
        catch (BusinessException be) 
        {
            // The constructor never throws; errors go into the task status, which synchCall
            // inspects before calling run().
            addError(be);
        } 
        catch (Exception e)
        {
            addError(new BusinessException( -1, "failed to count", e));
        }
    }
    
    protected void run() throws Exception 
    {

        try
        {
            CSClient csClient = mLivesiteContext.getCSClient();
            // The master locale comes from the branch configuration of the branch that holds the
            // site directory.
            Locale masterLocale = mLivesiteContext.getBusinessBranchConfig().getMasterLocale(csClient.getBranch(mSiteDir.getVPath().getBranch(), true)); 
            CSVPath baseVPath = mSiteDir.getVPath();
            // set up site file
            Site site = mLivesiteContext.getBusinessSite().getSite(
                baseVPath.concat("default.site").toString()
            );
            
            // only care about setting it's locale
            site.setLocale(masterLocale.toString());
            
            // The file handle for the same default.site path is needed both to save the updated
            // Site and as the root for the dependency walk below.
            CSSimpleFile siteFile = (CSSimpleFile)csClient.getFile(baseVPath.concat("default.site"));
            
            mLivesiteContext.getBusinessSite().saveSiteFile(
                site,
                siteFile
            );

            mG11Nhelper.setUpMasterFile(baseVPath.concat("default.site"), masterLocale);
            
            // Progress counts one item for default.site plus the number of dependencies that
            // setAsMasterAssetDependencies reports.
            incrementItemsProcessed();
            incrementItemsProcessed(
                mLivesiteContext.getBusinessDependencyService().setAsMasterAssetDependencies(siteFile, mG11Nhelper)
            );

            // set up site map
            SiteMapXml siteMap = mLivesiteContext.getBusinessSiteMap().getSiteMapXml(baseVPath.concat("default.sitemap").toString());
            // The loaded site map is written back before default.sitemap is marked master.
            mLivesiteContext.getBusinessSiteMap().updateSiteMapXml(siteMap);
            
            mG11Nhelper.setUpMasterFile(baseVPath.concat("default.sitemap"), masterLocale);
            incrementItemsProcessed();
            
            // set up pages
            
            BusinessPage bp  = mLivesiteContext.getBusinessPage();
                
        
            // Each page is updated against the site whose locale was just set, marked master, and
            // counted as one item plus its dependencies.
            for (CSIterator i = 
                    mSiteDir.getFiles(
                        4, 
                        null, 
                        4, 
                        ".*\\.page", 
                        0, 
                        Integer.MAX_VALUE, // TODO: watch for large number of site pages.
                        true
                    ); i.hasNext(); )
            {
                CSSimpleFile s = (CSSimpleFile) i.next();
                Page p = bp.getPage(s.getVPath().toString());
                bp.updatePage(p, site, false);
                mG11Nhelper.setUpMasterFile(s.getVPath(), masterLocale);
                incrementItemsProcessed();
                incrementItemsProcessed(
                    mLivesiteContext.getBusinessDependencyService().setAsMasterAssetDependencies(s, mG11Nhelper)
                );
            }
        }
        catch(Exception e)
        {
            // A failure stops the conversion at that step; the steps already done are not undone,
            // and one wrapped error is recorded.
            addError(new BusinessException( -1, "failed to convert site", e));

        }
    }

    public static void synchCall(LiveSiteContextService context, String siteDirVPath) throws Throwable {
        ConvertToMasterSiteTask sc = new ConvertToMasterSiteTask(new DefaultTaskStatus(), context, siteDirVPath);
        DefaultTaskStatus dts = sc.getStatusSnapshot();
        // Constructor errors are checked first so that a failed directory lookup surfaces as its
        // own cause rather than as a later failure inside run().
        if (dts.getErrors().size() > 0)
        {
            throw (Throwable) dts.getErrors().get(0);
        }
        sc.run();
        // A fresh snapshot is taken because the first one predates run().
        dts = sc.getStatusSnapshot();
        if (dts.getErrors().size() > 0)
        {
            throw (Throwable) dts.getErrors().get(0);
        }        
    }


}
