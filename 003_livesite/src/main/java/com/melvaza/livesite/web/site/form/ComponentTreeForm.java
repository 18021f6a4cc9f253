package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Form bean used to hold information from the component tree page
 */
public class ComponentTreeForm extends BaseVpathForm
{
    private static final long serialVersionUID = 1L;

    /** The zIndex of the currently selected component if any */
    private long mZIndex = 0;
    /** A "|" separated string of all expanded folder vpaths **/
    private String mExpandedVPaths = "";
    /** The vpath of the page currently being viewed in the preview **/
    private String mPageVPath = "";
    /** The starting vpath from which the tree should be generated **/
    private String mRootVpath;

    /**
     * Like mExpandedVPaths and mFixedLayoutAreaIndex, this is not cleared by reset().
     */
    private String mFixedLayoutAreaId = "";

    // index of the fixed layout area
    private int mFixedLayoutAreaIndex = -1;

    /**
     * Empty Constructor
     */
    public ComponentTreeForm()
    {
        super();
    }

    /**
     * Getter for the zIndex of the currently selected component if any
     *
     * @return the current zIndex
     */
    public long getZIndex()
    {
        return mZIndex;
    }

    /**
     * Setter for the zIndex of the currently selected component if any
     *
     * @param zIndex the zIndex of the component
     */
    public void setZIndex(final long zIndex)
    {
        mZIndex = zIndex;
    }


    /**
     * Getter for the page vpath
     *
     * @return the current page vpath
     */
    public String getPageVPath()
    {
        return mPageVPath;
    }

    /**
     * Setter for the page vpath
     *
     * @param pageVPath the page vpath
     */
    public void setPageVPath(final String pageVPath)
    {
        mPageVPath = pageVPath;
    }

    /**
     * Getter for the root vpath
     * @return the root vpath
     */
    public String getRootVpath()
    {
        return mRootVpath;
    }

    /**
     * Setter for the root vpath
     * @param rootVpath the root vpath
     */
    public void setRootVpath(final String rootVpath)
    {
        mRootVpath = rootVpath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final HttpServletRequest request)
    {
        // Only zIndex, page vpath and root vpath are reset; expanded vpaths and both fixed layout
        // fields keep their values.
        super.reset(request);
        mZIndex = 0;
        mPageVPath = "";
        // mRootVpath starts as null but becomes "" after a reset, so callers may see either.
        mRootVpath = "";
    }

    /**
     * Retrieves a list of vpaths for all expanded folders within the tree
     *
     * @return a list of vpath strings
     */
    public List getExpandedVPathList()
    {
        // The empty string gives a new modifiable list; otherwise split takes a regex, so "|" is
        // escaped. "a|b|" gives [a, b] because trailing empties are dropped, while "|a" gives ["",
        // a]. The split result is fixed-size, and a null value throws.
        return ("".equals(mExpandedVPaths)) ? new ArrayList() : Arrays.asList(mExpandedVPaths.split("\\|"));
    }

    /**
     * Getter for the expaned vpaths
     *
     * @return the expanded vpaths
     */
    public String getExpandedVPaths()
    {
        return mExpandedVPaths;
    }

    /**
     * Setter for the expanded vpaths
     *
     * @param expandedVPaths a "|" separated string of vpaths
     */
    public void setExpandedVPaths(final String expandedVPaths)
    {
        mExpandedVPaths = expandedVPaths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mZIndex ["+mZIndex+"]\n");
        buff.append("mPageVPath ["+mPageVPath+"]\n");
        buff.append("mRootVpath ["+mRootVpath+"]\n");
        return buff.toString();
    }


    /**
     * Getter for the fixed layout area id
     *
     * @return the fixedLayoutAreaId
     */
    public String getFixedLayoutAreaId() {
        return mFixedLayoutAreaId;
    }

    /**
     * Setter for the fixed layout area id
     *
     * @param fixedLayoutAreaId the fixed Layout ID
     */
    public void setFixedLayoutAreaId(String fixedLayoutAreaId) {
        this.mFixedLayoutAreaId = fixedLayoutAreaId;
    }

    /**
     * -1 is the initial value, which reset() does not restore.
     */
    public int getFixedLayoutAreaIndex() {
        return mFixedLayoutAreaIndex;
    }

    public void setFixedLayoutAreaIndex(int fixedLayoutAreaIndex) {
        this.mFixedLayoutAreaIndex = fixedLayoutAreaIndex;
    }
}
