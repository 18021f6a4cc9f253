/*
 * Renders a page into an in-memory output instead of the servlet chain. Every request is treated
 * as a page: exclude and forward throw UnsupportedOperationException, and page name lookup is
 * skipped. doOutputPage writes through the EmbeddedRequestContext's output writer. postRender then
 * splits that text into sections and records the page, site and metadata before calling the base
 * class. Rendering exceptions are logged and rethrown, so the caller sees them.
 */
package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.runtime.rendering.RenderingManager;

import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmbeddedRenderingManager extends RenderingManager {

	@Override
	public BaseRequestContext getRequestContext(HttpServletRequest request,
			HttpServletResponse response, RenderingConfig renderingConfig) {
		// By the servlet API, setting an attribute to null removes it. This is done before the
		// base class builds the request context.
		request.setAttribute("runtime.RequestContext", null);
		return super.getRequestContext(request, response, renderingConfig);
	}

	@Override
	protected boolean isExcludeGoal(BaseRequestContext context) {
		// These three checks are fixed so that every request follows the page path.
		return false;
	}

	@Override
	protected boolean isAjaxGoal(BaseRequestContext context) {
		return false;
	}

	@Override
	protected boolean isPageGoal(BaseRequestContext context) {
		return true;
	}

	/**
	 * Excluding is impossible.
	 * 
	 * @param context
	 */
	@Override
	protected void doExclude(BaseRequestContext context) {
		throw new UnsupportedOperationException(
				"Embedded rendering should never exclude.");
	}

	/**
	 * Forwarding is impossible.
	 * 
	 * @param context
	 */
	@Override
	public void doForward(BaseRequestContext context) {
		throw new UnsupportedOperationException(
				"Embedded rendering should never forward.");
	}

	/**
	 * Page name lookup is not used for embedded rendering.
	 * 
	 * @param context
	 */
	@Override
	protected void doSetupPageName(BaseRequestContext context) {
		// ignore
	}

	@Override
	protected void doSetupPage(BaseRequestContext context) {
		try {
			// The page is loaded before its layout and metadata are read. Unlike the runtime
			// manager, no page title override is applied.
			context.getRenderingConfig().getDataMapping().setPage(context);

			context.setPageLayoutConfig(context.getPage()
					.getPageLayoutConfigInfo());
			// Setup title, description, keywords
			doSetupMetadata(context);
		} catch (FileNotFoundException e) {
			throw new RenderingException(404, "Missing page", e);
		}
	}

	@Override
	protected void doOutputPage(BaseRequestContext context) {
		// The context must be an EmbeddedRequestContext. Output goes to that context's in-memory
		// buffer, not to the response.
		context.getPage().transformAndOutput(context,
				((EmbeddedRequestContext) context).getOutput().getWriter());
	}

	@Override
	protected void doSetupSite(BaseRequestContext context) {
		try {
			// Parse request parameters into parameters map
			context.getParameters().parseHttpServetRequest(
					context.getRequest());
			// This uses the same order as the runtime setup: parameters, then file DAL, then site,
			// then the site config looked up by the site's path.
			context.setFileDal(getFileDal(context));

			// Update site properties
			context.getRenderingConfig().getDataMapping().setSite(context);

			context.setSiteConfig(context.getApplicationConfig()
					.getSiteConfig(context.getSite().getPath()));

		} catch (FileNotFoundException e) {
			// Status 490 marks a missing or invalid site.
			throw new RenderingException(490, "Missing site", e);
		}
	}

	@Override
	public void postRender(BaseRequestContext context) throws Exception {
		EmbeddedRequestContext embeddedContext = (EmbeddedRequestContext) context;

		EmbeddedRenderingOutput output = embeddedContext.getOutput();

		// parse() reads the full text once and caches it, so all page output must already be
		// written. For example, "<!--ls:begin[head]-->X<!--ls:end[head]-->" yields a section
		// "head" with the text "X".
		output.parse();

		// save off the page name and site name
		output.setPageName(embeddedContext.getPageName());
		output.setSiteName(embeddedContext.getSite().getName());

		// save off any metadata
		output.setPageMetadata(embeddedContext.getPageScopeData());

		// The base class postRender runs only after the output has been parsed and labelled.
		super.postRender(embeddedContext);
	}

	@Override
	protected void handleException(BaseRequestContext context,
			RenderingException e) {
		// The exception is rethrown unchanged, so the embedding caller receives its status code,
		// such as 404 for a missing page.
		mLogger.error("handleException:  handleException(RenderingException)", e);
		// re-throw a rendering exception
		throw e;
	}
}
