package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.util.SimpleTimeProfiler;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents an update operation over a set of pages.
 *
 */
public class UpdateTask implements Runnable
{
  /**
   * Every update sits in exactly one of these lists. Pending is kept in reverse VPath order and
   * consumed from its tail.
   */
  protected final List mPendingUpdates = new ArrayList();
  protected final List mCompletedUpdates = new ArrayList();
  protected final List mErrorUpdates = new ArrayList();

  protected final String mUserName;
  protected final boolean mIsTemplates;
  protected final Site mSite;
  protected final LiveSiteContext mContext;

  protected Date mStartTime = null;
  /**
   * volatile because run() and getEndTime() read it without the lock.
   */
  protected volatile Date mEndTime = null;
  protected Date mCancelTime = null;
  // Cached estimated end time, computed once the task has started.
  protected Date mETA = null;


  protected final boolean mOverwrite;
  protected final boolean mManual;
  private static final String SESSION_FACTORY_BEAN_ID = "development.hibernate.SessionFactory";

  /*
   * Profile how long activities take.
   */
  protected final SimpleTimeProfiler mProfiler = new SimpleTimeProfiler();
  /*
   * Log activity.
   */
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Sorts PageUpdates in reverse order by VPath.
   */
  protected static final Comparator REVERSE_VPATH_ORDER = new Comparator()
    {
      @Override
      public int compare(Object o1, Object o2)
      {
        PageUpdate u1 = (PageUpdate)o1;
        PageUpdate u2 = (PageUpdate)o2;

        // The arguments are swapped to reverse the order. Since doUpdates takes from the tail,
        // pages are processed in ascending VPath order, e.g. /a before /b.
        return u2.getVPath().compareTo(u1.getVPath());
      }
    };

  /**
   * Create a new object.
   */
  public UpdateTask(Site site, String userName, boolean overwrite,
    boolean manual, boolean isTemplates, Collection pageUpdates,
    LiveSiteContext context)
  {
    this.mSite = site;
    this.mUserName = userName;
    this.mContext = context;
    this.mOverwrite = overwrite;
    this.mManual = manual;
    this.mIsTemplates = isTemplates;
    this.mPendingUpdates.addAll(pageUpdates);
    // Sorting lets doUpdates take the next page from the tail of the ArrayList. getNextPage reads
    // that same tail element.
    Collections.sort(this.mPendingUpdates, REVERSE_VPATH_ORDER);
    // Timings are recorded only when info logging is on, because the profilers are only logged at
    // info level.
    this.mProfiler.setRecording(this.mLogger.isInfoEnabled());
  }

  /**
   * Create an empty, place-holder object. This constructor is used by
   * getSnapshot().
   */
  protected UpdateTask(Site site, String userName, boolean overwrite,
    boolean manual, boolean isTemplates)
  {
    this.mSite = site;
    this.mUserName = userName;
    // A null context marks a snapshot. isSnapshot() relies on this, and doUpdates() refuses to run
    // such an object.
    this.mContext = null;
    this.mOverwrite = overwrite;
    this.mManual = manual;
    this.mIsTemplates = isTemplates;
  }

  /**
   * Get an accurate snapshot of the object's current state. This can be used to
   * display details about the task without worrying about multiple threads.
   * However, <code>isSnapshot()</code> will return true and only
   * <code>get</code> methods may be called.
   */
  public UpdateTask getSnapshot()
  {
    this.mProfiler.start("getSnapshot");
    UpdateTask snapshot;

    // doUpdates moves one update between lists while holding this same lock. The copy therefore
    // never sees an update missing or counted twice. Dates are cloned because Date is mutable.
    synchronized (this)
    {
      this.mProfiler.start("getSnapshot (synchronized block)");
      snapshot = new UpdateTask(this.mSite, this.mUserName, this.mOverwrite,
        this.mManual, this.mIsTemplates);
      snapshot.mStartTime = (this.mStartTime == null)
        ? null : (Date)this.mStartTime.clone();
      snapshot.mEndTime = (this.mEndTime == null)
        ? null : (Date)this.mEndTime.clone();
      snapshot.mCancelTime = (this.mCancelTime == null)
        ? null : (Date)this.mCancelTime.clone();
      snapshot.mPendingUpdates.addAll(this.mPendingUpdates);
      snapshot.mCompletedUpdates.addAll(this.mCompletedUpdates);
      snapshot.mErrorUpdates.addAll(this.mErrorUpdates);
      this.mProfiler.stop("getSnapshot (synchronized block)");
    }
    this.mProfiler.stop("getSnapshot");

    return snapshot;
  }

  /**
   * These getters return the live lists. On a running task, read them through getSnapshot().
   */
  public List getCompletedUpdates()
  {
    return this.mCompletedUpdates;
  }

  public List getErrorUpdates()
  {
    return this.mErrorUpdates;
  }

  /**
   * Is the update triggered manually?
   */
  public boolean isManual()
  {
    return this.mManual;
  }

  /**
   * Should the existing content be overwritten?
   */
  public boolean isOverwrite()
  {
    return this.mOverwrite;
  }

  public List getPendingUpdates()
  {
    return this.mPendingUpdates;
  }

  public Site getSite()
  {
    return this.mSite;
  }

    public String getSiteName() {
      if (isTemplates()) {
        List allUpdates = new ArrayList(mCompletedUpdates);
        allUpdates.addAll(mPendingUpdates);
        allUpdates.addAll(mErrorUpdates);
        // For template tasks, the name comes from the area of the first update's VPath. A task
        // with no updates throws IndexOutOfBoundsException here.
        PageUpdate update = (PageUpdate) allUpdates.get(0);
        String vpath = update.getVPath();
        return VPathHelper.getInstance().
          getName(VPathHelper.getInstance().getAreaVPath(vpath));
      } else {
        return mSite.getName();
      }
    }



  public String getUserName()
  {
    return this.mUserName;
  }

  public Date getEndTime()
  {
    return this.mEndTime;
  }

  public Date getStartTime()
  {
    return this.mStartTime;
  }

  /**
   * @return Has the task been started? Return true if {@link #run}() was called,
   *   even if it has since completed.
   */
  public synchronized boolean isStarted()
  {
    return (this.mStartTime != null);
  }

  /**
   * @return Is the task finished?
   */
  public synchronized boolean isFinished()
  {
    return (this.mEndTime != null);
  }

  public Date getCancelTime()
  {
    return this.mCancelTime;
  }

  public synchronized boolean isCancelled()
  {
    return (this.mCancelTime != null);
  }

  /**
   * @see #isCancelled()
   */
  public synchronized void cancel()
  {
    // Only the first cancel counts, and a finished task cannot be cancelled.
    if ((this.mCancelTime == null) && (this.mEndTime == null))
    {
      this.mCancelTime = new Date();
    }
  }

  /**
   * Is this task a snapshot? It is a snapshot if it was created using
   * <code>getSnapshot()</code>. However, it is not a snapshot if created using
   * the constructor and that instance was used to create a snapshot.
   */
  public boolean isSnapshot()
  {
    return (this.mContext == null);
  }

  public boolean isTemplates()
  {
    return mIsTemplates;
  }

  /**
   * Get the total number of pages included in this update operation.
   */
  public int getTotalSize()
  {
    return this.mPendingUpdates.size() + this.mCompletedUpdates.size()
      + this.mErrorUpdates.size();
  }

  /**
   * Get the completion progress as a percentage from 0 to 100.
   */
  public int getProgressPercentage()
  {
    // Integer division truncates: 1 of 3 done gives 33. With no updates at all this throws
    // ArithmeticException.
    return (this.mCompletedUpdates.size() + this.mErrorUpdates.size())
      * 100 / getTotalSize();
  }

  /**
   * Get the number of pages that have been completed.
   */
  public int getCompletedSize()
  {
    return this.mCompletedUpdates.size();
  }

  /**
   * Get the number of pages that have errors that prevented them from being
   * updated.
   */
  public int getErrorSize()
  {
    return this.mErrorUpdates.size();
  }

  public Date getEstimatedEndTime()
  {
    // Once computed after start, mETA is returned unchanged on later calls. The not-started
    // estimate is recomputed each call, e.g. 30 pages gives now plus 300 s.
    if (isFinished())
    {
      // Completed:

      return getEndTime();
    }
    else if (this.mETA == null)
    {
      // The estimated end time has not yet been calculated, so calculate it:

      if (this.mStartTime == null)
      {
        // Not yet started:

        return new Date(System.currentTimeMillis()
          + (10L * 1000 * getTotalSize()));  // 10 seconds per page
      }
      else
      {
        // Started:

        /*
         * These estimates may differ significantly from the actual amount of
         * time required due to skew, i.e., variance in the actual amount of
         * time required to update each page.
         */

        double fractionComplete = (double)
          (this.mCompletedUpdates.size() + this.mErrorUpdates.size())
          / (double)getTotalSize();

        // This avoids division by zero. With 4 pages the fraction becomes 0.125, so 10 s elapsed
        // estimates 80 s in total.
        if (fractionComplete == 0)
        {
          // No page is done yet, so assume half a page has been completed.

          fractionComplete = 0.5 / getTotalSize();
        }

        double timeElapsed = (double)(System.currentTimeMillis()
          - this.mStartTime.getTime());

        // Linear extrapolation: 3 of 12 done (0.25) after 60 s gives 240 s from the start time.
        double estimatedTime = timeElapsed / fractionComplete;

        mETA = new Date(this.mStartTime.getTime() + (long)estimatedTime);
      }
    }
    return this.mETA;
  }

  /**
   * Get the estimated number of minutes remaining.
   */
  public long getMinutesRemaining()
  {
    // Integer division truncates toward zero. The result becomes negative once the estimate has
    // passed.
    return (getEstimatedEndTime().getTime() - System.currentTimeMillis())/
      1000 / 60;
  }

  /**
   * Get the estimated number of seconds remaining after accounting for whole
   * minutes.
   */
  public long getSecondsRemaining()
  {
    // 150000 ms left gives 2 here, and 2 from getMinutesRemaining().
    return (getEstimatedEndTime().getTime() - System.currentTimeMillis())/
      1000 % 60;
  }

  /**
   * Get the name of the page that will be updated next.
   */
  public String getNextPage()
  {
    if (this.mPendingUpdates.isEmpty())
    {
      // No pages left:
      return "";
    }
    else
    {
      // Pages left:
      return VPathHelper.getInstance().getPageName
          (((PageUpdate)this.mPendingUpdates.get(this.mPendingUpdates.size()
                                                                   - 1)).getVPath());
    }
  }

  /**
   * @see java.lang.Runnable#run
   */
  @Override
  public void run()
  {
    OpenSessionsInViewHelper helper = new OpenSessionsInViewHelper();
    try
    {
    	List l = new ArrayList();
    	// The session factory bean is optional. Setup and cleanup still run with an empty list.
    	helper.setSingleSession(true);
    	Object bean = null;
    	try
    	{
    		bean = WebApplicationContextUtils.getBean(SESSION_FACTORY_BEAN_ID);
    	}
    	catch (Exception e)
    	{
    		if (mLogger.isDebugEnabled())
    		{
    			mLogger.debug("Bean Not found: " + e.getMessage());
    		}
    	}

    	if(bean != null)
	    {
	      l.add(bean);
	    }
	    helper.setSessionFactories(l);

        helper.setupSessionFactories();

    	// doUpdates throws if this task was already started or is a snapshot. The finally block
    	// still runs.
    	doUpdates();
    }
    finally
    {
      // Don't overwrite the end time if the operation was already completed.
      if (mEndTime == null){
         // doUpdates sets the end time in its own finally. This only fills it when doUpdates threw
         // before its try block.
         mEndTime = new Date();
      }
      helper.cleanupSessionFactories();
    }
  }

  /**
   * Perform the pending updates. Each page update is made while holding the
   * task's lock.
   */
  public void doUpdates()
  {
    if (isStarted())
    {
      throw new IllegalStateException("Already started.");
    }
    else if (isSnapshot())
    {
      throw new IllegalStateException("Can't use a snapshot");
    }

    this.mProfiler.start("doUpdates");

    // Record the task start time:
    this.mStartTime = new Date();
    // Stays null if getting the updater fails, so the finally block skips finishUpdate.
    BusinessComponentUpdater bizUpdater = null;

    try
    {
      // Initialize vars that need to be cached:
      BaseComponentCache baseComponentCache = new BaseComponentCache(mContext);
      TemplateCache templateCache = new TemplateCache(mContext);
      bizUpdater = mContext.getBusinessComponentUpdater();

      // Cancellation is checked only between pages, so a page already being updated always
      // completes.
      while (! this.mPendingUpdates.isEmpty() && ! isCancelled())
      {
        this.mProfiler.start("doUpdates (loop iteration)");
        // The lock is held for a whole page update, so getSnapshot() may wait for up to one page.
        synchronized (this)
        {
          this.mProfiler.start("doUpdates (synchronized block)");
          // Get and remove the last update:
          PageUpdate update = (PageUpdate)this.mPendingUpdates
            .remove(this.mPendingUpdates.size() - 1);

          try
          {
            mProfiler.start("doUpdates (page update)");
            boolean updated = bizUpdater.updatePage(update, mSite, mOverwrite,
               baseComponentCache, templateCache);
            mProfiler.stop("doUpdates (page update)");

            update.setUpdated(updated);
            this.mCompletedUpdates.add(update);
          }
          catch (Exception e)
          {
            // The timer is stopped on failure too, so start and stop stay paired.
            mProfiler.stop("doUpdates (page update)");
            mLogger.error("Error updating page: " + update.getVPath(),
              e);
            // A failed page counts toward progress, and the loop moves on to the next page.
            this.mErrorUpdates.add(update);
          }
          mProfiler.stop("doUpdates (synchronized block)");
        }
        this.mProfiler.stop("doUpdates (loop iteration)");
      }
    }
    finally
    {
      // Always let the updater finish, even on failure:
      if (bizUpdater != null)
      {
        bizUpdater.finishUpdate();
      }

      // isFinished() turns true here, whether or not the loop ended normally.
      this.mEndTime = new Date();
    }
    this.mProfiler.stop("doUpdates");
    // This line is reached only when the try block completed, so bizUpdater is set.
    mLogger.info(bizUpdater.getProfiler());
    mLogger.info(this.mProfiler);
  }
}
