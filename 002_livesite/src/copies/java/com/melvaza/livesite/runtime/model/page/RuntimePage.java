/*
 * Builds a page's markup once from its properties, containers and components, then renders it on
 * each request. init assembles a dom4j document holding the page properties, a ComponentData list
 * and the layout DOM, with each runtime container's XML copied into its matching container slot.
 * It then runs the request's page stylesheet over that document and parses the resulting string
 * into a PageTokenContainer. Later calls to transform or transformAndOutput run preRender and then
 * render on those tokens. Components are looked up by ID in the map given at construction, and
 * container properties are looked up by component ID.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.layout.impl.FixedLayout;
import com.melvaza.livesite.layout.impl.WysiwygCanvas;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.PageProperties;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class RuntimePage implements Serializable {

  
  static final long serialVersionUID = -1627109984076185182L;
  public static final String ELEMENT = "Page";
  public static final String ELEMENT_CONTENT = "Page_Content";
  public static final String ATTR_PRIVATE = "Private";

  /**
   * Element names whose self-closed form gets expanded; names not listed here, such as br or img,
   * keep their self-closed form.
   */
  protected static final String REGEX_CLOSED_HTML_TAGS = "a|abbr|acronym|address|applet|b|bdo|big|blockquote|body|button" +
    "|caption|center|cite|code|col|colgroup|dd|del|dir|div|dfn|dl|dt|em|fieldset|font|form|frameset|h1|h2|h3|h4|" +
    "h5|h6|head|html|i|iframe|ins|isindex|kbd|label|legend|li|map|menu|noframes|noscript|object|ol|optgroup|option|" +
    "p|param|pre|q|s|samp|script|select|small|span|strike|strong|style|sub|sup|table|tbody|td|textarea|tfoot" +
    "|th|thead|title|tr|tt|u|ul|var|xmp";
  
  /**
   * Group 1 captures the tag up to the slash and group 2 captures the name, and the \b stops a
   * listed name from matching only a prefix, so <br/> is not caught by the b alternative; for
   * example <div class="x"/> becomes <div class="x"></div>.
   */
  protected static final String REGEX_CLOSED_TAGS_MATCH = "(<("+REGEX_CLOSED_HTML_TAGS+")\\b[^>]*)/>";
  protected static final String REGEX_CLOSED_TAGS_REPLACE = "$1></$2>";

  // recognized scopes for component annotations
  public static final String PAGESCOPE_KEYWORDS = "keywords";
  public static final String PAGESCOPE_DESCRIPTION = "description";
  public static final String PAGESCOPE_TITLE = "title";
  public static final String PAGESCOPE_HEAD_INJECTION = "head_injection";
  public static final String PAGESCOPE_BODY_INJECTION_TOP = "body_injection_top";
  public static final String PAGESCOPE_BODY_INJECTION_BOTTOM = "body_injection_bottom";
  public static final String PAGESCOPE_CUSTOM_SKIN = "component_custom_skin";

  protected long mLastModTime;
  
  protected String mTitle = "";
  protected PageLayoutConfigInfo mPageLayoutConfigInfo = null;
  /**
   * Holds the string from the latest transform(RequestContext) call; it stays null until then and
   * transformAndOutput never sets it.
   */
  protected String mTransformedOutput = null;
  protected PageTokenContainer mTokenPole = null;
  /**
   * The caller's map, stored without copying; getComponent, getComponents and
   * buildComponentRenderingModel all read from it.
   */
  protected Map<String, RuntimeComponent> mComponents = null;

  protected List<RuntimeController> mPreControllers;

  protected List<RuntimeController> mPostControllers;

  /**
   * Keyed by component ID, not container ID, and filled in init; if a component ID repeats, the
   * last container wins.
   */
  protected Map<String, ContainerProperties> mContainers = new HashMap<String, ContainerProperties>();

  protected LivesiteKey mKey = null;

  protected String mBaseKeywords = "";
  protected String mBaseDescription = "";

  public static final String BEAN_COMPONENT_CACHE = "runtime.cache.ComponentCachePool";
  /**
   * Static, so it is looked up once from the Spring context when the class loads, is shared by
   * every page and is not written with a serialized page; setComponentCache replaces it for all
   * pages.
   */
  private static Cache mComponentCache = (Cache) WebApplicationContextUtils
      .getBean(BEAN_COMPONENT_CACHE);

  /**
   * Transient, so readObject has to recreate it after deserialization.
   */
  protected transient Log mLogger = LogFactory.getLog(getClass());


  /**
   * Skips init, so mTokenPole stays null; transform, transformAndOutput and toString need init to
   * have run first.
   */
  protected RuntimePage() {
  }

  public RuntimePage(RequestContext rc, PageProperties pageProperties,
      List<RuntimeContainer> containers,
      Map<String, RuntimeComponent> components) {
    init(rc, pageProperties, containers, components);
  }

  /**
   * Initialize this RuntimePage instance.
   */
  protected void init(RequestContext context, PageProperties pageProperties,
      List<RuntimeContainer> containers,
      Map<String, RuntimeComponent> components) {
    // The info is pushed into the request context before the config is read back, so the
    // PageLayoutConfig used below belongs to this page.
    mPageLayoutConfigInfo = pageProperties.getPageLayoutConfigInfo();
    ((BaseRequestContext) context).setPageLayoutConfig(mPageLayoutConfigInfo);
    PageLayoutConfig pageLayoutConfig = context.getPageLayoutConfig();

    mTitle = pageProperties.getTitle();

    mBaseKeywords = pageProperties.getKeywords();
    mBaseDescription = pageProperties.getDescription();

    mComponents = components;
    mPreControllers = pageProperties.getPreControllers();
    mPostControllers = pageProperties.getPostControllers();

    // The page stylesheet used to transform the containers.
    StylesheetWrapper stylesheet = context.getPageStylesheet();

    // Create an XML DOM to transform the containers
    Document dom = Dom4jUtils.newDocument();
    dom.addElement(ELEMENT);

    // Resources are encoded for the context's site and stored on the properties before toElement
    // runs, so the serialized properties include them.
    pageProperties
        .setResources(Resource.getEncodedResources(context.getSite(),
            pageProperties));

    dom.getRootElement().add(pageProperties.toElement());

    LayoutIfc layout = pageLayoutConfig.getLayout().getLayoutInstance();

    // drop containers that are not rendered in runtime
    Iterator<RuntimeContainer> iterator = containers.iterator();
    // Removes entries from the caller's list, so the list passed in shrinks, and both the layout
    // and the loop below see only containers rendered at runtime.
    while (iterator.hasNext()) {
      RuntimeContainer container = iterator.next();
      if (container.getRenderInRuntime() == false) {
        iterator.remove();
      }
    }

    Document layoutDOM = null;

    // create a layout depending on whether it is a fixed or wysiwyg layout
    if (pageLayoutConfig.getLayout().isFixedLayout()) {
      FixedLayoutCanvas fxCanvas = new FixedLayoutCanvas(pageLayoutConfig
          .getFixedLayoutCanvas());
      // assigns the containers to branded areas in the page
      fxCanvas.addContainersToAreas(containers);
      // Containers are assigned to areas before the layout DOM is built, so the fixed layout can
      // place them inside their areas.
      layoutDOM = layout.getLayout(fxCanvas);
      // if the canvas is set to use external CSS, add a link to the browser css file
      if (!fxCanvas.getInlineCss()) {
        FixedLayout.addCssLinkUrl(layoutDOM, mPageLayoutConfigInfo
            .getFixedLayoutCanvasPath());
      }
    } 
    else {
      layoutDOM = layout.getLayout(new WysiwygCanvas(containers));
    }

    Element componentData = dom.getRootElement().addElement("ComponentData");

    // put container XML into the layout
    for (int cnt = 0; cnt < containers.size(); cnt++) {
      RuntimeContainer euc = containers.get(cnt);
      String contID = euc.getID();
      String compID = euc.getComponentID();

      mContainers.put(compID, euc);

      // Include the Component ID in the rendered result
      Element component = componentData.addElement("Component");
      component.addAttribute("ID", compID);
      component.addText("$COMPONENT[" + compID + ']');

      Element containerProps = euc.getRootElement();
      containerProps.addAttribute("ID", contID);
      containerProps.addAttribute("ComponentID", compID);

      // Fixed Layout has <container> only inside <area> elements;
      // but WYSIWYG layout has an unwrapped list of <container> elements.
      // so if not fixed we need to search using "." instead of "/area"
      Element container = (Element) layoutDOM
          .selectSingleNode(".//container[@id ='" + contID + "']");
      if (container != null) {
        // createCopy inserts a detached deep copy, so the container's own element is left
        // unchanged.
        container.add(containerProps.createCopy());
      } else if (mLogger.isErrorEnabled()) {
        mLogger.error("init: missing component container " +
            "(possibly due to collision or due to a fixed layout component assigned " +
            "to an area that no longer exists), component with id: " +
            contID + " will not be rendered.");
      }
    }
    // Add the layout to the DOM to transform the containers.
    dom.getRootElement().add(layoutDOM.getRootElement());

    // The whole page is transformed only once, here; later rendering works from the tokens parsed
    // from this string.
    String result = stylesheet.transformToString(dom, null);

    Output output = pageLayoutConfig.getPageType().getOutput();

    // Applies only when XML output is served as text/html: listed self-closed elements are
    // expanded and every literal <html gains the XHTML namespace declaration, so <html lang="en">
    // keeps lang but gets xmlns first.
    if ("xml".equals(output.getMethod())
        && "text/html".equals(output.getContentType())) {
      result = result.replaceAll(REGEX_CLOSED_TAGS_MATCH,
          REGEX_CLOSED_TAGS_REPLACE).replace("<html",
          "<html xmlns=\"http://www.w3.org/1999/xhtml\"");
    }

    // Parse the result of the transformation and tokenize any components.
    mTokenPole = new PageTokenContainer();
    mTokenPole.parseNodes(result);
    mTokenPole.init((BaseRequestContext) context);

  }

  public void setKey(LivesiteKey key) {
    mKey = key;
  }

  public LivesiteKey getKey() {
    return this.mKey;
  }

  /**
   * Transform the page and return the rendered output.
   */
  public String transform(RequestContext context) {
    StringWriter strWriter = null;
    try {
      strWriter = new StringWriter();
      final PrintWriter writer = new PrintWriter(strWriter); 
      // Get content to add to transformed output
      mTokenPole.preRender((BaseRequestContext) context);
      mTokenPole.render(writer, (BaseRequestContext) context);
      writer.flush();
      // The output is also kept in mTransformedOutput, so getTransformedOutput returns the result
      // of the latest call.
      mTransformedOutput = strWriter.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return mTransformedOutput;
  }

  public void transformAndOutput(RequestContext context) {
    try {
      // Renders straight to the response writer, and a failure to get the writer is wrapped in a
      // RuntimeException as well.
      transformAndOutput(context, context.getResponse().getWriter());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Transform the page and output directly to the output writer.
   */
  public void transformAndOutput(final RequestContext context,
      final PrintWriter writer) {
    // Same steps as transform, but nothing is buffered or stored and the writer is not flushed
    // here.
    try {
      // Get content to add to transformed output
      mTokenPole.preRender((BaseRequestContext) context);
      mTokenPole.render(writer, (BaseRequestContext) context);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Build the rendering model of the request's component.
   */
  public RuntimeComponent
      buildComponentRenderingModel(BaseRequestContext context) {
    // The context's component ID is expected to be a key in mComponents; the component becomes the
    // context's current one before its transform data is built, and the data's model is then set
    // on the context's rendering data.
    RuntimeComponent ec = mComponents.get(context.getComponentId());

    context.setThisComponent(ec);
    ComponentTransformData xformData = ec.buildComponentTransformData(context,
        null);
    context.getThisComponentRenderingData().setModel(xformData.getModel());
    return ec;
  }

  public RuntimeComponent getComponent(RequestContext context) {
    RuntimeComponent rc = null;
    String cId = context.getComponentId();
    // Returns null when the context has no component ID or the ID is unknown.
    if (null != cId) {
      rc = mComponents.get(cId);
    }
    return rc;
  }

  /**
   * simple getter
   */
  public RuntimeComponent getComponent(String id) {
    return mComponents.get(id);
  }

  /**
   * getter
   */
  public ContainerProperties getContainer(String componentId) {
    // Returns null for a component whose container was dropped as non-runtime or was never passed
    // in.
    return mContainers.get(componentId);
  }

  /**
   * getter
   */
  public Collection<RuntimeComponent> getComponents() {
    // Map.values() returns a view backed by the caller's map, not a copy.
    return mComponents.values();
  }

  /**
   * getter
   */
  public String getTransformedOutput() {
    return mTransformedOutput;
  }

  public PageLayoutConfigInfo getPageLayoutConfigInfo() {
    return mPageLayoutConfigInfo;
  }

  /**
   * getter
   */
  public PageTokenContainer getPageTokens() {
    return mTokenPole;
  }

  public Cache getComponentCache() {
    return mComponentCache;
  }

  public void setComponentCache(Cache pComponentCache) {
    // Assigns the static field, so the change affects every RuntimePage.
    mComponentCache = pComponentCache;
  }

  /**
   * simple getter
   */
  public List<RuntimeController> getPreControllers() {
    return mPreControllers;
  }

  /**
   * simple getter
   */
  public List<RuntimeController> getPostControllers() {
    return mPostControllers;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(final String title) {
    this.mTitle = title;
  }

  public String getBaseKeywords() {
    return this.mBaseKeywords;
  }

  public String getBaseDescription() {
    return this.mBaseDescription;
  }

  public long getLastModTime() {
    return mLastModTime;
  }

  public void setLastModTime(long lastModTime) {
    this.mLastModTime = lastModTime;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // Restores the non-transient fields; the static component cache is not part of the stream.
    in.defaultReadObject();

    mLogger = LogFactory.getLog(getClass());

  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{").append("\n");

    buf.append("\nmTitle=" + mTitle);
    buf.append("\nmBaseDescription=" + mBaseDescription);
    buf.append("  mBaseKeywords=" + mBaseKeywords);
    buf.append("  mKeyDescription=" + mKey);

    buf.append("\nmPageLayoutConfigInfo=" + mPageLayoutConfigInfo);

    buf.append("\nmPreControllers=" + mPreControllers);
    buf.append("\nmPostControllers=" + mPostControllers);
    buf.append("\nmComponents={").append("\n" + mComponents);
    buf.append("\n}\n}");

    // The token dump is HTML-escaped and needs mTokenPole to be set, which means init has run.
    buf.append("\nmPageTokenPole={"
        + StringEscapeUtils.escapeHtml(mTokenPole.toString()));
    buf.append("\n}\n}");
    return buf.toString();
  }

  /**
   * Is this an RuntimeExperimentPage?
   * 
   * Here we return false.
   */
  public boolean isExperiment() {
    return false;
  }

}
