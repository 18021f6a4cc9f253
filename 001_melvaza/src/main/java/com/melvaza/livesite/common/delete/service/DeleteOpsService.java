package com.melvaza.livesite.common.delete.service;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.delete.model.DependencyResult;
import com.melvaza.livesite.common.model.FileOpsResult;

import java.util.Collection;
import java.util.List;

/**
 * Operations to delete assets by path and to look up their dependencies through a CSClient. The
 * constants below are i18n message keys, not message text. They must match entries in the resource
 * bundles that render them, so renaming a key here without renaming the bundle entry breaks the
 * lookup.
 */
public interface DeleteOpsService
{
	/**
	 * i18n key for asset in workflow message.
	 */
	public static final String ASSET_IN_WORKFLOW = "fileOperations.delete.fileInWorkflow";

	/**
	 * i18n key for asset does not exist message.
	 */
	public static final String ASSET_DOES_NOT_EXIST = "fileOperations.delete.fileNotExistWarning";

	/**
	 * i18n key for asset read only message.
	 */
	public static final String ASSET_READ_ONLY = "fileOperations.delete.readOnlyWarning";

	/**
	 * i18n key for asset delete failure message.
	 */
	public static final String ASSET_DELETE_FAILURE = "asset.delete.error";

	/**
	 * i18n key for asset dependency_get error message.
	 */
	public static final String ASSET_GET_DEPENDENCY_FAILURE = "asset.dependency.get.error";

	/**
	 * i18n key for asset dependency check error message.
	 */
	public static final String ASSET_CHECK_DEPENDENCY_FAILURE = "asset.dependency.check.error";

	/**
	 * Delete a file
	 *
	 * @param client
	 * @param paths
	 * @return
	 */
	public FileOpsResult deleteFile(final CSClient client, final List<String> paths);

	/**
	 * Verifies if the a dependency exists on a list of given paths
	 *
	 * @param client - Non-Null CSClient instance
	 * @param paths - Non-Null List of file paths
	 * @return - boolean value dependency exists or not
	 */
	public boolean hasDependency(final CSClient client, final List<String> paths);

	/**
	 * Get a list of dependencies
	 *
	 * @param client
	 * @param fullPaths
	 * @return list of dependency result objects
	 */
	public Collection<DependencyResult> getDependencies(final CSClient client, final List<String> fullPaths);

}
