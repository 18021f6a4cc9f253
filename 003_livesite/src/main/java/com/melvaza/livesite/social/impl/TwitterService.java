/*
 * Stand-in for the Twitter client of the social publishing tasks: Twitter itself cannot be reached
 * from here, so a post is sent as a plain form POST (status=<message>) to the status update
 * address set in statusUpdateUrl (through the proxy of AbstractSocialService when one is set).
 */
package com.melvaza.livesite.social.impl;

import com.melvaza.livesite.social.AbstractSocialService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

public class TwitterService extends AbstractSocialService {

	private String statusUpdateUrl;

	/**
	 * Posts the message as a status update.
	 * @param message the status text
	 */
	@Override
	public void post(String message) throws RuntimeException {
		if (statusUpdateUrl == null) {
			throw new RuntimeException("TwitterService.post: no statusUpdateUrl set");
		}
		try {
			URL url = new URL(statusUpdateUrl);
			HttpURLConnection connection = (HttpURLConnection) (getProxyHost() == null ? url.openConnection()
					: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), getProxyPortInt()))));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(("status=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new RuntimeException("TwitterService.post: status update refused with HTTP " + status);
			}
			logger.info("TwitterService.post: posted status update to " + statusUpdateUrl);
		} catch (IOException e) {
			throw new RuntimeException("TwitterService.post: cannot post status update to " + statusUpdateUrl, e);
		}
	}

	public String getStatusUpdateUrl() {
		return statusUpdateUrl;
	}

	public void setStatusUpdateUrl(String statusUpdateUrl) {
		this.statusUpdateUrl = statusUpdateUrl;
	}
}
