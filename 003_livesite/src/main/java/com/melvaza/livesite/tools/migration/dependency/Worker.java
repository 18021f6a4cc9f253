/*
 * Migrates every workarea of one branch, running DCR migration and then, only if it reported no
 * errors, SitePub migration, using the shared LiveSite context captured at construction.
 * StoreMigrator submits one instance per branch to its pool.
 */
package com.melvaza.livesite.tools.migration.dependency;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.formspub.tools.migration.dependency.WorkAreaMigrator;
import com.melvaza.ui.teamsite.tools.migration.MigrationException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Worker implements Runnable
{
	private Log mLogger = LogFactory.getLog(this.getClass());
	private CSBranch mBranch = null;
	private boolean skipDcr = false;
	private LiveSiteContext mLivesiteContext;

	public Worker(CSBranch br)
	{
		this(br, false);
	}

	public Worker(CSBranch br, boolean skipDcr)
	{
		mBranch = br;
		this.skipDcr = skipDcr;
		try
		{
			// Fetched in the constructor, so a failure here is thrown on the thread walking the
			// branches rather than inside the pool.
			mLivesiteContext = LiveSiteContext.getInstance();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Failed building Livesite context for branch"+mBranch, e);
		}

	}

	public void run()
	{
		// The catch is outside the loop, so an exception from one workarea stops the remaining
		// workareas of this branch; it is logged and the pool thread goes on to other branches.
		try
		{
			CSWorkarea[] was = mBranch.getWorkareas();
			if(was != null)
			{
				//Iterate for each workarea in the branch and migrate
				mLogger.info(" Total number of workareas in "+mBranch.getName()+" is :: "+was.length);

				for (int i=0; i < was.length; i++)
				{
					processWorkareaMigration(was[i]);
				}
			}
		}
		catch(Exception e)
		{
			mLogger.error("Error while processing branch",e);
		}
	}

	/**
	 * Invokes DCR migration and then SitePub migration for a workarea.
	 * @param wa - Input workarea
	 * @throws Exception - Any errors thrown from SDK
	 */
	void processWorkareaMigration(CSWorkarea wa) throws Exception
	{
		mLogger.info("Processing Workarea: "+ wa.getVPath().toString());
		// Starts empty so that, when DCR is skipped, the size check below lets SitePub migration
		// run.
		List<MigrationException> errors = Collections.emptyList();

        if(skipDcr) {
            mLogger.info("DCR migration skipped");
        } else {
            WorkAreaMigrator waMigrator = new WorkAreaMigrator(mLivesiteContext.getCSClient());
            errors = waMigrator.migrateWorkArea(wa);
            for(MigrationException error : errors)
            {
                mLogger.error("DCR - Failed file : " + error.getVpath(), error);
            }
        }

        // A single DCR failure in this workarea blocks its SitePub migration; each failed file has
        // already been logged above.
        if(errors.size()==0) {
            mLogger.info("Running SitePub migration");
            BusinessDependencyService bService = new BusinessDependencyService(mLivesiteContext);
            bService.migrateWorkarea(wa.getRootDir());
        } else {
            mLogger.error("Skipping SitePub migration due to errors");
        }
	}
}
