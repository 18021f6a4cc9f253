/*
 * Renders a single palette component page for preview and returns errors as JSON. Costly context
 * setup is shared through a PaletteState cache keyed by client session and seed id. Refresh and
 * component-preview requests bypass the cache and build a fresh context each time. Other requests
 * build the context once per key, then copy the cached state into each request's context. render
 * always calls postRender, which runs post-controllers, counts requests against each state, and
 * drops purgeable entries. setPaletteCache must be called before rendering because the map is both
 * the cache and the lock.
 */
package com.melvaza.livesite.iw.servlet.preview.rendering;

import com.melvaza.livesite.iw.servlet.preview.PaletteState;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.controller.RuntimeControllerExecutor;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class PagePaletteRenderingManager extends PreviewRenderingManager {

    /**
     * Maps a "session|id" key to its PaletteState; shared across requests, so every use here locks
     * on the map itself.
     */
    private Map mPaletteCache;

    /**
     * Sets the palette cache.
     * 
     * @param paletteCache The mPaletteCache to set.
     */
    public void setPaletteCache(Map paletteCache) {
        this.mPaletteCache = paletteCache;
    }

    @Override
    public void preRender(BaseRequestContext context) throws Exception {
        // Initialize site config
        PreviewRequestContext prc = (PreviewRequestContext) context;
        Seed seed = prc.getSeed();
        // Navigation is disabled for palette rendering.
        prc.setNavigationAllowed(false);
        // A session "s1" and seed id "42" give the key "s1|42"; postRender rebuilds the same key
        // to find the entry.
        String key = seed.getCSClientSession() + "|" + seed.getId();

        SeedParser sp = prc.getSeedParser();

        // Site setup runs on every request, including those served from a cached state.
        super.doSetupSite(context);
        PaletteState state = null;

        if ( !sp.isRefresh() && !sp.isComponentPreview() ) {
            // Lookup and creation happen under one lock so concurrent requests for a key share a
            // single PaletteState.
            synchronized(mPaletteCache) {
                state = (PaletteState) mPaletteCache.get(key);
                if ( state == null ) {
                    state = new PaletteState();
                    mPaletteCache.put(key, state);
                }
            }
        }

        if ( sp.isRefresh() || sp.isComponentPreview() ) {
            buildContext(prc, seed);
        }
        else {
            // Locking the state makes one request build the context while others for the same key
            // wait, then find it initialized.
            synchronized(state) {
                // only build the context once
                if (!state.initialized()) {
                    buildContext(prc, seed);
                    state.init(prc);
                }
            }
            // Each cached request, including the one that initialized the state, gets the shared
            // setup copied into its own context.
            state.updateRequestContext(prc);
        }
    }

    /**
     * Setup order matters: master site, user session, referer, user agent, profile and locale must
     * be in place before the page is set up.
     */
    private void buildContext(PreviewRequestContext context, Seed seed)
            throws Exception {
        super.doSetupMasterSite(context);

        super.doSetupUserSession(context);
        super.doSetRefererHistory(context);
        super.doSetUserAgent(context);

        super.doSetupUserProfile(context);
        super.doSetupRequestLocale(context);

        super.doSetupPage(context);

        // Set page name
        context.setPageName(VPathHelper.getInstance().getPageName(
                seed.getVPath()));
        // Set Page Layout Config
        context.setPageLayoutConfig(context.getPage().getPageLayoutConfigInfo());

        // Pre-controllers run only when a context is actually built, so requests served from a
        // cached state skip them.
        RuntimeControllerExecutor.executeSitePreControllers(context);
        RuntimeControllerExecutor.executePagePreControllers(context);
    }

    /**
     * Renders the page
     * 
     * @throws Exception
     */
    public void render(BaseRequestContext context) throws Exception {
        PreviewRequestContext prc = (PreviewRequestContext) context;
        SeedParser sp = prc.getSeedParser();
        // The component to render comes from the seed parser, not from the seed.
        prc.setComponentId(sp.getComponentId());

        boolean error = false;
        try {
            // The content type is set before anything is written, including the JSON error reply.
            context.getResponse().setContentType("text/html; charset=UTF-8");
            preRender(context);
            ((PreviewPage) prc.getPage()).renderPaletteComponentPage(prc);
        }
        catch (Exception e) {
            error = true;
            // Failures are reported to the client as JSON rather than rethrown.
            handleError(prc, e);
        }
        finally {
            // The error flag lets postRender skip post-controllers after a failure.
            postRender(context, error);
        }

    }

    private void handleError(PreviewRequestContext context, Exception e) {
        String stackTrace;

        try {
            stackTrace = ExceptionUtils.getStackTrace(e);
            StringBuffer buff = new StringBuffer();
            buff.append("There was a problem previewing the component:<br>\n<b>");
            buff.append(StringEscapeUtils.escapeHtml4(e.getMessage()));
            buff.append("</b><br>\n");
            buff.append("<pre>");
            buff.append(StringEscapeUtils.escapeHtml4(stackTrace));
            buff.append("</pre>\n");
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("html", buff.toString());
            // The reply is a JSON object with the escaped message and stack trace under html and
            // isError set to true.
            m.put("isError", true);
            context.getResponse().getWriter().print(JsonUtils.toJson(m));
        }
        catch (IOException ioe) {
            mLogger.error("Failed to get writer", ioe);
        }
        finally {
            // Logged in finally so the failure is recorded even if writing the reply failed.
            mLogger.error("Failed to render the component", e);
            if ( mLogger.isDebugEnabled() ) {
                mLogger.debug(context);
            }
        }

    }

    public void postRender(BaseRequestContext context, boolean error) {
        try {
            PreviewRequestContext prc = (PreviewRequestContext) context;
            Seed seed = prc.getSeed();
            String key = seed.getCSClientSession() + "|" + seed.getId();
            // purge
            synchronized (mPaletteCache) {
                SeedParser sp = prc.getSeedParser();
                // Uncached requests run the post-controllers once each, and only after a
                // successful render.
                if (sp.isRefresh() || sp.isComponentPreview()) {
                    if (!error) {
                        RuntimeControllerExecutor.executePagePostControllers(context);
                        RuntimeControllerExecutor.executeSitePostControllers(context);
                    }
                }
                else {
                    PaletteState state = (PaletteState) mPaletteCache.get(key);
                    if (null != state) {
                        // Each cached request counts against its state; the request that makes it
                        // purgeable runs the post-controllers once and removes the entry.
                        state.incrementReferenc();

                        if (state.canPurge()) {
                            if (!error) {
                                RuntimeControllerExecutor.executePagePostControllers(context);
                                RuntimeControllerExecutor.executeSitePostControllers(context);
                            }
                            mPaletteCache.remove(key);

                        }
                    }
                }
                // Also sweeps every other entry whose state reports it can be purged.
                Iterator<String> i = mPaletteCache.keySet().iterator();
                while (i.hasNext()) {
                    String k = i.next();
                    PaletteState s = (PaletteState) mPaletteCache.get(k);
                    if (s.canPurge()) {
                        i.remove();
                        mPaletteCache.remove(k);

                        if ( mLogger.isDebugEnabled() ) {
                            mLogger.debug("orphan: " + k);
                        }

                    }
                }
            }
        }
        catch (Exception e1) {
            // Post-render failures are only logged, so they never replace the page or error
            // already written.
            mLogger.error("post render failed", e1);
        }
    }
}
