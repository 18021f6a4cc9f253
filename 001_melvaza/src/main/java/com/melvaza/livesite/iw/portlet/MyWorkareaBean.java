/*
 * Mutable holder for a CSArea, its list of site directories and an expanded flag; the setters
 * store the given references as they are.
 */
package com.melvaza.livesite.iw.portlet;

import com.melvaza.cssdk.filesys.CSArea;

import java.util.ArrayList;
import java.util.List;

public class MyWorkareaBean {
    protected CSArea mArea = null;
    /**
     * Starts as an empty list so getSiteDirs returns a list before any setter runs, unless
     * setSiteDirs is later given null.
     */
    protected List mSiteDirs = new ArrayList();
    protected boolean mExpanded = false;

    public CSArea getArea() {
        return mArea;
    }

    public void setArea(CSArea area) {
        this.mArea = area;
    }

    public List getSiteDirs() {
        return mSiteDirs;
    }

    public void setSiteDirs(List siteDirs) {
        this.mSiteDirs = siteDirs;
    }

    public boolean isExpanded() {
        return mExpanded;
    }
    
    public void setExpanded(boolean expanded) {
        this.mExpanded = expanded;
    }
}
