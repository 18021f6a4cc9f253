package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.metadata.MetaTag;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.metadata.MetadataCommand;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.FileContext;
import com.melvaza.ui.teamsite.workflow.task.TaskContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Metadata Command class to add metadata tags to the selected
 * files (single file in case of metdata feature or muliple files
 * in case of workflow task).
 *
 *
 */
public class SetMetaTagsCommand extends MetadataCommand
{
	/**
	 * Standard resource bundle used to contain standard phrases
	 * used in other TeamSite metadata features.
	 */
	public static final String SET_META_TAGS_RESOURCE_BUNDLE
			= "com.melvaza.ui.metadata.common";
	/**
	 * Metadata service id command parameter.
	 */
	public static final String METADATA_SERVICE_ID_PARAM
			= "metadata_service_id";
	/**
	 * Flag to indicate whether only required node tags are set.
	 */
	public static final String REQUIRED_TAGS_ONLY_PARAM
			= "required_tags_only";
	/**
	 * Class level logger.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * Metadata service id.
	 */
	private String mMetadataServiceId;
	/**
	 * Set required node tags only flag.
	 */
	private boolean mRequiredTagsOnly;

	/**
	 * Command constructor to initialize user defined properties.
	 * 
	 * @param params	Command parameters.
	 */
	public SetMetaTagsCommand(CommandParameters params)
	{
		// Initialize base command.
		super(params);

		// Get metadata service id.
		mMetadataServiceId = params.getParameter(METADATA_SERVICE_ID_PARAM);
		// A missing or empty id is only logged. Construction still succeeds, and the bad id is not
		// caught until getBean is called in execute.
		if ((null == mMetadataServiceId)
				|| ("".equals(mMetadataServiceId)))
		{
			if (mLogger.isErrorEnabled())
			{
				mLogger.error("SetMetaTagsCommand: invalid metadata service id: "
					+ mMetadataServiceId
					+ ", check required parameter: "
					+ METADATA_SERVICE_ID_PARAM
				);
			}
		}

		// Get required tags only flag, default to true.
		String tmp = params.getParameter(REQUIRED_TAGS_ONLY_PARAM);
		if ((null == tmp)
				|| ("".equals(tmp)))
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("SetMetaTagsCommand: no required tags only flag found,"
					+ " defaulting to true, parameter: "
					+ REQUIRED_TAGS_ONLY_PARAM
				);
			}
		}
		// True is passed as the default, matching the debug message above for an absent or empty
		// parameter.
		mRequiredTagsOnly = StringUtil.toBool(tmp, true);
	}

	/**
	 * See {@link com.melvaza.ui.base.command.Command} for details.
	 */
	public CommandForward execute(ContextSet contextSet)
			throws Exception
	{
		// Stays SUCCESS unless the shared error context holds an error once the files have been
		// gathered.
		CommandForward fwd = CommandForward.SUCCESS;
		ErrorContext errorCtx
				= (ErrorContext) contextSet.getContext(ErrorContext.class);

		// Get collection of files.
		Collection<CSFile> files = getFiles(contextSet);
		// Process files.
		if (!errorCtx.isError())
		{
			// Size collection.
			int count = files.size();
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("execute: processing "
					+ count
					+ " files...");
			}

			// Start time.
			long start = System.currentTimeMillis();

			// Get metadata service.
			MetadataService svc
					= (MetadataService) WebApplicationContextUtils.getBean(
							getMetadataServiceId()
			);

			// Re-tag primary key file node attribute tag.
			MetaTag primaryKeyTag = svc.getTagByName("TeamSite/LiveSite/Id");
			// The Id tag is re-tagged on every file on its own, whatever the required-only flag
			// says, and before the general tagging pass.
			Collection<MetaTag> pkTags = new ArrayList<MetaTag>(1);
			pkTags.add(primaryKeyTag);
			// Both service calls receive the same collection. If neither the file context nor the
			// task supplied files, that collection is empty.
			svc.retagFiles(files, pkTags);

			// Now tag base on required tags only flag.
			svc.tagFiles(files, getRequiredTagsOnly());

			// Finish time.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("execute: processing complete in "
					+ (System.currentTimeMillis() - start)
					+ "ms");
			}
		}
		else
		{
			// No file is tagged when any error is already recorded. That includes one added by
			// getFiles or by anything earlier in this request.
			fwd = CommandForward.ERROR;
		}

		return fwd;
	}

	/**
	 * Overridable method to handle getting files in command context.
	 * 
	 * @param contextSet Context set,.
	 * @return A collection of CSFiles.
	 */
	protected Collection<CSFile> getFiles(ContextSet contextSet)
	{
		// Get context set.
		TaskContext taskCtx
				= (TaskContext) contextSet.getContext(TaskContext.class);
		FileContext fileCtx
				= (FileContext) contextSet.getContext(FileContext.class);
		ErrorContext errorCtx
				= (ErrorContext) contextSet.getContext(ErrorContext.class);

		// Get files.
		Collection<CSFile> files = new TreeSet<CSFile>();
		try
		{
			// Files from the file context take precedence. On CSException the error is recorded
			// and files stays empty, so the task fallback below still runs, but execute will then
			// return ERROR.
			files = Arrays.asList(fileCtx.getFiles());
		}
		catch (CSException e)
		{
			errorCtx.addError(
					"metadata.cs.error.msg", // NOT TRANSLATABLE
					SET_META_TAGS_RESOURCE_BUNDLE, null, e);
		}

		// Not context aware? See if we can use the task.
		if (files.size() == 0)
		{
			boolean noFilesFound = true;
			// The task is consulted only when the file context gave no files. If the task context
			// is invalid, the empty collection is returned.
			if (taskCtx.isValid())
			{
				// Establish task service.
				CSClient client
						= ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();

				// Now get task files.
				files
						= WorkflowUtils.getTaskFileMap(taskCtx.getTask(),
								client).values();
				noFilesFound = files.size() < 1;
			}
		}

		return files;
	}

	/**
	 * Returns metadata service id.
	 * 
	 * @return Metadata service as <code>String</code>.
	 */
	public String getMetadataServiceId()
	{
		return mMetadataServiceId;
	}

	/**
	 * Sets metadata service id.
	 * 
	 * @param id Metadata service id as <code>String</code>.
	 */
	public void setMetadataServiceId(String id)
	{
		// Setting the id here bypasses the constructor's empty-id logging.
		mMetadataServiceId = id;
	}

	/**
	 * Returns required tags only flag.
	 * 
	 * @return Required tags only flag as <code>boolean</code>.
	 */
	public boolean getRequiredTagsOnly()
	{
		return mRequiredTagsOnly;
	}

	/**
	 * Sets required tags only flag.
	 * 
	 * @param flag Required tags only flag as boolean.
	 */
	public void setRequiredTagsOnly(boolean flag)
	{
		// Overrides the flag parsed from the command parameters.
		mRequiredTagsOnly = flag;
	}
}
