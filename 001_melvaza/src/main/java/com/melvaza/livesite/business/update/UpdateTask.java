/*
 * Runs a batch of page updates for a site on a worker thread, moving each PageUpdate from the
 * pending list to the completed or error list. It also exposes progress, timing and an estimated
 * end time. run opens Hibernate sessions around doUpdates, which may run only once and never on a
 * snapshot. doUpdates holds the object's lock while it processes each page, and getSnapshot copies
 * the lists and dates under the same lock. A reader therefore sees each page in exactly one list.
 * cancel records a time that doUpdates checks before each page.
 */
package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.util.SimpleTimeProfiler;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTask implements Runnable {

    private static final String SESSION_FACTORY_BEAN_ID = "development.hibernate.SessionFactory";

    /**
     * Sorted in descending vPath order by the constructor. Pages are taken from the end, so they
     * are processed in ascending vPath order.
     */
    protected final List mPendingUpdates = new ArrayList();

    protected final List mCompletedUpdates = new ArrayList();

    protected final List mErrorUpdates = new ArrayList();

    protected final String mUserName;

    protected final boolean mIsTemplates;

    protected final Site mSite;

    protected final LiveSiteContextService mContext;

    protected Date mStartTime = null;

    /**
     * Written in finally blocks outside the lock and read by monitoring threads through isFinished
     * and getEndTime.
     */
    protected volatile Date mEndTime = null;

    /**
     * Set at most once by cancel, and only before the task has ended.
     */
    protected Date mCancelTime = null;

    /**
     * Computed on the first estimate after start and reused by later calls on the same object.
     */
    protected Date mETA = null;

    protected final boolean mOverwrite;

    protected final boolean mManual;

    protected final SimpleTimeProfiler mProfiler = new SimpleTimeProfiler();

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Compares u2 to u1, so "b/page" sorts before "a/page".
     */
    protected static final Comparator REVERSE_VPATH_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            PageUpdate u1 = (PageUpdate) o1;
            PageUpdate u2 = (PageUpdate) o2;
            return u2.getVPath().compareTo(u1.getVPath());
        }
    };


    public UpdateTask(Site site, String userName, boolean overwrite, boolean manual, boolean isTemplates, Collection pageUpdates, LiveSiteContextService context) {
        mSite = site;
        mUserName = userName;
        mContext = context;
        mOverwrite = overwrite;
        mManual = manual;
        mIsTemplates = isTemplates;

        mPendingUpdates.addAll(pageUpdates);
        Collections.sort(mPendingUpdates, REVERSE_VPATH_ORDER);

        // The profiler records only when info logging is on, which matches the info log written at
        // the end of doUpdates.
        mProfiler.setRecording(mLogger.isInfoEnabled());
    }

    // This is used only for snapshot creation
    protected UpdateTask(Site site, String userName, boolean overwrite, boolean manual, boolean isTemplates) {
        mSite = site;
        mUserName = userName;
        // A null context is what isSnapshot uses to mark a snapshot, and doUpdates rejects it.
        mContext = null;
        mOverwrite = overwrite;
        mManual = manual;
        mIsTemplates = isTemplates;
    }


    /**
     * Builds a detached copy for display. Dates are cloned and the lists are copied into the
     * snapshot's own lists, though they share the PageUpdate objects. mETA is not copied, so the
     * snapshot computes its own estimate.
     */
    public UpdateTask getSnapshot() {
        mProfiler.start("getSnapshot");

        UpdateTask snapshot;
        // Uses the same monitor doUpdates holds for each page, so the copied lists never show a
        // page halfway between pending and completed.
        synchronized (this) {
            mProfiler.start("getSnapshot (synchronized block)");

            snapshot = new UpdateTask(mSite, mUserName, mOverwrite, mManual, mIsTemplates);

            snapshot.mStartTime = mStartTime == null ? null : (Date) mStartTime.clone();
            snapshot.mEndTime = mEndTime == null ? null : (Date) mEndTime.clone();
            snapshot.mCancelTime = mCancelTime == null ? null : (Date) mCancelTime.clone();
            snapshot.mPendingUpdates.addAll(mPendingUpdates);
            snapshot.mCompletedUpdates.addAll(mCompletedUpdates);
            snapshot.mErrorUpdates.addAll(mErrorUpdates);

            mProfiler.stop("getSnapshot (synchronized block)");
        }

        mProfiler.stop("getSnapshot");
        return snapshot;
    }


    public List getCompletedUpdates() {
        return mCompletedUpdates;
    }

    public List getErrorUpdates() {
        return mErrorUpdates;
    }

    public boolean isManual() {
        return mManual;
    }

    public boolean isOverwrite() {
        return mOverwrite;
    }

    public List getPendingUpdates() {
        return mPendingUpdates;
    }

    public Site getSite() {
        return mSite;
    }

    /**
     * For a template task, the name comes from the area of the first update found, checking
     * completed, then pending, then error updates. At least one update must exist, or get(0)
     * throws IndexOutOfBoundsException.
     */
    public String getSiteName() {
        if (isTemplates()) {
            // site level
            List allUpdates = new ArrayList(mCompletedUpdates);
            allUpdates.addAll(mPendingUpdates);
            allUpdates.addAll(mErrorUpdates);
            PageUpdate update = (PageUpdate) allUpdates.get(0);
            String vpath = update.getVPath();
            return VPathHelper.getInstance().getName(VPathHelper.getInstance().getAreaVPath(vpath));
        }

        else
            return mSite.getName();
    }

    public String getUserName() {
        return mUserName;
    }


    public Date getEndTime() {
        return mEndTime;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public synchronized boolean isStarted() {
        return mStartTime != null;
    }

    public synchronized boolean isFinished() {
        return mEndTime != null;
    }

    public Date getCancelTime() {
        return mCancelTime;
    }

    public synchronized boolean isCancelled() {
        return mCancelTime != null;
    }

    /**
     * Keeps the first cancel time and ignores cancels after the end. The page being processed
     * still finishes, because doUpdates checks only between pages.
     */
    public synchronized void cancel() {
        if (mCancelTime == null && mEndTime == null) {
            mCancelTime = new Date();
        }
    }

    public boolean isSnapshot() {
        return mContext == null;
    }

    public boolean isTemplates() {
        return mIsTemplates;
    }


    public int getTotalSize() {
        return mPendingUpdates.size() + mCompletedUpdates.size() + mErrorUpdates.size();
    }

    /**
     * Uses integer division: 3 of 7 pages processed gives 300 / 7 = 42. A task with no updates
     * throws ArithmeticException.
     */
    public int getProgressPercentage() {
        return (mCompletedUpdates.size() + mErrorUpdates.size()) * 100 / getTotalSize();
    }

    public int getCompletedSize() {
        return mCompletedUpdates.size();
    }

    public int getErrorSize() {
        return mErrorUpdates.size();
    }


    /**
     * Before start the estimate is 10 s per page. After start it scales elapsed time by the
     * processed fraction: with 10 pages, 2 processed and 60 s elapsed, the fraction is 0.2,
     * duration is 300 s and the end is start + 300 s. With nothing processed yet, the fraction is
     * 0.5 / 10 = 0.05, so 5 s elapsed gives 100 s.
     */
    public Date getEstimatedEndTime() {
        if (isFinished())
            return getEndTime();
        else {
            if (mETA == null) {
                if (mStartTime == null) {
                    return new Date(System.currentTimeMillis() + 10000L * getTotalSize()); // assume 10 s / page, just for something
                }
                else {
                    double fraction = (double) (mCompletedUpdates.size() + mErrorUpdates.size()) / getTotalSize();

                    if (fraction == 0) // we're just starting, prevent division by zero
                        fraction = 0.5 / getTotalSize(); // estimate as pretending to be half way through the first page

                    double elapsed = System.currentTimeMillis() - mStartTime.getTime();
                    double duration = elapsed / fraction;

                    long eta = mStartTime.getTime() + (long) duration;

                    mETA = new Date(eta);
                }
            }

            return mETA;
        }
    }


    /**
     * Both methods truncate. A remaining 150000 ms gives 2 minutes here and 30 seconds below. The
     * two calls read the clock separately.
     */
    public long getMinutesRemaining() {
        return (getEstimatedEndTime().getTime() - System.currentTimeMillis()) / (60L * 1000L);
    }

    public long getSecondsRemaining() {
        return ((getEstimatedEndTime().getTime() - System.currentTimeMillis()) / 1000L) % 60L;
    }


    /**
     * The last element is the next page, because doUpdates removes from the end. An empty list
     * gives "".
     */
    public String getNextPage() {
        if (mPendingUpdates.isEmpty())
            return "";
        else
            return VPathHelper.getInstance().getPageName(((PageUpdate) mPendingUpdates.get(mPendingUpdates.size() - 1)).getVPath());
    }


    public void run() {

        OpenSessionsInViewHelper helper = new OpenSessionsInViewHelper();
        try {

            List l = new ArrayList();

            // One Hibernate session is shared for the whole run. The factory list holds the bean
            // only if the lookup succeeded, and stays empty otherwise.
            helper.setSingleSession(true);

            Object bean = null;
            try{
                bean = WebApplicationContextUtils.getBean(SESSION_FACTORY_BEAN_ID);
            }catch(Exception e){
                if(mLogger.isDebugEnabled()){
                    mLogger.debug("Bean Not found: " + e.getMessage());
                }
            }

            if(bean != null){
                l.add(bean);
            }

            helper.setSessionFactories(l);
            helper.setupSessionFactories();

            doUpdates();

        }  finally {

            // This covers doUpdates throwing before its own try, for example on "Already
            // started.", so isFinished still becomes true.
            if (mEndTime == null)
                mEndTime = new Date();
            helper.cleanupSessionFactories();

        }

    }

    public void doUpdates() {

        // mStartTime is set below outside the lock, so two threads calling at the same moment
        // could both pass this check.
        if (isStarted())
            throw new IllegalStateException("Already started.");
        else if (isSnapshot())
            throw new IllegalStateException("Can't use a snapshot");

        mProfiler.start("doUpdates");


        mStartTime = new Date();

        BusinessComponentUpdater bizUpdater = null;

        try {

            BaseComponentCache baseComponentCache = new BaseComponentCache(mContext);
            TemplateCache templateCache = new TemplateCache(mContext);

            bizUpdater = mContext.getBusinessComponentUpdater();

            // Cancellation is checked once per page, before the lock is taken.
            while (!mPendingUpdates.isEmpty() && !isCancelled()) {
                mProfiler.start("doUpdates (loop iteration)");

                synchronized (this) {
                    mProfiler.start("doUpdates (synchronized block)");

                    // Removing the last element of the reverse-sorted list takes the smallest
                    // remaining vPath without shifting the ArrayList.
                    PageUpdate update = (PageUpdate) mPendingUpdates.remove(mPendingUpdates.size() - 1);

                    try {
                        mProfiler.start("doUpdates (page update)");
                        // Both caches live for the whole run, so a component or template used by
                        // many pages is loaded once per task.
                        boolean updated = bizUpdater.updatePage(update, mSite, mOverwrite, baseComponentCache, templateCache);
                        mProfiler.stop("doUpdates (page update)");

                        update.setUpdated(updated);
                        mCompletedUpdates.add(update);
                    } catch (Exception e) {
                        mProfiler.stop("doUpdates (page update)");

                        mLogger.error("Error updating page: " + update.getVPath(), e);
                        mErrorUpdates.add(update);
                    }

                    mProfiler.stop("doUpdates (synchronized block)");
                }

                mProfiler.stop("doUpdates (loop iteration)");
            }

        }  finally {
            // finishUpdate runs even when the loop exits by exception, and mEndTime marks the task
            // finished.
            if (bizUpdater != null)
                bizUpdater.finishUpdate();
            mEndTime = new Date();
        }

        mProfiler.stop("doUpdates");

        // These logs run only when doUpdates returns normally, because an exception skips them.
        mLogger.info(bizUpdater.getProfiler());
        mLogger.info(mProfiler);
    }

}
