/*
 * Checks that a site folder holds a default.site file that the LiveSite business site can load.
 * The folder check derives the site file path and classifies what the client returns. For a simple
 * file it delegates to the file check, which attempts loadSite. Both methods report problems as
 * LiveSiteValidationException entries in the returned list instead of throwing them.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteFolderChecker implements LiveSiteValidator {
	private static final Log LOGGER = LogFactory.getLog(SiteFolderChecker.class);

	private CSClient client;

	public SiteFolderChecker(CSClient client) {
		super();
		this.client = client;
	}

	/**
	 * Any exception from loadSite becomes one "invalid site file" error, and a CSException from
	 * getting the context becomes "Exception processing site file". Both carry the file's path,
	 * and the list is empty when the site loads.
	 */
	@Override
	public List<LiveSiteValidationException> validate(CSSimpleFile siteFile) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("validating file " + siteFile.getVPath());
		}
		List<LiveSiteValidationException> errors = new ArrayList<LiveSiteValidationException>();
		try {
			LiveSiteContext siteContext = LiveSiteContext.getInstance();
			try {
				siteContext.getBusinessSite().loadSite(siteFile);
			} catch (Exception e) {
				LOGGER.error("validate: error on validating site file "
						+ siteFile.getVPath(), e);
				errors.add(new LiveSiteValidationException(
						"invalid site file", e, siteFile.getVPath()));
			}
		} catch (CSException e) {
			LOGGER.error("validate: error on " + siteFile.getVPath(), e);
			errors.add(new LiveSiteValidationException(
					"Exception processing site file", e, siteFile.getVPath()));
		}

		return errors;
	}

	@Override
	public List<LiveSiteValidationException> validate(CSDir siteFolder) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("validating folder " + siteFolder.getVPath());
		}

		List<LiveSiteValidationException> errors = new ArrayList<LiveSiteValidationException>();
		// If getSiteVPath returns S, the file checked is S/default.site.
		String siteFileVpath = VPathHelper.getInstance().getSiteVPath(
				siteFolder.getVPath().toString()) + "/" + "default.site";

		try {

			// Errors from the delegated file check carry the file path, while missing, wrongly
			// typed or unreadable site files are reported against the folder path. A file kind
			// other than 1 or 3 produces an error naming the returned object's runtime class.
			CSFile file = client.getFile(new CSVPath(siteFileVpath));
			// kind 3 is treated as a missing file, kind 1 as a simple file
			if (file == null || file.getKind() == 3) {
				errors.add(new LiveSiteValidationException(
						"Site File not found ", siteFolder.getVPath()));
			} else if (file.getKind() == 1) {
				errors.addAll(validate((CSSimpleFile) file));
			} else {
				errors.add(new LiveSiteValidationException(
						"Site File type invalid " + file.getClass(), siteFolder
								.getVPath()));
			}
		} catch (CSException e) {
			LOGGER.error("validate: error on " + siteFileVpath, e);
			errors
					.add(new LiveSiteValidationException(
							"Exception accessing site file", e, siteFolder
									.getVPath()));
		}
		return errors;
	}

}
