/*
 * Holds a preview-mode request context that adds seed-based URL building to RuntimeRequestContext.
 * The constructor sets the mode to PREVIEW, and most link builders read the Seed (client session,
 * id, mode, path info, site). A seed must therefore be set through setSeed before getCSSessionId,
 * getCurrentWebContext, getUrlAliasLink, getSubmitURL or getFixedLayoutCanvasLoader run; otherwise
 * they throw NullPointerException. The URL prefix path is stored on its own, put in front of the
 * site's area path by getUrlPrefix, and written out by toElement. Rule execution hands its result
 * element to the inherited processRulesResults.
 */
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PreviewRequestContext extends RuntimeRequestContext
{
    protected static final String PREVIEW_RENDERING_CONFIG_BEEN_ID = "preview.rendering.RenderingConfig";

    /**
     * Stays null until setUrlPrefixPath runs; getUrlPrefix then appends the text "null" at the
     * front, while toElement writes an empty string instead.
     */
    protected String mUrlPrefixPath = null;
    /**
     * Starts true and changes only through setNavigationAllowed; toString reports it.
     */
    protected boolean mIsNavigationAllowed = true;
    protected SeedParser mSeedParser;
    protected Seed mSeed;
    protected PreviewMessageResources mPreviewMessageResources = null;


    /**
     * Later calls to setContextMode can replace the PREVIEW mode set here.
     */
    protected PreviewRequestContext()
    {
        mMode = RequestContext.ContextMode.PREVIEW;
    }

    public void setContextMode(RequestContext.ContextMode contextMode)
    {
        mMode = contextMode;
    }

    public SeedParser getSeedParser()
    {
        return mSeedParser;
    }

    public void setSeedParser(SeedParser seedParser)
    {
        mSeedParser = seedParser;
    }

    public Seed getSeed()
    {
        return mSeed;
    }

    public void setSeed(Seed seed)
    {
        mSeed = seed;
    }

    /**
     * Reads from the seed, so setSeed must have run first.
     */
    public String getCSSessionId()
    {
        return mSeed.getCSClientSession();
    }

    public boolean isNavigationAllowed()
    {
        return mIsNavigationAllowed;
    }

    public void setNavigationAllowed(boolean isNavigationAllowed)
    {
        mIsNavigationAllowed = isNavigationAllowed;
    }
   
    /**
     * Plain concatenation with no separator added: a base context X and seed path info Y give XY,
     * so getUrlAliasLink builds its links beneath the seed's path.
     */
    public String getCurrentWebContext()
    {
        return super.getCurrentWebContext() + mSeed.getSeedPathInfo();
    }

    /**
     * Joins the prefix path, the server-less area path taken from the site path, and a trailing
     * "/", then encodes the whole string with URLUTF8Codec.
     */
    public String getUrlPrefix()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( mUrlPrefixPath );
        buf.append( new CSVPath( mSite.getPath() ).getArea().getPathNoServer().toString() );
        buf.append( "/" );
        return URLUTF8Codec.encodeString( buf.toString() );
    }

    
    /**
     * When the request carries a Segments parameter, its value is appended as "?Segments=<value>"
     * exactly as received, so links keep the active segments.
     */
    public String getPageLink(String pageName)
    {   
        String pageLink = super.getPageLink(pageName);
        StringBuffer buff = new StringBuffer(pageLink);
        String segmentParamVal = getParameterString("Segments");
    	if (segmentParamVal != null)
    	{	
    		buff.append("?Segments=" + segmentParamVal);
    	} 
        return buff.toString();
    }
    


    public String getUrlPrefixPath()
    {
        return mUrlPrefixPath;
    }

    public void setUrlPrefixPath( String urlPrefixBase )
    {
        mUrlPrefixPath = urlPrefixBase;
    }

    /**
     * A null prefix path is written as an empty UrlPrefixPath element rather than being left out.
     */
    public Element toElement(String elementName)
    {
        Element context = super.toElement( elementName );
        context.addElement( "UrlPrefixPath" ).addText( StringUtils
                .defaultString( mUrlPrefixPath ) );
        return context;
    }

    /**
     * With alias "home" the result is the seed web context followed by "home.alias".
     */
    public String getUrlAliasLink( String urlAlias )
    {
        StringBuffer buff = new StringBuffer();
        buff.append( getCurrentWebContext() );
        buff.append( urlAlias ).append( ".alias" );

        return buff.toString();
    }

    /**
     * Session S, seed id 7, site s1, page home and component c1 give
     * "<ctx>S/7/s1/home.page?submit=true&componentID=c1" in INTERMEDIATE_NAVIGATION mode, and
     * "<ctx>S/7.seed?submit=true&componentID=c1" in any other mode; componentID is not encoded.
     */
    public String getSubmitURL( String componentID )
    {
        StringBuffer url = new StringBuffer( 128 );
        // Calls the inherited context, not this class's override, so the seed path info is left
        // out and the session and seed id follow it directly.
        url.append( super.getCurrentWebContext() );
        url.append( mSeed.getCSClientSession() );
        url.append( "/" ).append( mSeed.getId() );

        switch ( mSeed.getMode() )
        {
        case INTERMEDIATE_NAVIGATION:
            url.append( "/" );
            url.append( getSite().getName() );
            url.append( "/" );
            url.append( mPageName );
            url.append( ".page" );
            break;
        default:
            url.append( ".seed" );
            break;
        }

        url.append( "?" );
        url.append( "submit" ).append( "=true" );
        url.append( "&" );
        url.append( "componentID" ).append( "=" );
        url.append( componentID );
        return url.toString();

    }

	public PreviewMessageResources getPreviewMessageResources() {
		return mPreviewMessageResources;
	}

	public void setPreviewMessageResources(PreviewMessageResources previewMessageResources) {
		mPreviewMessageResources = previewMessageResources;
	}

	/**
	 * Each call builds a new loader from the area vpath of the seed's site and the seed's CS
	 * client.
	 */
	protected FixedLayoutCanvasLoader getFixedLayoutCanvasLoader()
	{
		return new CsFixedLayoutCanvasLoader(VPathHelper.getInstance().getAreaVPath(mSeed.getSite().getVPath()), mSeed.getCSClient());
	}

	/**
	 * A null seed or prefix path prints as "null" instead of throwing.
	 */
	@Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append( "==================== START: PreviewRequestContext =================================================\n" );
        buff.append( super.toString() );                 
        buff.append( "===prq:IsNavigationAllowed[" + Boolean.toString(mIsNavigationAllowed) + "]prq:IsNavigationAllowed===\n" );    
        buff.append( "===prq:Seed[\n" + (null == mSeed?"null":mSeed)  + "\n]brq:Seed===\n");
        buff.append( "===prq:UrlPrefixPath["+(null == mUrlPrefixPath? "null" : mUrlPrefixPath)  + "]brq:UrlPrefixPath===\n");
        buff.append( "==================== END: PreviewRequestContext =================================================\n" );
        return ( buff.toString() );
    }

	/**
	 * Creates a new executor on each call and passes this context to it. actionParameters and
	 * contentTypes are used only when the result is processed, and the last flag passed to
	 * processRulesResults is true whenever eventVisitor is non-null.
	 */
	public void executeRules( Element target, List<RuleExecDef> rulesToExecute,
			Map<String, String> actionParameters, List<String> contentTypes,
			boolean isStopOnFirstTrue , String eventVisitor)
	{
		RulesEnginePreviewExecutor executor  = new RulesEnginePreviewExecutor();
		Element result = executor.executeRule( this, rulesToExecute, isStopOnFirstTrue, eventVisitor );
		processRulesResults( target, result, actionParameters, contentTypes, null != eventVisitor );
	}
	
}
