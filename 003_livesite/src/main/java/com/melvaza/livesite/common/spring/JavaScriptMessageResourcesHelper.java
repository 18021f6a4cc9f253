package com.melvaza.livesite.common.spring;

import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.SyncMap;

import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.ui.base.i18n.LocaleBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Builds one JSON string of UI messages for a locale. It merges the "messages" bean's entries with
 * entries from the named resource bundles and caches the result per resolved locale in a static
 * map shared by every instance.
 */
public class JavaScriptMessageResourcesHelper {

	public XMLMessageResources getMessageResourcesSpring() {
		return resources;
	}

	public void setMessageResourcesSpring(XMLMessageResources resources) {
		this.resources = resources;
	}

	/**
	 * Locale to generate messages from
	 */
	private Locale mLocale;
	/**
	 * The page context for the tag, where the message attribute will be put.
	 */
	private PageContext mPageContext;
	/**
	 * cache of translated ui messages keyed by locale
	 */
	protected static final Map<String, String> MESSAGES = new SyncMap(new HashMap<>(), new Mutex());

	/**
	 * Static, so every instance reads the same bundle name collection.
	 */
	protected static Collection<String> mResourceBundleNames = new HashSet<>();

	/**
	 * force the message data to be regenerated when this object is reconfigured
	 */
	private boolean mReGenerateMsgData = true;

	/**
	 * logger
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());
	private XMLMessageResources resources;
	private WebApplicationContext applicationContext;

	/**
	 * @param pageContext
	 *            the page context providing the request and servlet context.
	 */
	public JavaScriptMessageResourcesHelper(PageContext pageContext) {
		super();
		mPageContext = pageContext;
		ServletRequest request = pageContext.getRequest();
		// The request locale is used only when LocaleBean accepts it (returns a non-empty array).
		// Otherwise the JVM default locale is used.
		mLocale = (request.getLocale() != null && LocaleBean
				.validateUserPreferredLocales(new Locale[] { request.getLocale() }).length != 0)
						? request.getLocale()
						: Locale.getDefault();
// The web application context must hold a bean named "messages" that is an XMLMessageResources, or
// the cast below throws.
applicationContext = RequestContextUtils.findWebApplicationContext((HttpServletRequest) request, pageContext.getServletContext());
Object obj = applicationContext.getBean("messages");
resources = (XMLMessageResources)obj;

	}

	/**
	 * Get page context
	 */
	public javax.servlet.jsp.PageContext getPageContext() {
		return mPageContext;
	}

	/**
	 * Set the page context
	 */
	public void setPageContext(final javax.servlet.jsp.PageContext aPageContext) {
		mPageContext = aPageContext;
	}

	/**
	 * Get locale to generate json messages from
	 */
	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * Set locale to generate json messages from
	 */
	public void setLocale(final Locale aLocale) {
		mLocale = aLocale;
	}

	/**
	 * Returns the resourceBundleNames.
	 * 
	 * @return the resource bundle names
	 */
	public Collection<String> getResourceBundleNames() {
		return mResourceBundleNames;
	}

	/**
	 * Sets the resourceBundleNames with a list of names.
	 * 
	 * @param bundleNames
	 *            The resourceBundleNames to set
	 */
	public void setResourceBundleNames(final Collection<String> bundleNames) {
		// This replaces the shared collection for all instances, but only this instance is flagged
		// to rebuild.
		mResourceBundleNames = bundleNames;
		mReGenerateMsgData = true;
	}

	/**
	 * append resourceBundle names to current collection;
	 * 
	 * @param bundleNames
	 */
	public void addResourceBundles(Collection<String> bundleNames) {
		Iterator it = bundleNames.iterator();
		synchronized (JavaScriptMessageResourcesHelper.class) {
			while (it.hasNext()) {
				String bundle = (String) it.next();
				// Only names not already present set the rebuild flag, so re-adding known bundles
				// keeps the cached JSON.
				if (!mResourceBundleNames.contains(bundle)) {
					mResourceBundleNames.add(bundle);
					mReGenerateMsgData = true;
				}
			}
		}
	}

	/**
	 * Returns the messages for the current locale as a JSON string, using the
	 * cached version unless it is missing or has to be regenerated.
	 */
	public String getJsonMessages() {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("getJsonMessages() - Starting getting json messages for locale " + mLocale);
		}
		// The cache is keyed by the resolved locale string, not the requested Locale, so locales
		// that resolve alike share one entry.
		String locale = resources.getResolvedLocale(mLocale);
		String localizedUIMessages = MESSAGES.get(locale);
		// A flagged rebuild replaces the cached entry. The flag is cleared below on both paths.
		if ((localizedUIMessages == null) || mReGenerateMsgData) {
			Map<String, String> lsMessages = resources.getMessages(mLocale);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("getJsonMessages() - buildLocalizedMessages: locale: " + mLocale + " resolved local: "
						+ locale + " not found in cache, building new json message object.");
				mLogger.debug("getJsonMessages() - lsMessages: "
						+ (lsMessages == null ? " is null" : String.valueOf(lsMessages.size())));
			}
			// The copy keeps bundle entries out of the map returned by resources. A null result is
			// treated as empty.
			Map<String, String> messages = (lsMessages != null) ? new HashMap<>(lsMessages) : new HashMap<>();
			appendResourceBundleItems(new Locale(locale), messages);
			localizedUIMessages = JsonUtils.toJson(messages);
			// Concurrent rebuilds of one locale each put a value, and the last put stays.
			MESSAGES.put(locale, localizedUIMessages);
		} else {

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("getJsonMessages() - buildLocalizedMessages: locale: " + locale + " resolved locale: "
						+ locale + " found in cache, returning cached version.");
			}
		}
		mReGenerateMsgData = false;
		return localizedUIMessages;
	}

	/**
	 * Append messages from resource bundles to the supplied Map.
	 * 
	 * @param locale
	 * @param messages
	 */
	protected void appendResourceBundleItems(Locale locale, Map<String, String> messages) {

		Collection<String> bundleNames;
		synchronized (JavaScriptMessageResourcesHelper.class) {
			bundleNames = new ArrayList<>(mResourceBundleNames);
		}
		for (String bundleName : bundleNames) {
			// important to make sure and use the parent resource bundle if
			// messages
			// aren't found
			// for the specified language. Ditto for specific locale and the
			// language.
			try {
				// getBundle falls back from country to language to base bundle. If none exists it
				// throws MissingResourceException, and the catch below logs and skips that bundle.
				ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, this.getClass().getClassLoader());
				if (bundle != null) {
					Enumeration<String> e = bundle.getKeys();
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						// Check for duplicate key. Append bundleName to supplied key.
						String compoundKey = bundleName + "." + key;
						if (!messages.containsKey(compoundKey)) {
							if (mLogger.isDebugEnabled()) {
								mLogger.debug("appendResourceBundleJson: adding key: " + key + ", bundle: " + bundleName
										+ ", locale: " + locale);
								mLogger.debug("appendResourceBundleJson: adding value: " + bundle.getString(key));
							}
							messages.put(compoundKey, bundle.getString(key));
						} else {
							if (mLogger.isDebugEnabled()) {
								mLogger.debug("appendResourceBundleJson: duplicate key found: " + key + ", bundle: "
										+ bundleName + ", locale: " + locale);
							}
						}
					}
				}
			} catch (Exception exception) {
				if (mLogger.isErrorEnabled()) {
					mLogger.error("appendResourceBundleJson: could not access bundle: " + bundleName + ", skipping.");
				}

			}
		}
	}


	/**
	 * Clears the shared cache for all instances. The next getJsonMessages call rebuilds because
	 * the entry is missing.
	 */
	public void clearMessageCache() {
		resources.reset();
		MESSAGES.clear();
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("clearMessageCache: successfully cleared message cache.");
		}
	}

}
