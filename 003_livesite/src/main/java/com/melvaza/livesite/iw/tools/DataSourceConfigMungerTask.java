package com.melvaza.livesite.iw.tools;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Munge the datasourceconfig.xml file based on a template file contents.
 */
public class DataSourceConfigMungerTask extends AbstractMungerTask {

	private String mTemplateFilePath;
	private String mHostname;

	/**
	 * Constructor.
	 */
	public DataSourceConfigMungerTask() {
		super();
	}

	/**
	 * "[the] main driver method for this Task".
	 * 
	 * @throws BuildException
	 *             thrown for any BuildException
	 */
	public void execute() throws BuildException {
		String filePath = this.getTargetFilePath();
		String templateFilePath = this.getTemplateFilePath();
		String operation = this.getOperation();

		// A missing or blank operation means munge. Any other value that is not munge, ignoring
		// case, runs clean below.
		if (null == operation || ("".equals(operation.trim())))
			operation = MUNGE_OPERATION;

		try {
			log("operation:       " + operation);
			log("servletd host:   " + this.mHostname);
			// Canonical paths are only logged; the munger gets the paths as given. Both paths must
			// be set before this point.
			log("datasourceconfig.xml file: " + new File(filePath).getCanonicalPath()
					+ "...");
			log("datasourceconfig.xml template file: " + new File(templateFilePath).getCanonicalPath()
					+ "...");
		} catch (IOException e) {
			throw new RuntimeException("Error while accessing file: "
					+ filePath + ", message: " + e.getMessage(), e);
		}

		long start = System.currentTimeMillis();
		// The hostname is passed for clean as well, since clean also parses the template with the
		// hostname substituted.
		DataSourceConfigMunger munger = new DataSourceConfigMunger(filePath, mTemplateFilePath, this.mHostname);
		if (operation.equalsIgnoreCase(MUNGE_OPERATION))
			munger.munge();
		else
			munger.clean();
		log(operation + " complete in " + (System.currentTimeMillis() - start)
				+ "ms.");
	}

	/**
	 * @return the mTemplateFilePath
	 */
	public String getTemplateFilePath() {
		return mTemplateFilePath;
	}

	/**
	 * @param templateFilePath the template file path
	 */
	public void setTemplateFilePath(String templateFilePath) {
		this.mTemplateFilePath = templateFilePath;
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		return mHostname;
	}

	/**
	 * @param hostname the hostname to set
	 */
	public void setHostname(String hostname) {
		this.mHostname = hostname;
	}

}
