package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.metadata.MetaTag;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Set metadata tags on the files attached to the task.
 */
public class SetMetaTagsWebTask extends AbstractAjaxWebTask
{
	/** Name of attribute that will store whether only required tags should be displayed **/
	public static final String REQUIRED_TAGS_ONLY_ATTR = "SetMetaTagsWebTask.requiredTagsOnly";

	/** Configuration parameter for getting whether only required tags should be set */
	private String mRequiredTagsOnlyVariable;

	/** Metadata service **/
	private MetadataService mMetadataService;

	/** {@inheritDoc} */
	@Override
	public void unspecified(
		final WebTaskContext context,
		final HttpServletRequest request,
		final HttpServletResponse response)
	{
		super.unspecified(context, request, response);
		// The page rendered by the default action reads this request attribute to decide whether
		// only required tags are shown.
		request.setAttribute(REQUIRED_TAGS_ONLY_ATTR, isRequiredTagsOnly(context.getTask()));
	}

	/**
	 * Set the meta tags for all the files attached to the task.
	 *
	 * @param {@inheritDoc}
	 */
	public void setTags(
		final WebTaskContext context,
		final HttpServletRequest request,
		final HttpServletResponse response)
	{
		CSTask task = context.getTask();
		try
		{
			String tmp = task.getVariable(mRequiredTagsOnlyVariable);
			// A missing, blank or case-insensitive "true" value means required only; any other
			// value, such as "false" or "yes", turns it off.
			boolean requiredOnly =
				(tmp == null) || "".equals(tmp.trim()) || Boolean.valueOf(tmp).booleanValue();

			Map<String, CSFile> files = WorkflowUtils.getTaskFileMap(task, context.getClient());
			MetadataService svc = getMetadataService();

			// make sure every file has the primary key (TeamSite/LiveSite/Id)
			MetaTag primaryKeyTag = svc.getTagByName("TeamSite/LiveSite/Id");
			// The Id tag is retagged in its own call, before tagFiles and regardless of
			// requiredOnly.
			Collection<MetaTag> pkTags = new ArrayList<MetaTag>(1);
			pkTags.add(primaryKeyTag);
			svc.retagFiles(files.values(), pkTags);

			// retag the files
			svc.tagFiles(files.values(), requiredOnly);
		}
		catch (CSException cse)
		{
			// The action method declares no checked exceptions, so TeamSite errors are rethrown
			// unchecked with the cause kept.
			throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
		}
	}

	/**
	 * Get whether only required tags should be set.
	 *
	 * @param task task
	 * @return whether only required tags should be set
	 */
	public boolean isRequiredTagsOnly(
		CSTask task)
	{
		// This applies the same default rule as setTags but reads the variable through
		// findVariable instead of task.getVariable.
		String tmp = WorkflowUtils.findVariable(task, mRequiredTagsOnlyVariable);
		return (tmp == null) || "".equals(tmp.trim()) || Boolean.valueOf(tmp).booleanValue();
	}

	/**
	 * Get name of configuration parameter for getting whether only required tags should be set
	 *
	 * @return name of configuration parameter for getting whether only required tags should be set
	 */
	public String getRequiredTagsOnlyVariable()
	{
		return mRequiredTagsOnlyVariable;
	}

	/** @param requiredTagsOnlyVariable Set name of configuration parameter for getting whether only required tags should be set */
	public void setRequiredTagsOnlyVariable(
		String requiredTagsOnlyVariable)
	{
		mRequiredTagsOnlyVariable = requiredTagsOnlyVariable;
	}

	/**
	 * Get metadata service
	 *
	 * @return metadata service
	 */
	public MetadataService getMetadataService()
	{
		return mMetadataService;
	}

	/**
	 * Set metadata service
	 *
	 * @param service metadata service
	 */
	public void setMetadataService(
		MetadataService service)
	{
		mMetadataService = service;
	}
}
