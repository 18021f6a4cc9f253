/*
 * Creates a new site by copying an existing one, run as a progress-tracked task. The constructor
 * records the old-to-new site ID mappings, reads whether globalization is enabled for the target
 * branch and sets the total item count; any failure there is stored as an error, and run then does
 * nothing. run creates the new default.site, re-saves the original site and patches its pages,
 * copies the page tree recursively, creates the manifest pages, optionally localizes dependencies,
 * saves the new site, updates page dependencies and copies the sitemap. xcopy adds each new page
 * file to mFiles, which is also handed to the dependency service, so rollback can delete those
 * files and the new site directory when errors are recorded.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessGridLayout;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;

public class CreateSiteTask<V extends DefaultTaskStatus> extends BaseSitePubTask<V>
{

    protected CreateSiteManifest mManifest;
    /**
     * Maps old IDs to new ones. It is seeded in the constructor and reused by page reId, grid
     * layout component re-IDing and the sitemap copy.
     */
    protected ReIdHelper mReIdHelper = new ReIdHelper();
    protected BusinessPage mBusinessPage;
    protected BusinessDependencyService mBusinessDependencyService;
    protected BusinessGridLayout mBusinessGridLayout;
    protected GlobalizationHelper mG11Nhelper;
    protected boolean mIsLocalizationEnabled;
    /**
     * Shared by every createLocalizedDependencies call and read by updateReferences on pages and
     * on the new site, so it accumulates across the whole copy.
     */
    protected Map<String, String> mAssetCache = new HashMap<String, String>();
	/**
	 * Used for rollback
	 */
	protected Set<CSSimpleFile > mFiles = new HashSet<CSSimpleFile>();

    public CreateSiteTask(V     status, LiveSiteContext livesiteContext, CreateSiteManifest manifest)
    {
        super(status, "CreateSite", livesiteContext);
        mManifest = manifest;

        mBusinessPage = livesiteContext.getBusinessPage();

        mBusinessDependencyService = livesiteContext.getBusinessDependencyService();
        mBusinessGridLayout = livesiteContext.getBusinessGridLayout();

        mG11Nhelper = GlobalizationHelper.getInstance(livesiteContext.getCSClient());        
        // Both the decimal ID and its base-36 form are registered, so references that use either
        // form of the original site ID can be mapped to the new one.
        mReIdHelper.rememberNewId(mManifest.getOriginalSite().getId(), mManifest.getNewSite().getId());
        mReIdHelper.rememberNewId(UniqueIDGenerator.convert10to36(mManifest.getOriginalSite().getId()), UniqueIDGenerator
                .convert10to36(mManifest.getNewSite().getId()));

        // Failures are recorded rather than thrown, so construction always completes; run checks
        // hasErrors and skips the whole copy when anything was recorded.
        try
        {
            // Used later in xcopy to decide whether non-localized copies are made as master files
            // or as plain child files.
            mIsLocalizationEnabled = mLivesiteContext.getBusinessBranchConfig().isGlobalizationEnabled(livesiteContext.getCSClient().getBranch(mManifest.getNewSiteDir().getVPath().getBranch(), true));
            // The total is counted over the original site directory's dependencies; the increments
            // made in run are measured against it.
            setTotalItems(mBusinessDependencyService.countDependencies(mManifest.getOriginalSiteDir(), mManifest
                    .getCreateLocalizedRendition(), false));
        } catch (BusinessException e)
        {
            addError(e);
        } catch (Exception e)
        {
            addError(new BusinessException(-1, "failed to init", e));
        }
    }

    @Override
    protected void run() throws Exception
    {
        if (!hasErrors())
        {
            try
            {
                CSSimpleFile newSiteFile = null;
                CSClient client = mLivesiteContext.getCSClient();
                Locale master = mLivesiteContext.getBusinessBranchConfig().getMasterLocale(client.getBranch(mManifest.getNewSiteDir().getVPath().getBranch(), true));
                // When the branch has a master locale, a localized rendition creates the new
                // default.site from the original's for the new site's locale. Otherwise a master
                // file is created and the new site takes the master locale. With no master locale,
                // a plain default.site child file is created.
                if (null != master)
                {
                    if (mManifest.getCreateLocalizedRendition())
                    {
                        newSiteFile = mG11Nhelper.createLocalizedFile(mManifest.getOriginalSiteDir().getVPath().concat("default.site"), LocaleUtils.toLocale(mManifest.getNewSite().getLocale()), mManifest.getNewSiteDir().getVPath().concat("default.site"));
                    }
                    else
                    {
                        newSiteFile = mG11Nhelper.createMasterFile(mManifest.getNewSiteDir().getVPath().concat("default.site"), master);
                        mManifest.getNewSite().setLocale(master.toString());
                    }
                }
                else
                {
                    newSiteFile = mManifest.getNewSiteDir().createChildSimpleFile("default.site");
                }
                incrementItemsProcessed();

                // get existing site
                CSSimpleFile origSiteFile = (CSSimpleFile) client.getFile(mManifest.getOriginalSiteDir().getVPath()
                        .concat("default.site"));
				// The original site is saved back to its own file before its pages are patched and
				// copied.
				mLivesiteContext.getBusinessSite().saveSiteFile(mManifest.getOriginalSite(), origSiteFile);

                // patch all the dependencies in original site folder
                patchDependencies(mManifest.getOriginalSiteDir());

                // copy the pages of the original site folder tree into the new site folder
                xcopy(mManifest.getOriginalSiteDir(), mManifest.getNewSiteDir());

                // create site pages
                incrementItemsProcessed(mBusinessPage.createPages(mManifest.getNewSite(), mManifest.getNewSiteDir(),
                        mManifest.getPages()));

                // createLocalizedRendition
                if (mManifest.getCreateLocalizedRendition())
                {
                    // The count returned by the dependency service is added to progress, along
                    // with the mFiles and mAssetCache it receives.
                    incrementItemsProcessed(mBusinessDependencyService.createLocalizedDependencies(origSiteFile, LocaleUtils.toLocale(mManifest
                            .mNewSite.getLocale()), mG11Nhelper, mAssetCache, mFiles, mStatus));
                    
                    // changing the locale will imply that the page layout reference in the site.xml must be changed also
                    // to the new localized page layout. So we must force an update again to covert the reference to use 
                    // the most up to date page layout target (which can be the nearest language, a specific one, or a master of the family)
                    // and the target must be the pagelayout file we just resolved and updated the ref with g11n helper createLocalizedDependencies call
                    Site s = mManifest.getNewSite();
                    s.updateReferences(s, mAssetCache);
                }

                // save new site file
                mLivesiteContext.getBusinessSite().saveSiteFile(mManifest.getNewSite(), newSiteFile);

                // update the page dependencies in the new site folder
                updateDependencies(mManifest.getNewSiteDir());

                // and finally update any site maps assets
                Locale l = master;
                // The sitemap copy uses the new site's locale for a localized rendition and the
                // branch master locale otherwise, which is null when the branch has none.
                if (mManifest.getCreateLocalizedRendition())
                    l = LocaleUtils.toLocale(mManifest.getNewSite().getLocale());

                mLivesiteContext.getBusinessSiteMap().copySiteMap(mManifest.getOriginalSiteDir(),
                        mManifest.getNewSiteDir(), mReIdHelper, mG11Nhelper, mManifest.getCreateLocalizedRendition(), l);
                incrementItemsProcessed();

            } catch (Exception e)
            {
                // Any exception is logged and turned into a recorded error instead of being
                // propagated, so callers learn of the failure only through the task status.
                mLogger.error("Uncaught, rollback-able error has occurred for create new site: ", e);
                addError(new BusinessException(-1, "failed to create new site", e));
            }
            finally
            {
 
            	// Rollback runs in finally whenever any error has been recorded by the time run
            	// ends, not only when an exception was caught here.
            	if(hasErrors())
            	{
            		rollback();
            	}
            	else
            	{
            		mLogger.error("Finished creating site Woot!!!");
            	}
            }
        }
    }

	/**
	 * Deletes each tracked file after removing its parent and child associations. A file leaves
	 * mFiles only after a successful delete, so failed ones remain in the set; each failure is
	 * logged and the loop continues. The new site directory is deleted last.
	 */
	protected void rollback()
	{
		mLogger.error("An error occured creating site rolling back execution");
		
		Iterator<CSSimpleFile> i = mFiles.iterator();
		while(i.hasNext())
		{
    		CSSimpleFile file =  i.next();
    		try {
    			file.deleteParentAssociations(null);
    			file.deleteChildAssociations(null, false);
				file.delete();
				i.remove();
			} catch (Exception e) {
				mLogger.error("Failed to delete file "  +  file.getVPath(),e);
			}
		}
		
		CSDir siteDir  = mManifest.getNewSiteDir();
		try {
			if(siteDir != null)
			{
				siteDir.delete();
			}
		} catch (Exception e) {
			mLogger.error("Failed to delete site dir " + (siteDir != null ? siteDir.getVPath() : "null"),e);
		}
		
		
	}

    /**
     * Copies the .page files of src into dest, then recurses into each subdirectory after creating
     * a matching one under dest. Each page is read, given d's vpath and new IDs through
     * mReIdHelper, has its layout adjusted and is saved into the new file d.
     */
    protected void xcopy(CSDir src, CSDir dest) throws IOException, CSException, GlobalizationException
    {
        // Pages are loaded relative to the new site's default.site path, not the original's.
        String siteVpath = mManifest.getNewSiteDir().getVPath().concat("default.site").toString();
        Site newSite = mManifest.getNewSite();

        // copy pages from src to dest

        CSIterator i = src.getFiles(4, null, 4, ".*\\.page", 0, Integer.MAX_VALUE);

        while (i.hasNext())
        {
            CSSimpleFile s = (CSSimpleFile) i.next();

            mLogger.debug("processing site file (vpath): " + s.getVPath().toString());
            // localizable only
            if (mManifest.getCreateLocalizedRendition() && !G11NUtilities.isFileLocalizable(s)) continue;
            // Get new page:
            CSSimpleFile d = null;
            Page p = null;
            // For a localized rendition the page is read back from the new localized file d. In
            // the other branches it is read from the source s, because d is created there without
            // the source being passed in.
            if (mManifest.getCreateLocalizedRendition())
            {
                // copy page from source
                Locale locale = LocaleUtils.toLocale(newSite.getLocale());
                d = mG11Nhelper.createLocalizedFile(s.getVPath(), locale, dest.getVPath().concat(s.getName()));
				
                p = mBusinessPage.getPage(d, 0L, siteVpath);
            }
            else
            {
                if (mIsLocalizationEnabled)
                {
                    // copy page from source
                    d = mG11Nhelper.createMasterFile(dest.getVPath().concat(s.getName()));
                }
                else
                {
                    d = dest.createChildSimpleFile(s.getName());
                }
                p = mBusinessPage.getPage(s, 0L, siteVpath);
            }
            // Recorded before the page is saved, so a later failure still lets rollback delete it.
            mFiles.add(d);

            // Rename reference site ID in new site page:
            p.setVPath(d.getVPath().toString());
            p.reId(mReIdHelper);

            if (mManifest.getCreateLocalizedRendition())
            {
                // createLocalizedRendition
                Locale locale = LocaleUtils.toLocale(newSite.getLocale());
                incrementItemsProcessed(mBusinessDependencyService.createLocalizedDependencies(s, locale, mG11Nhelper, mAssetCache, mFiles, mStatus));
                // References are rewritten from mAssetCache after the dependency service has
                // processed this source page's dependencies with the same cache.
                p.updateReferences(newSite, mAssetCache);
            }

            // ///////////////////////////////////////////////////////////////

            // / process embedded page layout
            PageLayoutConfigInfo info = p.getProperties().getPageLayoutConfigInfo();
            // The nested ifs mean the layout config is recalculated from the site's only for a
            // default-type page on a site whose layout ID is fixed.
            if (info.isDefaultPageType())
                if (newSite.getPageLayoutConfigInfo().isFixedLayoutId())
                    PageLayoutConfigInfo.calcLayoutConfigInfo(newSite.getPageLayoutConfigInfo(), info);

            // ////////////////////////////////////////////////
            // now we have to go and re-id all the uids on our page layout
            // components
            // if they are using an embedded layout
            //
            // now, we need to regenerate all our component id's to have new
            // unique ids
            // since we are doing a recopy
            //
            if (p.hasEmbeddedGridLayout())
            {
                String newLayout = mBusinessGridLayout.reIdComponents(info.getEmbeddedGridLayout(), mReIdHelper);
                info.setEmbeddedGridLayout(newLayout);
                p.getProperties().setPageLayoutConfigInfo(info);
            }

            // Save new page:
            mBusinessPage.savePage(d, p, info, newSite, false);
            incrementItemsProcessed();
        }

        CSIterator i1 = src.getFiles(1, null, 1, null, 0, Integer.MAX_VALUE);

        while (i1.hasNext())
        {
            CSDir s = (CSDir) i1.next();
            // Only the templates folder directly under the original site directory is skipped, and
            // only for a localized rendition; a templates folder deeper in the tree still matches
            // no path here and is copied.
            boolean isTemplatesDir = mManifest.getOriginalSiteDir().getVPath().concat("/templates").equals(s.getVPath());
            if (mManifest.getCreateLocalizedRendition() && isTemplatesDir)
            {
                continue;
            }
            else
            {
                // The destination subdirectory is created before recursing so the child pages have
                // a folder to be written into.
                CSDir d = dest.createChildDirectory(s.getName());
                xcopy(s, d);
            }
        }
    }

    /**
     * Walks the copied tree, including its subfolders, and updates each page's attributes against
     * the new site, while loading each page with the original site's vpath.
     */
    protected void updateDependencies(CSDir src) throws IOException, CSException, GlobalizationException
    {
        String origSiteVpath = mManifest.getOriginalSite().getVPath().toString();
        Site newSite = mManifest.getNewSite();

        // update the attributes of the pages in src

        CSIterator i = src.getFiles(4, null, 4, ".*\\.page", 0, Integer.MAX_VALUE, true);
        while (i.hasNext())
        {
            CSSimpleFile s = (CSSimpleFile) i.next();
            Page p = mBusinessPage.getPage(s, 0L, origSiteVpath);
            mBusinessPage.updatePageAttributes(p, newSite, s);
        }
        // now do the same thing for subdirs
        CSIterator i1 = src.getFiles(1, null, 1, null, 0, Integer.MAX_VALUE);

        while (i1.hasNext())
        {
            CSDir s = (CSDir) i1.next();

            updateDependencies(s);
        }
    }

    /**
     * Performs the same walk as updateDependencies, but over the original tree with the original
     * site. run calls it before xcopy, so the source pages are up to date before they are copied.
     */
    private void patchDependencies(CSDir src) throws IOException, CSException, GlobalizationException
    {
        String origSiteVpath = mManifest.getOriginalSite().getVPath().toString();
        Site origSite = mManifest.getOriginalSite();
        // walk original site and update any existing dependenices
        // to fix up any that have changed names like "/workspace/->/default/"
        CSIterator i = src.getFiles(4, null, 4, ".*\\.page", 0, Integer.MAX_VALUE, true);

        while (i.hasNext())
        {
            CSSimpleFile s = (CSSimpleFile) i.next();
            // use the source page, not the target page
            Page p = mBusinessPage.getPage(s, 0L, origSiteVpath);
            mBusinessPage.updatePageAttributes(p, origSite, s);
        }
        // now do the same thing for subdirs
        CSIterator i1 = src.getFiles(1, null, 1, null, 0, Integer.MAX_VALUE);

        while (i1.hasNext())
        {
            CSDir s = (CSDir) i1.next();

            patchDependencies(s);
        }
    }

}
