package com.melvaza.livesite.model.preview;

import com.melvaza.livesite.model.AbstractModel;
import com.melvaza.livesite.runtime.ApplicationType;

import java.util.Arrays;

/**
 * For invoking preview operation in the indicated preview server.
 */
public class PreviewServer extends AbstractModel {

	/** Application type, as defined in <code>ApplicationType</code> */
	protected String mApplicationType;
	
	/** context path in preview server */
	protected String mContextPath;
	
	/** the hostname of machine of preview server */
	protected String mHostname;
	
	/** port number of preview server */
	protected int mPort;

	/** preview parameter prefix */
	protected String mPreviewParameterPrefix;
	
	public String getApplicationType() {
		return mApplicationType;
	}

	/**
	 * Stores the name only when ApplicationType.valueOf accepts it; otherwise the field keeps its
	 * old value and the call throws.
	 */
	public void setApplicationType(String applicationType) {
		if(ApplicationType.valueOf(applicationType) != null)
			mApplicationType = applicationType;
		else
			throw new IllegalArgumentException("Invalid application type: "+applicationType+", must be one of: "+
				Arrays.asList(ApplicationType.values()));
	}

	public String getContextPath() {
		return mContextPath;
	}

	public void setContextPath(String contextPath) {
		mContextPath = contextPath;
	}

	public String getHostname() {
		return mHostname;
	}

	public void setHostname(String hostname) {
		mHostname = hostname;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	/**
	 * Setter for <code>port</code> taking its <code>String</code> form;
	 * the <code>int</code> variant also exists.
	 *
	 * @param port of <code>String</code> type to be set.
	 */
	public void setPort(String port) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text and leaves the
		// previous port in place; "8080" sets 8080.
		mPort = Integer.parseInt(port);
	}

	public String getPreviewParameterPrefix() {
		return mPreviewParameterPrefix;
	}

	public void setPreviewParameterPrefix(String parameterPrefix) {
		mPreviewParameterPrefix = parameterPrefix;
	}
}
