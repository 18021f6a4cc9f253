/*
 * Forward target whose path is the given URL or target string expanded by the default page token
 * renderer for the request context.
 */
package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.page.PageTokenFactory;

public class TokenizedTarget
    extends BaseForwardTarget {

    public TokenizedTarget(RequestContext context, String url) {
        // The raw URL stored by the super call is replaced on the next line by the rendered text,
        // which toString then returns.
        super(url);
        mTarget = PageTokenFactory.renderUsingDefaultFactory(url, context);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Redirect URL expanded to: " + mTarget);
        }
    }

    public TokenizedTarget(RequestContext context, ForwardTarget target) {
        super(target);
        mTarget = PageTokenFactory.renderUsingDefaultFactory(target.toString(), context);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Redirect URL expanded to: " + mTarget);
        }
    }
}
