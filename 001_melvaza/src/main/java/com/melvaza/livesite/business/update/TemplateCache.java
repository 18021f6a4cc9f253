/*
 * Caches page templates per site, keyed by the site name combined with the template vPath. On a
 * miss it chooses a branch by whether the vPath lies inside a site. Site templates are checked and
 * staged against siteVPath, and other templates are handled with the global template checks. Each
 * branch loads from the staging path when the template exists, or from the path reported for a
 * moved template. A null result is cached too.
 */
package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateCache {

    protected final Map mCache = new HashMap();

    protected final BusinessPage mBizPage;

    protected final Log mLogger = LogFactory.getLog(getClass());

    public TemplateCache(LiveSiteContextService liveSiteContext) {
        mBizPage = new BusinessPage(liveSiteContext);
    }

    public Page getTemplate(String vPath, String siteVPath) throws BusinessException {
        final VPathHelper vPathHelper = VPathHelper.getInstance();
        final String siteId = vPathHelper.getSiteName(siteVPath);
        // With a site name "alpha" and vPath "t/home.page", the key is "alpha_t/home.page", so the
        // same template path is cached separately for each site.
        final String templateKey = siteId + "_" + vPath;
        
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("key:  " + templateKey);
        }
        
        Page template = (Page) mCache.get(templateKey);
        if (template == null && !mCache.containsKey(templateKey)) {
            mLogger.debug("Cache miss.");

            // In-site paths go through the siteTemplate* methods with siteVPath. Other paths use
            // the site-independent template checks.
            if (vPathHelper.isInSite(vPath)) {
                if (mBizPage.siteTemplateExists(vPath, siteVPath)) {
                    mLogger.debug("Found; loading.");

                    // The vPath is converted to its site staging form before loading.
                    template = mBizPage.getTemplate(VPathHelper.getInstance().toSiteTemplateStaging(vPath, siteVPath),
                                                    siteVPath, -1L, true, null);
                } else if (mBizPage.siteTemplateMoved(vPath, siteVPath)) {
                    mLogger.debug("Moved; loading.");

                    final String newVPath = mBizPage.getMovedSiteTemplateVPath(vPath, siteVPath);
                    // A moved site template is loaded through the two-argument getTemplate
                    // overload, not the staging call used above.
                    template = mBizPage.getTemplate(newVPath, true);
                }
            } else {
                if (mBizPage.templateExists(vPath)) {
                    mLogger.debug("Found; loading.");

                    template = mBizPage.getTemplate(VPathHelper.getInstance().toTemplateStaging(vPath), siteVPath, -1L, true,
                                                    null);
                } else if (mBizPage.templateMoved(vPath)) {
                    mLogger.debug("Moved; loading.");

                    final String newVPath = mBizPage.getMovedTemplateVPath(vPath);
                    // The moved global template is loaded with the overload taking siteVPath.
                    template = mBizPage.getTemplate(newVPath, siteVPath);
                }
            }

            // Caching null means a missing template is not looked up again for this key.
            mCache.put(templateKey, template);
        }

        mLogger.debug("value:  " + (template != null ? template.getVPath() : null));
        return template;
    }

}
