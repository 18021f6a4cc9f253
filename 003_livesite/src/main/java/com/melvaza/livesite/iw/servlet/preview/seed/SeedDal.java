/*
 * Creates preview "seeds", writes each one to a working directory, and returns the preview URL
 * that SeedParser later splits apart. Every seed method follows the same order: createSeed fills
 * session, user, vpath, site, mode, referer and request parameters; a mode-specific setter runs;
 * write stores the seed; then getUrl builds the link. The seed is written before the URL is
 * returned, so the file can be found when that URL is requested. Seeds are stored per client
 * session as "<id>.seed", and read loads them back using the session and seed id parsed from the
 * URL. Preview servers are looked up by application type, and both URL building and parameter
 * copying throw when none is configured.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.preview.PreviewServer;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.serverutils100.IWConfig;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.vpreview.BlobulationContext;
import com.melvaza.ui.vpreview.InjectionConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SeedDal {
	/**
	 * These suffixes are shared with SeedParser. ".seed" names the stored file and ends ordinary
	 * preview URLs, and ".gen" ends HTML-generation URLs.
	 */
	public static final String SEED_SUFFIX = ".seed";
	public static final String GEN_SUFFIX = ".gen";
	public static final String COMPONENT_SUFFIX = ".component";
	public static final String COMPONENT_ID_MARKER = "_compid_";
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * Spring bean name used by getInstance.
	 */
	protected static final String BEAN_KEY = "teamsite.preview.SeedDal";
	
	/**
	 * Keyed by ApplicationType.toString(). The setter replaces the whole map.
	 */
	protected Map<String,PreviewServer> mPreviewServers = new ConcurrentHashMap<String, PreviewServer>();
	protected PreviewServer mDefaultPreviewServer;
	
	/**
	 * Fetched from the Spring application context rather than constructed, so the preview server
	 * map is the configured one.
	 */
	public static SeedDal getInstance() {
		return (SeedDal)WebApplicationContextUtils.getBean(BEAN_KEY);
	}

	public String seed(ContextSet contextSet, Site site, String vpath, PreviewModes mode) {
		
		Seed seed = createSeed(contextSet, site, vpath, mode);

        write(seed);
		
		return getUrl(seed, false);
	}
	
	public String seed(LiveSiteContext lsContext, Site site, String vpath, PreviewModes mode, boolean prependHost) {
		
		Seed seed = createSeed(lsContext, site, vpath, mode);

        write(seed);
		
		return getUrl(seed, prependHost);
	}

	/**
	 * Palette modes make getUrl end with "/" instead of a suffix, so component names such as
	 * "hdr.component" can be appended and matched by SeedParser's palette pattern.
	 */
	public String seedPageEditPalette(ContextSet contextSet, Site site, String vpath) {
		
		Seed seed = createSeed(contextSet, site, vpath, PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE);

        write(seed);
		
		return getUrl(seed, false);
	}
	
	public String seedComponentPalette(ContextSet contextSet, Site site, String vpath) {
		
		Seed seed = createSeed(contextSet, site, vpath, PreviewModes.COMPONENT_EDIT);

        write(seed);
		
		return getUrl(seed, false);
	}

	/**
	 * The component id is stored in the seed only; unlike the LiveSiteContext variant, the
	 * returned URL is not extended.
	 */
	public String seedPageComponentPreview(ContextSet contextSet, Site site, String vpath, String componentId) {
		
        Seed seed = createSeed(contextSet, site, vpath, PreviewModes.PAGE_COMPONENT);
        seed.setComponentId(componentId);

        write(seed);
		
		return getUrl(seed, false);
	}
	
	public String seedPageComponentPreview(LiveSiteContext lsContext, Site site, String vpath, String componentId) {
		
        Seed seed = createSeed(lsContext, site, vpath, PreviewModes.PAGE_COMPONENT);
        seed.setComponentId(componentId);

        write(seed);
        
        String url = getUrl(seed, false);
        
		// For a URL "/ctx/abc/s42.seed" and component "comp7", this returns
		// "/ctx/abc/s42.seed/comp7.component".
		return url + "/" + componentId + COMPONENT_SUFFIX;
	}
	
	public String seedPageTemplatePreview(ContextSet contextSet, Site site, String vpath, String template) {
		
        Seed seed = createSeed(contextSet, site, vpath, PreviewModes.PAGE_TEMPLATE);
        seed.setTemplate(template);

        write(seed);
		
		return getUrl(seed, false);
	}

	public String seedKaleidoscope(ContextSet contextSet, Site site, String vpath, Segment segment, OptimostContext optimostContext) {
		
		Seed seed = createSeed(contextSet, site, vpath, PreviewModes.KALEIDOSCOPE);
		seed.getSegments().add(segment);
		seed.setOptimostContext(optimostContext);
		// Runs after createSeed, so "none" overrides any injection mode copied from a
		// BlobulationContext.
		seed.setInjectionMode("none");

        write(seed);
		
		return getUrl(seed, false);
	}
	
	public String seedGenerateOptimostHtml(ContextSet contextSet, Site site, PageGeneration pageGeneration, Map<String,String[]> paramters, Segment segment, OptimostContext optimostContext) {
		
        // In HTML_GENERATION mode, createSeed copies no request parameters, so the map passed in
        // becomes the seed's parameters. getUrl then returns an absolute URL ending in ".gen".
        Seed seed = createSeed(contextSet, site, pageGeneration.getSourceVpath(), PreviewModes.HTML_GENERATION);
        seed.setPageGeneration(pageGeneration);
        seed.setRequestParameterMap(paramters);
		seed.getSegments().add(segment);
		seed.setOptimostContext(optimostContext);
		seed.setInjectionMode("none");

        write(seed);
		
		return getUrl(seed, true);
	}
	
    public String seedGenerateHtml(ContextSet contextSet, Site site, PageGeneration pageGeneration, Map<String,String[]> paramters ) {
		
        Seed seed = createSeed(contextSet, site, pageGeneration.getSourceVpath(), PreviewModes.HTML_GENERATION);
        seed.setPageGeneration(pageGeneration);
        seed.setRequestParameterMap(paramters);

        write(seed);
		
		return getUrl(seed, true);
	}
    
	public String seed(ContextSet contextSet, Site site, String vpath, Segment segment, PreviewModes mode) {
		
		Seed seed = createSeed(contextSet, site, vpath, mode);
		seed.getSegments().add(segment);

        write(seed);
		
		return getUrl(seed, false);
	}

	/**
	 * Reads the CS client session and user from the LiveSiteContext bound to this context set, and
	 * the referer through a header-exposing wrapper around its scope.
	 */
	protected Seed createSeed(ContextSet contextSet, Site site, String vpath, PreviewModes mode) {
		LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		Seed seed = new Seed();
		seed.setCSClientSession(lsContext.getCSClient().getContext().getSessionString());
		seed.setCSUserName(lsContext.getCSClient().getCurrentUser().getName());
		seed.setVPath(vpath);
		seed.setSite(site);
		seed.setMode(mode);
		HeaderExposedScopeAccessRequestWrapper wrapper = new HeaderExposedScopeAccessRequestWrapper(lsContext.getScope());
		seed.setRefererUrl(wrapper.getRefer());
        BlobulationContext blobContext = (BlobulationContext)contextSet.findContext(BlobulationContext.class);
        // The injection mode is copied only when a BlobulationContext is present and has a
        // non-null mode; otherwise the seed keeps its own default.
        InjectionConfig.Mode injectionMode = blobContext != null ? blobContext.getInjectionMode() : null;
		if (injectionMode != null) {
	        seed.setInjectionMode(injectionMode.getId());
		}
		addRequestParameters(seed, contextSet);
		
		return seed;
	}
	
	/**
	 * Takes the referer straight from the HTTP "referer" header. Unlike the ContextSet variant, it
	 * does not set an injection mode.
	 */
	protected Seed createSeed(LiveSiteContext lsContext, Site site, String vpath, PreviewModes mode) {
		Seed seed = new Seed();
		seed.setCSClientSession(lsContext.getCSClient().getContext().getSessionString());
		seed.setCSUserName(lsContext.getCSClient().getCurrentUser().getName());
		seed.setVPath(vpath);
		seed.setSite(site);
		seed.setMode(mode);
		seed.setRefererUrl(lsContext.getRequest().getHeader("referer"));
		addRequestParameters(seed, lsContext);
		
		return seed;
	}
	
	@SuppressWarnings("deprecation")
	protected void addRequestParameters(Seed seed, ContextSet contextSet) {
		// Generation seeds get their parameters explicitly from the caller, so copying is skipped.
		if (seed.getMode() != PreviewModes.HTML_GENERATION) {
			// if there is an existing preview-parameter-prefix then we also need to filter those.
			PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
			if (previewServer != null) {
				String prefix = previewServer.getPreviewParameterPrefix();
				// An empty prefix is treated as null, meaning no prefix filter.
				if (prefix != null && "".equals(prefix))  prefix = null;
				if (mLogger.isDebugEnabled())
					mLogger.debug("addRequestParameters: using preview parameter prefix: " + prefix);
				// The context set must be a ContextSetPrivate; any other implementation causes a
				// ClassCastException.
				Context.RequestScope requestScope = ((ContextSetPrivate)contextSet).getScopeAccess().getRequestScope();
				String names[] = requestScope.getParameterNames(prefix);
				for (String name : names) {
					String values[] = requestScope.getParameterValues(prefix, name);
					// Parameters with no values are not added to the seed.
					if (values.length > 0) {
						if (mLogger.isDebugEnabled())
							mLogger.debug("addRequestParameters: adding request parameter to preview seed: " + name + ", values: " + Arrays.asList(values).toString());            		
						seed.addRequestParameter(name, values);
					}
				}
			} else {
                throw new RuntimeException("No preview server found for application type: " + seed.getSite().getApplicationType());
			}
		}
	}
	
	protected void addRequestParameters(Seed seed, LiveSiteContext lsContext) {
		if (seed.getMode() != PreviewModes.HTML_GENERATION) {
			// if there is an existing preview-parameter-prefix then we also need to filter those.
			PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
			if (previewServer != null) {
				String prefix = previewServer.getPreviewParameterPrefix();
				if (prefix != null && "".equals(prefix))  prefix = null;
				if (mLogger.isDebugEnabled())
					mLogger.debug("addRequestParameters: using preview parameter prefix: " + prefix);
				Enumeration<String> names = lsContext.getRequest().getParameterNames();
				while(names.hasMoreElements()) {
					String name = names.nextElement();
					// With prefix "pv_", "pv_lang" is copied under its full name and "lang" is
					// skipped. With a null prefix, every parameter is copied.
					if (prefix == null || name.startsWith(prefix)) {
						String values[] = lsContext.getRequest().getParameterValues(name);
						if (values.length > 0) {
							if (mLogger.isDebugEnabled())
								mLogger.debug("addRequestParameters: adding request parameter to preview seed: " + name + ", values: " + Arrays.asList(values).toString());            		
							seed.addRequestParameter(name, values);
						}
					}
				}
			} else {
                throw new RuntimeException("No preview server found for application type: " + seed.getSite().getApplicationType());
			}
		}
	}
	
	
	/**
	 * With context path "/preview", session "abc", id "s42" and a non-palette, non-generation
	 * mode, the result is "/preview/abc/s42.seed". With context path "/" it becomes
	 * "/abc/s42.seed".
	 */
	public String getUrl(Seed seed, boolean prependHost) {
		StringBuffer urlBuffer = null;
		PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
		if (previewServer != null) {
			urlBuffer = new StringBuffer();
			if (prependHost) {
				urlBuffer.append(getPreviewHostUrl());
			}

			// Skipping the separator when the context path is "/" avoids a double slash.
			urlBuffer.append(previewServer.getContextPath()).
				append("/".equals(previewServer.getContextPath()) ? "" : "/").
				append(seed.getCSClientSession()).
				append("/").
				append(seed.getId());
			// The ending picks the parser branch: "/" for palette URLs with a component appended,
			// ".gen" for the gen pattern, and ".seed" for the catch-all.
			if (seed.getMode() == PreviewModes.COMPONENT_EDIT || seed.getMode() == PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE) {
				urlBuffer.append("/");
			} else if (seed.getMode() == PreviewModes.HTML_GENERATION) {
				urlBuffer.append(GEN_SUFFIX);
			} else {
				urlBuffer.append(SEED_SUFFIX);
			}
		} else {
            throw new RuntimeException("No preview server found for application type: " + seed.getSite().getApplicationType());
		}
		return urlBuffer.toString();
	}
	
	public Seed read(SeedParser sp) {
		try {
			// The file name is rebuilt the same way write builds it, from the parsed session and
			// seed id plus ".seed".
			Seed s = (Seed)WorkingDirectory.getInstance().readObject(sp.getSessionId(), sp.getSeedId() + SeedDal.SEED_SUFFIX);
			// For ajax URLs, the component id taken from the URL replaces the one stored in the
			// seed file.
			if (sp.isAjaxRequest()) {
				s.setComponentId(sp.getComponentId());
			}
			return s;
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read seed file: [" + sp + "]", e);
		}
	}
	
	public void write(final Seed seed) {
		try {
			// Stored under the client session with name "<id>.seed", which is the name read looks
			// up.
			WorkingDirectory.getInstance().writeObject(seed.getCSClientSession(), seed.getId() + SEED_SUFFIX, seed);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write seed file: " + seed, e);
		}
	}

	/*
	 * Builds protocol://host:port from the iwwebd configuration section.
	 */
	protected String getPreviewHostUrl() {
		IWConfig config = IWConfig.getConfig();
	      
	    String protocol = config.getString( "iwwebd", "default_protocol" );
	    String host = config.getString( "iwwebd", "host" );
	    // The port key comes from the protocol: "https" reads "https_port".
	    String port = config.getString( "iwwebd", protocol + "_port" );
	    
	    if (StringUtils.isEmpty(host)) {
	    	throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "host not set");
	    }
	    if (StringUtils.isEmpty(host)) {
	    	throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "host not set");
	    }
	    if (StringUtils.isEmpty(host)) {
	    	throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "host not set");
	    }
	    
	    return protocol + "://" + host + ":" + port;
	}	

	public Map<String,PreviewServer> getPreviewServers() {
		return mPreviewServers;
	}

	public void setPreviewServers(Map<String,PreviewServer> previewServers) {
		mPreviewServers = previewServers;
	}

	public PreviewServer getPreviewServer(ApplicationType applicationType) {
		// Looked up by the type's string form, so a null application type throws
		// NullPointerException. An unmapped type returns null, which callers turn into a
		// RuntimeException.
		return mPreviewServers.get(applicationType.toString());
	}

	public PreviewServer getDefaultPreviewServer() {
		return mDefaultPreviewServer;
	}

	public void setDefaultPreviewServer(PreviewServer previewServer) {
		this.mDefaultPreviewServer = previewServer;
	}

}
