package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.GridLayoutRendererIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.layout.impl.FixedLayout;
import com.melvaza.livesite.layout.impl.WysiwygCanvas;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.page.PageTokenContainer;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * Runtime representation of a page. <br>
 * Built from the following sections: <br>
 * <ol>
 * <ul>
 * Page section
 * </ul>
 * <ul>
 * Module (library that may be part of all components on the page)
 * </ul>
 * <ul>
 * Optional variants (experimentation)
 * </ul>
 * </ol>
 *
 *
 */
public class RuntimePage implements  Serializable
{
  /**
   * Keep this value fixed: serialized pages written with it can only be read back while it
   * matches.
   */
  static final long serialVersionUID = -1627109984076185182L;
  //XMl element name and attributes
  /**
   * XML rootelement name
   */
  public static final String ELEMENT = "Page";
  /**
   * XML forms element name
   */
  public static final String FORMS_ELEMENT = "Forms";
  /**
   * XML page content element name
   */
  public static final String ELEMENT_CONTENT = "Page_Content";
  /**
   * XML Private element name
   */
  public static final String ATTR_PRIVATE = "Private";
  /**
   * Closed tags that may have errant '/>' at the end causing render errors
   */
  protected static final String REGEX_CLOSED_HTML_TAGS = "a|abbr|acronym|address|applet|b|bdo|"
      + "big|blockquote|body|button|caption|center|cite|code|col|colgroup|dd|del|dir|div|dfn|dl|dt|em|"
      + "fieldset|font|form|frameset|h1|h2|h3|h4|h5|h6|head|html|i|iframe|ins|isindex|kbd|label|legend|"
      + "li|map|menu|noframes|noscript|object|ol|optgroup|option|p|param|pre|q|s|samp|script|select|"
      + "small|span|strike|strong|style|sub|sup|table|tbody|td|textarea|tfoot|th|thead|title|tr|tt|"
      + "u|ul|var|xmp";
  /**
   * Any of these tags followed by any number of characters, where the last character is a / followed
   * by a >.
   * For an input of <div a="b"/> We get the following:
   * Match 1:      input   value: <div a="b"/>
   * Match 1: group0 value: <div a="b"/>
   * Match 1: group1 value: <div a="b"
   * Match 1: group2 value: div
   */
  public static final String REGEX_CLOSED_TAGS_MATCH = "(<("
      + REGEX_CLOSED_HTML_TAGS + ")\\b[^>]*)/>";
  /**
   * Replaces any matchings of REGEX_CLOSED_TAGS_MATCH with an added
   * "></"+g2+">" <br/>
   * For the following results: replaces the <div a="b"/> with <div a="b"></div>
   */
  public static final String REGEX_CLOSED_TAGS_REPLACE = "$1></$2>";
  /**
   * the keywords placed in the page scope
   */
  public static final String PAGESCOPE_KEYWORDS             = "keywords";
  /**
   * the meta description placed in the page scope
   */
  public static final String PAGESCOPE_DESCRIPTION          = "description";
  /**
   * custom meta tag name
   */
  public static final String PAGESCOPE_CUSTOM_METATAG_NAME  = "metatag-name";
  /**
   * custom meta tag value
   */
  public static final String PAGESCOPE_CUSTOM_METATAG_VALUE = "metatag-value";
  /**
   * the page's title placed in the page scope
   */
  public static final String PAGESCOPE_TITLE = "title";
  /**
   * the page's tracking url
   */
  public static final String PAGESCOPE_TRACKER_SRC = "tracker_src";
  /**
   * the page's optimost source
   */
  public static final String PAGESCOPE_OPTIMOST_SRC = "optimost_src";
  /**
   * the page's page track
   */
  public static final String PAGESCOPE_PAGE_TRACK = "page_track";
  /**
   * the page's head injection
   */
  public static final String PAGESCOPE_HEAD_INJECTION = "head_injection";
  /**
   * the page's body injection (top)
   */
  public static final String PAGESCOPE_BODY_INJECTION_TOP = "body_injection_top";
  /**
   * the page's body injection (bottom)
   */
  public static final String PAGESCOPE_BODY_INJECTION_BOTTOM = "body_injection_bottom";
  /**
   * the component custom skin
   */
  public static final String PAGESCOPE_CUSTOM_SKIN = "component_custom_skin";

  /**
   * page last modified time.
   */
  protected long             mLastModTime;
  /**
   * the page id
   */
  protected String                    mId                 = "";
  /**
   * The page version as passed to the constructor.
   */
  protected String                    mVersion            = "";
  /**
   * the title for the page (from the page props)
   */
  protected String                    mTitle              = "";
  /**
   * Copied from the page properties in init.
   */
  protected String                    mAllowedContentType = "";
  /**
   * Deployable page layout configuration information.
   */
  protected PageLayoutConfigInfo      mPageLayoutConfigInfo = null;
  /**
   * The transformed composite skin.
   */
  protected String                    mTransformedOutput = null;
  /**
   * Tokenized page output.
   */
  protected PageTokenContainer        mTokenPole = null;
  /**
   * Component representation map, keyed by component ID (UID).
   */
  protected Map<String, RuntimeComponent>    mComponents        = null;
  /**
   * pre controllers
   */
  protected List<RuntimeController>   mPreControllers;
  /**
   * post controllers
   */
  protected List<RuntimeController>   mPostControllers;
  /**
   * Container representation map, keyed by component ID (UID).
   */
  protected Map<String, ContainerProperties>            mContainers = new HashMap<String, ContainerProperties>();
  /**
   * EUForms
   */
  protected Map<String, RuntimeEUForm>  mEndUserForms = null;
  /**
   * Page variants
   */
  protected List<PageVariant> mPageVariants = Collections.emptyList();

  /**
   * Allow the page to be permalinkable
   */
  protected boolean mAllowPermalink   =   false;
  /**
   * Runtime Page's Keys, contains the keys for a runtime page
   */
  protected LivesiteKey mKey = null;
  /**
   * the keywords from the page-properties
   */
  protected String mBaseKeywords      = "";
  /**
   * the description from the page-properties
   */
  protected String mBaseDescription   = "";

  /**
   * Component  Cache
   */
  public static final String BEAN_COMPONENT_CACHE              = "runtime.cache.ComponentCachePool";
  /**
   * Module
   */
  protected RuntimeModule  mModule;
  /**
   * Shared component cache, looked up from the application context.
   */
  private static Cache mComponentCache = (Cache) WebApplicationContextUtils.getBean(BEAN_COMPONENT_CACHE);
  /**
   * constructor
   */
  protected RuntimePage()     {     }
  /**
   * Creates the page and initializes it.
   *
   * @param rc
   *            request context
   * @param pageProperties
   *            page properties object
   * @param containers
   *            An ordered collection of the active container components in the
   *            primary data model; ordered by display position (default page
   *            sequence).
   * @param components
   *            component models to render these containers
   *
   * @param pageId
   *            the page id
   * @param version
   *            the page version
   *
   * @param module
   *            the module
   * @param runtimeEndUserForms map
   *
   * @param pageVariants
   *            optional collection of variants (for experimentation)
   */
  public RuntimePage(RequestContext rc,
                     PageProperties pageProperties,
                     List<RuntimeContainer> containers,
                     Map<String, RuntimeComponent> components,
                     String pageId,
                     String version,
                     RuntimeModule module,
                     Map<String, RuntimeEUForm> runtimeEndUserForms,
                     List<PageVariant> pageVariants)
  {
    // A null pageVariants replaces the empty-list default, so getPageVarints can then return null.
    mId             = pageId;
    mVersion        = version;
    mPageVariants   = pageVariants;

    // init runs last, after id, version and variants are set.
    init(rc, pageProperties, module, containers, components, runtimeEndUserForms);
  }

  /**
   * final initializer that does everything else.
   *
   * @param context          request context
   * @param properties       page properties
   * @param module           the module
   * @param containers       active containers
   * @param components       container components
   * @param endUserForms     eu forms
   */
  protected void init( RequestContext context,
                       PageProperties properties,
                       RuntimeModule module,
                       List<RuntimeContainer> containers,
                       Map<String, RuntimeComponent> components,
                       Map<String, RuntimeEUForm> endUserForms)
  {
    // The layout config info must be set on the context before getPageLayoutConfig is read from it
    // on the next lines. The context must be a BaseRequestContext, or the cast throws
    // ClassCastException.
    this.mPageLayoutConfigInfo = properties.getPageLayoutConfigInfo();
    ((BaseRequestContext)context).setPageLayoutConfig(mPageLayoutConfigInfo);
    PageLayoutConfig pageLayoutConfig = context.getPageLayoutConfig();

    mTitle = properties.getTitle();
    mAllowedContentType = properties.getAllowedContentType();
    mBaseKeywords       = properties.getKeywords();
    mBaseDescription    = properties.getDescription();
    mComponents         = components;
    mPreControllers     = properties.getPreControllers();
    mPostControllers     = properties.getPostControllers();
    mAllowPermalink     = properties.getAllowPermalink() ;
    mModule             = module;
    mEndUserForms       = endUserForms;
    StylesheetWrapper stylesheet = context.getPageStylesheet();

    Document dom = Dom4jUtils.newDocument();

    dom.addElement(ELEMENT);

    EndUserSite site = context.getSite();

    // add encoded resources and metatags
    properties.setResources(Resource.getEncodedResources(site, properties));
    properties.setMetaTags(PageMetaTag.getCombinedMetaTags(site, properties));


    dom.getRootElement().add(properties.toElement());
    if(null != mModule)
    {
      dom.getRootElement().add(mModule.toElement());
    }

    // add all EU forms configuration
    if(null != mEndUserForms)
    {
      // The Forms element is added whenever a forms map is given, even an empty one.
      Element topFormsElement = dom.getRootElement().addElement(FORMS_ELEMENT);
      for(RuntimeEUForm form : mEndUserForms.values())
      {
        topFormsElement.add(form.toElement());
      }
    }

    // Runtime editing - Process 'show runtime false' component
    List<RuntimeContainer> containersNoRender = new ArrayList<RuntimeContainer>();
    // In runtime mode, containers hidden at runtime are removed from the caller's list, so that
    // list must be modifiable. Iterator.remove avoids a ConcurrentModificationException. The
    // removed containers are collected and later passed only to the embedded grid layout.
    if (context.isRuntime()) {
      Iterator<RuntimeContainer> iterator = containers.iterator();
      while (iterator.hasNext()) {
        RuntimeContainer container = iterator.next();
        if (!container.getRenderInRuntime()) {
          containersNoRender.add(container);
          iterator.remove();
        }
      }
    }

    Document layoutDOM = null;
    // Three layout kinds: fixed (containers placed into canvas areas), embedded grid, and
    // otherwise a WYSIWYG canvas.
    LayoutIfc layout = pageLayoutConfig.getLayout().getLayoutInstance();
    if (pageLayoutConfig.getLayout().isFixedLayout())
    {
      FixedLayoutCanvas fxCanvas = new FixedLayoutCanvas(pageLayoutConfig.getFixedLayoutCanvas());
      fxCanvas.addContainersToAreas(containers);
      layoutDOM = layout.getLayout(fxCanvas);

      // add css file, if configured
      if (!fxCanvas.getInlineCss()) {
        FixedLayout.addCssLinkUrl(layoutDOM, mPageLayoutConfigInfo.getFixedLayoutCanvasPath());
      }
    }
    else if (pageLayoutConfig.getLayout().isEmbeddedGridLayout())
    {
      // Checked after the runtime filtering above, so a page whose containers are all hidden takes
      // the no-containers branch.
      if (containers.size() > 0) {
        layoutDOM = ((GridLayoutRendererIfc)layout).getLayout(mPageLayoutConfigInfo.getEmbeddedGridLayout(), containersNoRender, mPageLayoutConfigInfo.getIncludeUIFramework());
      } else {
        layoutDOM = ((GridLayoutRendererIfc)layout).getLayoutNoContainers(mPageLayoutConfigInfo.getEmbeddedGridLayout(), mPageLayoutConfigInfo.getIncludeUIFramework());
      }
    }
    else
    {
      layoutDOM = layout.getLayout(new WysiwygCanvas(containers));
    }

    Element componentData = null;
    String contID, compID;
    Element component, container, containerProps;
    RuntimeContainer euc;
    // Embedded grid pages get no ComponentData element and never fill mContainers, so getContainer
    // returns null for every id on such pages.
    if (!pageLayoutConfig.getLayout().isEmbeddedGridLayout()) {

      componentData = dom.getRootElement().addElement("ComponentData");
      // attach the individual container components, and link them by the area.
      for (int cnt = 0; cnt < containers.size(); cnt++)
      {
        euc = containers.get(cnt);
        contID = euc.getID();
        compID = euc.getComponentID();
        // Keyed by component ID, not container ID. A later container with the same component ID
        // overwrites the earlier entry.
        mContainers.put(compID, euc);
        // iterate and collect them by component
        component = componentData.addElement("Component");
        component.addAttribute("ID", compID);
        // Placeholder text expanded later from the page tokens; for component ID c12 the text is
        // $COMPONENT[c12].
        component.addText("$COMPONENT[" + compID + ']');

        containerProps = euc.getRootElement();
        // These attributes are added to the container's own root element, not to a copy.
        containerProps.addAttribute("ID", contID); // used by the layout logic
        containerProps.addAttribute("ComponentID", compID);
        container = (Element)layoutDOM.selectSingleNode(".//container[@id ='" + contID + "']");
        if (container != null)
        {
          // A copy is attached, so the container's own element stays out of the layout DOM.
          container.add(containerProps.createCopy());
        }
        else
        {
          // The container is then not rendered, but its Component placeholder and mContainers
          // entry above are kept.
          if (mLogger.isErrorEnabled())
          {
            mLogger.error("init: missing component container (possibly due to collision or due to a fixed layout component " +
                  "assigned to an area that no longer exists), component with id: " + contID + " will not be rendered.");
          }
        }
      }
    }

    // Added only after every container has been attached to the layout.
    dom.getRootElement().add(layoutDOM.getRootElement());


    // Boolean.valueOf accepts "true" in any case; null or any other text gives false.
    Boolean isCanonicalEnabled = Boolean.valueOf(properties.getEnableCanonicalUrl());
    // The canonical URL is derived from the request only when no page alias is set.
    if(isCanonicalEnabled && StringUtils.isEmpty(properties.getPageAlias())) {
        String uriPath=context.getRequest().getRequestURI();
        if(StringUtils.isNotEmpty(uriPath) && uriPath.startsWith("/sites")) {
            // Example: /sites/home/index becomes /home/index. String.replace removes every
            // occurrence of "/sites", not only the leading one.
            uriPath = uriPath.replace("/sites", "");
        }
           // The page DOM must contain a PageAlias element, or setText is called on null and
           // throws NullPointerException.
           dom.getRootElement().selectSingleNode("//PageAlias").setText(uriPath);

    }
    // Render the page DOM with the page stylesheet; the component placeholders
    // ($COMPONENT[id]) stay in the result and are expanded later from the tokens.
    String result = stylesheet.transformToString(dom, null);
    Output output = pageLayoutConfig.getPageType().getOutput();
    // Only XML output served as text/html is rewritten. Example: <div class="x"/> becomes <div
    // class="x"></div>. <br/> is left alone because \b does not match between "b" and "r".
    if("xml".equals(output.getMethod())
        && "text/html".equals(output.getContentType()))
    {
      // xml output served as html: expand self-closed tags and add the xhtml namespace
      result = result.replaceAll(REGEX_CLOSED_TAGS_MATCH, REGEX_CLOSED_TAGS_REPLACE)
                     .replace("<html", "<html xmlns=\"http://www.w3.org/1999/xhtml\"");
    }

    // The output is tokenized once here. Each request then renders from these tokens, not from the
    // stylesheet.
    mTokenPole = new PageTokenContainer();
    mTokenPole.parseNodes(result);
    mTokenPole.init((BaseRequestContext)context);
  }

  /**
   * Page Keys Setter
   * @param key
   */
  public void setKey(LivesiteKey key){mKey = key;}


  /**
   * Page Keys Getter
   * @return
   */
  public LivesiteKey getKey(){return mKey;}


  /**
   * Renders the page tokens with the context into a string.
   *
   * @param context   request context
   * @return String
   */
  public String transform(RequestContext context)
  {
    try 
    {
      StringWriter strWriter = new StringWriter();
      PrintWriter writer = new PrintWriter(strWriter);
      // preRender must run before render for the same context. Checked exceptions come back
      // wrapped in RuntimeException.
      mTokenPole.preRender((BaseRequestContext)context);
      mTokenPole.render(writer,(BaseRequestContext) context);
      writer.flush();
      // The field keeps only the latest result. getTransformedOutput returns what the most recent
      // transform call produced; transformAndOutput never updates it.
      mTransformedOutput =  strWriter.toString(); 
    }
    catch (Exception e) { throw new RuntimeException(e);}

    return mTransformedOutput;
  }

  /**
   * Forward render with the context to the response writer.
   *
   * @param context   request context
   */
  public void transformAndOutput(RequestContext context)
  {
    try 
    {
      // Writes straight to the response writer and does not flush it.
      transformAndOutput(context, context.getResponse().getWriter());
    }
    catch (Exception e) { throw new RuntimeException(e);}
  }

  /**
   * Pre-render and render with the context through the writer.<br>
   *
   * @param context   request context
   * @param writer    to write the transformed output to (as it is created)
   */
  public void transformAndOutput(RequestContext context, PrintWriter writer)
  {
    try 
    {
      ((BaseRequestContext)context).setIsRuntimePage(true);
      mTokenPole.preRender((BaseRequestContext)context);
      mTokenPole.render(writer, (BaseRequestContext)context);
    }
    catch (Exception e) { throw new RuntimeException(e);}
  }

  /**
   * <ul>
   * <li>Sets the runtime component corresponding to the current component id
   * to the context "ThisComponent"</li>
   * <li>Builds the data model of the component </li>
   * <li>sets the data model to the rendering data of the current component</li>
   * <li>Returns the runtime component</li>
   * </ul>
   *
   * @param context request context
   *
   * @return the runtime component used for the build
   */
  public RuntimeComponent buildComponentRenderingModel(BaseRequestContext context)
  {
    // The context's component id must be a key in mComponents. Otherwise ec is null and the next
    // calls throw NullPointerException.
    RuntimeComponent ec = mComponents.get(context.getComponentId());
    context.setThisComponent(ec);
    ComponentTransformData xformData  = ec.buildComponentTransformData(context, null);
    context.getThisComponentRenderingData().setModel(xformData.getModel());

    return ec;
  }

  /**
   * get component.
   *
   * @param context RequestContext
   * @return the component from the context
   */
  public RuntimeComponent getComponent(RequestContext context)
  {
    // Returns null when the context has no component id or the id is unknown.
    RuntimeComponent rc = null;
    String cId = context.getComponentId();
    if (null != cId)
    {
      rc = mComponents.get(cId);
    }
    return rc;
  }

  /**
   *
   * @param id String
   * @return RuntimeComponent
   */
  public RuntimeComponent getComponent(String id)
  {
    return mComponents.get(id);
  }

  /**
   *
   * @param componentId String
   * @return ContainerProperties
   */
  public ContainerProperties getContainer(String componentId)
  {
    return mContainers.get(componentId);
  }


  /**
   * getComponents.
   *
   * @return the components of the page
   */
  public Collection<RuntimeComponent> getComponents()
  {
    // A view backed by the component map, not a copy.
    return mComponents.values();
  }

  /**
   * get end user form
   *
   * @param euformGuid String
   * @return RuntimeEUForm
   */
  public RuntimeEUForm getEndUserForm(String euformGuid)
  {
    // Throws NullPointerException if the page was built with a null forms map.
    return mEndUserForms.get(euformGuid);
  }

  /**
   * get page variants
   *
   * @return List
   */
  public List<PageVariant> getPageVarints()
  {
    // An empty list for pages made with the no-argument constructor. It may be null; see the
    // constructor.
    return mPageVariants;
  }

  /**
   * get transformed output
   *
   * @return String
   */
  public String getTransformedOutput()
  {
    return mTransformedOutput;
  }

  /**
   * get page layout configuration information.
   * @return PageLayoutConfigInfo
   */
  public PageLayoutConfigInfo getPageLayoutConfigInfo()
  {
    return mPageLayoutConfigInfo;
  }

  /**
   * get page tokens
   * @return PageTokenContainer
   */
  public PageTokenContainer getPageTokens()
  {
    return mTokenPole;
  }
  /**
   * @return the mComponentCache
   */
  public Cache getComponentCache()
  {
    // The cache is static, so it is shared by every page and is not serialized.
    return mComponentCache;
  }
  /**
   * @param pComponentCache the mComponentCache to set
   */
  public void setComponentCache(Cache pComponentCache)
  {
    // Replaces the cache for all pages, not just this one.
    mComponentCache = pComponentCache;
  }
  /**
   * get pre controllers
   * @return List
   */
  public List<RuntimeController> getPreControllers()
  {
    return mPreControllers;
  }

  /**
   * get post controllers
   * @return List
   */
  public List<RuntimeController> getPostControllers()
  {
    return mPostControllers;
  }
  /**
   *get the title string for this runtime page.
   *
   * @return String
   */
  public String getTitle()
  {
    return mTitle;
  }

  /**
   * sets the title
   * @param title the new title
   */
  public void setTitle(String title)
  {
    mTitle = title;
  }
  /**
   * get allowed content type
   * @return String
   */
  public String getAllowedContentType()
  {
    return mAllowedContentType;
  }

  /**
   * sets the allowed content type
   * @param allowedContentType the new type
   */
  public void setAllowedContentType(String allowedContentType)
  {
    mAllowedContentType = allowedContentType;
  }

  /**
   * get id
   * @return String
   */
  public String getId()
  {
    return mId;
  }

  /**
   * set id
   * @param id the page id to use
   */
  public void setId(String id)
  {
    mId = id;
  }
  /**
   * @return the version string for this page.
   */
  public String getVersion()
  {
    return mVersion;
  }
  /**
   * set version
   * @param versionId the page version string
   */
  public void setVersion(String versionId)
  {
    mVersion = versionId;
  }
  /**
   *@return the keywords string found in the page-properties.
   */
  public String getBaseKeywords()
  {
    return mBaseKeywords;
  }

  /**
   *@return the description string from the page-properties.
   */
  public String getBaseDescription()
  {
    return mBaseDescription;
  }

  /**
   *
   * @return long
   */
  public long  getLastModTime()
  {
    return mLastModTime;
  }

  /**
   *
   * @param lastModTime long
   */
  public void setLastModTime(long lastModTime)
  {
    this.mLastModTime = lastModTime;
  }
  /**
   * get module
   * @return RuntimeModule
   */
  public RuntimeModule getModule()
  {
    return mModule;
  }
  /**
   * Set module
   * @param module the new module
   */
  public void setModule(RuntimeModule module)
  {
    mModule = module;
  }
  /**
   * get permalink allowed
   * @return boolean
   */
  public boolean getAllowPermalink()
  {
    return mAllowPermalink;
  }
  /**
   * Set allowed permalink
   * @param allowPermalink the state of permalink on this page
   */
  public void setAllowPermalink(boolean allowPermalink)
  {
    this.mAllowPermalink = allowPermalink;
  }

  /**
   * write object
   * @param out ObjectOutputStream
   * @throws IOException
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Static fields such as the component cache, and the transient logger, are not written.
    out.defaultWriteObject();
  }

  /**
   * read object
   * @param in ObjectInputStream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The transient logger comes back null after deserialization and must be recreated here.
    mLogger = LogFactory.getLog(this.getClass());
  }

  /**
   * dump the object to a string
   *
   * @return a formated string object dump
   */
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("{\n");
    buf.append("\nmTitle=" + mTitle);
    buf.append("\nmId=" + mId);
    buf.append("\nmVersion=" + mVersion);
    buf.append("\nmBaseDescription="+this.mBaseDescription);
    buf.append("  mBaseKeywords="+this.mBaseKeywords);
    buf.append("  mKeyDescription="+this.mKey);
    buf.append("\nmPageLayoutConfigInfo=" + mPageLayoutConfigInfo);
    buf.append("\nmPreControllers=" + mPreControllers);
    buf.append("\nmPostControllers=" + mPostControllers);
    buf.append("\nmModule=" + mModule);
    buf.append("\nmComponents={\n" + mComponents);
    buf.append("\n}\n}");
    // Requires tokens to exist. On a page that never ran init, mTokenPole is null and this throws
    // NullPointerException.
    buf.append("\nmPageTokenPole={"+StringEscapeUtils.escapeHtml4(mTokenPole.toString()));
    buf.append("\n}\n}");
    return buf.toString();
  }

  /**
   * true if this page is generated during an experiment/execution
   *
   * @return boolean
   */
  public boolean isExperiment()
  {
    // This base page is never an experiment.
    return false;
  }

  /**
   * logger
   */
  protected transient Log      mLogger                   = LogFactory.getLog(this.getClass());
}
