/*
 * Ant task that initializes the LiveSite context from configDir and configures a
 * SiteArchiveImporter from its attributes, then runs it. The component and template attributes are
 * designations that getAreaVPath resolves to vpaths through the context's backing store service.
 * The sites, taxonomy, workflow, config and i18n attributes are passed to the importer unchanged.
 * A BuildException, including an unknown designation, propagates as is; other exceptions are
 * printed and wrapped.
 */
package com.melvaza.livesite.tools;

import com.melvaza.livesite.iw.BackingStoreServiceItem;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.tools.archive.SiteArchiveImporter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class LSArchiveImportTask
		extends Task
{
	private String mConfigDir;

	/**
	 * Holds a backing store designation rather than a vpath; getAreaVPath converts it.
	 */
	private String mComponentWorkarea;

	private String mSubmitComment;
	private boolean mSubmitFlag;

	protected String mArchive;

	private String mSitesWorkarea;
	private String mTemplateWorkarea;
	private String mWorkflowWorkarea;
	private String mTaxonomyWorkarea;
	private String mLSConfigWorkarea;
	private String mI18NWorkarea;

	private String mExtendedAttributeManifestPath;

	private String mArchiveName;

	public void execute()
			throws BuildException
	{
		try
		{
			// Must run before getAreaVPath, which looks designations up through the initialized
			// context.
			LiveSiteContext.init(getConfigDir(), true);
			LiveSiteContext context = LiveSiteContext.getInstance();

			SiteArchiveImporter importer = new SiteArchiveImporter();
			importer.setContext(context);
			importer.setSubmit(getSubmitFlag());
			importer.setSubmitComment(getSubmitComment());

			// Set workareas
			importer.setComponentAreaVPath(getAreaVPath(getComponentWorkarea(), context));
			// An unset template attribute gives a null vpath here, the same as for the component
			// area.
			importer.setTemplateAreaVPath(getAreaVPath(getTemplateWorkarea(), context));

			// Set import paths
			importer.setWorkareaVPath(getSitesWorkarea());
			importer.setTaxonomyVPath(getTaxonomyWorkarea());
			importer.setWorkflowVPath(getWorkflowWorkarea());
			importer.setLSConfigVPath(getLSConfigWorkarea());
			importer.setI18NVPath(getI18NWorkarea());
			importer.setArchivePath(getArchive());
			importer.setArchiveName(getArchiveName());
			// Reads the field directly, which holds the same value that
			// getExtendedAttributeManifestPath returns.
			importer.setExtendedAttributeManifestPath(mExtendedAttributeManifestPath);

			importer.execute();
		}
		catch (BuildException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			throw new BuildException("Error importing files:  " + ex.getMessage(), ex);
		}
	}
	/**
	 * A null designation returns null, so the importer receives a null vpath for that area. A
	 * designation that the backing store service does not know throws a BuildException, which
	 * stops execute before the importer runs.
	 */
	protected String getAreaVPath(String areaDesignation, LiveSiteContext context)
	{
		String vpath = null;
		if (areaDesignation != null)
		{
			BackingStoreServiceItem targetArea = context.getBackingStoreService().getServiceItem(areaDesignation);
			if (targetArea == null)
			{
				throw new BuildException("No workarea with designation '" + areaDesignation + "'");
			}
			vpath = targetArea.getVpath();
		}

		return vpath;
	}

	public String getConfigDir()
	{
		return mConfigDir;
	}

	/**
	 * The parameter is named userName, but the value is stored as the configuration directory
	 * passed to LiveSiteContext.init.
	 */
	public void setConfigDir(String userName)
	{
		mConfigDir = userName;
	}

	public String getComponentWorkarea()
	{
		return mComponentWorkarea;
	}

	/**
	 * The value is a designation that execute resolves through getAreaVPath, not a workarea path.
	 */
	public void setComponentWorkarea(String workareaName)
	{
		mComponentWorkarea = workareaName;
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

	public String getSitesWorkarea()
	{
		return mSitesWorkarea;
	}

	public void setSitesWorkarea(String sitesWorkarea)
	{
		mSitesWorkarea = sitesWorkarea;
	}

	public String getTemplateWorkarea()
	{
		return mTemplateWorkarea;
	}

	public void setTemplateWorkarea(String templatesWorkarea)
	{
		mTemplateWorkarea = templatesWorkarea;
	}

	public String getWorkflowWorkarea()
	{
		return mWorkflowWorkarea;
	}

	public void setWorkflowWorkarea(String workflowWorkarea)
	{
		mWorkflowWorkarea = workflowWorkarea;
	}

	public String getTaxonomyWorkarea()
	{
		return mTaxonomyWorkarea;
	}

	public void setTaxonomyWorkarea(String taxonomyWorkarea)
	{
		mTaxonomyWorkarea = taxonomyWorkarea;
	}

	public String getLSConfigWorkarea()
	{
		return mLSConfigWorkarea;
	}

	public void setLSConfigWorkarea(String lsConfigWorkarea)
	{
		mLSConfigWorkarea = lsConfigWorkarea;
	}

	public String getI18NWorkarea()
	{
		return mI18NWorkarea;
	}

	public void setI18NWorkarea(String i18nWorkarea)
	{
		mI18NWorkarea = i18nWorkarea;
	}

	public String getExtendedAttributeManifestPath()
	{
		return mExtendedAttributeManifestPath;
	}

	public void setExtendedAttributeManifestPath(String extendedAttributeManifestPath)
	{
		mExtendedAttributeManifestPath = extendedAttributeManifestPath;
	}

	public String getArchiveName()
	{
		return mArchiveName;
	}

	public void setArchiveName(String archiveName)
	{
		this.mArchiveName = archiveName;
	}

}
