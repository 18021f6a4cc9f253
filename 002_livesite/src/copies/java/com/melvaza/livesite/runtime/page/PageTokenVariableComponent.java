package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.concurrent.StringLock;
import com.melvaza.livesite.common.util.DebuggingUtils;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Renders a component
 */
public class PageTokenVariableComponent extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    public static final String NAME = "COMPONENT";

    public static final String TOKEN = '$' + NAME;

    /**
     * Matches optional leading spaces and an in-context-edit or dcr-item-paths attribute with a
     * single- or double-quoted value. For example, <div in-context-edit="x"> becomes <div>.
     */
    public static final Pattern REGEX_IN_CONTEXT_EDIT_ATTRIBUTES = Pattern
            .compile(" *\\b(in-context-edit|dcr-item-paths)=('[^']*'|\"[^\"]*\")");

    /**
     * Nothing to initialize
     */
    public void init(BaseRequestContext context)
    {
    }

    /**
     * If running in runtime mode, the component has a non-zero cache time and
     * is not being submitted, then use caching strategy. otherwise, use
     * non-cached strategy.
     * 
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable
     *      #preRender(com.melvaza.livesite.runtime.impl.BaseRequestContext)
     */
    public void preRender(BaseRequestContext context)
    {
        try
        {
            RuntimeComponent component = getComponent(context);
            // Manage the component context variables before we check if cached
            // and/or transactionable
            context.setThisComponent(component);
            // Set before isSubmit and the transform so the component's own code sees its id.
            context.setComponentId(mParameter);
            // Check if this component is in transaction, if so, force it to run
            // a no cache scenario
            boolean isSubmitTransition = context.isSubmit(mParameter);
            long cacheTime = component.getCacheTime();

            // The first check makes sure we are in runtime mode
            // The second check is to make sure the component is cacheable
            // (CacheTime != 0)
            // The third check is to make sure this is not a submit transition.
            //
            if (context.isRuntime() && (cacheTime != 0) && (!isSubmitTransition))
            {
                renderAndCache(context, component);
            }
            else
            {
                renderNoCache(context, component);
            }

        }
        finally
        {
            // Always reset, even on exceptions, to no component and id "0". This resets rather
            // than restores, unlike render.
            context.setThisComponent(null);
            context.setComponentId("0");
        }
    }

    /**
     * Actual rendering of the component + caching involved, might block until
     * render is done
     * 
     * @param context request context
     */
    protected void renderAndCache(BaseRequestContext context, RuntimeComponent component)
    {
        ComponentCacheData componentData = null;
        // 3 Steps involved ...
        // 1. Transform & Tokenize
        // 2. Merge ComponentScope back into PageScope
        // 3. Retrieve this components PageTokenPole and store it this
        // PageRenderings ComponentScope

        // Obtain the Cache-Key for this component
        Key componentCacheKey = getCacheKey(context, component);

        // serialize rendering per cache key
        StringLock lock = StringLock.get(componentCacheKey.toString());
        // Requests with the same cache key string wait here, so a cache miss is transformed only
        // once. Later waiters then find the entry in the cache. Different keys do not block each
        // other.
        synchronized (lock)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Cached rendering and tokenizing of component: " + mParameter);
            }
            // If the componentTokens are in cache, then get componentTokens from
            // cache, otherwise, tokenize and set it into the cache under
            // component id
            componentData = (ComponentCacheData) getComponentCache(context).get(componentCacheKey);

            if (null == componentData)
            {
                // Create a new holder for the data ..
                componentData = new ComponentCacheData(mParameter);
                // Manage the page scope and swap it out with the pareser's
                // component scope
                Map<String, Object> originalPageScope = context.getPageScopeData();
                // The component's page scope writes go into componentData's own map. That map is
                // cached with the tokens and merged again on every cache hit.
                context.setPageScopeData(componentData.getPageScopeData());

                // Transform the data and note the pageScope+dependencies attached to this
                // component instance
                ComponentTransformData componentTransformData = transformComponent(context, component);

                // After we have transformed w/ the componentScope, swap out
                // with the original pageScope
                context.setPageScopeData(originalPageScope);
                // hold the output for the PageTokenParser

                String transformData = componentTransformData.getData();
                // Only at runtime is the error output passed through getCustomExceptionMessage,
                // which subclasses can use to hide stack dumps.
                if (componentTransformData.isError()
                        && context.isRuntime())
                {
                    transformData = getCustomExceptionMessage(context, transformData);
                }

                // Editing attributes are stripped in runtime, preview and generated-HTML modes. In
                // any other mode they stay in the output.
                if (context.isRuntime() || context.isPreview() || context.isGenHTML())
                {
                    // strip in-context editing attributes left by the component code
                    componentData.getComponentTokenPole().parseNodes(
                            REGEX_IN_CONTEXT_EDIT_ATTRIBUTES.matcher(transformData).replaceAll(""));
                }
                else
                {
                    componentData.getComponentTokenPole().parseNodes(transformData);
                }
                // init runs only when tokens are freshly parsed. Cached token poles were already
                // initialised when they were stored.
                componentData.getComponentTokenPole().init(context);
                componentData.setModel(componentTransformData.getModel());

                // Failed transforms are not cached, so the next request for this key transforms
                // again. processError runs once per failed transform.
                if (!componentTransformData.isError())
                {
                    // Store in cache only if there was no error
                    getComponentCache(context).put(componentCacheKey, componentData, component.getCacheTime());
                }
                else
                {
                    processError(componentTransformData, component, context);
                }
            }

            // Situations where componentTokens get generated & parsed ensures
            // init runs before preRender
            componentData.getComponentTokenPole().preRender(context);

            // Merge the component page scope back into the request's page scope

            if (componentData.getPageScopeData().size() > 0)
            {
                // Runs on cache hits too, so the cached scope values are merged into each
                // request's page scope again.
                mergeComponentScopeDataToPageScopeData(componentData, context);
            }

            // Link the component's tokens to us for output
            // Set the response tokens to the page's componentTokens for
            // output...
            context.getThisComponentRenderingData().setPageTokens(componentData.getComponentTokenPole());
            context.getThisComponentRenderingData().setModel(componentData.getModel());

        }
    }

    /**
     * Called to render + tokenize a component without any form of caching
     * 
     * @param context request context
     */
    protected void renderNoCache(BaseRequestContext context, RuntimeComponent component)
    {
        ComponentCacheData componentData = null;
        // 3 Steps involved ...
        // 1. Render & Tokenize
        // 2. Merge ComponentScope back into PageScope
        // 3. Retrieve this components PageTokenPole and store it this
        // PageRenderings ComponentScope

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Uncached rendering and tokenizing of component: " + mParameter);
        }

        // Create a new holder for the data ..
        componentData = new ComponentCacheData(mParameter);
        // Manage the page scope and swap it out with the pareser's component
        // scope
        Map<String, Object> originalPageScope = context.getPageScopeData();
        // Same page scope swap as renderAndCache, so merge rules are the same in both paths.
        context.setPageScopeData(componentData.getPageScopeData());

        // Transform the data and note the pageScope + dependencies attached to
        // this component instance
        ComponentTransformData componentTransformData = transformComponent(context, component);

        // After we have transformed w/ the componentScope, swap out with the
        // original pageScope
        context.setPageScopeData(originalPageScope);
        // hold the output for the PageTokenParser

        String transformData = componentTransformData.getData();
        if (componentTransformData.isError()
                && context.isRuntime())
        {
            transformData = getCustomExceptionMessage(context, transformData);
        }

        if (context.isRuntime() || context.isPreview() || context.isGenHTML())
        {
            // strip in-context editing attributes left by the component code
            componentData.getComponentTokenPole().parseNodes(
                    REGEX_IN_CONTEXT_EDIT_ATTRIBUTES.matcher(transformData).replaceAll(""));
        }
        else
        {
            componentData.getComponentTokenPole().parseNodes(transformData);
        }
        componentData.getComponentTokenPole().init(context);
        componentData.setModel(componentTransformData.getModel());
        // Errors are processed but, unlike renderAndCache, the result is used once and discarded
        // either way.
        if (componentTransformData.isError())
        {
            processError(componentTransformData, component, context);
        }

        // Situations where componentTokens get generated & parsed ensures
        // init runs before preRender

        componentData.getComponentTokenPole().preRender(context);

        // Merge the component page scope back into the request's page scope

        if (componentData.getPageScopeData().size() > 0)
        {
            mergeComponentScopeDataToPageScopeData(componentData, context);
        }

        // Link the component's tokens to us for output
        // Set the response tokens to the page's componentTokens for output...
        context.getThisComponentRenderingData().setPageTokens(componentData.getComponentTokenPole());
        context.getThisComponentRenderingData().setModel(componentData.getModel());

    }

    /**
     * Return the component
     * 
     * @param context
     * @return the requested component
     */
    protected RuntimeComponent getComponent(BaseRequestContext context)
    {
        RuntimePage page = context.getPage();
        RuntimeComponent component = page.getComponent(mParameter);
        return component;
    }

    /**
     * Generates the cache key for the component
     * 
     * @param context the request context
     * @return the component's cache key
     */
    protected Key getCacheKey(BaseRequestContext context, RuntimeComponent component)
    {
        Key bestKey = component.getCacheKey(context);
        return bestKey;
    }

    /**
     * Gets the component's page cache
     * 
     * @param context HttpRequest context
     * @return the component's page cache
     */
    protected Cache getComponentCache(BaseRequestContext context)
    {
        return context.getPage().getComponentCache();
    }

    /**
     * Ask the RuntimeComponent instance to transform the data
     * 
     * @param context request context
     */
    protected ComponentTransformData transformComponent(BaseRequestContext context, RuntimeComponent component)
    {
        // The transform is passed null as its second argument.
        ComponentTransformData componentTransformData = component.transform(context, null);
        return componentTransformData;
    }

    /**
     * Store the error message in the request attribute for use in the debug
     * filter and error page. Logs the error and the data.
     * 
     * @param transformData the transform data
     * @param component the component
     * @param context the request context
     */
    protected void processError(ComponentTransformData transformData, RuntimeComponent component,
            BaseRequestContext context)
    {
        // Errors are always logged at error level. The output data and context dump are added only
        // at debug level.
        mLogger
                .error("Component exception occured. For a context dump, set logging to debug. \n"
                        + transformData.getStackTrace());
        // write out the error message to the log
        if (mLogger.isDebugEnabled())
        {
            StringBuilder logMessage = new StringBuilder()
                    .append("renderNoCache: Uncached component generated an error\r\n").append(
                            "-----START:Data-----\r\n").append(transformData.getData()).append("\r\n").append(
                            "-----END:Data-----\r\n").append("-----START:CONTEXT-----\r\n").append(context).append(
                            "\r\n").append("-----END:CONTEXT-----\r\n");

            mLogger.debug(logMessage.toString());
        }

        // write it to the page attribute so that it is available to the
        // error page
        final HttpServletRequest req = context.getRequest();
        // The map is created lazily once per request and keyed by component ID. A later error for
        // the same component replaces the earlier stack trace.
        Map errorMap = (Map) req.getAttribute(BaseRequestContext.COMPONENT_ERROR_ATTRIBUTE);
        if (errorMap == null)
        {
            errorMap = new HashMap();
            req.setAttribute(BaseRequestContext.COMPONENT_ERROR_ATTRIBUTE, errorMap);
        }
        errorMap.put(component.getID(), transformData.getStackTrace());
    }

    /**
     * Merge the current component's context page scope data back into its
     * original request context object
     * 
     * @param componentData component cache data structure
     * @param context request context
     */
    protected void mergeComponentScopeDataToPageScopeData(ComponentCacheData componentData, BaseRequestContext context)
    {
        // Merge rules: component_custom_skin is skipped, and title sets the page title. A
        // non-empty existing value is appended to, joined with ',' for keywords and ' ' for other
        // keys. An empty or absent value is replaced. For example, keywords "a" plus "b" gives
        // "a,b", and description "x" plus "y" gives "x y".
        for (String key : componentData.getPageScopeData().keySet())
        {
            // We never want to merge SkinCustom
            if (key.equals("component_custom_skin"))
            {
                continue;
            }

            Object contextValue = context.getPageScopeData().get(key);
            Object componentValue = componentData.getPageScopeData().get(key);

            // default behavior for key == title is to replace
            if (key.equals("title"))
            {
                // Title replaces and is not written into page scope data, so the last component
                // merged wins.
                context.setPageTitle(componentValue.toString());
                continue;
            }

            if (null != contextValue)
            {
                String temp = contextValue.toString();

                // If current component attribute does not have length, then the
                // entire attribute is replaced with the new component's
                // attribute.
                if (temp.length() > 0)
                {
                    // we use , for meta keyword delimination and spaces for
                    // "meta" keyword delimination
                    if (key.equals("keywords"))
                    {
                        context.getPageScopeData().put(
                                key,
                                contextValue.toString() + ','
                                        + componentValue.toString());
                    }
                    else
                    // for "meta" keywords we want to default to space
                    // delimination
                    {
                        context.getPageScopeData().put(
                                key,
                                contextValue.toString() + ' '
                                        + componentValue.toString());
                    }
                }
                else
                {
                    context.getPageScopeData().put(key, componentValue.toString());
                }
            }
            else
            {
                context.getPageScopeData().put(key, componentValue.toString());
            }
        }
    }

    /**
     * Render a component
     * 
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable
     *      #render(java.io.PrintWriter,
     *      com.melvaza.livesite.runtime.impl.BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        RuntimeComponent component = getComponent(context);

        // BACKUP COMPONENT_ID
        String backup = context.getComponentId();
        try
        {
            // Setup runtime component context variables
            context.setComponentId(mParameter);
            context.setThisComponent(component);
            // Debug information
            boolean isDebugMode = context.isPreview() && mLogger.isDebugEnabled()
                    && !AspHelper.getInstance(context).isDotNet(context);
            if (isDebugMode)
            {
                DebuggingUtils.writePreComponent(context, writer, mParameter);
            }
            OptimostUtils.writePreComponent(context, writer);

            // Output the component
            PageTokenContainer pageTokens = context.getThisComponentRenderingData().getPageTokens();
            pageTokens.render(writer, context);

            OptimostUtils.writePostComponent(context, writer);
            // Debug information
            if (isDebugMode)
            {
                DebuggingUtils.writePostComponent(context, writer, mParameter);
            }
        }
        finally
        {
            // Remove runtime component context variables
            context.setThisComponent(null);

            // RESTORE COMPONENT_ID
            context.setComponentId(backup);
        }
    }

    /**
     * Emits this PageToken
     * 
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#emit(java.io.PrintWriter)
     */
    public void emit(PrintWriter writer) throws Exception
    {
        // Brackets are always written, even when empty. For example, id "c1" gives
        // "$COMPONENT[c1]", and an empty id gives "$COMPONENT[]".
        StringBuilder builder = new StringBuilder(TOKEN);
        builder.append('[').append(mParameter.toString()).append(']');
        writer.print(builder.toString());
    }

    /**
     * Create an XML representation
     */
    public Element toElement()
    {
        return toElement("PageToken");
    }

    /**
     * Create an XML representation
     */
    public Element toElement(String nodeName)
    {
        // Unlike the base class, this element has only a ComponentId attribute and no Variable or
        // Parameter children. A null id becomes "0".
        Element token = DocumentHelper.createElement(nodeName);
        token.addAttribute("Class", this.getClass().getName());

        token.addAttribute("ComponentId", StringUtils.defaultString(mParameter, "0"));

        return token;
    }

    /**
     * @return this page's custom exception message, defaults to page's stack
     *         dump
     */
    public String getCustomExceptionMessage(BaseRequestContext context, String stackDump)
    {
        // By default the error output is kept as it is. Subclasses override this to replace it.
        return stackDump;
    }
}
