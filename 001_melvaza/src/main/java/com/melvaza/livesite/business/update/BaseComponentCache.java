/*
 * Memoizes base component lookups by vPath for the life of one cache instance, loading them
 * through a business component built from the live-site context. On a miss it loads from the path
 * if the component exists there, or from the new path if it has moved. It stores the result, null
 * included, under the requested vPath, so a later call for that key skips the lookup.
 */
package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseComponentCache {

    protected final Map mCache = new HashMap();

    protected final BusinessComponent mBizComponent;

    protected final Log mLogger = LogFactory.getLog(getClass());

    public BaseComponentCache(LiveSiteContextService liveSiteContext) {
        mBizComponent = new BusinessComponent(liveSiteContext);
    }

    public BaseComponent getBaseComponent(String vPath) throws BusinessException {
        mLogger.debug("key:  " + vPath);
        BaseComponent component = (BaseComponent) mCache.get(vPath);
        // The containsKey test tells a cached null from an unseen key: a first call for a missing
        // path stores null, and a second call returns that null without querying again.
        if (component == null && !mCache.containsKey(vPath)) {
            mLogger.debug("Cache miss.");

            if (mBizComponent.componentExists(vPath)) {
                mLogger.debug("Found; loading.");
                component = mBizComponent.getBaseComponentFromPage(vPath);
            }
            else if (mBizComponent.componentMoved(vPath)) {
                mLogger.debug("Moved; loading.");
                final String newVPath = mBizComponent.getMovedComponentVPath(vPath);
                component = mBizComponent.getBaseComponent(newVPath);
            }

            // The key is the requested vPath, not newVPath, so lookups by the old path hit the
            // cache.
            mCache.put(vPath, component);
        }
        mLogger.debug("value:  " + (component != null ? component.getVPath() : null));
        return component;
    }

}
