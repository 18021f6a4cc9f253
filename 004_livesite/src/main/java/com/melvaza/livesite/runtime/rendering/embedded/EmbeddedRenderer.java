package com.melvaza.livesite.runtime.rendering.embedded;

import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.runtime.rendering.embedded.impl.EmbeddedRequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EmbeddedRenderer - Component responsible for rendering a site/pageName in an
 * embeddable mode. i.e. it will return the html and headers of the rendered
 * pageName rather than the entire output of a rendered pageName (via the
 * RenderingOutput object).
 * 
 * In the case of embedded, the site_name and pageName are given seperately and
 * rendered (via this component) directly. It can not support some of the normal
 * liveSite functionality, such as exclude or forward.
 * 
 * Notes:
 * - The expected usage is that the Rendering database and site meta database have
 * been initialized and setup.
 * 
 * - and the user has access control rights for the
 * site, etc for whatever endUserContext is being used.
 * 
 * 
 */
public class EmbeddedRenderer{
	
	/**
	 * Kept from construction and reused for every render call, so one instance serves a single
	 * request/response pair.
	 */
	protected HttpServletRequest	mRequest;
	protected HttpServletResponse	mResponse;
	protected RenderingConfig	mConfig;
	
	/**
	 * Constructor used by clients of embedded rendering.
	 * 
	 * 
	 * @param request
	 * @param response
	 * @param renderingConfigBeanId
	 *            the spring beanId of the RenderingConfig to use.
	 * @throws IllegalArgumentException
	 */
	public EmbeddedRenderer ( HttpServletRequest request,
								HttpServletResponse response, String renderingConfigBeanId) 
		throws IllegalArgumentException {
		
		mRequest = request;
		mResponse = response;
		// An unknown bean id yields null here, which becomes an IllegalArgumentException below
		// instead of a failure later in render.
		mConfig = RenderingConfig.getInstance ( renderingConfigBeanId );
		
		if ( mConfig == null ) {
			throw new IllegalArgumentException ( "Unknown renderingConfigBeanId: " +
					renderingConfigBeanId);
		}
	}
	
	/**
	 * render - runs the rendering process and returns a RenderingOutput object
	 * that provides access to the output.
	 * 
	 * Note:
	 *  The output is still within a HttpServletResponse and might include
	 * portions (or header/footers) of the HTTP document (e.g. the HTML <BODY>
	 * tag), and even stuff like cookie data.
	 * 
	 * @param siteName the site to render
	 * @param pageName @NotNull @NoEmpty the pageName to render
	 * @return the output.
	 */
	public RenderingOutput render ( String siteName, String pageName)
		throws RenderingException {
		
		try {
			// The configured request context must be an EmbeddedRequestContext; any other type
			// fails this cast and surfaces as a 500 RenderingException.
			EmbeddedRequestContext context = (EmbeddedRequestContext) mConfig.getRequestContext ( mRequest, mResponse); 
			
			// The context starts with an empty placeholder site, so only its name is set here;
			// EmbeddedDataMapping.setSite later resolves the real site from that name.
			context.getSite().setName(siteName);
			context.setPageName (pageName );
			
			// run it!
			mConfig.getRenderingManager().render ( context );
			
			// extract the output. 
			return context.getOutput();
			
		} catch ( RenderingException e ) {
			// Rethrown unchanged so its own status code, such as 404 for a missing page or 490 for
			// a missing site, reaches the caller.
			throw e;
		} catch ( Exception e ) {
			throw new RenderingException ( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Error rendering site, page: " + siteName + ", " +
					pageName, e );
		}
	}
}
