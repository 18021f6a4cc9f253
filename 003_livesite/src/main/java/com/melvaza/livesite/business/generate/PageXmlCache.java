/*
 * Caches page XML text by vpath for the life of one instance, with no eviction. getPageXml returns
 * a stored value when the key is present. Otherwise it reads the file through the CSClient taken
 * from the LiveSiteContext at construction, rejects pages flagged with component collisions, and
 * stores what it read.
 */
package com.melvaza.livesite.business.generate;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageXmlCache
{
    protected final Map mCache = new HashMap();
    protected final CSClient mCSClient;
    protected final Log mLogger = LogFactory.getLog(getClass());

    public PageXmlCache(LiveSiteContext liveSiteContext)
    {
        mCSClient = liveSiteContext.getCSClient();
    }

    public String getPageXml(String vPath) throws BusinessException
    {
        mLogger.debug("key:  " + vPath);
        String xml = (String)mCache.get(vPath);
        // Checking containsKey as well means a stored null still counts as a hit and is not read
        // again. Every failure throws before put, so a failed vpath is tried again on the next
        // call.
        if (xml == null && !mCache.containsKey(vPath))
        {
            mLogger.debug("Cache miss.");
            try
            {
                CSSimpleFile xmlFile = (CSSimpleFile)mCSClient.getFile(new CSVPath(vPath));
                if (xmlFile == null)
                {
                    throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load page xml: " + vPath);
                }

                // The PageCollisions extended attribute is compared to "true" ignoring case; such
                // pages throw PAGE_COLLISIONS and are never cached.
                if ("true".equalsIgnoreCase(NodeHelper.getStringEA(xmlFile, "TeamSite/LiveSite/PageCollisions")))
                {
                    throw new BusinessException(BusinessErrors.PAGE_COLLISIONS, "Page cannot be rendered due to component collisions\n" + vPath);
                }
                mLogger.debug("Found; loading.");
                xml = NodeHelper.readFileData(xmlFile);
            }
            catch (CSException e)
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load page xml: " + vPath, e);
            }

            mCache.put(vPath, xml);
        }
        mLogger.debug("value:  " + xml);
        return xml;
    }
}
