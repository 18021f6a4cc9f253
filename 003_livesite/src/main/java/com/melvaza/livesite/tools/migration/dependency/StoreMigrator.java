package com.melvaza.livesite.tools.migration.dependency;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSStore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Migrates one store on its own thread. Use process() rather than start(), since run() needs the
 * pool that process() builds.
 */
public class StoreMigrator extends Thread
{
	private Log mLogger = LogFactory.getLog(this.getClass());
	private CSStore mStore = null;
	private ThreadPoolExecutor mPool = null;
	private boolean skipDcr = false;

	public StoreMigrator(CSStore st)
	{
		this(st, false);
	}

	public StoreMigrator(CSStore st, boolean skipDcr)
	{
		mStore = st;
		this.skipDcr = skipDcr;
	}

	/**
	 * Process will utilize a pool of threads to actually perform the migration
	 */
	public void process()
	{
		//Initialize Thread pool based on property from the config file
        int poolSize = Integer.parseInt(CSUtil.getInstance().getProperty("threadpool.size", "10"));
        // Fixed-size pool with an unbounded queue, so execute never blocks while branches are
        // queued. A non-numeric or non-positive threadpool.size throws here.
        mPool = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        start();
	}

	/**
	 * Iterate across all branches for a given store, queue a worker for
	 * each branch in the pool and wait until the pool has finished.
	 */
	public void run()
	{
		try
		{
			mLogger.info(" Processing Store :: "+mStore.getName());
			CSBranch[] branches = mStore.getBranches();
			mLogger.info(" Total number of branches in "+mStore.getName()+" is :: "+branches.length);
			recurseBranches(branches);

			//Wait until migration is complete
			mPool.shutdown();
			// shutdown() comes after all branches are queued; queued workers still run, and this
			// waits in 10-second steps until they finish.
			while(!mPool.isTerminated())
			{
				mPool.awaitTermination(10, TimeUnit.SECONDS);
			}

		}
		catch(Exception e)
		{
			mLogger.error("Error processing store "+mStore, e);
			mPool.shutdown();
		}
	}

	/**
	 * Method to recursively iterate through branches and subbranches.
	 * @param branches - Input branches
	 * @throws CSException - Any errors thrown from SDK
	 */
	void recurseBranches(CSBranch[] branches) throws CSException
	{
		for (int i=0; branches != null && i < branches.length; i++)
		{
			mLogger.info(" Processing Branch: "+branches[i].getVPath().toString());
			// A branch is queued before its sub-branches, but with more than one thread they may
			// run in any order.
			mPool.execute(new Worker(branches[i], skipDcr));

			recurseBranches(branches[i].getSubBranches());
		}
	}
}
