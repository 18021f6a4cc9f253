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
 * Maps token names to PageTokenVariable classes and creates a new instance on every getToken call,
 * so occurrences do not share token state.
 */
public class PageTokenFactory {

    public static final String BEAN = "livesite.PageTokenFactory";

    /**
     * Creates a factory with no registered tokens.  Use {@link #PageTokenFactory(java.util.Map)} to create
     * a factory with the built-in and user-defined tokens.
     */
    protected PageTokenFactory() {
    }

    private final Log mLogger = LogFactory.getLog(getClass());
    /**
     * The isAssignableFrom check in setToken keeps every entry a PageTokenVariable subclass, even
     * though callers pass raw Class objects.
     */
    private Map<String, Class<PageTokenVariable>> mTokens = new HashMap<String, Class<PageTokenVariable>>();


    /**
     * Register custom tokens into the factory.
     *
     * @param tokenMap mapping of token name and token class name.
     */
    public PageTokenFactory(Map<String, String> tokenMap) {
        // Register built-in tokens.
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

        // Add any tokens from the passed-in map.
        for (String tokenName : tokenMap.keySet()) {
            // Names from the map go through isTokenValid. The built-ins above do not, so a new
            // built-in name must not start another name or be started by one.
            if (isTokenValid(tokenName)) {
                String tokenClassName = tokenMap.get(tokenName);
                setToken(tokenName, tokenClassName);
            }
        }
    }


    /**
     * Register custom tokens into the factory.
     * The 2nd map can override prior tokens
     *
     * @param tokenMap1 mapping of token name and token class name.
     * @param tokenMap2 mapping of token name and token class name, applied last.
     */
    public PageTokenFactory(Map<String, String> tokenMap1, Map<String, String> tokenMap2) {
        // Entries from tokenMap1 are registered first. A tokenMap2 key equal to one of them skips
        // the prefix check and replaces it.
        this(tokenMap1);

        // Add any tokens from the passed-in map.
        for (String tokenName : tokenMap2.keySet()) {
            if (isTokenValid(tokenName)) {
                String tokenClassName = tokenMap2.get(tokenName);

                // Override a prior token (might be a built-in or token1)
                setToken(tokenName, tokenClassName);
            }

        }

    }

    // For any two tokens A and B, A should never start B and vice versa.
    // Else parsing can get indeterminate.
    private boolean isTokenValid(String tokenName) {
        // An already registered name skips the prefix check so it can be overridden, but it must
        // still match the name pattern. Example: with MODEL registered, a new "MODEL_X" is
        // rejected, and so is "MOD".
        if (!mTokens.containsKey(tokenName)) {
            // Check if the token starts with any existing tokens, this will create ambiguity
            for (Iterator<String> itTokens = mTokens.keySet().iterator(); itTokens.hasNext();) {
                String existingToken = itTokens.next();
                if (existingToken.startsWith(tokenName)) {
                    mLogger.error("Token '" + tokenName +
                            "' starts an existing token '" + existingToken + "', to avoid ambiguity '" + tokenName +
                            "' is being ignored, please fix your configuration.");
                    return false;
                }
                if (tokenName.startsWith(existingToken)) {
                    mLogger.error("Existing token '" + existingToken +
                            "' starts another token '" + tokenName + "', to avoid ambiguity '" + tokenName +
                            "' is being ignored, please fix your configuration.");
                    return false;
                }
            }
        }

        // Check the token name pattern
        if (!tokenName.matches(PageToken.VALID_TOKEN_NAME_REGEX)) {
            mLogger.error("Token '" + tokenName + "' failed name validation '" + PageToken.VALID_TOKEN_NAME_REGEX + "'");
            return false;
        }
        return true;
    }

    /**
     * Adds/Sets a new token.
     *
     * @param tokenName      token name
     * @param tokenClassPath token class name
     */
    public void setToken(String tokenName, String tokenClassPath) {
        // The warning is logged before the class lookup, so it appears even when the lookup fails
        // and the old entry stays.
        if (mTokens.containsKey(tokenName)) {
            mLogger.warn("Duplicate PageToken detected, overwriting with new token '" + tokenName +
                    "' for '" + tokenClassPath + "'");
        }

        Class token = ClassUtils.getClass(tokenClassPath);
        if (null == token) {
            mLogger.error("For page token '" + tokenName + "', unable to find a class object for path: '"
                    + tokenClassPath + "'");
            return;
        }
        setToken(tokenName, token);
    }


    /**
     * Adds/Sets a new token.
     *
     * @param tokenName token name
     * @param clazz     token class
     */
    protected void setToken(String tokenName, Class clazz) {
        // The assert only runs when assertions are enabled.
        assert null != clazz : "Class object cannot be null, PogeTokenFactory unable to register it.";

        // Parameter validation
        if (!PageTokenVariable.class.isAssignableFrom(clazz)) {
            mLogger.error("Class is not derived from PageTokenVariable, page token '" + tokenName + "' with class '" +
                    clazz.toString() + "', please verify your token is written correctly.");
            return;
        }

        if (mLogger.isDebugEnabled()) mLogger.debug("Registering page token '" + tokenName + "' to '" + clazz.toString() + "'");
        mTokens.put(tokenName, clazz);
    }


    /**
     * Creates a new token instance for the given token name
     *
     * @param tokenName  token name
     * @param componentId parent component id
     * @return null if the token is not found
     */
    public PageTokenVariable getToken(String tokenName, String componentId) {
        // Instantiate token
        Class<PageTokenVariable> clazz = mTokens.get(tokenName);
        // An unknown name gives null, not an exception.
        if (null == clazz) {
            if (mLogger.isDebugEnabled()) mLogger.debug("Ignoring token, unable to find a registered class for it: " + tokenName);
            return null;
        }

        PageTokenVariable token = (PageTokenVariable) ClassUtils.newInstance(clazz);
        // The name and parent id are set on every new instance before it is returned.
        token.setTokenName(tokenName);
        token.setParentComponentId(componentId);
        return token;
    }

    /**
     * The container reads this live map to match token names.
     */
    Map<String, Class<PageTokenVariable>> getTokens() {
        return mTokens;
    }


    /**
     * Simplest way of using the Page tokens mechanism with the configured factory.
     *
     * @param input         Input string
     * @param requestContext the request context
     * @return input string with all tokens in it replaced by their rendering.
     */
    public static String renderUsingDefaultFactory(String input, RequestContext requestContext) {

        // The cast requires a BaseRequestContext. Any other RequestContext implementation throws
        // ClassCastException here.
        BaseRequestContext context = (BaseRequestContext) requestContext;

        // Created without a component id, so its tokens get a null parent id.
        PageTokenContainer container = new PageTokenContainer();
        container.parseNodes(input);
        container.init(context);
        container.preRender(context);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        try {
            container.render(writer, context);
        } catch (Exception e) {
            // The input text is included in the message.
            throw new RuntimeException("Failed to write to output stream from: " + input, e);
        }
        // PrintWriter buffers, so the flush must happen before the bytes are read.
        writer.flush();

        // The writer and toString both use the platform default charset, so they agree on the
        // encoding.
        return baos.toString();
    }


}
