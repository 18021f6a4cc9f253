/*
 * Redirect action built from a request context and a URL string. The string is wrapped first in a
 * TokenizedTarget, then in a FullUrlTarget, before the inherited redirect uses it.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;
import com.melvaza.livesite.common.web.forward.target.TokenizedTarget;
import com.melvaza.livesite.runtime.RequestContext;

public class Http302LocationRedirectForwardAction extends Http302ForwardAction {
		
	public Http302LocationRedirectForwardAction(
			RequestContext context,			
			String url) {
		super(new FullUrlTarget(new TokenizedTarget(context, url)));
	}
}
