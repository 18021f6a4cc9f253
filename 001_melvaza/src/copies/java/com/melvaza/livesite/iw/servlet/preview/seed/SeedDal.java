/*
 * Creates, stores and finds preview seeds. Each seed method builds a Seed from either a UI context
 * set or a context service, sets the fields its mode needs, writes it under the session's folder
 * in the working directory as "<id>.seed", and returns a URL on the preview server for the site's
 * application type. read loads the same file back from a parsed request. Preview servers are kept
 * in a map keyed by the application type's string value. Except in HTML generation mode, seed
 * creation fails with a RuntimeException when that map has no entry for the site's application
 * type.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.WorkingDirectory;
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
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the data access layer: reading and writing seed files.
 *
 */
public class SeedDal 
{
  /**
   * Ending of every seed file and of most preview URLs.
   */
  public static final String SEED_SUFFIX = ".seed";
  /**
   * Ending used instead of the seed ending in HTML generation URLs only; the file written is still
   * named with the seed ending.
   */
  public static final String GEN_SUFFIX = ".gen";
  public static final String COMPONENT_SUFFIX = ".component";
  public static final String COMPONENT_ID_MARKER = "_compid_";
  
  
  protected final Log mLogger = LogFactory.getLog(this.getClass());
  protected static final String BEAN_KEY = "teamsite.preview.SeedDal";

  /**
   * Keys are ApplicationType string values, as built in getPreviewServer.
   */
  protected Map<String, PreviewServer> mPreviewServers = new ConcurrentHashMap<String, PreviewServer>();
  protected PreviewServer mDefaultPreviewServer;
  
  /**
   * The instance is the application-context bean registered under BEAN_KEY, so its preview servers
   * come from that bean's configuration.
   */
  public static SeedDal getInstance()
  {
    return (SeedDal) WebApplicationContextUtils.getBean(BEAN_KEY);
  }
   
  /**
   * Writes a seed file and returns its preview URL.
   * @param context ContextSet
   * @param site
   * @param vpath
   * @param mode
   */
  public String seed(ContextSet context, Site site, String vpath, PreviewModes mode)
  {
    // Every seed method follows the same order: create, set mode-specific fields, write, then
    // build the URL. Fields set after write are not stored in the file.
    Seed seed = createSeed(context, site, vpath, mode);
    write(seed);
    return getUrl(seed, false);
  }
  
  /**
   * With prependHost true, the URL starts with the configured protocol, host and port instead of
   * only the context path.
   */
  public String seed(LiveSiteContextService lsContext, Site site, String vpath, PreviewModes mode, boolean prependHost) {
    Seed seed = createSeed(lsContext, site, vpath, mode);
    write(seed);
    return getUrl(seed, prependHost);
  }
  
  public String seedPageEditPalette(ContextSet context, Site site, String vpath) 
  {
      // In palette modes getUrl ends the URL with "/" instead of a file ending.
      Seed seed = createSeed(context, site, vpath, PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE);
      write(seed);
      return getUrl(seed, false);
  }
  
  public String seedComponentPalette(ContextSet context, Site site, String vpath) 
  {
      Seed seed = createSeed(context, site, vpath, PreviewModes.COMPONENT_EDIT);
      write(seed);
      return getUrl(seed, false);
  }

  public String seedPageComponentPreview(ContextSet context, Site site, String vpath, String componentId)
  {
    Seed seed = createSeed(context, site, vpath, PreviewModes.PAGE_COMPONENT);
    // Set before write so the component id is stored in the file.
    seed.setComponentId(componentId);
    write(seed);
    return getUrl(seed, false);
  }
  
  public String seedPageComponentPreview(LiveSiteContextService lsContext, Site site, String vpath, String componentId) {
    Seed seed = createSeed(lsContext, site, vpath, PreviewModes.PAGE_COMPONENT);
    seed.setComponentId(componentId);
    write(seed);
    // The component part follows the seed URL, for example "/ctx/s1/abc.seed/hero.component" for
    // component id "hero".
    String url = getUrl(seed, false);
    // Appending the component id keeps the component url unique.
    return url + "/" + componentId + COMPONENT_SUFFIX;
  }
  
  
  public String seedPageTemplatePreview(ContextSet context, Site site, String vpath, String template)
  {
    Seed seed = createSeed(context, site, vpath, PreviewModes.PAGE_TEMPLATE);
    seed.setTemplate(template);
    write(seed);
    return getUrl(seed, false);
  }
  
  public String seedKaleidoscope(ContextSet context, Site site, String vpath, Segment segment,
      OptimostContext optimostContext) {
    Seed seed = createSeed(context, site, vpath, PreviewModes.KALEIDOSCOPE);
    seed.getSegments().add(segment);
    seed.setOptimostContext(optimostContext);
    
    /* Turn off injection mode on the server */
    seed.setInjectionMode("none");
    write(seed);
    return getUrl(seed, false);
  }

  /**
   * Writes a seed file for HTML generation of the page generation's source vpath.
   * 
   * @param context
   * @param site
   * @param pageGeneration
   * @param paramters
   * @param segment
   * @param optimostContext
   * @return the url to the .gen seed file
   */
  public String seedGenerateOptimostHtml(ContextSet context, Site site,
      PageGeneration pageGeneration, Map<String, String[]> paramters, Segment segment, OptimostContext optimostContext) {
    // HTML_GENERATION mode makes addRequestParameters skip the current request, so the stored
    // parameters are only those passed in here.
    Seed seed = createSeed(context, site, pageGeneration.getSourceVpath(), PreviewModes.HTML_GENERATION);
    seed.setPageGeneration(pageGeneration);
    // A null map leaves the seed with an empty parameter map.
    seed.setRequestParameterMap(paramters);
    seed.getSegments().add(segment);
    
    seed.setOptimostContext(optimostContext);
    
    /* Turn off injection mode on the server */
    seed.setInjectionMode("none");
    
    write(seed);
    // Full URL with host, ending in ".gen", because the mode is HTML_GENERATION.
    return getUrl(seed, true);
  }

  /**
   * Writes a seed file for HTML generation of the page generation's source vpath.
   * 
   * @param context
   * @param site
   * @param pageGeneration
   * @param paramters
   * @return the url to the .gen seed file
   */
  public String seedGenerateHtml(ContextSet context, Site site,
      PageGeneration pageGeneration, Map<String, String[]> paramters) {
    Seed seed = createSeed(context, site, pageGeneration.getSourceVpath(), PreviewModes.HTML_GENERATION);

    seed.setPageGeneration(pageGeneration);
    seed.setRequestParameterMap(paramters);
    write(seed);
    return getUrl(seed, true);
  }


  public String seed(ContextSet context, Site site, String vpath, Segment segment, PreviewModes mode)
  {
    Seed seed = createSeed(context, site, vpath, mode);
    seed.getSegments().add(segment);
    write(seed);
    return getUrl(seed, false);
  }

  
  /**
   * Context-set variant: the session and user come from a context service resolved from the set,
   * the referer comes from the request headers seen through the scope wrapper, and the injection
   * mode is copied only when a blobulation context with a mode is present.
   */
  protected Seed createSeed(ContextSet context, Site site, String vpath, PreviewModes mode)
  {
    LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(context);
    
    final Seed seed = new Seed();
    seed.setCSClientSession(lsContext.getCSClient().getContext().getSessionString());
    seed.setCSUserName(lsContext.getCSClient().getCurrentUser().getName());
    seed.setVPath(vpath);
    seed.setSite(site);
    seed.setMode(mode);
    
    HeaderExposedScopeAccessRequestWrapper wrapper = new HeaderExposedScopeAccessRequestWrapper(
        lsContext.getScope());
    /*
     * Set the Referer URL using the header in the context.
     */
    seed.setRefererUrl(wrapper.getRefer());

    // A missing blobulation context or a null mode leaves the seed's injection mode null.
    BlobulationContext blobContext = context.findContext(BlobulationContext.class);
    InjectionConfig.Mode injectionMode = (blobContext != null?blobContext.getInjectionMode():null);
    
    if (injectionMode != null) {
      seed.setInjectionMode(injectionMode.getId());
    }

    // Runs last, because it reads the mode and site set above.
    addRequestParameters(seed, context);
    
    return seed;
  }
  
  
  /**
   * Context-service variant: the referer comes straight from the request header and no injection
   * mode is set.
   */
  protected Seed createSeed(LiveSiteContextService lsContext, Site site, String vpath, PreviewModes mode)
  {
    final Seed seed = new Seed();
    seed.setCSClientSession(lsContext.getCSClient().getContext().getSessionString());
    seed.setCSUserName(lsContext.getCSClient().getCurrentUser().getName());
    seed.setVPath(vpath);
    seed.setSite(site);
    seed.setMode(mode);
    
    seed.setRefererUrl(lsContext.getRequest().getHeader("referer"));

    addRequestParameters(seed, lsContext);
    
    return seed;
  }

  /**
   * Adds the preview parameters of the current request to the given seed, so that they are persisted
   * into the seed file. Nothing is added in HTML generation mode.
   * 
   * @param seed
   * @param context
   */
  protected void addRequestParameters(Seed seed, ContextSet context) {
     // Parameters of the current request are stored only outside HTML generation. There the site
     // must have a preview server, whose prefix selects which parameters are kept.
     if (seed.getMode() != PreviewModes.HTML_GENERATION) {
      PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
      if (previewServer == null) {
        throw new RuntimeException("No preview server found for application type: "
            + seed.getSite().getApplicationType());
      }
      
      String prefix = previewServer.getPreviewParameterPrefix();
      // An empty prefix is treated as no prefix.
      if (prefix != null && "".equals(prefix)) {
        prefix = null;
      }

      if (mLogger.isDebugEnabled()) {
        mLogger.debug("addRequestParameters: using preview parameter prefix: " + prefix);
      }
 
      Context.RequestScope requestScope = ((ContextSetPrivate) context).getScopeAccess()
          .getRequestScope();
      // Names and values are fetched through the request scope together with the prefix, so any
      // filtering by prefix happens inside the scope.
      String[] names = requestScope.getParameterNames(prefix);
      for (String name : names) {
        String[] values = requestScope.getParameterValues(prefix, name);
        // Parameters with no values are skipped.
        if (values.length > 0) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("addRequestParameters: adding request parameter to preview seed: " + name + ", values: " + Arrays.asList(values).toString());
          }
          seed.addRequestParameter(name, values);
        }
      }
    }
  }
  
  
  protected void addRequestParameters(Seed seed, LiveSiteContextService lsContext) {
    if (seed.getMode() != PreviewModes.HTML_GENERATION) {

      PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
      if (previewServer == null) {
        throw new RuntimeException("No preview server found for application type: "
            + seed.getSite().getApplicationType());
      }

      String prefix = previewServer.getPreviewParameterPrefix();
      if (prefix != null && "".equals(prefix)) {
        prefix = null;
      }

      if (mLogger.isDebugEnabled()) {
        mLogger.debug("addRequestParameters: using preview parameter prefix: " + prefix);
      }

      for (Enumeration<String> names = lsContext.getRequest().getParameterNames(); names
          .hasMoreElements();) {
        String name = names.nextElement();
        // With no prefix every parameter is kept; otherwise only names starting with it, stored
        // with the full name. For example, prefix "pv_" keeps "pv_lang" and skips "q".
        if (prefix == null || name.startsWith(prefix)) {
          String[] values = lsContext.getRequest().getParameterValues(name);
          // Parameters with no values are skipped.
          if (values.length > 0) {
            if (mLogger.isDebugEnabled()) {
              mLogger.debug("addRequestParameters: adding request parameter to preview seed: "
                  + name + ", values: " + Arrays.asList(values).toString());
            }
            seed.addRequestParameter(name, values);
          }
        }
      }
    }
  }

  
  /**
   * Builds the seed's URL. With context path "/preview", session "s1" and id "abc", PAGE mode
   * gives "/preview/s1/abc.seed", HTML_GENERATION gives "/preview/s1/abc.gen", and COMPONENT_EDIT
   * gives "/preview/s1/abc/". A context path of "/" gives "/s1/abc.seed". With fullUrl true, the
   * host URL comes first.
   */
  public String getUrl(Seed seed, boolean fullUrl) {
    StringBuffer url = null;
    PreviewServer previewServer = getPreviewServer(seed.getSite().getApplicationType());
    
    if (previewServer != null) {
      url = new StringBuffer();
      
      if (fullUrl) {
        url.append(getPreviewHostUrl());
      }
      
      // avoid a double slash when the context path is "/"
      url.append(previewServer.getContextPath() + ("/".equals(previewServer.getContextPath())?"":"/") + seed.getCSClientSession()
          + "/" + seed.getId());

      // Don't put <name>.seed in the component palette URL
      if (!(seed.getMode() == PreviewModes.COMPONENT_EDIT
            || seed.getMode() == PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE)) {
        // Only HTML_GENERATION gets the generation ending; every other mode that reaches here gets
        // the seed ending.
        switch (seed.getMode()) {
          case HTML_GENERATION: {
            url.append(GEN_SUFFIX);
            break;
          }
          default: {
            url.append(SEED_SUFFIX);
          }
        }
      }
      else {
        url.append("/");
      }
    }
    else {
      // Without a preview server there is no context path to build on, so the call fails instead
      // of returning a partial URL.
      throw new RuntimeException(
                                 "No preview server found for application type: "
                                     + seed.getSite().getApplicationType());
    }
    return url.toString();
  }
  
  public Seed read(final SeedParser sp)
  {
    try
    {
      // The file is found by session id and seed id plus the seed ending, matching what write
      // stored, whatever ending the URL carried.
      Seed s = (Seed)WorkingDirectory.getInstance().readObject(sp.getSessionId(), sp.getSeedId() + SEED_SUFFIX);
      // For ajax and async requests the component id comes from the request url, so store it into the seed.
	  if (sp.isAjaxRequest() || sp.isAsyncRequest()) {
        // Ajax and async requests carry the component id in their URL, so it overwrites the stored
        // value in the seed that is returned; the file itself is not changed.
        s.setComponentId(sp.getComponentId());
      }
      
      return s;
    }
    catch (IOException e)
    {
      // A read failure is reported as a bad argument, with the parser's text in the message.
      throw new IllegalArgumentException("Unable to read seed file: [" + sp + "]", e);
    }
  }

  public void write(Seed seed)
  {
    try
    {
      // Stored under the session string as folder key and "<id>.seed" as name; an IOException
      // becomes an unchecked IllegalStateException that prints the seed.
      WorkingDirectory.getInstance().writeObject(seed.getCSClientSession(), seed.getId() + SEED_SUFFIX, seed);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Unable to write seed file: " + seed, e);
    }
  }
  
  /**
   * Reads protocol and host from configuration, then the port from a key built from the protocol;
   * for example, protocol "https" reads "https_port".
   */
  protected String getPreviewHostUrl() 
  {
    IWConfig config = IWConfig.getConfig();
    String protocol = config.getString("iwwebd", "default_protocol");
    String host = config.getString("iwwebd", "host");
    String port = config.getString("iwwebd", protocol + "_port");
 
    // An empty or missing host raises BusinessException; protocol and port are used as read.
    if (StringUtils.isEmpty(host))
    {
      throw new BusinessException(-1, "host not set");
    }

    if (StringUtils.isEmpty(host))
    {
      throw new BusinessException(-1, "host not set");
    }

    if (StringUtils.isEmpty(host))
    {
      throw new BusinessException(-1, "host not set");
    }

    return protocol + "://" + host + ":" + port;
  }

  public Map<String, PreviewServer> getPreviewServers() {
    return mPreviewServers;
  }
  
  public void setPreviewServers(Map<String, PreviewServer> previewServers) {
    mPreviewServers = previewServers;
  }

  public PreviewServer getPreviewServer(ApplicationType applicationType) {
    // Returns null when no server is registered for the type; the callers above turn that into a
    // RuntimeException.
    return mPreviewServers.get(applicationType.toString() /* Taking string value of the enum */);
  }

  public PreviewServer getDefaultPreviewServer() {
    return mDefaultPreviewServer;
  }

  public void setDefaultPreviewServer(PreviewServer previewServer) {
    mDefaultPreviewServer = previewServer;
  }
}
