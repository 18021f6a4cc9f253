package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;

/**
 * Metadata for a templated item on a page. Instances sort by page vpath (case ignored), then by
 * name (case kept).
 */
public class PageTemplateInfo implements Comparable, Serializable
{
	// The page templates vpath.
	protected String mVPath = null;
	// The page templates id.
	protected String mID = "-1";
	// The page templates version.
	protected long mVersion = -1;
	// The page templates name.
	protected String mName = "";
	// The page aggregating the templates.
	protected PageInfo mPage = null;
	// The base templates.
    protected BaseTemplateInfo mBaseTemplate = null;
	// The base version content item vpath without version information.
    protected String mPageVersionVPath = null;
	
	static final long serialVersionUID = 5805208549892320163L;
	
	/**
	 * Get the templates id.
	 * 
	 * @return The id. If no id is available, it returns -1;
	 */
	public String getID()
	{
		return mID;
	}

	/**
	 * Set the page templates id.
	 * 
	 * @param id
	 *            The id.
	 */
	protected void setID(String id)
	{
		mID = id;
	}

	/**
	 * Get the templates name.
	 * 
	 * @return The name.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Set the page templates name.
	 * 
	 * @param name
	 *            The name.
	 */
	protected void setName(String name)
	{
		mName = name;
	}

	/**
	 * Get the page aggregating the templates.
	 * 
	 * @return The page.
	 */
	public PageInfo getPage()
	{
		return mPage;
	}

	/**
	 * Set the page aggregating the templates.
	 * 
	 * @param pageInfo
	 *            The page.
	 */
	protected void setPage(PageInfo pageInfo)
	{
		mPage = pageInfo;
	}

	/**
	 * Get the page templates version.
	 * 
	 * @return The version.
	 */
	public long getVersion()
	{
		return mVersion;
	}

	/**
	 * Set the page templates version.
	 * 
	 * @param version
	 *            The version.
	 */
	protected void setVersion(long version)
	{
		mVersion = version;
	}

	/**
	 * Get the page templates vpath.
	 * 
	 * @return The vpath.
	 */
	public String getVPath()
	{
		return mVPath;
	}

	/**
	 * Set the page templates vpath.
	 * 
	 * @param path
	 *            The vpath.
	 */
	protected void setVPath(String path)
	{
		mVPath = path;
	}

	/**
	 * Get the resolved base template info.
	 * Note: The base templates may have been renamed or moved.
	 * 
	 * @return The base templates.
	 */
	public BaseTemplateInfo getBaseTemplate()
	{
		return mBaseTemplate;
	}

	/**
	 * Set the base templates.
	 * 
	 * @param baseTemplate
	 *            The base templates.
	 */
	protected void setBaseTemplate(BaseTemplateInfo baseTemplate)
	{
		mBaseTemplate = baseTemplate;
	}
	
	/**
	 * Get the base version content item vpath without version information.
	 * (Note: the base templates may have been renamed or moved.)
	 * 
	 * @return The vpath.
	 */
	public String getPageVersionVPath()
	{
		return mPageVersionVPath;
	}

	/**
	 * Set the base version content item vpath without version information.
	 * (Note: the base templates may have been renamed or moved.)
	 * 
	 * @param pageVersionVPath
	 *            The vpath.
	 */
	protected void setPageVersionVPath(String pageVersionVPath)
	{
		mPageVersionVPath = pageVersionVPath;
	}
	
	/**
	 * Compare this page template info with another.
	 * 
	 * @param o
	 *            The other page template info.
	 * 
	 * @return A negative, zero or positive value depending on whether this
	 *         template is less than, equal to or greater than the other.
	 */
	public int compareTo(Object o)
	{
		if ((o == null) || !(o instanceof PageTemplateInfo))
			return -1;
		PageTemplateInfo other = (PageTemplateInfo) o;
		// Both templates must have a page with a non-null vpath, or this throws.
		int pageCompare = String.CASE_INSENSITIVE_ORDER.compare(getPage().getVPath(), 
			other.getPage().getVPath());
		// Unlike the page vpath, names compare with case, so "Header" sorts before "footer".
		if (pageCompare != 0) return pageCompare;
		else return getName().compareTo(other.getName());
	}

    /**
     * Determine if the templates needs to be updated.
     * 
     * It may need updating if:
     * <bl>
     * <li>The base template has been deleted</li>
     * <li>The version is different</li>
     * <li>The base template has been renamed or moved</li>
     * </bl>
     * 
     * @return True if it needs to be updated.
     */
    public boolean isNeedingUpdate()
    {
        // mVersion defaults to -1, so a template never given a version differs from any base
        // version except -1 and needs an update.
        return mBaseTemplate != null && 
            (isBaseDeleted() ||
            (mVersion != mBaseTemplate.getVersion()) ||
            isBaseMovedOrRenamed());
    }
    
    /**
     * Determine if the templates' base has been deleted.
     * @return True if the base template is deleted.
     */
    public boolean isBaseDeleted()
    {
        return mBaseTemplate != null && mBaseTemplate.isDeleted();
    }

    /**
     * Determine if the templates' base has been moved or renamed.
     * @return True if the templates base has been moved or renamed.
     */
    public boolean isBaseMovedOrRenamed()
    {
        // mVPath defaults to null and must be set before the base is marked moved, or equals
        // throws.
        return (mBaseTemplate != null && 
        		mBaseTemplate.isMoved() &&
                !getVPath().equals(mBaseTemplate.getVPath()));
    }
    
    /**
     * Get the page templates updater ID, built from the page vpath and
     * the template vpath.
     * 
     * @return The updater ID.
     */
    public String getUpdateID()
    {
    	// Requires mPage. A page "/Site/p" with template "/T/a" gives "/Site/p|/T/a". A null
    	// template vpath shows up as "null".
    	return mPage.getVPath() + "|" + mVPath;
    }

	/**
	 * Get the page templates name for display. 
	 * The first two levels path may be omitted
	 * (eg. /Site/Channels/) if it doesn't improve readability 
	 * (conditions depend on UI).
	 * 
	 * @return A page templates name.
	 */
	public String getDisplayPath()
	{
		return VPathHelper.getInstance().getPageName(mVPath);
	}

}
