/*
 * Converts an existing site folder so that its site file, its sitemap and each .page file found
 * under it become master files in the branch master locale, run as a progress-tracked task. The
 * constructor resolves the site directory and counts its dependencies for progress, recording any
 * failure as an error. run sets the site locale to the master locale and saves it, then sets up
 * the site file, the sitemap and each page as master files and marks their asset dependencies as
 * master. Any exception in run becomes a recorded error; run does not check earlier errors itself,
 * but synchCall does.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

import java.util.Locale;

public class ConvertToMasterSiteTask<V extends DefaultTaskStatus> extends BaseSitePubTask<V>
{

	/**
	 * Runs the task on the calling thread. Errors from construction are thrown before run, and the
	 * first error recorded during run is thrown after it, so the caller sees failure as an
	 * exception instead of a status.
	 */
	static public void synchCall(LiveSiteContext livesiteContext, String siteVpath) throws Throwable
	{
		ConvertToMasterSiteTask sc = new ConvertToMasterSiteTask(new DefaultTaskStatus(), livesiteContext, siteVpath);
		DefaultTaskStatus dts = sc.getStatusSnapshot();
		if (dts.getErrors().size() > 0)
		{
			throw dts.getErrors().get(0);
		}
		sc.run();
		dts = sc.getStatusSnapshot();
		if (dts.getErrors().size() > 0)
		{
			throw dts.getErrors().get(0);
		}
	}

	protected CSDir mSiteDir;
	protected GlobalizationHelper mG11Nhelper;

	public ConvertToMasterSiteTask(V status, LiveSiteContext livesiteContext, String siteVpath)
	{
		super(status, "ConvertToMasterSite", livesiteContext);

		mG11Nhelper = GlobalizationHelper.getInstance(livesiteContext.getCSClient());

		try
		{
			// The vpath must name a directory for this cast to succeed.
			mSiteDir = (CSDir) mLivesiteContext.getCSClient().getFile(new CSVPath(siteVpath));
			setTotalItems(mLivesiteContext.getBusinessDependencyService().countDependencies(mSiteDir, true, true));
		} catch (BusinessException e)
		{
			addError(e);
		} catch (Exception e)
		{
			addError(new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to count", e));
		}
	}

	@Override
	protected void run() throws Exception
	{
		try
		{
			// 1) Convert site folder to Unilingual

			// get master locale
			CSClient client = mLivesiteContext.getCSClient();
			Locale master = mLivesiteContext.getBusinessBranchConfig().getMasterLocale(
					client.getBranch(mSiteDir.getVPath().getBranch(), true));

			CSVPath siteDirPath = mSiteDir.getVPath();

			Site site = mLivesiteContext.getBusinessSite().getSite(siteDirPath.concat("default.site").toString());
			// master is not checked for null, so the branch needs a master locale; a null one
			// throws inside the try and becomes a recorded error.
			site.setLocale(master.toString());
			CSSimpleFile siteFile = (CSSimpleFile) client.getFile(siteDirPath.concat("default.site"));
			mLivesiteContext.getBusinessSite().saveSiteFile(site, siteFile);

			// The site file is saved with its new locale before it is set up as a master file.
			mG11Nhelper.setUpMasterFile(siteDirPath.concat("default.site"), master);

			incrementItemsProcessed();

			incrementItemsProcessed(mLivesiteContext.getBusinessDependencyService().setAsMasterAssetDependencies(
					siteFile, mG11Nhelper));

			// 2) Convert sitemap folder to Unilingual
			SiteMapXml siteMap = mLivesiteContext.getBusinessSiteMap().getSiteMapXml(siteDirPath.concat("default.sitemap").toString());
			// The sitemap is loaded and written back with no changes made here, before it is made
			// a master file.
			mLivesiteContext.getBusinessSiteMap().updateSiteMapXml(siteMap);
			mG11Nhelper.setUpMasterFile(siteDirPath.concat("default.sitemap"), master);

			incrementItemsProcessed();

			// 3) Convert page folder to Unilingual
			BusinessPage bp = mLivesiteContext.getBusinessPage();
			CSIterator i = mSiteDir.getFiles(4, null, 4,
					".*\\.page", 0, Integer.MAX_VALUE, true);

			while (i.hasNext())
			{
				CSSimpleFile s = (CSSimpleFile) i.next();
				Page p = bp.getPage(s.getVPath().toString());

				// Each page is re-saved against the site loaded above, then made a master file in
				// the same locale. It adds one item to progress plus the count returned for its
				// asset dependencies.
				bp.updatePage(p, site, false);
				
				mG11Nhelper.setUpMasterFile(s.getVPath(), master);
				
				incrementItemsProcessed();

				incrementItemsProcessed(mLivesiteContext.getBusinessDependencyService().setAsMasterAssetDependencies(s,
						mG11Nhelper));
			}

		} catch (Exception e)
		{
			addError(new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to convert site", e));
		}
	}
}
