/*
 * Caches base EU forms by vPath. Unlike a plain memo, each call first asks the business component
 * whether the form still exists or has moved. If neither holds, it drops any cached entry and
 * returns null, so a form deleted after caching is never served. Otherwise a cached value is
 * returned. On a miss it is loaded from the original path or, if moved, from the path the business
 * component reports. It is then stored under the requested vPath.
 */
package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.page.BaseEUForm;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseEUFormCache {

    protected final Map<String, BaseEUForm> mCache = new HashMap<String, BaseEUForm>();

    protected final BusinessComponent mBizEUForm;

    protected final Log mLogger = LogFactory.getLog(getClass());

    public BaseEUFormCache(final LiveSiteContextService liveSiteContext) {
        mBizEUForm = new BusinessComponent(liveSiteContext);
    }

    public BaseEUForm getBaseEUForm(final String vPath) throws BusinessException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("key:  " + vPath);
        }

        // This check runs on every call, cache hits included. For example, a form that was cached
        // and then deleted is evicted here and null is returned.
        if (!mBizEUForm.euFormExists(vPath) && !mBizEUForm.euFormMoved(vPath)) {
            if (mCache.containsKey(vPath)) {
                mCache.remove(vPath);
            }

            return null;
        }

        BaseEUForm form = mCache.get(vPath);

        // A cached null still counts as a hit, because containsKey tells it from an absent key.
        if (form == null && !mCache.containsKey(vPath)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Cache miss.");
            }

            if (mBizEUForm.euFormExists(vPath)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Found; loading.");
                }

                form = mBizEUForm.getBaseEUForm(vPath, -1L);
            } else if (mBizEUForm.euFormMoved(vPath)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Moved; loading.");
                }

                final String newVPath = mBizEUForm.getMovedEUFormVPath(vPath);
                form = mBizEUForm.getBaseEUForm(newVPath, -1L);
            }

            // Stored under the requested vPath, so moved forms are found later by their old path.
            mCache.put(vPath, form);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("value:  " + (form != null ? form.getBaseEUFormVpath() : null));
        }
        return form;
    }

}
