/*
 * Holds the values every web task form carries: a done page, an immediate-transition flag and an
 * array of vpaths, plus a logger named after the runtime subclass. AbstractWebTask's
 * post-execution reads the done page and vpaths when it builds the URL to the next task.
 */
package com.melvaza.livesite.workflow.web.form;

import com.melvaza.livesite.workflow.task.form.TaskForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Root form to collect common log and members
 */
public class WebTaskForm extends TaskForm
{
    //<editor-fold defaultstate="collapsed" desc="Members">
    protected final Log mLogger = LogFactory.getLog(getClass());
    private String mDonePage;
    private boolean mImmediateTransition;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Accessors">
    public String getDonePage()
    {
        return mDonePage;
    }

    public void setDonePage(String donePage)
    {
        mDonePage = donePage;
    }

    public boolean isImmediateTransition() {
        return mImmediateTransition;
    }

    public void setImmediateTransition(boolean isImmediate) {
        mImmediateTransition = isImmediate;
    }
    //</editor-fold>

    private String[] mVpaths = null;

    //<editor-fold defaultstate="collapsed" desc="Property: vpath">
    public String[] getVpath()
    {
        // Returns the stored array itself, so changes to its elements show through the form.
        return mVpaths;
    }

    public void setVpath(String[] vpaths)
    {
        // Stores the caller's array by reference; null or empty means no vpath parameters are
        // passed to the next task.
        this.mVpaths = vpaths;
    }
    //</editor-fold>
}
