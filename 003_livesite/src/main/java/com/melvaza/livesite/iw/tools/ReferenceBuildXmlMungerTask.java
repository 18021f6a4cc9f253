package com.melvaza.livesite.iw.tools;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Munge the build.xml file based on a properties file contents.
 */
public class ReferenceBuildXmlMungerTask extends AbstractMungerTask {

	/**
	 * Constructor.
	 */
	public ReferenceBuildXmlMungerTask() {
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
		String operation = this.getOperation();

		// A missing or blank operation means munge. Any other value that is not munge, ignoring
		// case, runs clean.
		if (null == operation || ("".equals(operation.trim()))) {
			operation = MUNGE_OPERATION;
		}

		try {
			log("operation:       " + operation);
			// targetFilePath must be set. The canonical path is only logged; the munger receives
			// the path as given.
			log("build.xml file: " + new File(filePath).getCanonicalPath()
					+ "...");
		} catch (IOException e) {
			throw new RuntimeException("Error while accessing file: "
					+ filePath + ", message: " + e.getMessage(), e);
		}

		long start = System.currentTimeMillis();
		ReferenceBuildXmlMunger munger = new ReferenceBuildXmlMunger(filePath);
		if (operation.equalsIgnoreCase(MUNGE_OPERATION)) {
			munger.munge();
		} else {
			munger.clean();
		}
		log(operation + " complete in " + (System.currentTimeMillis() - start)
				+ "ms.");
	}

}
