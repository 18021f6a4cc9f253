/*
 * Works out which site-level properties differ between an old and a new version of a base site,
 * then carries those changes into a localized copy wherever that copy has not overridden them. The
 * constructor compares the two sites once and stores one flag per aspect, and
 * propagateLocalizedChanges reads those flags and may be called for any number of localized sites.
 * Flags, booleans, controller lists, resource lists, login attributes and login config each take
 * their own path: ControllerPropagator, ResourcePropagator, ListPropagatorImpl and propagateMap.
 */
package com.melvaza.livesite.model.util;

import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.SiteLogin;
import com.melvaza.livesite.runtime.controller.RuntimeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SitePropagator {
	/**
	 * Static, so every instance logs through the same logger.
	 */
	protected static Log mLogger = LogFactory.getLog(SitePropagator.class);
	protected final Site mOldSite;
	protected final Site mNewSite;
	/**
	 * Each flag is true when its aspect differs between the old and new base site; they are set
	 * only from the constructor and never reset.
	 */
	private boolean mIsChangedOptimostEnabled;
    private boolean mIsChangedOptimostSecure;
    private boolean mIsChangedPreControllers;
    private boolean mIsChangedPostControllers;
    private boolean mIsChangedResources;
    private boolean mIsChangedPrivate;
    private boolean mIsChangedSiteAttributes;
    private boolean mIsChangedSiteConfigs;
    
    /**
     * Both sites must be non-null, and the flags are computed here before any propagation can run.
     */
    public SitePropagator(Site oldSite, Site newSite) throws IllegalArgumentException {
    	if (oldSite == null || null == newSite) {
    		throw new IllegalArgumentException("Site object should not be null");
    	}
    	
    	mOldSite = oldSite;
    	mNewSite = newSite;
    	
    	setIsChangedFields();
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mIsChangedOptimostEnabled" + ":" + mIsChangedOptimostEnabled);
        buffer.append("\nmIsChangedOptimostSecure" + ":" + mIsChangedOptimostSecure);
        buffer.append("\nmIsChangedPreControllers" + ":" + mIsChangedPreControllers);
        buffer.append("\nmIsChangedPostControllers" + ":" + mIsChangedPostControllers);
        buffer.append("\nmIsChangedResources" + ":" + mIsChangedResources);
        buffer.append("\nmIsChangedPrivate" + ":" + mIsChangedPrivate);
        buffer.append("\nmIsChangedSiteAttributes" + ":" + mIsChangedSiteAttributes);
        buffer.append("\nmIsChangedSiteConfigs" + ":" + mIsChangedSiteConfigs);
        return buffer.toString();
    }
	
	/**
	 * True if any of the eight flags is set; when false, propagateLocalizedChanges would change
	 * nothing.
	 */
	public boolean isChanged() {
    	return (mIsChangedOptimostEnabled || mIsChangedOptimostSecure || mIsChangedPreControllers ||
    			mIsChangedPostControllers || mIsChangedResources || mIsChangedPrivate ||
    			mIsChangedSiteAttributes || mIsChangedSiteConfigs);
    }
    
    /**
     * Booleans are compared with != and the lists and maps with equals, so a reordering alone
     * marks controllers, resources or attributes as changed; getSiteLogin and the collection
     * getters must return non-null values for both sites or this throws.
     */
    private void setIsChangedFields() {
    	if (mOldSite.getIsOptimostEnabled() != mNewSite.getIsOptimostEnabled()) {
    		mIsChangedOptimostEnabled = true;
    	}
    	    	
    	if (mOldSite.getIsOptimostSecure() != mNewSite.getIsOptimostSecure()) {
    		mIsChangedOptimostSecure = true;
    	}
    	
    	if (!mOldSite.getPreControllers().equals(mNewSite.getPreControllers())) {
    		mIsChangedPreControllers = true;
    	}
    	
    	if (!mOldSite.getPostControllers().equals(mNewSite.getPostControllers())) {
    		mIsChangedPostControllers = true;
    	}
    	
    	if (!mOldSite.getResources().equals(mNewSite.getResources())) {
    		mIsChangedResources = true;
    	}
    	
    	if (mOldSite.getIsPrivate() != mNewSite.getIsPrivate()) {
    		mIsChangedPrivate = true;
    	}
    	
    	if (!mOldSite.getSiteLogin().getAttributes().equals(mNewSite.getSiteLogin().getAttributes())) {
    		mIsChangedSiteAttributes = true;
    	}
    	
    	if (!mOldSite.getSiteLogin().getConfig().equals(mNewSite.getSiteLogin().getConfig())) {
    		mIsChangedSiteConfigs = true;
    	}

    	if (mLogger.isDebugEnabled()) {
    		mLogger.debug(this);
    	}
    }
    
	/**
	 * A flag is copied only when the localized value still equals the old base value, which counts
	 * as not overridden. For example, old enabled false, new true and localized false gives true;
	 * a localized value already true stays as it is. Lists are edited in place on the objects
	 * returned by site's getters, and the result is true if any part changed.
	 */
	public boolean propagateLocalizedChanges(Site site) {
		boolean relevantChanges = false;
		if (mIsChangedOptimostEnabled) {
			if (mOldSite.getIsOptimostEnabled() == site.getIsOptimostEnabled()) {
				relevantChanges = true;
				site.setIsOptimostEnabled(mNewSite.getIsOptimostEnabled());
			}
		}
		if (mIsChangedOptimostSecure) {
			if (mOldSite.getIsOptimostSecure() == site.getIsOptimostSecure()) {
				relevantChanges = true;
				site.setIsOptimostSecure(mNewSite.getIsOptimostSecure());
			}
		}
		if (mIsChangedPreControllers) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("---PreControllers---");
			}
			// The |= keeps an earlier true when a later step reports no change.
			relevantChanges |= propagateControllers(mOldSite.getPreControllers(), mNewSite.getPreControllers(),
					site.getPreControllers());
		}
		if (mIsChangedPostControllers) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("---PostControllers---");
			}
			relevantChanges |= propagateControllers(mOldSite.getPostControllers(), mNewSite.getPostControllers(),
					site.getPostControllers());
		}

		if (mIsChangedResources) {
			relevantChanges |= propagateFullResources(site.getResources());

		}

		if (mIsChangedPrivate) {
			if (mOldSite.getIsPrivate() == site.getIsPrivate()) {
				relevantChanges = true;
				site.setIsPrivate(mNewSite.getIsPrivate());
			}
		}

		if (mIsChangedSiteAttributes) {
			relevantChanges |= propagateLoginAtrributes(site.getSiteLogin());
		}

		if (mIsChangedSiteConfigs) {
			relevantChanges |= propagateLoginConfig(site.getSiteLogin());
		}

		return relevantChanges;
	}

	private boolean propagateControllers(List<RuntimeController> oldControllers,
			List<RuntimeController> newControllers, List<RuntimeController> controllers) {
		boolean isModified = false;
		// A new propagator per call; it holds no state besides its logger.
		ListPropagator<RuntimeController> propagator = new ControllerPropagator();
		isModified = propagator.propagateChanges(oldControllers, newControllers, controllers);
		return isModified;
	}
	
	
	/**
	 * Assumes non-JavaScript resources come first; everything before the first JavaScript entry
	 * counts as CSS and everything from it onward as JS, so [a.css, b.js, c.css] splits into
	 * [a.css] and [b.js, c.css].
	 */
	private boolean propagateFullResources(List<Resource> resources) {
		boolean isCSSModified = false;
		boolean isJSModified = false;

		int jsIndex = getJavaScriptResourcesIndex(resources);

		// The localized segments are copied into LinkedLists because propagateChanges clears and
		// refills its third list; the old and new segments stay subList views, which it only
		// reads.
		List<Resource> cssResources = new LinkedList<Resource>(resources.subList(0, jsIndex));
		List<Resource> jsResources = new LinkedList<Resource>(resources.subList(jsIndex, resources.size()));

		List<Resource> oldResources, newResources;
		oldResources = mOldSite.getResources();
		newResources = mNewSite.getResources();

		jsIndex = getJavaScriptResourcesIndex(oldResources);
		List<Resource> cssResources1 = oldResources.subList(0, jsIndex);
		List<Resource> jsResources1 = oldResources.subList(jsIndex, oldResources.size());

		jsIndex = getJavaScriptResourcesIndex(newResources);
		List<Resource> cssResources2 = newResources.subList(0, jsIndex);
		List<Resource> jsResources2 = newResources.subList(jsIndex, newResources.size());

		isCSSModified = propagateResources(cssResources1, cssResources2, cssResources);
		isJSModified = propagateResources(jsResources1, jsResources2, jsResources);

		// The list is rebuilt as CSS then JS only when a segment changed, so an unchanged list
		// keeps its identity and order.
		if (isCSSModified || isJSModified) {
			resources.clear();
			resources.addAll(cssResources);
			resources.addAll(jsResources);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("After propagation::propagateFullResources");
				mLogger.debug("resources:" + resources);
			}
		}
		return (isCSSModified || isJSModified);
	}

	
	/**
	 * Splits each list again, this time at the first disabled resource, so each CSS or JS segment
	 * is handled as an enabled block followed by a disabled block.
	 */
	private boolean propagateResources(List<Resource> oldResources, List<Resource> newResources,
			List<Resource> resources) {
		boolean isEnabledModified = false;
		boolean isDisabledModified = false;
		ListPropagator<Resource> resourcePropagator = new ResourcePropagator();

		int disabledIndex = getDisabledResourcesIndex(oldResources);
		List<Resource> enabledResources1 = oldResources.subList(0, disabledIndex);
		List<Resource> disabledResources1 = oldResources.subList(disabledIndex, oldResources.size());

		disabledIndex = getDisabledResourcesIndex(newResources);
		List<Resource> enabledResources2 = newResources.subList(0, disabledIndex);
		List<Resource> disabledResources2 = newResources.subList(disabledIndex, newResources.size());

		disabledIndex = getDisabledResourcesIndex(resources);
		List<Resource> enabledResources = new LinkedList<Resource>(resources.subList(0, disabledIndex));
		List<Resource> disabledResources = new LinkedList<Resource>(resources.subList(disabledIndex, resources.size()));

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Enabled Resources---");
		}
		isEnabledModified = resourcePropagator.propagateChanges(enabledResources1, enabledResources2, enabledResources);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("---Enabled Resources");
		}
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Disabled Resources---");
		}
		isDisabledModified = resourcePropagator.propagateChanges(disabledResources1, disabledResources2,
				disabledResources);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("---Disabled Resources");
		}
		
		if (isEnabledModified || isDisabledModified) {
			resources.clear();
			resources.addAll(enabledResources);
			resources.addAll(disabledResources);
		}

		return (isEnabledModified || isDisabledModified);
	}

	/**
	 * Returns the count of leading enabled resources: 0 for an empty list and the list size when
	 * none are disabled.
	 */
	private int getDisabledResourcesIndex(List<Resource> resources) {
		int index = 0;
		for (Resource resource : resources) {
			if (!resource.getIsEnabled()) {
				break;
			} else {
				index++;
			}
		}
		return index;
	}

	/**
	 * Returns the count of leading non-JavaScript resources, and the list size when there is no
	 * JavaScript entry.
	 */
	private int getJavaScriptResourcesIndex(List<Resource> resources) {
		int index = 0;
		for (Resource resource : resources) {
			if (resource.getIsTypeJavascript()) {
				break;
			} else {
				index++;
			}
		}
		return index;
	}
	
	private boolean propagateLoginConfig(SiteLogin login) {
		boolean isModified = false;
		SiteLogin oldBaseLogin = mOldSite.getSiteLogin();
		SiteLogin newBaseLogin = mNewSite.getSiteLogin();
		// Works on a HashMap copy, so login's own config is replaced via setConfig only when
		// something changed.
		HashMap<String, String> configMap = new HashMap<String, String>(login.getConfig());

		isModified = propagateMap(oldBaseLogin.getConfig(), newBaseLogin.getConfig(), configMap);
		if (isModified) {
			login.setConfig(configMap);
		}
		return isModified;
	}

	private boolean propagateLoginAtrributes(SiteLogin login) {
		boolean isModified = false;
		List<String> oldAttributes = mOldSite.getSiteLogin().getAttributes();
		List<String> newAttributes = mNewSite.getSiteLogin().getAttributes();
		List<String> attributes = login.getAttributes();
		// A copy is edited and always set back on login, even when propagateChanges reports no
		// change.
		attributes = new ArrayList<String>(attributes);
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("LoginAtrributes---");
		}
		ListPropagator<String> propagator = new ListPropagatorImpl<String>(); 
		isModified = propagator.propagateChanges(oldAttributes, newAttributes, attributes);
		
		login.setAttributes(attributes);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("---LoginAtrributes");
		}

		return isModified;
	}


	/**
	 * For each key in mapNew, the new value is taken when the locale still holds the old value,
	 * and keys found in neither old nor locale are added. Keys the locale removed or added on its
	 * own are left alone, and keys dropped from new are removed from the locale. Example: old
	 * {a=1}, new {a=2,b=3}, locale {a=5} gives {a=5,b=3}.
	 */
	private boolean propagateMap(Map<String, String> mapOld, Map<String, String> mapNew, Map<String, String> map) {

		boolean isMapModified = false;
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Before propagation");
			mLogger.debug("mapOld:" + mapOld);
			mLogger.debug("mapNew:" + mapNew);
			mLogger.debug("map:" + map);
		}
		if (!mapOld.equals(mapNew)) {
			Iterator it = mapNew.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				String key = entry.getKey();

				if (mapOld.containsKey(key) && map.containsKey(key)) {
					String oldValue = mapOld.get(key);
					String localeValue = map.get(key);
					// The flag is set even when the new value equals the old one, so it can be
					// true with no value actually changed.
					if (oldValue.equals(localeValue)) {
						map.put(key, entry.getValue());
						isMapModified = true;
					} 
				} else if ((!mapOld.containsKey(key)) && (!map.containsKey(key))) {
					map.put(key, entry.getValue());
					isMapModified = true;
				}
			}

			// This removal ignores overrides: a key gone from mapNew is removed from map even when
			// the locale changed its value.
			it = mapOld.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				String key = entry.getKey();

				if (!mapNew.containsKey(key) && map.containsKey(key)) {
					map.remove(key);
					isMapModified = true;
				} 
			}
		}
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("After propagation");
			mLogger.debug("map:" + map);
		}
		return isMapModified;
	}

}
