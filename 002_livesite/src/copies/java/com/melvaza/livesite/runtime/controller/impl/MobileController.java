package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.Http302ForwardAction;
import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;
import com.melvaza.livesite.common.web.forward.target.ServerRelativeTarget;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An example of how to dispatch to different mobile content pages.
 * <p>
 * 
 * This controller looks at the user agent header and determines the url to redirect to based on the page-name. The default implementation assumes
 * that mobile content is under the mobile folder at the same level as the regular content.
 * 
 * For example, if the business website is configured under <b>/My Website</b> and the default configuration is used, the mobile content for pages
 * stored in <b>/My Website/News</b> should be stored under <b>/My Website/mobile/News</b>.
 * <p>
 * 
 */
public class MobileController {
    /**
     * The subdirectory where the dispatched to content lives (by default)
     */
    public static final String MOBILE_PAGE_ROOT_DIR_DEFAULT = "mobile/";
    /**
     * The site property that the subdirectory where the dispatched to content lives
     */
    public static final String MOBILE_PAGE_ROOT_DIR_KEY = "mobile.page.root.dir";
    /**
     * The property key of any additonal agent string to check (mobile is hard coded). multiple strings can be separated by commas
     */
    public static final String MOBILE_AGENT_FILTER_KEY = "mobile.agent.filter";
    /**
     * The agent filter that is always checked, prepended to any additional agent strings
     */
    public static final String MOBILE_AGENT_FILTER_DEFAULT = "mobile,";
    /** Logger */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Determines if the user agent conains one of the mobile agent strings and if so dispatches to the specified file.
     * 
     * @param context
     *            The request context
     * @return The forward action or null
     */
    public ForwardAction dispatchToMobilePage(RequestContext context) {
        String uaHeader = context.getRequest().getHeader("User-Agent");
        if (StringUtils.isNotBlank(uaHeader)) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("user agent " + uaHeader);
            }

            String[] mobileFilter = StringUtils.split(MOBILE_AGENT_FILTER_DEFAULT + context.getParameterString(MOBILE_AGENT_FILTER_KEY, ""), ",");
            String root = context.getParameterString(MOBILE_PAGE_ROOT_DIR_KEY, MOBILE_PAGE_ROOT_DIR_DEFAULT);

            for (int cnt = 0; cnt < mobileFilter.length; cnt++) {
                if (uaHeader.toLowerCase().indexOf(mobileFilter[cnt].toLowerCase()) != -1) {
                    // send redir
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("user agent contains " + mobileFilter[cnt]);
                    }

                    // the external url
                    String link = context.getPageLink(root + context.getPageName());

                    return new Http302ForwardAction(new FullUrlTarget(context.getRequest(), new ServerRelativeTarget(link)));
                }
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("non mobile user agent " + uaHeader);
            }

        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("user agent not set defaulting to standard page");
            }
        }

        return null;
    }
}
