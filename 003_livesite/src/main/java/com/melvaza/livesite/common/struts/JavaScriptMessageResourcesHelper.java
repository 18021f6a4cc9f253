package com.melvaza.livesite.common.struts;

import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.SyncMap;

import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.ui.base.i18n.LocaleBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;

/** Struts MessageResources do not allow us to access message bundles, in JavaScript.
 * To work around this, we collect messages from message bundles, translate into json objects
 * with a helper and write them into a script tag.
 */
public class JavaScriptMessageResourcesHelper {
    private Locale mLocale;
    private PageContext mPageContext;
    // synchronized cache of json messages per resolved locale
    protected static final Map<String, String> MESSAGES = new SyncMap(new HashMap<String, String>(), new Mutex());
    /**
     * Also static. Changing the bundle names through any instance changes them for all instances.
     */
    protected static Collection<String> mResourceBundleNames = new HashSet<String>();
    // when set to true this indicates that the message data for the script
    // needs to be re-generated.
    private boolean mReGenerateMsgData = true;

    protected final Log mLogger = LogFactory.getLog(getClass());

    public JavaScriptMessageResourcesHelper(PageContext pageContext) {
        mPageContext = pageContext;
	    ServletRequest request = pageContext.getRequest();
	    // The request locale is used only if it is non-null and accepted by LocaleBean. Otherwise
	    // the JVM default is used.
	    if(request.getLocale() != null && LocaleBean.validateUserPreferredLocales(new Locale[]{request.getLocale()}).length != 0) {
		    mLocale =request.getLocale();
	    } else {
		    mLocale = Locale.getDefault();
	    }
    }

    public PageContext getPageContext() {
        return mPageContext;
    }

    public void setPageContext(PageContext pPageContext) {
        mPageContext = pPageContext;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public void setLocale(Locale pLocale) {
        mLocale = pLocale;
    }

    /**
     * Get the resource bundles used when producing JSON message text.
     * @return the names of the resource bundles
     */
    public Collection<String> getResourceBundleNames() {
        return mResourceBundleNames;
    }

    /**
     * Set the resource bundles to be used when producing the message text.
     * @param pBundleNames Collection of strings representing the bundles for which
     *                     JSON text will be generated. The name of a bundle also
     *                     becomes its "namespace".
     */
    public void setResourceBundleNames(Collection<String> pBundleNames) {
        // Stores the caller's collection itself and forces a rebuild on the next call.
        mResourceBundleNames = pBundleNames;
        mReGenerateMsgData = true;
    }

    /**
     * The flag is set only when a name was actually added. Re-adding known bundles keeps the
     * cached JSON.
     */
    public void addResourceBundles(Collection<String> pBundleNames) {
        synchronized (JavaScriptMessageResourcesHelper.class) {
            for(String bundle:pBundleNames) {
                if(!mResourceBundleNames.contains(bundle)) {
                    mResourceBundleNames.add(bundle);
                    mReGenerateMsgData = true;
                }
            }
        }
    }


    /**
     * Extract messages from the Struts Xml <code>MessageResources</code> and
     * additional resource bundles and return them in JSON format.
     * @return String message text in a JSON format.
     */
    public String getJsonMessages() {
        // The servlet-context messages attribute must be an XMLMessageResources, or this cast
        // fails.
        XMLMessageResources resources =
	        (XMLMessageResources)mPageContext.getServletContext().getAttribute(Globals.MESSAGES_KEY);

        if (mLogger.isDebugEnabled())
            mLogger.debug("getJsonMessages() - Starting getting json messages for locale " + mLocale);
        // Request locales that resolve to the same string share one cache entry.
        String localeString = resources.getResolvedLocale(mLocale);
        String json = MESSAGES.get(localeString);
        if (json == null || mReGenerateMsgData) {
            Map<String, String> lsMessages = resources.getMessages(mLocale);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getJsonMessages() - buildLocalizedMessages: locale: " + mLocale
                        + " resolved local: " + localeString + " not found in cache, building new json message object.");
                mLogger.debug("getJsonMessages() - lsMessages: " + (lsMessages == null ? " is null" : lsMessages.size()));
            }

            // Copied so that adding bundle entries never modifies the map the resources returned.
            // A null result becomes an empty map.
            Map<String, String> messages = lsMessages == null ? new HashMap<String, String>() :
                    new HashMap<String, String>(lsMessages);

            // add the appropriate items from individual resource bundles.
            appendResourceBundleItems(new Locale(localeString), messages);

            // translate into json format
            json = JsonUtils.toJson(messages);

            // put in cache
            MESSAGES.put(localeString, json);
        } else {
            if (mLogger.isDebugEnabled())
                mLogger.debug("getJsonMessages() - buildLocalizedMessages: locale: " + localeString
                        + " resolved locale: " + localeString + " found in cache, returning cached version.");
        }
        // Cleared on both paths, so later calls read the cache until the bundles change.
        mReGenerateMsgData = false;
        return json;
    }

    protected void appendResourceBundleItems(Locale pLocale, Map<String, String> pMessages) {
        Collection<String> bundleNames;
        synchronized (JavaScriptMessageResourcesHelper.class) {
            bundleNames = new ArrayList<String>(mResourceBundleNames);
        }
        // iterate over resource bundles foreach locale
        for(String rb:bundleNames) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(rb, pLocale, getClass().getClassLoader());
                if(bundle!=null) {
                    for(Enumeration<String> e = bundle.getKeys();e.hasMoreElements();) {
                        String key = e.nextElement();
                        // we check for key nameSpace in the unlikely case of a duplicate key (it shouldn't)
                        // this is should be a error condition (and not thrown exception)
                        String compoundKey = rb + "." + key;
                        if (!pMessages.containsKey(compoundKey)) {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("appendResourceBundleJson: adding key: " + key + ", bundle: "
                                        + rb + ", locale: " + pLocale);
                                mLogger.debug("appendResourceBundleJson: adding value: " +bundle.getString(key));
                            }
                            pMessages.put(compoundKey, bundle.getString(key));
                        } else {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("appendResourceBundleJson: duplicate key found: " + key + ", bundle: "
                                        + rb + ", locale: " + pLocale);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // A bundle that cannot be loaded is skipped. The remaining bundles are still
                // processed.
                if(mLogger.isErrorEnabled()) {
                   mLogger.error("appendResourceBundleJson: could not access bundle: " + rb + ", skipping.");
                }
            }
        }
    }

    public void clearMessageCache() {
	    XMLMessageResources resources =
		        (XMLMessageResources)mPageContext.getServletContext().getAttribute(Globals.MESSAGES_KEY);
	    // Resets the resources and empties the shared cache for every locale.
	    resources.reset();
	    MESSAGES.clear();
        if (mLogger.isDebugEnabled())
            mLogger.debug("clearMessageCache: successfully cleared message cache.");
    }
}
