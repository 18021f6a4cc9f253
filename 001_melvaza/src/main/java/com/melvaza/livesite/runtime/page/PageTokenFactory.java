/*
 * Keeps a registry of token names mapped to classes derived from PageTokenVariable, and builds a
 * fresh token object for each lookup. The constructors register the built-in names first and then
 * add configured name-to-class-name maps. Each configured entry must pass isTokenValid before its
 * class name is resolved. getToken instantiates the registered class and sets its name and parent
 * id. renderUsingDefaultFactory drives a PageTokenContainer through parse, init, preRender and
 * render, in that order, into an in-memory buffer.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory to create {@link PageToken} instances based on the token name.
 * 
 * The default tokens are registered in the constructor, additional tokens
 * can be supplied as maps of token name to class name.
 */
public class PageTokenFactory
{
  /**
   * getSimpleName gives "PageTokenFactory", so the value is "livesite.PageTokenFactory".
   */
  public static final String BEAN = "livesite." + PageTokenFactory.class.getSimpleName();

  /**
   * Leaves the registry empty; no built-in tokens are registered on this path.
   */
  protected PageTokenFactory() { }

  private final Log logger = LogFactory.getLog(getClass());
  /**
   * Filled only through setToken(String, Class), so every stored class has passed the
   * PageTokenVariable assignability check.
   */
  private Map<String, Class<PageTokenVariable>> tokens = new HashMap<>();

  public PageTokenFactory(Map<String, String> injectedMap)
  {
    // Built-ins go straight to the Class overload and skip isTokenValid. That is why pairs such as
    // COMPONENT and COMPONENT_MODEL can coexist, although the prefix check would reject the second
    // one if it were configured.
    setToken("COMPONENT", PageTokenVariableComponent.class);
    setToken("AJAX_URL", PageTokenVariableAjaxUrl.class);
    setToken("ASP_FORM_START", PageTokenVariableAspFormStart.class);
    setToken("ASP_FORM_END", PageTokenVariableAspFormEnd.class);
    setToken(PageTokenVariableAsyncModelUrl.NAME, PageTokenVariableAsyncModelUrl.class);
    setToken(PageTokenVariableAsyncRenderUrl.NAME, PageTokenVariableAsyncRenderUrl.class);
    setToken("EDIT_LIVE_PAGE", PageTokenVariableEditLivePage.class);
    setToken("MODEL", PageTokenVariableModel.class);
    setToken("EX_MODEL", PageTokenVariableModelEx.class);
    setToken("IF_MODEL", PageTokenVariableModelIf.class);
    setToken("EX_IF_MODEL", PageTokenVariableModelIfEx.class);
    setToken("NODE_MODEL", PageTokenVariableModelNode.class);
    setToken("MODULE_URL_PREFIX", PageTokenVariableModuleUrlPrefix.class);
    setToken("EX_COMPONENT_DATA", PageTokenVariableComponentDataEx.class);
    setToken("COMPONENT_MODEL", PageTokenVariableComponentModel.class);
    setToken("CONTEXT", PageTokenVariableContext.class);
    setToken("EX_CONTEXT", PageTokenVariableContextEx.class);
    setToken("CONVERT", PageTokenVariableConvert.class);
    setToken("PAGE_LINK", PageTokenVariablePageLink.class);
    setToken("PAGE_PERMALINK", PageTokenVariablePagePermalink.class);
    setToken("PAGE_SCOPE", PageTokenVariablePageScope.class);
    setToken("EX_PAGE_SCOPE", PageTokenVariablePageScopeEx.class);
    setToken("SUBMIT_URL", PageTokenVariableSubmitUrl.class);
    setToken("URL_ALIAS", PageTokenVariableUrlAlias.class);
    setToken("URL_PREFIX", PageTokenVariableUrlPrefix.class);
    setToken("OPTIMOST_HEADER", PageTokenVariableOptimostHeader.class);
    setToken("OPTIMOST_FOOTER", PageTokenVariableOptimostFooter.class);
    setToken("SCRIPTLET", PageTokenVariableScriptlet.class);
    setToken("SCRIPT_MODEL", PageTokenVariableModelScriptlet.class);

    // Each entry is checked against everything registered so far, including earlier entries from
    // this same map. If two configured names conflict, the map's iteration order decides which one
    // is kept. A rejected entry is logged and skipped.
    for(String tokenName : injectedMap.keySet())
    {
      // Just another safety gesture
      if(isTokenValid(tokenName))
      {
        String tokenClassName = injectedMap.get(tokenName);
        setToken(tokenName, tokenClassName);
      }
    }
  }
  
  

  public PageTokenFactory(Map<String, String> basicTokenMap, Map<String, String> advTokenMap)
  {
	  // The basic map is applied first, so advanced names are validated against the built-ins and
	  // the basic entries.
	  this(basicTokenMap);
	  
	    for(String tokenName : advTokenMap.keySet())
	    {
	      // Safety checks for a new token that is a prefix of, or starts with,
	      // a token that already exists, and for the token name format
	    	if(isTokenValid(tokenName))
	    	{
	          String tokenClassName = advTokenMap.get(tokenName);
	          setToken(tokenName, tokenClassName);
	    	}
	    }
  }
  
  /**
   * Example: a new name "PAGE" is rejected because the existing "PAGE_LINK" starts with it. A new
   * name "MODEL_X" is rejected because it starts with "MODEL". An exact existing name skips the
   * prefix loop, so it can override that entry.
   */
  private boolean isTokenValid(String newTokenName)
  {
      // Prefix checks only apply to names that are not registered yet
      if(!tokens.containsKey(newTokenName)){  
    	  
          Iterator<String> itTokens = tokens.keySet().iterator();
          while(itTokens.hasNext())
          {
            String existingToken = itTokens.next();
            if(existingToken.startsWith(newTokenName)){            	
              logger.error("Token '"+ newTokenName + "' starts an existing token '"+ existingToken +"', to avoid ambiguity '"+ newTokenName +"' is being ignored, please fix your configuration.");
              return false;
            }else if(newTokenName.startsWith(existingToken)){       	
                logger.error("Existing token '"+ existingToken + "' starts another token '"+ newTokenName +"', to avoid ambiguity '"+ newTokenName +"' is being ignored, please fix your configuration.");
                return false;
            }
          }
        }

  	  // Token name must start with a capital letter, followed by capitals, digits or underscores
  	  String regExp = "[A-Z][A-Z0-9_]+";
  	  
  	  // String.matches must match the whole name, and the pattern needs at least two characters.
  	  // So "A" fails, "A1" passes, and "a_B" fails.
  	  if(!newTokenName.matches(regExp)){  		  
          logger.error("Token '"+ newTokenName + "' failed name validation '" + regExp + "'");
          return false;  		  
  	  }
  	  
  	  return true;
  }

  
  /**
   * Sets a new token.
   * 
   * @param tokenName token id
   * @param tokenClassPath canonical class name
   */
  public void setToken(String tokenName, String tokenClassPath)
  {
    // This only warns. The overwrite happens only if the class then resolves and passes the type
    // check; otherwise the old mapping stays.
    if(tokens.containsKey(tokenName))
      logger.warn("Duplicate PageToken detected, overwriting with new token '" + tokenName +
                  "' for '" + tokenClassPath + "'");

    @SuppressWarnings({ "unchecked"})
    Class clazz = ClassUtils.getClass(tokenClassPath);
    // An unresolvable class name is logged and nothing is registered.
    if(null == clazz)
      logger.error("For page token '" + tokenName + "', unable to find a class object for path: '" + tokenClassPath + "'");
    else
      setToken(tokenName, clazz);
  }

  /**
   * Sets a new token.
   * 
   * @param clazz token class
   */
  protected void setToken(String tokenName, Class clazz)
  {
    // The assert runs only when assertions are enabled. Without them, a null class would fail at
    // the isAssignableFrom call below.
    assert null != clazz : "Class object cannot be null, PogeTokenFactory unable to register it.";

    // A class of the wrong type is logged, and the registry is left unchanged.
    if(!PageTokenVariable.class.isAssignableFrom(clazz))
    {
      logger.error("Class is not derived from PageTokenVariable, page token '" + tokenName +
                   "' with class '" + clazz.toString() + "', please verify your token is written " +
                   "correctly.");
    }
    else
    {
      if(logger.isDebugEnabled())
        logger.debug("Registering page token '" + tokenName + "' to '" + clazz.toString() + "'");

      tokens.put(tokenName, clazz);
    }
  }
  
  /**
   * Creates a token instance
   * @see PageToken
   * 
   * @param tokenName token id for the token instance object
   * @param componentId component or template ID for the parent of the token instance
   * @return {@link PageToken} object
   */
  @SuppressWarnings({ "unchecked"})
  public PageTokenVariable getToken(String tokenName, String componentId)
  {
    // An unknown name returns null, so callers must handle a missing token.
    Class<PageTokenVariable> clazz = tokens.get(tokenName);
    if(null == clazz)
    {
      if(logger.isDebugEnabled())
        logger.debug("Ignoring token, unable to find a registered class for it: " + tokenName);

      return null;
    }

    // A new object is created on every call, so separate occurrences of the same token never share
    // a parameter or parent id.
    PageTokenVariable token = (PageTokenVariable) ClassUtils.newInstance(clazz);
    token.setTokenName(tokenName);
    token.setParentComponentId(componentId);
    
    return token;
  }
  
  /**
   * Returns the live map itself, so changes made through it affect later lookups.
   */
  Map<String, Class<PageTokenVariable>> getTokens(){
    return tokens;
  }
  
  public static String renderUsingDefaultFactory(String input, RequestContext requestContext) {
    // The cast throws ClassCastException for any RequestContext that is not a BaseRequestContext.
    BaseRequestContext context = (BaseRequestContext)requestContext;
    PageTokenContainer container = new PageTokenContainer();
    container.parseNodes(input);
    container.init(context);
    container.preRender(context);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // This PrintWriter has no auto-flush, so the flush below is required before the buffer is
    // read. Both the writer and toString use the platform default charset.
    PrintWriter writer = new PrintWriter(baos);
    try {
      container.render(writer, context);
    } catch (Exception e) {
      // Render failures are rethrown unchecked, and the message includes the full input text.
      throw new RuntimeException("Failed to write to output stream from: " + input, e);
    }
    writer.flush();
    
    return baos.toString();
  }
}
