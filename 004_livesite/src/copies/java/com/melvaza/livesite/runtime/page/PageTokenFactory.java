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
 * Maps token names (the text after "$") to PageTokenVariable classes, and creates a fresh instance
 * per occurrence.
 */
public class PageTokenFactory {
   public static final String BEAN = "livesite.PageTokenFactory";

   /**
    * Registers no tokens at all.
    */
   protected PageTokenFactory() {
   }

   private final Log mLogger = LogFactory.getLog(this.getClass());
   private Map<String, Class<PageTokenVariable>> mTokens = new HashMap<String, Class<PageTokenVariable>>();

   /**
    * Built-ins are registered first, without validation. Configured names are then checked against
    * them; a configured name equal to a built-in replaces it.
    */
   public PageTokenFactory(Map<String, String> factoryTokens) {
      // initalize built in tokens.
      setToken("COMPONENT", PageTokenVariableComponent.class);
      setToken("AJAX_URL", PageTokenVariableAjaxUrl.class);
      setToken("ASP_FORM_START", PageTokenVariableAspFormStart.class);
      setToken("ASP_FORM_END", PageTokenVariableAspFormEnd.class);
      setToken("EDIT_LIVE_PAGE", PageTokenVariableEditLivePage.class);
      setToken("MODEL", PageTokenVariableModel.class);
      setToken("EX_MODEL", PageTokenVariableModelEx.class);
      setToken("IF_MODEL", PageTokenVariableModelIf.class);
      setToken("EX_IF_MODEL", PageTokenVariableModelIfEx.class);
      setToken("NODE_MODEL", PageTokenVariableModelNode.class);
      setToken("EX_COMPONENT_DATA", PageTokenVariableComponentDataEx.class);
      setToken("CONTEXT", PageTokenVariableContext.class);
      setToken("EX_CONTEXT", PageTokenVariableContextEx.class);
      setToken("CONVERT", PageTokenVariableConvert.class);
      setToken("PAGE_LINK", PageTokenVariablePageLink.class);
      setToken("PAGE_SCOPE", PageTokenVariablePageScope.class);
      setToken("EX_PAGE_SCOPE", PageTokenVariablePageScopeEx.class);
      setToken("SUBMIT_URL", PageTokenVariableSubmitUrl.class);
      setToken("URL_ALIAS", PageTokenVariableUrlAlias.class);
      setToken("URL_PREFIX", PageTokenVariableUrlPrefix.class);
      setToken("OPTIMOST_HEADER", PageTokenVariableOptimostHeader.class);
      setToken("OPTIMOST_FOOTER", PageTokenVariableOptimostFooter.class);

      for (String tokenName : factoryTokens.keySet()) {
         // make sure the token can still be used. if the token is inside of
         // an existing token or fails name validation, ignore it.
         if (isTokenValid(tokenName)) {
            // now register with the converter.
            String tokenClassName = factoryTokens.get(tokenName);
            setToken(tokenName, tokenClassName);
         }
      }
   }

   /**
    * Overrides are applied after the base configuration and are validated against everything
    * registered so far.
    */
   public PageTokenFactory(Map<String, String> factoryTokens, Map<String, String> overrideFactoryTokens) {
      this(factoryTokens);

      for (String tokenName : overrideFactoryTokens.keySet()) {
         // make sure the token can still be used. if the token is inside of
         // an existing token or fails name validation, ignore it.
         if (isTokenValid(tokenName)) {
            // now register with the converter.
            String tokenClassName = overrideFactoryTokens.get(tokenName);
            setToken(tokenName, tokenClassName);
         }
      }
   }

   /**
    * An exact existing name passes the prefix check; a name that prefixes or extends another is
    * rejected. With "MODEL" registered, "MOD" and "MODEL_X" are rejected.
    */
   private boolean isTokenValid(String tokenName) {
      // an exact match is allowed (it overwrites), otherwise check for
      // when the token is an extension of another.
      if (!mTokens.containsKey(tokenName)) {
         // this block should say if the requested tokenName is starting a
         // already existing token or if an existing token starts the
         // requested token.
         Iterator<String> itTokens = mTokens.keySet().iterator();
         while (itTokens.hasNext()) {
            String existingToken = itTokens.next();

            // check if existing token starts with passed token name.
            if (existingToken.startsWith(tokenName)) {
               mLogger.error("Token '" + tokenName + "' starts an existing token '" + existingToken
                       + "', to avoid ambiguity '" + tokenName
                       + "' is being ignored, please fix your configuration.");
               return false;
            }

            // check if passed token name starts with existing token name.
            if (tokenName.startsWith(existingToken)) {
               mLogger.error("Existing token '" + existingToken + "' starts another token '" + tokenName
                       + "', to avoid ambiguity '" + tokenName
                       + "' is being ignored, please fix your configuration.");
               return false;
            }
         }
      }

      // now test the token to make sure it matches the pattern.
      final String TOKEN_PATTERN = "[A-Z][A-Z0-9_]+";
      // At least two characters, starting with an uppercase letter: "AB_1" passes, "A" and "aB"
      // fail.
      if (!tokenName.matches(TOKEN_PATTERN)) {
         mLogger.error(new StringBuilder().append("Token '").append(tokenName).append("' failed name validation '")
                 .append(TOKEN_PATTERN).append("'").toString());
         return false;
      }

      return true;
   }

   /**
    * Register a class object for a page token. This method is made for spring
    * injection and takes as input a String path into classes. Each token
    * parameter must be derived from PageTokenVariable. NOTE! when overwriting
    * an existing token definition things like statistics of usage will be
    * lost. It is recommended to not overwrite existing token definitions.
    * 
    * @param tokenName
    *           The key token.
    * @param tokenClassPath
    *           The full path name to the class you want to use.
    */
   public void setToken(String tokenName, String tokenClassPath) {
      // warn if the token already exists. and that its getting overwritten.
      if (mTokens.containsKey(tokenName)) {
         mLogger.warn("Duplicate PageToken detected, overwriting with new token '" + tokenName + "' for '"
                 + tokenClassPath + "'");
      }

      // get the class based on the path.
      Class clazz = ClassUtils.getClass(tokenClassPath);
      if (null == clazz) {
         // warn that class object failed to load
         mLogger.error("For page token '" + tokenName + "', unable to find a class object for path: '"
                 + tokenClassPath + "'");
         return;
      } else {
         // register the token with the factory.
         setToken(tokenName, clazz);
      }
   }

   /**
    * Register a class object for a page token. Each token class must be
    * derived from PageTokenVariable. NOTE! when overwriting an existing token
    * defitions things like statistics of usage will be lost. It is recomended
    * to not overwrite existing token definitions.
    * 
    * @param aName
    *           The key token.
    * @param aClass
    *           The class object describing the PageToken to use.
    */
   protected void setToken(String aName, Class aClass) {
      // The String overload returns before this call when the class is missing, so it never passes
      // null here.
      assert (null != aClass) : "Class object cannot be null, PogeTokenFactory unable to register it.";

      // check that the class object is a pagetoken.
      if (!PageTokenVariable.class.isAssignableFrom(aClass)) {
         mLogger
                 .error("Class is not derived from PageTokenVariable, page token '" + aName + "' with class '"
                         + aClass.toString() + "', please verify your token is written correctly.");
         return;
      }

      if (mLogger.isDebugEnabled()) {
         mLogger.debug("Registering page token '" + aName + "' to '" + aClass.toString() + "'");
      }
      mTokens.put(aName, aClass);
   }

   /**
    * Create an object based on the name registered to the PageTokenFactory
    * object. If no class object is registered for the name, null is returned.
    * 
    * @param tokenName
    *           Token name, must be a registered token name or null will be
    *           returned.
    * @param componentId
    *           The parent component id of the new token.
    * @return The new token object based on the name.
    */
   public PageTokenVariable getToken(String tokenName, String componentId) {
      // get the class object.
      Class<PageTokenVariable> clazz = mTokens.get(tokenName);
      if (null == clazz) {
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("Ignoring token, unable to find a registered class for it: " + tokenName);
         }
         return null;
      }

      // create the object and return it.
      PageTokenVariable token = (PageTokenVariable) ClassUtils.newInstance(clazz);
      token.setTokenName(tokenName);
      token.setParentComponentId(componentId);

      return token;
   }

   /**
    * Returns the live map; PageTokenContainer reads its key set while parsing.
    */
   Map<String, Class<PageTokenVariable>> getTokens() {
      return mTokens;
   }

   /**
    * Runs the whole lifecycle in one call: parse with the Spring-configured factory, then init,
    * preRender and render.
    */
   public static String renderUsingDefaultFactory(String input, RequestContext aRequestContext) {
      BaseRequestContext requestContext = (BaseRequestContext) aRequestContext;
      PageTokenContainer container = new PageTokenContainer();
      container.parseNodes(input);
      container.init(requestContext);
      container.preRender(requestContext);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(baos);
      try {
         container.render(writer, requestContext);
      } catch (Exception e) {
         // A render failure is wrapped with the complete input text.
         throw new RuntimeException("Failed to write to output stream from: " + input, e);
      }

      // Flushing is required because PrintWriter buffers. Encoding and decoding both use the
      // platform default charset.
      writer.flush();
      return baos.toString();
   }
}
