/*
 * Ant task that initializes the LiveSite context from its configDir attribute, then hands that
 * context and its attributes to an IwMountArchiveImporter and runs it. The context must be
 * initialized first because the importer receives the instance returned afterwards. A
 * BuildException passes through unchanged. Any other exception is printed to standard error and
 * wrapped with its message.
 */
package com.melvaza.livesite.tools;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.tools.archive.IwMountArchiveImporter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class IwMountImportTask
		extends Task
{
	private String mConfigDir;

	private String mSubmitComment;
	/**
	 * Passed to setSubmit as false unless the attribute is set.
	 */
	private boolean mSubmitFlag;

	protected String mArchive;

	protected String mBranchCreationComment;

	public void execute()
			throws BuildException
	{
		try
		{
			LiveSiteContext.init(getConfigDir(), true);
			LiveSiteContext context = LiveSiteContext.getInstance();

			IwMountArchiveImporter importer = new IwMountArchiveImporter();
			importer.setContext(context);
			importer.setSubmit(getSubmitFlag());
			importer.setSubmitComment(getSubmitComment());
			importer.setArchivePath(getArchive());
			importer.setBranchCreationComment(getBranchCreationComment());

			importer.execute();
		}
		catch (BuildException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			// The cause's message is copied into the BuildException so that it appears in the Ant
			// failure line.
			throw new BuildException("Error importing files:  " + ex.getMessage(), ex);
		}
	}

	public String getConfigDir()
	{
		return mConfigDir;
	}

	/**
	 * The parameter is named userName, but the value is stored and used as the configuration
	 * directory path.
	 */
	public void setConfigDir(String userName)
	{
		mConfigDir = userName;
	}

	public String getSubmitComment()
	{
		return mSubmitComment;
	}

	public void setSubmitComment(String comment)
	{
		mSubmitComment = comment;
	}

	public boolean getSubmitFlag()
	{
		return mSubmitFlag;
	}

	public void setSubmitFlag(boolean flag)
	{
		mSubmitFlag = flag;
	}

	public String getArchive()
	{
		return mArchive;
	}

	public void setArchive(String archive)
	{
		mArchive = archive;
	}


	public String getBranchCreationComment()
	{
		return mBranchCreationComment;
	}

	public void setBranchCreationComment(String branchCreationComment)
	{
		mBranchCreationComment = branchCreationComment;
	}
}
