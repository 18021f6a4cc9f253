package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.livesite.iw.servlet.preview.PreviewMessageResources;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;
import com.melvaza.livesite.rules.engine.RulesEnginePreviewExecutor;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * A bean for the request context of a Preview
 */
public class PreviewRequestContext extends RuntimeRequestContext {

    /**
     * Spring-style bean ID for the preview rendering configuration.
     */
    protected static final String PREVIEW_RENDERING_CONFIG_BEEN_ID = "preview.rendering.RenderingConfig";

    /**
     * Base url used to generate the url to resolve inside the preview application.
     */
    protected String mUrlPrefixPath = null;

    /**
     * Is the user allowed to navigate?
     */
    protected boolean mIsNavigationAllowed = true;

    protected SeedParser mSeedParser;

    protected Seed mSeed;

    protected PreviewMessageResources mPreviewMessageResources = null;

    /**
     * Base constructor
     */
    protected PreviewRequestContext() {
	// Defaults to PREVIEW. Subclasses and setContextMode may replace it.
	mMode = RequestContext.ContextMode.PREVIEW;
    }

    public void setContextMode(RequestContext.ContextMode contextMode) {
    	//The constructor defaults contextMode to ContextMode.PREVIEW
       	mMode = contextMode;
    }    

    
    public SeedParser getSeedParser() {
	return mSeedParser;
    }

    public void setSeedParser(SeedParser seedParser) {
	mSeedParser = seedParser;
    }

    public Seed getSeed() {
        return mSeed;
    }

    public void setSeed(Seed seed) {
        mSeed = seed;
    }

    @Override
    public String getCSSessionId() {
        // This and the other seed-based methods need setSeed to have been called first.
        return mSeed.getCSClientSession();
    }


    @Override
    public boolean isNavigationAllowed() {
	return mIsNavigationAllowed;
    }

    public void setNavigationAllowed(boolean isNavigationAllowed) {
	mIsNavigationAllowed = isNavigationAllowed;
    }

    @Override
    public String getCurrentWebContext() {
        // Prefix "/ctx/" and seed path info "s/1" give "/ctx/s/1".
        return super.getCurrentWebContext() + mSeed.getSeedPathInfo();
    }

    @Override
    public String getUrlPrefix() {
        StringBuffer buf = new StringBuffer();
        buf.append(mUrlPrefixPath);
        // Prefix "/p", area path "/a/b" and the trailing "/" give "/p/a/b/", which is then
        // URL-encoded as a whole.
        buf.append(new CSVPath(mSite.getPath()).getArea().getPathNoServer().toString());
        buf.append("/");
        return URLUTF8Codec.encodeString(buf.toString());
    }
    
    /**
     * Base prefix for a URL referencing a module file
     *
     * @param moduleRootPath Path of the module root
     * @return The base string for a URL
     */
    @Override
    public String getModuleUrlPrefix(String moduleRootPath) {
        StringBuffer buf = new StringBuffer();
        buf.append(mUrlPrefixPath);
        // Module URLs always resolve against global staging, never against the site's own area.
        buf.append(VPathHelper.getInstance().getGlobalStaging().toString());
        buf.append("/");
        buf.append(moduleRootPath);
        buf.append("/");
    	return URLUTF8Codec.encodeString(buf.toString());
    }

    /**
     * Given a page name, composes an internal link to the page.  No indication of whether
     * or not the page exists is made.
     *
     * @param pageName The page name
     * @return The URI suitable for a link to the page.
     */
    @Override
    public String getPageLink(String pageName) {
        // The page name may carry a site name after a comma: "page,site".
        String siteName = getSite().getName();
        // "home,other" links to page "home" on site "other". Text after a second comma is ignored,
        // and the site part must not be empty.
        if (pageName.contains(",")) {
            String[] tokens = pageName.split(",");
            pageName = tokens[0];
            siteName = tokens[1];
        }
        String pageLink = super.getPageLink(pageName, siteName, false, false);
        StringBuffer buff = new StringBuffer(pageLink);
        // if requesting the segmented version of the preview add the parameter to the link.
        String segmentParamVal = getParameterString("Segments");
        // A Segments request parameter is carried onto every page link so navigation stays in the
        // segmented view.
        if (segmentParamVal != null) {
            buff.append("?Segments=" + encodeQueryValue(segmentParamVal));
        }
        return buff.toString();
    }

    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the urlPrefixBase
     */
    public String getUrlPrefixPath() {
        return mUrlPrefixPath;
    }

    /**
     * @param urlPrefixBase the urlPrefixBase to set
     */
    public void setUrlPrefixPath(String urlPrefixBase) {
        mUrlPrefixPath = urlPrefixBase;
    }

    @Override
    public Element toElement(String elementName) {
        Element context = super.toElement(elementName);
        // An unset prefix is written as empty text, not as "null".
        context.addElement("UrlPrefixPath").addText(StringUtils.defaultString(mUrlPrefixPath));
        return context;
    }

    @Override
    public String getUrlAliasLink(String urlAlias) {
        StringBuffer buff = new StringBuffer();
        // Context "/ctx/s/1/" and alias "about" give "/ctx/s/1/about.alias".
        buff.append(getCurrentWebContext());
        buff.append(urlAlias).append(".alias");
        return buff.toString();
    }

    /**
     * Retrieve the submit URL for an inline form.  This is the URL to which
     * the form will be POST.
     *
     * @param componentID The component targeted by the form
     * @return The URI suitable for a form action
     */
    @Override
    public String getSubmitURL(String componentID) {
        StringBuffer url = new StringBuffer(128);
        // This uses the base web context, without the seed path info that getCurrentWebContext
        // adds.
        url.append(super.getCurrentWebContext());
        url.append(mSeed.getCSClientSession());
        url.append("/").append(mSeed.getId());
        switch (mSeed.getMode()) {
            // Intermediate navigation posts to the page within the seed, as in
            // "/ctx/sess/7/site/home.page". Every other mode posts to "/ctx/sess/7.seed".
            case INTERMEDIATE_NAVIGATION:
                url.append("/");
                url.append(getSite().getName());
                url.append("/");
                url.append(mPageName);
                url.append(".page");
                break;
            default:
                url.append(".seed");
                break;
        }

        //?submit=true&componentID=<componentID>
        url.append("?");
        url.append("submit").append("=true");
        url.append("&");
        url.append("componentID").append("=");
        url.append(componentID);
        return url.toString();
    }

    public PreviewMessageResources getPreviewMessageResources() {
        return mPreviewMessageResources;
    }

    public void setPreviewMessageResources(PreviewMessageResources previewMessageResources) {
        mPreviewMessageResources = previewMessageResources;
    }

    @Override
    protected FixedLayoutCanvasLoader getFixedLayoutCanvasLoader() {
        // The loader reads from the area of the seed's site through the seed's client.
        return new CsFixedLayoutCanvasLoader(
                VPathHelper.getInstance().getAreaVPath(mSeed.getSite().getVPath()),
                mSeed.getCSClient());
    }

    /**
     * Provide object summary for debugging purposes
     *
     * @return Object summary
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("==================== START: PreviewRequestContext =================================================\n");
        buff.append(super.toString());
        buff.append("===prq:IsNavigationAllowed[" + Boolean.toString(mIsNavigationAllowed) + "]prq:IsNavigationAllowed===\n");
        buff.append("===prq:Seed[\n" + ((null == mSeed) ? "null" : mSeed) + "\n]brq:Seed===\n");
        buff.append("===prq:UrlPrefixPath[" + ((null == mUrlPrefixPath) ? "null" : mUrlPrefixPath) + "]brq:UrlPrefixPath===\n");
        buff.append("==================== END: PreviewRequestContext =================================================\n");
        return buff.toString();
    }

	@Override
	public void executeRules(Element target, List<RuleExecDef> rulesToExecute, 
			Map<String, String> actionParameters, List<String> contentTypes,
			boolean isStopOnFirstTrue, String eventVisitor) {
	
		// Rules run through the preview executor against this context. The result is then merged
		// into target.
		RulesEnginePreviewExecutor executor = new RulesEnginePreviewExecutor();
		Element result = executor.executeRule(this, rulesToExecute, isStopOnFirstTrue, eventVisitor);
		
		// The last argument is true only when an event visitor was given.
		processRulesResults(target, result, actionParameters,contentTypes, eventVisitor!=null);
	}

	
}
