/*
 * Copies an existing site into a new site directory as a task, producing a plain copy, a
 * globalization master, or a localized rendition of the original. The constructor maps the
 * original site ID to the new one in a shared ReIdHelper, checks whether globalization is enabled
 * on the target branch, and sets the progress total from the original site's dependencies. run
 * creates the new default.site, patches the original pages, copies pages recursively with xcopy,
 * saves the new site, updates the copied pages and copies the site map. Created files collect in
 * mFiles, and rollback deletes them and the new site directory whenever an error was recorded.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessGridLayout;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.experiencecenter.impl.ECServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;

/**
 * The Create Site Task allows for the creation of new Site, like a prototypical structure.
 *
 */
public class CreateSiteTask<V extends DefaultTaskStatus> extends BaseSitePubTask<V>
{
	/**
	 * Supplies the original and new site, their directories, the pages to create and whether a
	 * localized rendition is made.
	 */
	protected CreateSiteManifest mManifest;

	/**
	 * One mapping from original to new IDs, shared by page reId, grid layout reId and the site map
	 * copy, so that all of them assign the same new IDs.
	 */
	protected ReIdHelper mReIdHelper = new ReIdHelper();
	protected BusinessPage mBusinessPage;
	protected BusinessDependencyService mBusinessDependencyService;
	protected BusinessGridLayout mBusinessGridLayout;
	protected GlobalizationService mG11Nhelper;
	protected boolean mIsLocalizationEnabled;
	/**
	 * Filled by createLocalizedDependencies and read by updateReferences to repoint the site and
	 * its pages at the localized assets.
	 */
	protected Map<String,String> mAssetCache = new HashMap<>();
	/**
	 * Files created during the run; rollback deletes each one and removes it from the set only
	 * when its deletion succeeds.
	 */
	protected Set<CSSimpleFile> mFiles = new HashSet<>();

	public CreateSiteTask(V status, LiveSiteContextService livesiteContext,
	                      CreateSiteManifest manifest)
	{
		super(status,"CreateSite",livesiteContext);
		this.mManifest = manifest;
		this.mBusinessPage = livesiteContext.getBusinessPage();
		this.mBusinessDependencyService = livesiteContext.getBusinessDependencyService();
		this.mBusinessGridLayout = livesiteContext.getBusinessGridLayout();
		this.mG11Nhelper = GlobalizationServiceFactory.getInstance(livesiteContext.getCSClient());

		//Remember to add the ReIds for the sites to avoid duplicate ID problems for site id page.
		mReIdHelper.rememberNewId(mManifest.getOriginalSite().getId(), mManifest.getNewSite().getId());
		// Registers the same mapping in base-36 form, so ID occurrences written in that encoding
		// are remapped too.
		mReIdHelper.rememberNewId(UniqueIDGenerator.convert10to36(mManifest.getOriginalSite().getId()),UniqueIDGenerator.convert10to36(mManifest.getNewSite().getId()));
		// Failures here are recorded instead of thrown, and run then skips all work because
		// hasErrors is true.
		try{
			mIsLocalizationEnabled = mLivesiteContext.getBusinessBranchConfig().isGlobalizationEnabled(livesiteContext.getCSClient().getBranch(mManifest.getNewSiteDir().getVPath().getBranch(),true));
			setTotalItems(mBusinessDependencyService.countDependencies(mManifest.getOriginalSiteDir(),mManifest.mCreateLocalizedRendition, false));
		} catch (BusinessException e){
			this.addError(e);
		} catch (Exception e) {
			this.addError(new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"failed to init", e));
		}
	}

	@Override
	protected void run() throws Exception
	{
		if(!this.hasErrors()){
			try{
				CSClient client = mLivesiteContext.getCSClient();
				// A null master locale means the target branch has no globalization master, so a
				// plain default.site is created below.
				Locale master =  mLivesiteContext.getBusinessBranchConfig().getMasterLocale(client.getBranch(mManifest.getNewSiteDir().getVPath().getBranch(),true));
				CSSimpleFile newSiteFile = null;
				if(master != null){
					if(mManifest.getCreateLocalizedRendition()){
						// Rendition mode: the new default.site is derived from the original's site
						// file in the new site's locale.
						newSiteFile = mG11Nhelper.createLocalizedFile(mManifest.getOriginalSiteDir().getVPath().concat("default.site"), LocaleUtils.toLocale(mManifest.getNewSite().getLocale()),mManifest.getNewSiteDir().getVPath().concat("default.site"));
					}else{
						newSiteFile = mG11Nhelper.createMasterFile(mManifest.getNewSiteDir().getVPath().concat("default.site"),master);
						// The new site takes the master locale so the site file saved later
						// records it.
						mManifest.getNewSite().setLocale(master.toString());
					}
				}else{
					newSiteFile = mManifest.getNewSiteDir().createChildSimpleFile("default.site");
				}
				this.incrementItemsProcessed();
				CSSimpleFile origSiteFile = (CSSimpleFile) client.getFile(mManifest.getOriginalSiteDir().getVPath().concat("default.site"));
				mLivesiteContext.getBusinessSite().saveSiteFile(mManifest.getOriginalSite(),origSiteFile);
				// Runs before xcopy, so the copies read the original pages after their attributes
				// are updated.
				patchDependencies(mManifest.getOriginalSiteDir());
				xcopy(mManifest.getOriginalSiteDir(),mManifest.getNewSiteDir());

				// createPages returns a count that is added to the progress.
				this.incrementItemsProcessed(mBusinessPage.createPages(mManifest.getNewSite(),mManifest.getNewSiteDir(),mManifest.getPages()));
				if(mManifest.getCreateLocalizedRendition()){
					this.incrementItemsProcessed(mBusinessDependencyService.createLocalizedDependencies(origSiteFile, LocaleUtils.toLocale(mManifest.mNewSite.getLocale()),mG11Nhelper,mAssetCache,mFiles, mStatus));
					Site s  =  mManifest.getNewSite();
					// Repoints the new site's references to the localized assets recorded in
					// mAssetCache.
					s.updateReferences(s,mAssetCache);
				}
				mLivesiteContext.getBusinessSite().saveSiteFile(mManifest.getNewSite(),newSiteFile);
				// Runs after the new site file is saved, updating the attributes of every copied
				// page.
				updateDependencies(mManifest.getNewSiteDir());

				// The site map locale is the master locale, or the rendition locale in rendition
				// mode; it stays null when there is no master and no rendition.
				Locale l = master;
				if(mManifest.getCreateLocalizedRendition()){
					l = LocaleUtils.toLocale(mManifest.getNewSite().getLocale());
				}
				mLivesiteContext.getBusinessSiteMap().copySiteMap(mManifest.getOriginalSiteDir(),mManifest.getNewSiteDir(),mReIdHelper,mG11Nhelper,mManifest.getCreateLocalizedRendition(), l);
				this.incrementItemsProcessed();

				// Failures in this block are only logged, so they do not trigger rollback.
				if(mManifest.getCreateLocalizedRendition()){
					try{
						ECService ecService = new ECServiceImpl(mLivesiteContext.getCSClient());
						// The new site file is added to mFiles only here, so rollback deletes it
						// only in rendition mode.
						mFiles.add(newSiteFile);
						boolean isECEnabled = mManifest.mNewSite.getIsECEnabled();
						String projectId = mManifest.mNewSite.getProjectId();
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("isECEnabled:"+isECEnabled);
							mLogger.debug("projectId:"+projectId);
						}
						ecService.processLocalizedDependencies(LocaleUtils.toLocale(mManifest.mNewSite.getLocale()), mFiles,isECEnabled ,projectId);
					}catch(Exception e){
						mLogger.error("Unable to enable EC for rendition site", e);
					}
				}

			}catch(Exception e){
				mLogger.error("Uncaught, rollback-able error has occurred for create new site: ", e);
				this.addError(new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"failed to create new site",e));
			}finally{
				// Checks recorded errors rather than relying on the catch, so rollback runs for
				// any error added during the run.
				if(this.hasErrors()){
					rollback();
				}else{
					mLogger.error("Finished creating site Woot!!!");
				}
			}
		}
	}

	/**
	 * Removes associations before deleting each file; a file whose deletion fails is logged and
	 * stays in mFiles, then the new site directory is deleted.
	 */
	protected void rollback(){
		mLogger.error("An error occured creating site rolling back execution");
		Iterator<CSSimpleFile> i = mFiles.iterator();
		while(i.hasNext()){
			CSSimpleFile file = i.next();
			try{
				file.deleteParentAssociations(null);
				file.deleteChildAssociations(null, false);
				file.delete();
				i.remove();
			}catch(Exception e){
				mLogger.error("Failed to delete file " + file.getVPath(), e);
			}
		}

		CSDir siteDir = mManifest.getNewSiteDir();
		try{
			if(siteDir!=null){
				siteDir.delete();
			}
		}catch(Exception e){
			mLogger.error("Failed to delete site dir " + (siteDir != null ? siteDir.getVPath() : "null"), e);
		}
	}

	protected void xcopy(CSDir src, CSDir dest) throws IOException, CSException,GlobalizationException
	{


		// Path of the new default.site, passed to getPage as the site the page belongs to.
		String siteVpath = mManifest.getNewSiteDir().getVPath().concat("default.site").toString();
		//get the new site
		Site newSite = mManifest.getNewSite();
		// copy the .page files of this directory
		CSIterator i = src.getFiles(4,null,4,".*\\.page$",0,Integer.MAX_VALUE);
		// Handles only the .page files directly in src; subdirectories are copied by the loop
		// below.
		while(i.hasNext()){
			CSSimpleFile s = (CSSimpleFile) i.next();
			mLogger.debug("processing site file (vpath): "+s.getVPath().toString());

			if(mManifest.getCreateLocalizedRendition()){
				// In rendition mode, pages that are not localizable are skipped and never copied.
				if(!G11NUtilities.isFileLocalizable(s)){
					continue;
				}
			}

			CSSimpleFile d = null;
			Page p = null;
			// Rendition: a localized file is made and the page is read from it; globalization
			// enabled: a master file is made and the page read from the source; otherwise a plain
			// file.
			if(mManifest.getCreateLocalizedRendition()){
				Locale locale = LocaleUtils.toLocale(newSite.getLocale());
				d = mG11Nhelper.createLocalizedFile(s.getVPath(), locale,dest.getVPath().concat(s.getName()));
				p = mBusinessPage.getPage(d, 0L, siteVpath);
			}else if(mIsLocalizationEnabled){
				d = mG11Nhelper.createMasterFile(dest.getVPath().concat(s.getName()));
				p = mBusinessPage.getPage(s, 0L, siteVpath);
			}else{
				d = dest.createChildSimpleFile(s.getName());
				p = mBusinessPage.getPage(s, 0L, siteVpath);
			}
			mFiles.add(d);
			// The page must point at its new path before reId and saving.
			p.setVPath(d.getVPath().toString());
			p.reId(mReIdHelper);

			if(mManifest.getCreateLocalizedRendition()){
				Locale locale = LocaleUtils.toLocale(newSite.getLocale());
				// Localizes the source page's dependencies, records them in mAssetCache, and adds
				// their count to the progress before references are updated.
				this.incrementItemsProcessed(mBusinessDependencyService.createLocalizedDependencies(s,locale,mG11Nhelper,mAssetCache,mFiles, mStatus));
				p.updateReferences(newSite,mAssetCache);
			}

			PageLayoutConfigInfo info = p.getProperties().getPageLayoutConfigInfo();
			// A default page type under a site with a fixed layout ID gets its layout config
			// recalculated from the site's config.
			if (info.isDefaultPageType() && newSite.getPageLayoutConfigInfo().isFixedLayoutId())
			{
				PageLayoutConfigInfo.calcLayoutConfigInfo(newSite.getPageLayoutConfigInfo(), info);
			}

			if (p.hasEmbeddedGridLayout())
			{
				// Components in the embedded grid layout get new IDs from the same helper as the
				// page.
				String newLayout = mBusinessGridLayout.reIdComponents(info.getEmbeddedGridLayout(), mReIdHelper);
				info.setEmbeddedGridLayout(newLayout);
				p.getProperties().setPageLayoutConfigInfo(info);
			}
			mBusinessPage.savePage(d,p, info,newSite,false);
			this.incrementItemsProcessed();
		}
		// recurse into the subdirectories
		CSIterator i1 = src.getFiles(1,null,1,null,0,Integer.MAX_VALUE);
		while(i1.hasNext()){
			CSDir s = (CSDir) i1.next();
			// Compared against the original site root, so only the top-level templates directory
			// matches, and it is skipped only in rendition mode.
			boolean isTemplatesDir = mManifest.getOriginalSiteDir().getVPath().concat("/templates").equals(s.getVPath());
			if(mManifest.getCreateLocalizedRendition() && isTemplatesDir){
				continue;
			}
			// The directory is created before recursing; it is not added to mFiles and goes away
			// when rollback deletes the site directory.
			CSDir d = dest.createChildDirectory(s.getName());
			xcopy(s,d);
		}



	}

	protected void updateDependencies(CSDir src) throws IOException, CSException, GlobalizationException
	{

		// Pages are read with the original site's path even though they now sit in the new
		// directory.
		String origSiteVpath = mManifest.getOriginalSite().getVPath().toString();
		//get the new site
		Site newSite = mManifest.getNewSite();

		CSIterator i = src.getFiles(4,null,4,".*\\.page$",0,Integer.MAX_VALUE,true);
		while(i.hasNext()){
			CSSimpleFile s = (CSSimpleFile) i.next();

			Page p = mBusinessPage.getPage(s, 0L, origSiteVpath);
			mBusinessPage.updatePageAttributes(p,newSite,s);
		}
		CSIterator i1 = src.getFiles(1,null,1,null,0,Integer.MAX_VALUE);
		while(i1.hasNext()){
			CSDir s = (CSDir) i1.next();
			updateDependencies(s);
		}


	}

	/**
	 * Updates the page attributes of the original site's pages, recursing into subdirectories.
	 */
	private void patchDependencies(CSDir src) throws IOException, CSException,GlobalizationException {
		String origSiteVpath = mManifest.getOriginalSite().getVPath().toString();
		//get the original site
		Site origSite = mManifest.getOriginalSite();

		// Mirrors updateDependencies but applies the original site's attributes to the original
		// pages.
		CSIterator i = src.getFiles(4,null,4,".*\\.page$",0,Integer.MAX_VALUE,true);
		while(i.hasNext()){
			CSSimpleFile s = (CSSimpleFile) i.next();

			Page p = mBusinessPage.getPage(s, 0L, origSiteVpath);
			mBusinessPage.updatePageAttributes(p,origSite,s);
		}

		CSIterator i1 = src.getFiles(1,null,1,null,0,Integer.MAX_VALUE);
		while(i1.hasNext()){
			CSDir s = (CSDir) i1.next();
			patchDependencies(s);
		}

	}
}
