package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.mobile.MobileProcessorUtility;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.runtime.rendering.RenderingManager;

import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EmbeddedRenderingManager - this is an extended version of RenderingManager
 * where the template/pag is the only part processed. no inlude, foward or
 * mobile, etc. Extends the "real" Rendering manager for the sake of the bulk of
 * the implementation, and removes the capability to do exclude(), forward() as
 * well as assuring that the page goal is the only one run, regardless of the
 * content of the url being requested.
 * 
 */
public class EmbeddedRenderingManager extends RenderingManager {
	
	/**
	 * Clears whatever context is stored under this request attribute before the parent builds one.
	 */
	public BaseRequestContext getRequestContext ( HttpServletRequest request, HttpServletResponse response, RenderingConfig config ) {
		// override to assure that the normal rather, than call include RM is used
		request.setAttribute ( "runtime.RequestContext", null);
		return super.getRequestContext ( request, response, config);
	}
	
	/**
	 * The page is named by the embedded renderer, not by the request's URL: the URL parser reads the
	 * embedded page's own path.
	 */
	public void preRender ( BaseRequestContext context ) {
		((RuntimeRequestContext) context).setUrlParser ( new URLParser ( "/sites/" + context.getSite().getName()
				+ "/" + context.getPageName() + ".page", context.getRequest().getServerName() ) );
	}

	/**
	 * Exclude and forward are never chosen, since isExcludeGoal and isForwardGoal return false;
	 * reaching either one is treated as an error.
	 */
	protected void doExclude(BaseRequestContext context) {
		throw new UnsupportedOperationException ( "Embedded rendering should never exclude.");
	}
	
	public void doForward ( BaseRequestContext context ) {
		throw new UnsupportedOperationException ( "Embedded rendering should never forward.");
	}
	
	protected void doSetupPage ( BaseRequestContext context ) {
		try {
			
			// set the page reference and data...
			context.getRenderingConfig().getDataMapping().setPage ( context );
			// Must follow setPage, which is what makes getPage return the page read here.
			context.setPageLayoutConfig ( context.getPage().getPageLayoutConfigInfo());
			doSetupMetadata(context);
			
		} catch ( FileNotFoundException e ) {
			// A missing page becomes a 404 RenderingException, which handleException rethrows to
			// the embedded caller.
			throw new RenderingException ( HttpServletResponse.SC_NOT_FOUND,
					"Missing page", e );
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.RenderingManager#doSetupPageName(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected void doSetupPageName ( BaseRequestContext context ) {
		// the page name is set directly on the context by the embedded renderer.
	}
	
	protected void doSetupSite ( BaseRequestContext context ) {
		try {

			// Order matters: parameters and the file DAL must be in place before setSite, and the
			// site config is looked up by the path of the site that setSite resolves.
			context.getParameters().parseHttpServetRequest(context.getRequest());
			context.setFileDal ( getFileDal ( context ) );
			context.getRenderingConfig().getDataMapping().setSite ( context );
			context.setSiteConfig ( context.getApplicationConfig()
					.getSiteConfig(context.getSite().getPath()));
		} catch ( FileNotFoundException e ) {
			// A missing or invalid site is reported with status 490, kept apart from the 404 used
			// for a missing page.
			throw new RenderingException ( RenderingException.ERROR_INVALID_SITE, "Missing site", e );
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isExcludeGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isExcludeGoal ( BaseRequestContext context )
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isForwardGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isForwardGoal ( BaseRequestContext context )
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isAjaxGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isAjaxGoal ( BaseRequestContext context )
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isAsyncGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isAsyncGoal ( BaseRequestContext context )
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isPageGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isPageGoal ( BaseRequestContext context )
	{
		// Always true, so the page goal runs whatever the requested URL contains.
		return true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#isMobilePageGoal(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	protected boolean isMobilePageGoal ( BaseRequestContext context )
	{
		boolean isMobilePageGoal = false;

		// Since isPageGoal is always true, this depends only on a resolved page, mobile processing
		// being available and runtime mode.
		if (isPageGoal(context) && (context.getPage() != null)
				&& MobileProcessorUtility.canProcessMobile()
				&& context.isRuntime()) {
			isMobilePageGoal = true;
		}

		return isMobilePageGoal;
	}
	
	
	protected void doOutputPage(BaseRequestContext context) {
		// Writes into the output's in-memory buffer instead of the servlet response, so nothing is
		// sent to the client here.
		context.getPage().transformAndOutput ( context,
				((EmbeddedRequestContext)context).getOutput().getWriter());
		
		
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RenderingManager#postRender(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	public void postRender(BaseRequestContext context) throws Exception {
		// parse the sections and (metadata) properties for the embedded
		// request context, and pass on to the normal processing.

		EmbeddedRequestContext embeddedContext = (EmbeddedRequestContext) context;
		EmbeddedRenderingOutput output = embeddedContext.getOutput();

		// Must run after the page is written, because parse fixes the full output on its first
		// read and later writes are not seen.
		output.parse();
		output.setPageName ( embeddedContext.getPageName());
		output.setSiteName ( embeddedContext.getSite().getName());
		output.setPageMetadata ( embeddedContext.getPageScopeData());
		
		super.postRender(embeddedContext);
		
	}
	
	

	
	
	
	protected void handleException ( BaseRequestContext context,
			RenderingException e ) {
		// log at the error level, and rethrow to the caller with no
		// output converted to HTML. This makes it easier for such errors
		// to be handled, and assures that no html error pages end up in
		// what should be embedded html.

		// the RenderingException.sendError is ignored.
		mLogger.error( "handleException:  handleException(RenderingException)", e );

		// No error page is written, so the exception reaches EmbeddedRenderer.render, which passes
		// a RenderingException through unchanged.
		throw e; // assume the embedded caller will handle this
		
	}
	
}
