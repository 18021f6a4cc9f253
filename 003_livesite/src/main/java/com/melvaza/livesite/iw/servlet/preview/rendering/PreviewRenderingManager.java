/*
 * Adapts the IntermediateRenderingManager pipeline for preview, taking each answer from the seed
 * and its SeedParser rather than from the request URL. Exclusion and forwarding are off, site
 * validation always passes and aliasing is skipped. As a result, a request is either an ajax goal
 * or a page goal, and the async check also records the action. The site and page setup steps turn
 * a missing file into a RenderingException with its own error code.
 */
package com.melvaza.livesite.iw.servlet.preview.rendering;

import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.AsyncComponentAction;
import com.melvaza.livesite.runtime.ClientTime;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserClickStream;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.util.VPathHelper;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

public class PreviewRenderingManager extends IntermediateRenderingManager {

    @Override
    protected boolean isExcludeGoal(BaseRequestContext poContext) {
        return false;
    }

    @Override
    protected boolean isForwardGoal(BaseRequestContext poContext) {
        return false;
    }

    @Override
    protected boolean isAjaxGoal(BaseRequestContext poContext) {
        // The cast assumes every context reaching this manager is a PreviewRequestContext; any
        // other type fails with a ClassCastException.
        SeedParser sp = ((PreviewRequestContext) poContext).getSeedParser();
        return sp.isAjaxRequest();
    }

    @Override
    protected boolean isAsyncGoal(BaseRequestContext context) {
        SeedParser sp = ((PreviewRequestContext) context).getSeedParser();
        // Besides answering, this stores the parsed async action on the context as a side effect;
        // a non-async request leaves the action untouched.
        if (sp.isAsyncRequest()) {
            context.setAsyncAction(AsyncComponentAction.fromString(sp.getAsyncAction()));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isPageGoal(BaseRequestContext poContext) {
        // Only the ajax check decides this, so an async request that is not ajax also counts as a
        // page goal.
        return (!isAjaxGoal(poContext));
    }

    @Override
    public void preRender(BaseRequestContext context) throws Exception {
        // nothing to do
    }

    @Override
    protected boolean doValidateSite(BaseRequestContext poContext) {
        return true;
    }

    @Override
    protected void doSetRefererHistory(BaseRequestContext poContext) {
        Seed seed = ((PreviewRequestContext) poContext).getSeed();
        // The click stream comes from doSetupClickStream before the seed's referer URL is added to
        // it.
        BaseUserClickStream clickStream = doSetupClickStream(poContext);
        clickStream.addReferer(seed.getRefererUrl());
    }

    @Override
    protected void doSetupUserProfile(BaseRequestContext poContext) {
        // The base profile is set up first so the seed's segments, when present, replace the ones
        // it assigned; an empty segment list keeps the base result.
        super.doSetupUserProfile(poContext);
        Seed seed = ((PreviewRequestContext) poContext).getSeed();
        if (seed.getSegments().size() > 0) {
            poContext.getSession().getUserProfile().setSegments(seed.getSegments());
            // Still need segmentation bypassed for preview
            poContext.getRequest().setAttribute(Segment.SEGMENT_EXECUTION_BYPASS, "");
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Getting preview segments from seed: " + seed.toString());
            }
        }
        // A session without client time gets a default ClientTime so later readers do not see
        // null; the cast assumes a BaseUserSession.
        if(poContext.getSession().getClientTime()==null) {
            ((BaseUserSession)poContext.getSession()).setClientTime(new ClientTime());
        }
    }

    @Override
    protected void doSetupPageName(BaseRequestContext poContext) {
        PreviewRequestContext prc = (PreviewRequestContext) poContext;
        Seed seed = prc.getSeed();
        // The page name is derived from the seed's vpath, not from the request URL.
        poContext.setPageName(VPathHelper.getInstance().getPageName(seed.getVPath()));
    }

    @Override
    protected void doSetupPage(BaseRequestContext poContext) {
        Seed seed = ((PreviewRequestContext) poContext).getSeed();
        try {
            // The page is placed on the context first, because the title step below reads
            // poContext.getPage().
            poContext.getRenderingConfig().getDataMapping().setPage(poContext);
            doSetupOptimost((PreviewRequestContext) poContext);
            SeedParser sp = ((PreviewRequestContext) poContext).getSeedParser();
            String componentId = sp.getComponentId();
            // A component id from the seed wins; only when the parser has none is the componentID
            // request parameter used, and that can still be null.
            if(null == componentId){
                componentId = poContext.getRequest().getParameter("componentID");
            }
            poContext.setComponentId(componentId);

            doSetupMetadata(poContext);
            // Boolean.FALSE.equals treats a null isGenHTML like true, so the vpath is exposed only
            // when HTML generation is explicitly off.
            if(Boolean.FALSE.equals(poContext.isGenHTML())) {
                poContext.getPageScopeData().put("vpath", seed.getVPath());
            }
            //Set the page_locale_name
            poContext.getPageScopeData().put("page_locale_name", formatLocale(poContext));
            // A blank page title leaves any existing page title unchanged.
            if(StringUtils.isNotBlank(poContext.getPage().getTitle())){
                poContext.setPageTitle(poContext.getPage().getTitle());
            }

        } catch (FileNotFoundException e) {
            // A missing page file becomes ERROR_PAGE_NOT_FOUND, with the seed's vpath in the
            // message.
            throw new RenderingException(RenderingException.ERROR_PAGE_NOT_FOUND, "Missing page: " + seed.getVPath(), e);
        }
    }

    @Override
    protected boolean doUrlAliasCheck(BaseRequestContext poContext) {
        // no aliasing with preview
        return false;
    }

    @Override
    protected void doUrlAliasSetup(BaseRequestContext poContext) {
    }

    @Override
    protected void doSetupSite(BaseRequestContext poContext) {
        try {
            // Parameters are parsed before the site mapping, and the site config lookup reads
            // getSite(), so it must come after setSite.
            poContext.getParameters().parseHttpServetRequest(poContext.getRequest());
            poContext.getRenderingConfig().getDataMapping().setSite(poContext);
            //Load the site config
            poContext.setSiteConfig(poContext.getApplicationConfig().getSiteConfig(poContext.getSite().getPath()));
        } catch (FileNotFoundException e) {
            throw new RenderingException(RenderingException.ERROR_INVALID_SITE, "Missing site", e);
        }
    }
}
