/*
 * Models a site on top of EndUserSite, adding a description, display name, deployment target name,
 * secure flag and display locale. A site is built from XML through parse, written back through
 * toElement in the same element layout, and copied through the copy constructor or setValues. It
 * also reports the files, configuration files and pages it depends on, rewrites resource paths
 * after they move, and gives itself fresh ids through a ReIdHelper.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.property.PageLinkProperty;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.dom4j.Element;

/**
 * This class represents an IRS Site.
 */
public class Site extends EndUserSite implements DependantURIHolderIfc, StringIDObject {

    static final long serialVersionUID = -4223428858075658208L;

	private String mDisplayName;

    /**
     * Used only to render the locale name in getLocaleName; it is neither written to nor read from
     * XML.
     */
    private Locale mDisplayLocale = Locale.getDefault();    // Locale used to display the site locale name
    
    private String mDescription = "";

    private String mDeploymentTargetName = "";

    private boolean mIsOptimostSecure = false;

// ------------------------------------- //
//                METHODS                //
// ------------------------------------- //

    public Site ( )
    {
    }

    /**
     * Copies the superclass state first, then this class's description, secure flag, display name
     * and target name.
     */
    public Site (Site s) {
        super(s);
        mDescription = s.mDescription;
        mIsOptimostSecure = s.mIsOptimostSecure;
		mDisplayName = s.mDisplayName;
		mDeploymentTargetName = s.mDeploymentTargetName;
    }

    /**
     * Parses the whole XML string before setting the name, so the name argument is the one kept
     * whatever the XML holds.
     */
    public Site( String name, String xml ) {
        Element root = Dom4jUtils.newDocument( xml ).getRootElement();
        parse( root );
        setName( name );
    }

    public void merge( EndUserSite site, boolean isLocalizedRendition ) {
        super.merge( site, isLocalizedRendition );
    }
    
    /**
     * Return the site virtual path.
     *
     * @return the site virtual path.
     */
    public String getVPath()
    {
        return getPath();
    }

    /**
     * Set the site virtual path.
     *
     * @param vPath the site virtual path.
     */
    public void setVPath(String vPath)
    {
        setPath(vPath);
    }

    /**
     * Return the site description.
     *
     * @return the site description.
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Set the site description.
     *
     * @param description the site description.
     */
    public void setDescription( String description )
    {
        mDescription = description;
    }

    /**
     * Return the site display name.
     *
     * @return the site display name.
     */
    public String getDisplayName( )
    {
        return mDisplayName;
    }

    /**
     * Set the site display name.
     *
     * @param displayName the site display name.
     */
    public void setDisplayName( String displayName )
    {
        mDisplayName = displayName;
    }


    /**
     * Return the deployment target name
     *
     * @return the deployment target name
     */
    public String getDeploymentTargetName()
    {
        return mDeploymentTargetName;
    }

    public void setDeploymentTargetName(String deploymentTargetName)
    {
        this.mDeploymentTargetName = deploymentTargetName;
    }

    public String getDefaultHost()
    {
       return getDefaultHost( true );
    }
    
    /**
     * Takes the first entry of getHosts as the default host; with no hosts the result is an empty
     * string.
     */
    public String getDefaultHost( boolean toLowerCase )
    {
        String host = "";

        if ( getHosts().size() > 0 )
        {
            SiteHost sh = getHosts().get(0);
            host = sh.getHostName( toLowerCase );
        }

        return host;
    }

    public void setValues( Site site )
    {
        super.setValues( site );

        mDescription = site.getDescription();
        mIsOptimostSecure = site.getIsOptimostSecure();
        mDeploymentTargetName = site.getDeploymentTargetName();
    }

    public Element getDocument()
    {
        Element base = toElement();

        return base;
    }

    public Set<DependentURI> getDependantURIs( EndUserSite site )
    {
        // Collects one URI per resource path, at most one configuration file for the page layout,
        // and one page URI each for the start, error and login pages that are set.
        Set<DependentURI> s = new HashSet<>();

        Iterator i = getResources().iterator();
        while ( i.hasNext() )
        {
            Resource r = (Resource)i.next();
            s.add( DependentURI.createFileURI( r.getPath() ) );
        }

        PageLayoutConfigInfo info = getPageLayoutConfigInfo();
//		a fixed layout depends on its canvas configuration file
        if (info.isFixedLayoutId()) {
            String canvasPath = info.getFixedLayoutCanvasPath();
            s.add(DependentURI.createConfigurationFileURI("iw/config/fixed-layout/" + canvasPath));
        }
//        an embedded grid layout depends on its CSS file
        else if (info.isEmbeddedGridLayout()) {
            GridLayoutConfiguration layoutConfig = Layout.getLayout(info.getLayoutId()).getGridLayoutConfiguration();
            String cssPath = layoutConfig.getCssPath();
            s.add(DependentURI.createConfigurationFileURI(cssPath));
        }

        // An empty page id means the page is not set and adds nothing; each set id is turned into
        // a page path by PageLinkProperty.
        if ( mStartPage.length() > 0 )
        {
            s.add( DependentURI.createPageURI(PageLinkProperty.getPagePath(this, mStartPage)));
        }

        if ( mErrorPage.length() > 0 )
        {
            s.add( DependentURI.createPageURI(PageLinkProperty.getPagePath(this, mErrorPage)));
        }

        if ( mLoginPage.length() > 0 )
        {
            s.add( DependentURI.createPageURI(PageLinkProperty.getPagePath(this, mLoginPage)));
        }

        return s;
    }

    /**
     * Looks up each resource's current path in the old-to-new map and rewrites it on a hit. For
     * example, {"/a.css" -> "/b.css"} moves a resource at /a.css to /b.css and returns true; the
     * method returns false when no resource path is in the map.
     */
    public boolean updateReferences( EndUserSite site, Map<String, String> paths )
    {
        boolean update = false;

        Iterator<Resource> i = getResources().iterator();
        while ( i.hasNext() )
        {
            Resource r = i.next();
            String uri = r.getPath();
            String newPath = paths.get( uri );

            if ( newPath != null )
            {
                r.setPath( newPath );
                update = true;
            } else if ( mLogger.isDebugEnabled() ) {
                mLogger.debug( "skipping asset " + uri );
            }
        }

        return update;
    }


    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString() + "\n" );
        buff.append( "mDescription [" + mDescription + "]\n" );
        buff.append( "mIsOptimostSecure [" + mIsOptimostSecure + "]\n" );

        return buff.toString();
    }

    /**
     * Reads back the elements toElement writes. Description, Deployment and IsOptimostSecure must
     * be present or a NullPointerException is thrown; a missing TargetName keeps the previous
     * value and only logs a warning.
     */
    public void parse( Element root )
    {
        super.parse( root );
        Element deployment = root.element( "Deployment" );
        mDescription = root.element( "Description" ).getText();

        if ( deployment.element( "TargetName" ) != null )
        {
            mDeploymentTargetName = deployment.element( "TargetName" ).getText();
        }
        else
        {
            mLogger.warn( "invalid site format due to transitional 7.2 site creation" );
        }

        // Boolean.valueOf gives true only for the text true, in any case; any other text gives
        // false.
        mIsOptimostSecure = Boolean.valueOf(root.element( "IsOptimostSecure" ).getText()).booleanValue();

    }

    public Element toElement()
    {
        return toElement("Site");
    }

    public Element toElement(String elementName)
    {
    	// Writes Description, IsOptimostSecure and Deployment/TargetName after the superclass
    	// content, which is the layout parse expects.
    	Element site = super.toElement(elementName);
    	site.addElement("Description").setText(mDescription);
    	site.addElement("IsOptimostSecure").setText(String.valueOf(getIsOptimostSecure()));

    	Element deployment = site.addElement( "Deployment" );
    	deployment.addElement("TargetName").addText(mDeploymentTargetName);
    	return site;
    }
    
    public void reId( ReIdHelper helper )
    {
        // Applies a new id from a fresh base-10 string and gives the master site id its own new
        // mapping. It then records this site's old-to-new id pair in base-36 form.
        String oldId36 = UniqueIDGenerator.convert10to36( getId() );
        helper.applyNewId( this, UniqueIDGenerator.newStringID10() );
        String newId36 = UniqueIDGenerator.convert10to36( getId() );
        mMasterSiteId = helper.rememberNewId( mMasterSiteId, UniqueIDGenerator.newStringID10() );

        String rememberedId36 = helper.rememberNewId( oldId36, newId36 );

        // If rememberNewId returns anything other than the new base-36 id, the assertion fails; it
        // is only checked when the JVM runs with assertions enabled.
        if ( rememberedId36.equals( newId36 ) ) {
            // this is what we expect: Site and all other siblings share the same id mapping
        }
        else {
            assert false : "New ID from Site and SiteMap must match.";
        }
    }


    public boolean getIsOptimostSecure() {
        return mIsOptimostSecure;
    }

    public void setIsOptimostSecure(boolean isSecure) {
        mIsOptimostSecure = isSecure;
    }
    
    //Display Local Name
    public String getLocaleName() {
    	// Converts the inherited locale string with LocaleUtils.toLocale and names it in the
    	// display locale; for example, fr_FR shown in an English display locale gives French
    	// (France).
    	Locale locale = LocaleUtils.toLocale(mLocale);
        return mLocale == null ? null : locale.getDisplayName(getDisplayLocale());
    }
    
    //Getter Setter for the display locale
    public Locale getDisplayLocale() {
        return mDisplayLocale;
	}

	public void setDisplayLocale(Locale displayLocale) {
		this.mDisplayLocale = displayLocale;
	}
}
