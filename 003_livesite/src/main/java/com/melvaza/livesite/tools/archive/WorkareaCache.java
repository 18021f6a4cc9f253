package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A lightweight class to help keep track of workareas already created or
 * loaded.
 */
public class WorkareaCache
{
	protected final LiveSiteContext mContext;
	protected final String mCreationComment;
	/**
	 * Keyed by CSVPath, so lookups depend on its equals and hashCode. Values may be null.
	 */
	protected final Map mAreaCache = new HashMap();

	/**
	 * Create a new cache.
	 * @param context The <code>{@link LiveSiteContext}</code> to use in
	 * creating or loading areas.
	 * @param creationComment The comment to use when a new Workarea is
	 * created.
	 */
	public WorkareaCache(LiveSiteContext context, String creationComment)
	{
		mContext = context;
		mCreationComment = creationComment;
	}

	/**
	 * Gets a workarea from the cache, or creates and loads it through
	 * TeamSite.
	 * @param areaPath The VPath of the area.
	 */
	public CSWorkarea get(CSVPath areaPath)
		throws IllegalStateException
	{
		CSWorkarea area = null;

		if (mAreaCache.containsKey(areaPath))
		{ // Area was previously created or loaded
			area = (CSWorkarea)mAreaCache.get(areaPath);
		}
		else
		{
			try
			{
				// On every miss the workarea is created first and then loaded.
				mContext.getBackingStoreService().createWorkarea(
					areaPath.getBranch().toString(), areaPath.getName(),
					mCreationComment);
				area = mContext.getCSClient().getWorkarea(areaPath, true);
			}
			catch (Exception e)
			{ // Create failed
				throw new IllegalStateException("Unable to create or load area: " + areaPath, e);
			}
			finally
			{
				// Runs even when creation fails, so a failed path stays mapped to null. Later
				// calls for that path throw at the null check without retrying.
				mAreaCache.put(areaPath, area);
			}
		}

		if (area == null)
		{
			throw new IllegalStateException("Unable to create or load area: " + areaPath);
		}

		return area;
	}
}
