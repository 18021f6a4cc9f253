/*
 * Caches base modules by vPath. Each call first asks the business component whether the module
 * still exists or has moved. If neither holds, it drops any cached entry and returns null, so a
 * deleted module is never served from the cache. Otherwise a cached value is returned. On a miss
 * the module is loaded from the original path or, when moved, from the path the business component
 * reports. It is then stored under the requested vPath.
 */
package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.page.BaseModule;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseModuleCache {

    protected final Map<String, BaseModule> mCache = new HashMap<String, BaseModule>();

    protected final BusinessComponent mBizModule;

    protected final Log mLogger = LogFactory.getLog(getClass());

    public BaseModuleCache(final LiveSiteContextService liveSiteContext) {
        mBizModule = new BusinessComponent(liveSiteContext);
    }

    public BaseModule getBaseModule(final String vPath) throws BusinessException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("key:  " + vPath);
        }

        // This runs before the cache is read, so every call costs existence queries even on a hit.
        if (!mBizModule.moduleExists(vPath) && !mBizModule.moduleMoved(vPath)) {
            if (mCache.containsKey(vPath)) {
                mCache.remove(vPath);
            }

            return null;
        }

        BaseModule form = mCache.get(vPath);

        // The containsKey test lets a cached null count as a hit instead of triggering a reload.
        if (form == null && !mCache.containsKey(vPath)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Cache miss.");
            }

            if (mBizModule.moduleExists(vPath)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Found; loading.");
                }

                form = mBizModule.getBaseModule(vPath, -1L);
            } else if (mBizModule.moduleMoved(vPath)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Moved; loading.");
                }

                final String newVPath = mBizModule.getMovedModuleVPath(vPath);
                form = mBizModule.getBaseModule(newVPath, -1L);
            }

            // Keyed by the requested vPath, not newVPath, so later calls with the old path hit.
            mCache.put(vPath, form);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("value:  " + (form != null ? form.getBaseModuleVpath() : null));
        }
        return form;
    }

}
