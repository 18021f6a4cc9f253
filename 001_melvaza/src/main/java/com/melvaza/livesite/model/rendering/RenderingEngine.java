package com.melvaza.livesite.model.rendering;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class is based on a template engine which could be either server-side or client-side.
 * Each engine may have its own server-side transformer/validator/precompiler, and/or client-side
 * transformer code and library paths associated with it.
 */
public final class RenderingEngine implements Serializable {

  /**
   * Constructor.
   * 
   * @param id
   *          The rendering engine ID.
   * @param name
   *          The rendering engine name.
   * @param baseSkin
   *          The base skin of the engine.
   * @param engineElement
   *          The DOM4J element containing configuration details.
   */
  private RenderingEngine(String id, String name, String baseSkin, Element engineElement) {
    super();
    this.id = id;
    this.name = name;
    this.baseSkin = baseSkin;
    
    // Absent attribute means embeddable. Boolean.parseBoolean treats any value other than "true"
    // (ignoring case) as false.
    this.isEmbeddable = Boolean.parseBoolean(engineElement.attributeValue("embeddable", "true"));

    // serverConfig and clientConfig stay null when their elements are absent; the is* checks below
    // rely on that.
    Element serverConfigElem = (Element) engineElement.selectSingleNode("server-config");
    if (null != serverConfigElem) {
      // Passes this while construction is still running. clientConfig is not yet assigned when the
      // server config hands this engine to its transformer, validator and precompiler.
      this.serverConfig = new RenderingEngineServerConfig(serverConfigElem, this);
    }

    Element clientConfigElem = (Element) engineElement.selectSingleNode("client-config");
    if (null != clientConfigElem) {
      this.clientConfig = new RenderingEngineClientConfig(clientConfigElem);
    }
  }

  /**
   * Logging.
   */
  protected static Log logger = LogFactory.getLog(RenderingEngine.class);

  /**
   * The serial UID.
   */
  private static final long serialVersionUID = 8644085999335658579L;

  /**
   * The rendering engine element name.
   */
  private static final String ELEMENT = "rendering-engine";
  /**
   * The transformer element name.
   */
  protected static final String TRANSFORMER_ELEMENT = "transformer";
  /**
   * The lib-paths element name.
   */
  protected static final String LIB_PATHS_ELEMENT = "lib-paths";
  /**
   * The lib-path element name.
   */
  protected static final String LIB_PATH_ELEMENT = "lib-path";
  /**
   * The precompiler element name.
   */
  protected static final String PRECOMPILER_ELEMENT = "precompiler";
  /**
   * The validator element name.
   */
  protected static final String VALIDATOR_ELEMENT = "validator";
  /**
   * The type attribute.
   */
  protected static final String TYPE_ATTR = "type";
  /**
   * The pre-render attribute.
   */
  protected static final String PRE_RENDER_ATTR = "prerender";

  /**
   * The ID of the default logic-less rendering engine: html.
   */
  public final static String DEFAULT_LOGICLESS_ENGINE_ID = "html";
  
  
  
  /**
   * The default ID of the default rendering engine: XSL.
   */
  public final static String DEFAULT_ENGINE_ID = "xsl";

  /**
   * The ID of the XSL2 rendering engine.
   */
  public static final String XSL2_ENGINE_ID = "XSLT 2.0";

  /**
   * The JavaScript token for the engine-specific template.
   */
  public static final String JS_TEMPLATE_TOKEN = "$template";
  /**
   * The JavaScript token for the page context data.
   */
  public static final String JS_CONTEXT_TOKEN = "$context";
  /**
   * The JavaScript token for a named template reference.
   */
  public static final String JS_TEMPLATE_REF_TOKEN = "$templateRef";
  /**
   * The JavaScript token for the injectHtml() function.
   */
  public static final String JS_INJECT_HTML_TOKEN = "$injectHtmlFn";

  /**
   * The Java class which should be used as the JavaScript precompiler. It must implement RenderingEnginePrecompiler.
   */
  protected static final String JS_PRECOMPILE_CLASSNAME = "com.melvaza.livesite.rendering.templating.JavaScriptPrecompiler";

  /**
   * The map of rendering engines by ID;
   */
  private static Map<String, RenderingEngine> renderingEngines = new HashMap<String, RenderingEngine>();

  /**
   * The rendering engine unique identifier.
   */
  private String id;

  /**
   * The friendly, human-readable name of the rendering engine.
   */
  private String name;

  /**
   * The base skin of this engine.
   */
  private String baseSkin;

  /**
   * The settings and code comprising the server side rendering configuration for this rendering engine.
   */
  private RenderingEngineServerConfig serverConfig;

  /**
   * The settings and code comprising the client side rendering configuration for this rendering engine.
   */
  private RenderingEngineClientConfig clientConfig;
  
  
  /**
   * if rendering engine works with embedded layout.
   */
  private boolean isEmbeddable;

  /**
   * Initialize rendering engines.
   * 
   * @param dom the dom object.
   */
  public static void init(Document dom) {
    // The "//" path selects rendering-engine elements at any depth. A repeated id replaces the
    // earlier engine, and calling init again adds or overwrites entries but never removes any.
    List<Node> engineElems = dom.selectNodes("//" + ELEMENT);
    for (Node node : engineElems) {

      Element engineElement = (Element) node;
      String id = engineElement.attributeValue("id");
      String name = engineElement.elementText("name");
      Element baseSkinElem = engineElement.element("base-skin");
      // A missing base-skin yields an empty string, never null.
      String baseSkin = null != baseSkinElem ? baseSkinElem.getText() : "";
      // Only the exact value "true" (ignoring case) disables an engine; disabled engines never
      // enter the map.
      boolean isDisabled = Boolean.parseBoolean(engineElement.attributeValue("disabled", "false"));
      if (!isDisabled) {
        RenderingEngine renderingEngine = new RenderingEngine(id, name, baseSkin, engineElement);
        renderingEngines.put(id, renderingEngine);
      }
    }
  }

  /**
   * Gets rendering engines.
   * 
   * @return rendering engines.
   */
  public static Map<String, RenderingEngine> getRenderingEngines() {
    // Returns the registry map itself, so changes made by callers change the registry.
    return renderingEngines;
  }

  /**
   * Gets rendering engine by id.
   * 
   * @param id the engine id.
   * @return the rendering engine.
   */
  public static RenderingEngine getRenderingEngine(String id) {
    return renderingEngines.get(id);
  }

  /**
   * Gets the rendering engine unique identifier.
   * 
   * @return the id.
   * @publish
   */
  public String getId() {
    return id;
  }

  /**
   * Gets the friendly, human-readable name of the rendering engine.
   * 
   * @return the name.
   * @publish
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the base skin of this engine.
   * 
   * @return the baseSkin.
   * @publish
   */
  public String getBaseSkin() {
    return baseSkin;
  }

  /**
   * Get the settings and code comprising the server side rendering configuration for this rendering engine.
   * 
   * @return the server configuration.
   * @publish
   */
  public RenderingEngineServerConfig getServerConfig() {
    return serverConfig;
  }

  /**
   * Get the settings and code comprising the client side rendering configuration for this rendering engine.
   * 
   * @return the configuration.
   * @publish
   */
  public RenderingEngineClientConfig getClientConfig() {
    return clientConfig;
  }

  /**
   * Checks whether the server does the rendering for this engine.
   * 
   * @return true if the server transforms the output for final display to the browser.
   * @publish
   */
  public boolean isServerTransform() {
    // Also false when the transformer element exists but its class could not be loaded or
    // instantiated.
    return null != serverConfig && null != serverConfig.getTransformer();
  }

  /**
   * Checks whether the server does the rendering for this engine in no-javascript mode.
   * 
   * @return true if there is no client-side transformer code for this engine.
   * @publish
   */
  public boolean isServerRendered() {
    // True when there is no client-config or it has no transformer element.
    return null == clientConfig || null == clientConfig.getTransformerCode();
  }

  /**
   * Checks whether this engine can be pre-compiled.
   * 
   * @return true if this engine can be pre-compiled.
   * @publish
   */
  public boolean isPrecompilable() {
    return null != serverConfig && null != serverConfig.getPrecompiler();
  }

  /**
   * Checks whether this renderer expects templates to be pre-rendered.
   * 
   * @return true if templates are pre-rendered.
   * @publish boolean
   */
  public Boolean isPreRendered() {
    // Autoboxed from a primitive expression, so the result is never null.
    return null != serverConfig && serverConfig.isPreRendered();
  }

  /**
   * Gets the boolean value which indicates if the rendering engine works with embedded layout.
   * @return a boolean.
   */
  public boolean getIsEmbeddable() {
    return this.isEmbeddable;
  }
}
