package com.melvaza.livesite.spring.orm.hibernate3;

import com.melvaza.livesite.common.io.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;

/**
 * The Class LocalSessionFactoryBean.
 */
public class LocalSessionFactoryBean extends
		org.springframework.orm.hibernate3.LocalSessionFactoryBean {

	/** The Constant DEFAULT_ORM_DIRECTORY_PATH. */
	public static final String DEFAULT_ORM_DIRECTORY_PATH = "orm";

	/** The m logger. */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/** The m toolkit base directory. */
	private File mToolkitBaseDirectory;

	/** The m toolkit relative orm directory path. */
	private String mToolkitRelativeOrmDirectoryPath;

	/** The m excluded toolkits. */
	private Set mExcludedToolkits = new HashSet();

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.orm.hibernate3.LocalSessionFactoryBean#postProcessConfiguration(org.hibernate.cfg.Configuration)
	 */
	@Override
	protected void postProcessConfiguration(Configuration configuration)
			throws HibernateException {
		// allow superclass or subclasses to parse out some mappings from
		// custom locations.
		super.postProcessConfiguration(configuration);

		// use default relative path if one has not been set by the user.
		String relativeOrmDirectoryPath = mToolkitRelativeOrmDirectoryPath;
		// Only null falls back to the default "orm". Any set value is used as given.
		if (relativeOrmDirectoryPath == null) {
			if (mLogger.isInfoEnabled()) {
				mLogger
						.info("postProcessMappings: toolkitRelativeOrmDirectoryPath property not set, using default: "
								+ DEFAULT_ORM_DIRECTORY_PATH);
			}
			relativeOrmDirectoryPath = DEFAULT_ORM_DIRECTORY_PATH;
		}

		// Add toolkit orm directories for orm mapping xml files
		File baseDirectory = mToolkitBaseDirectory;

		// With no base directory, or a missing one, only a warning is logged. No toolkit mappings
		// are added and configuration carries on with the others.
		if (baseDirectory != null && baseDirectory.exists()) {

			// get all sub directories of base directory (all toolkits).
			File[] toolkitDirectories = FileUtil
					.getDirectories(baseDirectory);

			// check each sub directory for potential orm dir and add if found
			for (int i = 0; i < toolkitDirectories.length; i++) {

				// skip excluded toolkits
				if (mExcludedToolkits.contains(toolkitDirectories[i].getName())) {
					// Exclusion matches the toolkit directory's simple name exactly against the
					// set.
					if (mLogger.isDebugEnabled()) {
						mLogger
								.debug("postProcessConfiguration: skipping excluded toolkit: "
										+ toolkitDirectories[i].getName());
					}
					continue;
				}

				// form our search so orm directory for toolkit
				File ormDirectory = new File(toolkitDirectories[i],
						relativeOrmDirectoryPath);
				if (ormDirectory.exists()) {
					// Hibernate reads the mapping files found under this directory into the
					// configuration.
					configuration.addDirectory(ormDirectory);
					if (mLogger.isDebugEnabled()) {
						mLogger
								.debug("postProcessConfiguration: added orm config directory: "
										+ ormDirectory.getAbsolutePath()
										+ ", for toolkit: "
										+ toolkitDirectories[i].getName());
					}
				} else if (mLogger.isDebugEnabled()) {
					mLogger
							.debug("postProcessConfiguration: no orm config directory found for toolkit: "
									+ toolkitDirectories[i].getName()
									+ ", search path: "
									+ ormDirectory.getAbsolutePath());
				}
			}
		} else if (mLogger.isWarnEnabled()) {
			mLogger
					.warn("postProcessConfiguration: invalid or unreadable toolkit base directory: "
							+ (baseDirectory != null ? baseDirectory
									.getAbsolutePath() : null)
							+ "unable to scan custom toolkit orm configs.");
		}
	}

	/**
	 * Returns the toolkit base directory.
	 * 
	 * @return the toolkitBaseDirectory
	 */
	public File getToolkitBaseDirectory() {
		return mToolkitBaseDirectory;
	}

	/**
	 * Sets the toolkit base directory.
	 * 
	 * @param realPath
	 *            the toolkitBaseDirectory to set
	 */
	public void setToolkitBaseDirectory(File realPath) {
		mToolkitBaseDirectory = realPath;
	}

	/**
	 * Returns the toolkit relative orm directory path.
	 * 
	 * @return the toolkitRelativeOrmDirectoryPath
	 */
	public String getToolkitRelativeOrmDirectoryPath() {
		return mToolkitRelativeOrmDirectoryPath;
	}

	/**
	 * Sets the toolkit relative orm directory path.
	 * 
	 * @param relativePath
	 *            the toolkitRelativeOrmDirectoryPath to set
	 */
	public void setToolkitRelativeOrmDirectoryPath(String relativePath) {
		mToolkitRelativeOrmDirectoryPath = relativePath;
	}

	/**
	 * Returns the excluded toolkits.
	 * 
	 * @return the excludedToolkits
	 */
	public Set getExcludedToolkits() {
		// The live set is returned, so changes to it affect later scans.
		return mExcludedToolkits;
	}

	/**
	 * Sets the excluded toolkits.
	 * 
	 * @param toolkitNames
	 *            the new excluded toolkits
	 */
	public void setExcludedToolkits(Set toolkitNames) {
		// Null becomes an empty set, so the exclusion check never meets a null set. A non-null set
		// is kept as given, not copied.
		if (toolkitNames != null) {
			mExcludedToolkits = toolkitNames;
		} else {
			mExcludedToolkits = new HashSet();
		}
	}

}
