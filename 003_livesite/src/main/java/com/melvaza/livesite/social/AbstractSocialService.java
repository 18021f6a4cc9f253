/*
 * Holds proxy host and port settings for social-service clients whose subclasses implement post;
 * the port is stored as text and parsed only on request.
 */
package com.melvaza.livesite.social;

import org.apache.log4j.Logger;

public abstract class AbstractSocialService {

	/**
	 * Send a post to the social service
	 * @param message
	 */
	public abstract void post(String message) throws RuntimeException;
		
	private String proxyHost;

	private String proxyPort;

    protected Logger logger = Logger.getLogger(getClass().getName());;
    
	private String getProxyPort() {
		return proxyPort;
	}

	/**
	 * Logs and returns null when the port is unset or not numeric: "8080" gives 8080, "80a" gives
	 * null.
	 */
	public Integer getProxyPortInt() {
		try {
			return Integer.parseInt(getProxyPort());
		} catch (NumberFormatException e) {
			logger.error("SocialService.getProxyPortInt: property is not an integer");
		}
		return null;

	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}	


}
