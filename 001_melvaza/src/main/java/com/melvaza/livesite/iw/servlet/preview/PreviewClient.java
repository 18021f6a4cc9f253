/*
 * Fetches one preview page over HTTP GET, authenticated by sending the content-server session as
 * the IWAUTH cookie. The calls must come in order: construct with the session and URL, optionally
 * add cookies or headers, execute, read the body from getContentStream, then close, which releases
 * the connection and shuts down the client this instance owns. The static helper gets the session
 * string from the IWAUTH cookie of an incoming servlet request.
 */
package com.melvaza.livesite.iw.servlet.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class PreviewClient {

	public static final String IWAUTH_COOKIE_KEY = "IWAUTH";

	protected static Log mLogger = LogFactory.getLog(PreviewClient.class);

	/**
	 * Each instance has its own client, which close shuts down, so an instance is single-use.
	 */
	protected CloseableHttpClient mHttpClient = HttpClients.createDefault();
	protected HttpGet getRequest;
	protected CloseableHttpResponse resp;

	public PreviewClient(String csSessionString, URL url) {

		getRequest = new HttpGet(url.toString());
		getRequest.addHeader("Cookie", IWAUTH_COOKIE_KEY + "=" + csSessionString);

	}

	public void addCookie(String name, String value) {

		// Each call adds a separate Cookie header and does not merge with the IWAUTH one.
		getRequest.addHeader("Cookie", name + "=" + value);
	}

	public void addHeader(String name, String value) {

		getRequest.addHeader(name, value);
	}

	public void execute() throws IOException {

		try {
			resp = mHttpClient.execute(getRequest);
			// Any status other than 200 is raised as an IOException; the catch below wraps it, so
			// it arrives as the cause of "failed to execute".
			int code = resp.getStatusLine().getStatusCode();
			if (code != 200) {
				throw new IOException("bad response code: " + code);
			}
		} catch (IOException e) {
			throw new IOException("failed to execute", e);
		}
	}

	public InputStream getContentStream() throws IOException {
		try {
			// Valid only after a successful execute, since resp is assigned there.
			return resp.getEntity().getContent();
		} catch (IOException e) {
			throw new IOException("failed to get stream", e);
		}
	}

	public void close() {

		// Releases the request's connection before closing the client; a failure to close is only
		// logged.
		getRequest.releaseConnection();
		try {
			mHttpClient.close();
		} catch (IOException e) {
			mLogger.warn("failed to close http client", e);
		}
	}

	/**
	 * Scans the request's cookies and returns the first comma-separated part of the IWAUTH value
	 * that has no '$'. For example, "s1,x$y" gives "s1" and "a$b,s2" gives "s2". If every part has
	 * '$', the scan goes on to later cookies, and null is returned when nothing matches or the
	 * request has no cookies.
	 */
	public static String getIWAUTHCookie(final HttpServletRequest httpRequest) {
		Cookie[] cookiesFromRequest = httpRequest.getCookies();

		if (cookiesFromRequest != null) {
			for (int looper = 0; looper < cookiesFromRequest.length; looper++) {
				Cookie c = cookiesFromRequest[looper];
				if (c.getName().equals(IWAUTH_COOKIE_KEY)) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("IWAUTH Cookie found");
					}
					String iwAuthValue = c.getValue();
					/*
					 * The IWAUTH cookie holds comma separated entries; entries containing '$' are not the
					 * CS session. Here we need only the portion which corresponds to the CS session.
					 */
					for (String entry : iwAuthValue.split(",")) {
						if (!entry.contains("$")) {
							return entry;
						}
					}
				}
			}
		}
		return null;
	}

}
