/*
 * Redirect action that accepts one of two inputs. A context and URL string are wrapped in a
 * TokenizedTarget and then in a DiscerningFullUrlTarget with the context's request. A java.net.URL
 * is wrapped directly in a FullUrlTarget.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.DiscerningFullUrlTarget;
import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;
import com.melvaza.livesite.common.web.forward.target.TokenizedTarget;
import com.melvaza.livesite.runtime.RequestContext;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * Class URLRedirectForwardAction
 *
 */
public class URLRedirectForwardAction extends Http302ForwardAction {
	
	public static final Pattern URL_PATTERN = Pattern.compile("^(http|ftp|https)\\:.*",Pattern.CASE_INSENSITIVE);
	
	public URLRedirectForwardAction( RequestContext context, String url ) {	
		super(new DiscerningFullUrlTarget(context.getRequest(),
				new TokenizedTarget(context, url)));
	}
	
	public URLRedirectForwardAction( URL url ) {
		super( new FullUrlTarget( url ) );
	}
}
