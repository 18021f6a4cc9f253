package com.melvaza.livesite.iw.metadata;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.metadata.UniqueIdMetaTag;
import com.melvaza.livesite.model.TeamSiteAsset;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This implementation reconciles the unique id of an asset with the id stored
 * for the same branch and relative path in the databases of the configured
 * resolution target environments.
 * </p>
 */
public class TeamSiteAssetUniqueIdMetaTag extends UniqueIdMetaTag
{
	private static final long serialVersionUID = 1L;

	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Resolved lazily from mPersistentClassName on the first getValue call, and cleared again
	 * whenever that name is set.
	 */
	private Class mPersistentClass = null;

	private com.melvaza.livesite.dao.DataAccessObjectFactory mDaoFactory;

	private String mPersistentClassName = com.melvaza.livesite.model.TeamSiteAsset.class
			.getName();

	private List<String> mResolutionTargetEnvironments;

	/**
	 * This method walks this instance's list of registered resolution target
	 * environments in order, performs the given search in each environment's
	 * database and stops at the first one that returns assets.
	 * 
	 * @param args
	 *          the search arguments
	 * @return collection of assets in the first environment found (or an empty
	 *         collection if none are found in any environment)
	 */
	public EnvironmentAssets executeInResolutionTargetEnvironments(List<SearchArgument> args)
	{
		// The environment is recorded as soon as a DAO is obtained, before searching. If nothing
		// matches anywhere, the result still names the last environment that produced a DAO. It
		// stays null only when none did, and getValue relies on that null.
		EnvironmentAssets assets = new EnvironmentAssets();

		int assetCount = 0;

		// List order sets priority, since the first environment with matches wins. A null list
		// throws NullPointerException.
		for (String environment : getResolutionTargetEnvironments())
		{
			DataAccessObject dao = null;

			try
			{
				// Only a RuntimeException from the factory skips an environment. Failures from the
				// search itself are not caught here.
				dao = mDaoFactory.getInstance(mPersistentClass, environment);
				assets.setEnvironment(environment);
			}
			catch (RuntimeException re)
			{
				if (mLogger.isWarnEnabled())
				{
					mLogger.warn("executeInResolutionTargetEnvironments: invalid target environment: "
							+ environment + ", skipping...");
				}
				continue;
			}

			// Each environment's result replaces the previous one, so an empty result is what
			// remains if the loop ends without a match.
			assets.setAssets((Collection<TeamSiteAsset>) dao.findBySearchArguments(args));
			assetCount = assets.size();

			if (assetCount > 0)
			{
				// we've found our matching id...
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("executeInResolutionTargetEnvironments: found " + assetCount
							+ " assets present in target environment: " + assets.getEnvironment()
							+ " for args: " + args.toString());
				}
				break;
			}
			else
			// we haven't found a match in this database..
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("executeInResolutionTargetEnvironments: no assets found in target environment: "
							+ assets.getEnvironment() + " for args: " + args.toString());
				}
			}
		}

		return assets;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object getValue(Object asset, Object currentValue)
	{
		Object ret = null;

		// Re-resolved after setPersistentClassName resets the cached class.
		if (mPersistentClass == null)
		{
			mPersistentClass = ClassUtils.getClass(getPersistentClassName());
		}

		if (asset instanceof CSSimpleFile)
		{
			// The persistent class must be TeamSiteAsset or a subclass. Otherwise the error is
			// logged and null is returned.
			if (TeamSiteAsset.class.isAssignableFrom(mPersistentClass))
			{
				if (RequestUtils.isDatabaseEnabled())
				{
					CSSimpleFile file = (CSSimpleFile) asset;

					// our strategy in this implementation is to
					// consult all the target environments for the
					// existence of either the id or the combination
					// of the branch/relative path under which official
					// publishes will occur. Once we've found a match,
					// we stop looking and use that value.
					//
					// when an asset without an id is processed, it
					// relies on the reconciliation that occurs in
					// this instance with respect to searching the
					// target database environments to find the
					// asset's existence by relative path.

					String targetEnvironment = null;
					// -1 means no search has run yet.
					int assetCount = -1;

					// Branch plus area-relative path is the key that identifies the asset in the
					// target databases.
					String branch = file.getVPath().getPathNoServer().getBranch().toString();
					String relativePath = file.getVPath().getAreaRelativePath()
							.toString();

					List args = new LinkedList();
					EnvironmentAssets assets = null;

					// currentValue must be a String or null, because any other type fails this
					// cast. Null and "" both skip the id search.
					if (StringUtils.isNotEmpty((String) currentValue))
					{
						// try to find the id in one of the target
						// environments...
						args.add(SearchArguments.eq("id", currentValue));
						assets = executeInResolutionTargetEnvironments(args);
						targetEnvironment = assets.getEnvironment();
						assetCount = assets.size();

						// Only the first returned asset is compared against this file's branch and
						// path.
						if (assetCount > 0)
						{
							// we've found our matching id...
							TeamSiteAsset tsAsset = assets.getAssets().iterator()
									.next();

							if (branch.equals(tsAsset.getBranch())
									&& relativePath.equals(tsAsset.getRelativePath()))
							{
								// lucky us..we matched the branch and
								// path too, this is the value we will
								// use and we'll stop looking...
								if (mLogger.isDebugEnabled())
								{
									mLogger.debug("getValue: matched id: " + currentValue
											+ " with branch: " + branch + ", relativePath: "
											+ relativePath + ", in target environment: "
											+ targetEnvironment);
								}
								ret = currentValue;
							}
							else
							{
								// Argh. We've got an id mismatch. The id
								// this file has is already taken by a
								// different asset. Regenerate a new id.

								if (mLogger.isWarnEnabled())
								{
									mLogger.warn("getValue: id mismatch: found id " + currentValue
											+ ", branch: " + branch + ", relativePath: "
											+ relativePath + ", in target environment: "
											+ targetEnvironment + ", for filesystem vpath: "
											+ file.getVPath().getPathNoServer());
								}
								// When super returns a value, ret is non-null and the branch/path
								// search below is skipped.
								ret = super.getValue(asset, currentValue);
							}
						} // id query
					}

					// Reached when the id is null or blank, was found in no environment, or super
					// returned null above.
					if (ret == null)
					{
						// either we've been provided with a null or
						// blank id, or the id was not found in any
						// target environment.

						args.clear();

						// The id criterion was cleared, so this search matches by branch and path
						// only.
						args.add(SearchArguments.eq("branch", branch));
						args.add(SearchArguments.eq("relativePath", relativePath));

						assets = executeInResolutionTargetEnvironments(args);
						targetEnvironment = assets.getEnvironment();
						assetCount = assets.size();

						// An empty environment means no configured environment yielded a DAO, so
						// existence could not be checked at all.
						if (StringUtils.isEmpty(targetEnvironment))
						{
							if (mLogger.isErrorEnabled())
							{
								mLogger.error("getValue: no valid resolution target environments found, "
										+ "unable to check target environments for existence of id... "
										+ "assigning new id.");
							}
							ret = super.getValue(asset, currentValue);
						}
						else if (assetCount > 0)
						{
							TeamSiteAsset tsAsset = assets.getAssets().iterator()
									.next();

							// Duplicates are only logged, and the first asset returned is still
							// used.
							if (assetCount > 1)
							{
								if (mLogger.isErrorEnabled())
								{
									mLogger.error("getValue: found " + assetCount
											+ " assets for branch: " + branch
											+ ", relative path: " + relativePath
											+ ".  this combination *must* be a primary key.");
								}
							}

							// A blank "" id comes through here rather than the null branch. It
							// never equals the database id, so it is replaced by that id.
							if (currentValue != null)
							{
								if (tsAsset.getId().equals(currentValue.toString()))
								{
									// the id in this file matches
									// the one in the database for
									// this branch/relative path,
									// so it is confirmed as valid.
									if (mLogger.isDebugEnabled())
									{
										mLogger.debug("getValue: asset "
												+ file.getVPath().getPathNoServer().toString()
												+ " has id: " + currentValue.toString()
												+ " in filesystem and " + targetEnvironment
												+ " database.");
									}
									ret = currentValue;
								}
								else
								{
									// we have found the asset for the
									// given branch/relative path but
									// the id in it does not match the
									// id in the filesystem. ....
									if (mLogger.isWarnEnabled())
									{
										mLogger.warn("getValue: asset: "
												+ file.getVPath().getPathNoServer().toString()
												+ " has id: " + currentValue.toString()
												+ " in filesystem, but " + tsAsset.getId()
												+ " in the " + targetEnvironment
												+ " database.  Overwriting filesystem "
												+ "value with database value.");
									}
									ret = tsAsset.getId();
								}
							}
							else
							{
								// we have found the asset for the
								// given branch/relative path but
								// the id in the file is blank.

								if (mLogger.isWarnEnabled())
								{
									mLogger.warn("getValue: asset: "
											+ file.getVPath().getPathNoServer().toString()
											+ " has a blank id in filesystem, but "
											+ tsAsset.getId() + " in the " + targetEnvironment
											+ " database.  Overwriting filesystem "
											+ "value with database value.");
								}
								ret = tsAsset.getId();
							}
						}
						else if (currentValue == null)
						{
							// there is no id in the filesystem and no
							// match in the database for this
							// branch/relative path, so a new id is
							// assigned.

							if (mLogger.isDebugEnabled())
							{
								mLogger.debug("getValue: asset: "
										+ file.getVPath().getPathNoServer().toString()
										+ " has no id in filesystem or " + targetEnvironment
										+ " database.  passing to super's impl.");
							}
							ret = super.getValue(asset, currentValue);
						}
						else
						{
							if (mLogger.isDebugEnabled())
							{
								mLogger.debug("getValue: asset has unconfirmed filesystem id: "
										+ currentValue
										+ " and is not present in database. passing to super's impl.");
							}

							ret = super.getValue(asset, currentValue);
						}
					}
				}
				else
				{
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug("getValue: database is disabled, passing to super's impl.");
					}
					ret = super.getValue(asset, currentValue);
				}
			}
			else
			{
				// ret stays null in this case.
				if (mLogger.isErrorEnabled())
				{
					mLogger.error("getValue: invalid persistent class: "
							+ getPersistentClassName()
							+ ", must be sub-class or instance of TeamSiteAsset.");
				}
			}
		}
		else
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("getValue: this class only knows how to process CSSimpleFiles, "
						+ "passing object: " + asset.getClass().getName() + " to super's impl.");
			}

			ret = super.getValue(asset, currentValue);
		}

		return ret;
	}

	public com.melvaza.livesite.dao.DataAccessObjectFactory getDaoFactory()
	{
		return mDaoFactory;
	}

	public void setDaoFactory(com.melvaza.livesite.dao.DataAccessObjectFactory daoFactory)
	{
		this.mDaoFactory = daoFactory;
	}

	public String getPersistentClassName()
	{
		return mPersistentClassName;
	}

	public void setPersistentClassName(String persistentClassName)
	{
		this.mPersistentClassName = persistentClassName;
		// Clearing the cached class forces getValue to resolve the new name.
		mPersistentClass = null;
	}

	public List<String> getResolutionTargetEnvironments()
	{
		return mResolutionTargetEnvironments;
	}

	public void setResolutionTargetEnvironments(List<String> resolutionTargetEnvironments)
	{
		this.mResolutionTargetEnvironments = resolutionTargetEnvironments;
	}

	protected class EnvironmentAssets
	{
		/**
		 * Starts empty so size() is 0 when no environment was searched.
		 */
		private Collection<TeamSiteAsset> mAssets = new ArrayList();

		private String mEnvironment;

		public EnvironmentAssets()
		{
		}

		public Collection<TeamSiteAsset> getAssets()
		{
			return mAssets;
		}

		public void setAssets(Collection<TeamSiteAsset> assets)
		{
			this.mAssets = assets;
		}

		public String getEnvironment()
		{
			return mEnvironment;
		}

		public void setEnvironment(String environment)
		{
			this.mEnvironment = environment;
		}

		public int size()
		{
			return mAssets.size();
		}
	}
}
