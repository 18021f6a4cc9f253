/*
 * Describes the work for one page: its vPath, four mutable sets naming component IDs, template
 * vPaths, module vPaths and EU form IDs, and a flag for whether the update changed the page. The
 * getters return the live sets, so callers fill this object by adding to them.
 */
package com.melvaza.livesite.business.update;

import java.util.HashSet;
import java.util.Set;

public class PageUpdate {

    protected final String mVPath;

    protected final Set mComponentIDs = new HashSet();

    protected final Set mTemplateVPaths = new HashSet();

    protected final Set mModuleVPaths = new HashSet();
    protected final Set mEUFormIDs = new HashSet();
    /**
     * Starts false. UpdateTask sets it from the result of updatePage once the page is processed.
     */
    protected boolean mUpdated = false;


    public PageUpdate(String path) {
        mVPath = path;
    }

    public Set getComponentIDs() {
        return mComponentIDs;
    }

    public Set getTemplateVPaths() {
        return mTemplateVPaths;
    }

    public Set getModuleVPaths() {
        return mModuleVPaths;
    }

    public Set getEUFormIDs() {
        return mEUFormIDs;    
    }

    public String getVPath() {
        return mVPath;
    }

    public boolean isUpdated() {
        return mUpdated;
    }

    public void setUpdated(boolean updated) {
        mUpdated = updated;
    }

}
