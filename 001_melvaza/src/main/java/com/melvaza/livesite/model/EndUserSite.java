package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.wcm.service.iwovregistry.adaptorclients.ConnectorsAdaptorClient;
import com.melvaza.wcm.service.iwovregistry.adaptorclients.context.ContextProperties;
import com.melvaza.wcm.service.iwovregistry.utils.IwovComponentNames;
import com.melvaza.wcm.service.iwovregistry.utils.ServiceIdUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This Class represents the Model for the End User Sites
 */
public class EndUserSite
	implements Serializable, Comparable<EndUserSite>, Localizable, XmlEmittable, XmlParseable {

	/**
	 * Static, so the logger is not written out with a serialized site and is still set after one is read back.
	 */
	protected static final Log mLogger = LogFactory.getLog( EndUserSite.class );

	public final static String ELEMENT = "Site";
	
	private static final String PAGE_TYPE = "PageType";
	public static final String ID = "Id";
	private static final String LAYOUT = "Layout";
	private static final String EMBEDDED_LAYOUT = "EmbeddedLayout";
	private static final String FIXED_LAYOUT_CANVAS_PATH = "canvas-path";
	
	private static final String OPTIMOST_CONFIG_ID = "optimost";
	public static final String TRACKER_URL = "account.trackerUrl";
	public static final String ACCOUNT_ID = "account.id";
	private static final int IR_CONN_MAX_RETRIES = 0;
	private static final int IR_CONN_TIMEOUT = 2000;
	
	/**
	 * Kept fixed so serialized sites stay readable after changes to this class.
	 */
	static final long serialVersionUID = -7256909826780232351L;
	
	private String mId;
	/**
	 * Starts as the placeholder name, which isValid rejects until a real name is set.
	 */
	protected String mName = INVALID_SITE_NAME;
	private static final String INVALID_SITE_NAME = "-Invalid-Site-"; 
	protected String mDirectory = "";
	protected boolean mIsPrivate = false;
	protected String mStartPage = "";
	protected String mLoginPage = "";
	protected String mErrorPage = "";
	protected String mBranch = "";
	protected String mArea = "";
	protected String mPath = "";
	protected String mAnalyticsUrl = "";
	
	protected WebtrendsAnalyticsSite mAnalytics = new WebtrendsAnalyticsSite();

	protected String mAdminServer = "";
	protected PageLayoutConfigInfo mPageLayoutConfigInfo = new PageLayoutConfigInfo();
	protected List<SiteHost> mHosts = new ArrayList<SiteHost>();

	protected List<Resource> mResources = new ArrayList<Resource>();
	protected List<PageMetaTag> mMetaTags = new ArrayList<PageMetaTag>();
	private SiteLogin mSiteLogin = new SiteLogin();
	private List<RuntimeController> mPreControllers = new LinkedList<RuntimeController> ();
	private List<RuntimeController> mPostControllers = new LinkedList<RuntimeController> ();	
	private InternalProperties mInternalProperties = new InternalProperties();
	
	// Site localization
	protected String mLocale = null;
	protected String mMasterSiteId;
	
	private ApplicationType mApplicationType = ApplicationType.java;
	private boolean mIsTrackerEnabled = false;
	private String mTrackerUrl = "";
	private String mAccountId = "";
	private String mPortfolioId = "";
	private boolean mIsGoogleAnalyticsEnabled = false;
	private boolean mIsECEnabled = false;
	private boolean mIsPermalinkEnabled = false; 
	
	private String mProjectId= "";
	
	private String mGaPropertyId="";
	
    private boolean mIsOptimostEnabled = false;

	/**
	 * Default constructor
	 */
	public EndUserSite () {
	}

	/**
	 * Copy Contructor
	 * @param site to be copied
	 */
	public EndUserSite( EndUserSite site ) {
		// Builds a copy through setValues, with the collections placed in new containers.
		setValues(site);
	}

	/**
	 * Do a merge of significant properties from the specified site.
	 * @param site that contains information to be merged into this site.
	 * @param isLocalizedRendition is true if site is a localized rendition
	 */
	public void merge( EndUserSite site, boolean isLocalizedRendition ) {
		// Start, login and error pages are kept when already set here; a localized rendition
		// always takes the source's values.
		if ( 0 == getStartPage().length() || isLocalizedRendition) {
			setStartPage( site.getStartPage() );
		}
		if ( 0 == getLoginPage().length() || isLocalizedRendition) {
			setLoginPage( site.getLoginPage() );
		}
		if ( 0 == getErrorPage().length() || isLocalizedRendition) {
			setErrorPage( site.getErrorPage() );
		}
		// The lists and internal properties are assigned by reference, so after a merge both sites
		// share the same objects; addMetaTag on one shows up in the other.
		setResources( site.getResources() );
		setMetaTags( site.getMetaTags() );
		setIsPrivate( site.getIsPrivate() );
		setPreControllers( site.getPreControllers() );
		setPostControllers( site.getPostControllers() );
		if ( isLocalizedRendition ) {
			// A localized rendition points back to the site it was merged from, which makes that
			// site its master.
			setMasterSiteId( site.getId() );
		}
		setInternalProperties( site.getInternalProperties() );
	}
	/**
	 * Obtains an <code>EndUserSite</code> instance
	 * @param name key that identifies the site
	 * @param xml that contains the site information
	 * @param path to the site
	 * @return created site
	 */
	static public EndUserSite create( String name, String xml, String path ) {
		EndUserSite newSite = new EndUserSite();
		try {
			Document dom = Dom4jUtils.newDocument( xml );
			newSite.parse( dom.getRootElement() );
			// Name and path are set after parse, so they always take precedence over anything
			// parse has set.
			newSite.setName( name );
			newSite.setPath( path );
		}
		catch( Exception e ) {
			// Any parse or lookup failure is rethrown unchecked with the site name, so callers
			// never receive a half-built site.
			throw new RuntimeException( "failed to create site "+name,e );
		}
		return newSite;
	}

	/**
	 * Obtains an <code>EndUserSite</code> instance
	 * @param name key that identifies the site
	 * @param xml points to the file that contains the site information
	 * @return created site
	 */
	static public EndUserSite create( String name, File xml ) {
		EndUserSite newSite = new EndUserSite();
		try {
			Document dom = Dom4jUtils.newDocument( xml );
			newSite.parse( dom.getRootElement() );
			newSite.setName( name );
			// The site path is the canonical path of the directory holding the file, and the area
			// is derived from it by setPath.
			newSite.setPath( xml.getParentFile().getCanonicalPath() );
		}
		catch( Exception e ) {
			throw new RuntimeException( "failed to create site "+name , e );
		}
		return newSite;
	}

	/**
	 * Retrieves the site identifier
	 * @return site identifier
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Specifies the site identifier
	 * @param id site identifier
	 */
	public void setId( String id ) {
		mId = id;
	}

	/**
	 * Retrieves the site name
	 * @return site name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Specifies the site name
	 * @param name site name
	 */
	public void setName( String name ) {
		mName = name;
	}

	/**
	 * Retrieves the site's directory
	 * @return site directory
	 */
	public String getDirectory() {
		return mDirectory;
	}

	/**
	 * Specifies the site's directory
	 * @param directory that for the site
	 */
	public void setDirectory( String directory ) {
		mDirectory = directory;
	}

	/**
	 * Indicates whether the site is private
	 * @return <code>true</code> when the site is private
	 */
	public boolean getIsPrivate() {
		return mIsPrivate;
	}

	/**
	 * Controls whether the site is private
	 * @param priv is <code>true</code> when the site is private
	 */
	public void setIsPrivate( boolean priv ) {
		mIsPrivate = priv;
	}

	/**
	 * Retrieves the site start page
	 * @return start page
	 */
	public String getStartPage() {
		return mStartPage;
	}

	/**
	 * Specifies the site's start page
	 * @param startPage for the site
	 */
	public void setStartPage( String startPage ) {
		mStartPage = startPage;
	}

	/**
	 * Retrieves the site's login page
	 * @return login page
	 */
	public String getLoginPage() {
		return mLoginPage;
	}

	/**
	 * Specifies the site's login page
	 * @param loginPage path for the site
	 */
	public void setLoginPage( String loginPage ) {
		mLoginPage = loginPage;
	}

	/**
	 * Retrieves the site's error page
	 * @return error page
	 */
	public String getErrorPage() {
		return mErrorPage;
	}
	
	/**
	 * Checks if this site has an error page specified
	 * @return <code>true</code> when the site has a specified error page
	 */
	public boolean hasErrorPage() {
		// A whitespace-only error page counts as no error page.
		if (StringUtils.isBlank(mErrorPage)) {
			return false;
		}
		return true;
	}

	/**
	 * Specifies the site's error page
	 * @param errorPage path for the site
	 */
	public void setErrorPage( String errorPage ) {
		mErrorPage = errorPage;
	}

	/**
	 * Retrieves the branch used as a publishing
	 * destination for the site's content 
	 * @return branch name
	 */
	public String getBranch() {
		return mBranch;
	}
	/**
	 * Retrieves the branch used as a publishing
	 * destination for the site's content
	 * @return branch name
	 */
	public String getProject() {
		// Returns the branch, the same value as getBranch.
		return mBranch;
	}

	/**
	 * Specifies the branch used as a publishing
	 * destination for the site's content
	 * @param branch name for the site
	 */
	public void setBranch( String branch ) {
		mBranch = branch;
	}

	/**
	 * Retrieves the name of the admin server
	 * @return admin server name
	 */
	public String getAdminServer() {
		return mAdminServer;
	}

	/**
	 * Specifies the name of the admin server
	 * @param adminServer system name for which
	 * the site will be published
	 */
	public void setAdminServer( String adminServer ) {
		mAdminServer = adminServer;
	}

	/**
	 * Retrieves the workarea that is used as a
	 * source for the site's content
	 * @return name of the workarea
	 */
	public String getArea() {
		return mArea;
	}

	/**
	 * Specifies the workarea that is used as a
	 * source for the site's content
	 * @param area holding the site's content
	 */
	public void setArea( String area ) {
		mArea = area;
	}

	/**
	 * Retrieves the full pathname to the site's config file
	 * @return path to the site's config file
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * Sets the path of the site's configuration and derives the
	 * workarea from it by dropping the last two path segments
	 * @param path path to the site's config file
	 */
	public void setPath( String path ) {
		mPath = path;
		// Example: "a/b/c/d" gives area "a/b"; with a single "/" such as "a/b" the area is "", and
		// with no "/" at all the whole path is kept as the area.
		mArea =  StringUtils.substringBeforeLast( StringUtils.substringBeforeLast( path, "/" ), "/" );
	}

	/**
	 * Retrieves the site's page layout configuration
	 * @return PageLayoutConfigInfo instance 
	 */
	public PageLayoutConfigInfo getPageLayoutConfigInfo() {
		return mPageLayoutConfigInfo;
	}

	/**
	 * Specifies the site's page layout configuration
	 * @param info with the site's layout configuration
	 */
	public void setPageLayoutConfigInfo( PageLayoutConfigInfo info ) {
		// The passed info is changed in place: empty page type and layout ids are filled with
		// defaults before it is stored, so both ids must be non-null.
		if( 0 == info.getPageTypeId().length() ) {
			info.setPageTypeId( "htmlQuirksMode" );
		}
		if( 0 == info.getLayoutId().length() ) {
			info.setLayoutId( "table-layout" );
		}
		mPageLayoutConfigInfo = info;
	}

	
	/**
	 * Specifies the site specific hostnames information
	 *
	 * @param hosts List of sitehost objects
	 */
	public void setHosts( List<SiteHost> hosts ) {
		mHosts = hosts;
	}

	/**
	 * Retrieves the list of hosts information for this site
	 *
	 * @return List of SiteHost objects
	 */
	public List<SiteHost> getHosts() {
		return mHosts;
	}

	/**
	 * Retrieves the hosts' domains concatenated as a string,
	 * each domain preceded by the '|' char.
	 *
	 * @return the domains, each prefixed by |
	 */
	public String getHostsAsString() {
		// Example: hosts with domains "a.com" and "b.com" give "|a.com|b.com"; no hosts give "".
		Iterator<SiteHost> iterator = mHosts.iterator();
		StringBuilder domains = new StringBuilder();
		while (iterator.hasNext()) {
			domains.append( "|" + iterator.next().getDomain() );
		}
		return domains.toString();
	}

	/**
	 * Retrieves the site's login configuration
	 * @return login configuration
	 */
	public SiteLogin getSiteLogin() {
		return mSiteLogin;
	}

	/**
	 * Specifies the site's login configuration
	 * @param siteLogin configuration for the site
	 */
	public void setSiteLogin( SiteLogin siteLogin ) {
		this.mSiteLogin = siteLogin;
	}

	/**
	 * Retrieves the site's resources
	 * @return List of resources
	 */
	public List<Resource> getResources() {
		return mResources;
	}

	/**
	 * Specifies the site's resources
	 * @param l resources tied to the site
	 */
	public void setResources( List<Resource> l ) { 
		mResources = l;
	}

	/**
	 * Retrieves the site's <code>MetaTag</code>
	 * @return List of <object>MetaTag</code> for the site
	 */
	public List<PageMetaTag> getMetaTags() {
		return mMetaTags;
	}

	/**
	 * Specifies the site's <code>MetaTag</code>
	 * @param l List of <object>MetaTag</code> for the site
	 */
	public void setMetaTags( List<PageMetaTag> l ) { 
		mMetaTags = l;
	}
	
	/**
	 * Adds a document <code>MetaTag</code> to the site's list of meta tags
	 * @param name
	 * @param content
	 */
	public void addMetaTag(String name, String content) {
		addMetaTag(name, content, "name", "content");
	}

	/**
	 * Adds a document <code>MetaTag</code> to the site's list of meta tags
	 * @param name
	 * @param content
	 * @param nameAttribute
	 * @param contentAttribute
	 */
	public void addMetaTag(String name, String content, String nameAttribute, String contentAttribute) {
		// The tag is appended to the current list, which may be shared with another site after
		// merge or setMetaTags.
		PageMetaTag metaTag = new PageMetaTag(name, content, nameAttribute, contentAttribute, true);
		List<PageMetaTag> pageMetaTags = getMetaTags();
		pageMetaTags.add(metaTag);
	}

	/**
	 * Retrieves the site's preprocessing controllers
	 * @return LinkedList of pre-controllers
	 */
	public List<RuntimeController> getPreControllers() {
		return mPreControllers;
	}

	/**
	 * Specifies the site's pre-controllers
	 * @param controllers for the site
	 */
	public void setPreControllers( List<RuntimeController> controllers ) {
		mPreControllers = controllers;
	}


	/**
	 * Retrieves the site's post-processing controllers
	 * @return LinkedList of post-controllers
	 */
	public List<RuntimeController> getPostControllers() {
		return mPostControllers;
	}

	/**
	 * Specifies the site's post-controllers
	 * @param controllers for the site
	 */
	public void setPostControllers( List<RuntimeController> controllers ) {
		mPostControllers = controllers;
	}
	
	/**
	 * Retrieves the site's analytics URL string
	 * @return analytics URL string
	 */
	public String getAnalyticsUrl() {
		return mAnalyticsUrl;
	}

	/**
	 * Sets the site's analytics URL string
	 * @param analyticsUrl analytics URL string
	 */
	public void setAnalyticsUrl( String analyticsUrl ) {
		mAnalyticsUrl = analyticsUrl;
	}

	/**
	 * Retrieves the site's applicationType
	 * @return applicationType
	 */
	public ApplicationType getApplicationType() {
		return mApplicationType;
	}

	/**
	 * Sets the site's application type
	 * @param type
	 */
	public void setApplicationType( ApplicationType type ) {
		mApplicationType = type;
	}
	
	/**
	 * Controls the site's equality by name comparison
	 * @param o site to compare against
	 * @return true when the sites have the same name
	 */
	@Override
	public boolean equals( Object o ) {
		// Equality, hashing and ordering all use the name alone, so two sites with the same name
		// but different ids are equal; the name must never be null or these throw
		// NullPointerException.
		return (o instanceof EndUserSite) && ( (EndUserSite)o ).mName.equals( mName );
	}

	/**
	 * Uses HashCode to compute hashCode for the site's name
	 * @return computed hash code
	 */
	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	/**
	 * Compares site name sort ordering
	 * @param that is the site to compare against
	 * @return as per Comparator definition
	 */
	@Override
	public int compareTo( EndUserSite that ) {
		return this.mName.compareTo( that.mName );
	}

	public boolean isValid() {
		// A site stays invalid until it is given a real name, since the default name is the
		// placeholder.
		return (mName != null && !mName.equals(INVALID_SITE_NAME) );
	}

	/**
	 * Specifies top-level site values
	 * @param site with initial values
	 */
	protected void setValues( EndUserSite site ) {
		// Id, locale and master site id are only overwritten when the source has a value, so a
		// null there keeps whatever this site already held.
		if( null != site.mId ) {
			mId = site.mId;
		}
		mAdminServer = site.mAdminServer;
		mAnalyticsUrl = site.mAnalyticsUrl;
		mBranch = site.mBranch;
		mDirectory = site.mDirectory;
		mErrorPage = site.mErrorPage;
		// Collections are copied into new containers, so adding or removing entries on the copy
		// leaves the source alone; the element objects themselves are shared.
		mHosts = new ArrayList<SiteHost>( site.mHosts );
		mIsPrivate = site.mIsPrivate;
		mLoginPage = site.mLoginPage;
		mName = site.mName;
		mPageLayoutConfigInfo = new PageLayoutConfigInfo( site.mPageLayoutConfigInfo );
		mPath = site.mPath;
		mArea = site.mArea;
		mPostControllers = new LinkedList<RuntimeController> ( site.mPostControllers );
		mPreControllers = new LinkedList<RuntimeController> ( site.mPreControllers );		
		mInternalProperties = new InternalProperties( site.mInternalProperties );
		mResources = new ArrayList<Resource>( site.mResources );
		mMetaTags = new ArrayList<PageMetaTag>( site.mMetaTags );
		mSiteLogin = new SiteLogin( site.mSiteLogin );
		mStartPage = site.mStartPage;
		mAnalytics = new WebtrendsAnalyticsSite( site.mAnalytics );
		mApplicationType = site.mApplicationType;
		mIsTrackerEnabled = site.mIsTrackerEnabled;
		mTrackerUrl = site.mTrackerUrl;
		mAccountId = site.mAccountId;
		mPortfolioId = site.mPortfolioId;
		mIsGoogleAnalyticsEnabled = site.mIsGoogleAnalyticsEnabled;
		mIsOptimostEnabled = site.mIsOptimostEnabled;
		mGaPropertyId=site.mGaPropertyId;
		mIsECEnabled = site.mIsECEnabled;
		mIsPermalinkEnabled = site.mIsPermalinkEnabled;
		mProjectId = site.mProjectId;
		
		if( site.mLocale != null ) {
			mLocale = site.mLocale;
		}
		if( site.mMasterSiteId!=null ) {
			mMasterSiteId = site.mMasterSiteId;
		}
	}

	/**
	 * Retrieves site information from the element
	 * @param root element from which to acquire configuration information
	 */
	@Override
	public void parse( Element root ) {
		// Migration runs first so that the element lookups below see the current layout even for
		// older site XML.
		root = AdaptiveMigrationFactory.migrate(root);
		String id  = root.attributeValue( "ID" );
		// Only enforced when assertions are enabled; otherwise a missing ID attribute leaves the
		// id null.
		assert (null != id);
		setId( id );
		// These elements are required: a missing one ends in a NullPointerException, which create
		// reports as a failed site.
		setDirectory( root.element("Directory").getText() );
		setStartPage( root.element( "StartPage" ).getText() );
		setLoginPage( root.element( "LoginPage" ).getText() );
		setErrorPage( root.element( "ErrorPage" ).getText() );
		if (mLogger. isDebugEnabled()){
			mLogger.debug( "Setting erropage from EnduserSite: " + root.element( "ErrorPage" ).getText() );		    
		}
		// Only "true" in any letter case yields true; any other text, including empty, gives
		// false.
		setIsPrivate( Boolean.valueOf( root.element( "Private" ).getText() ) );
		setBranch( root.element( "Branch" ).getText() );
		setAdminServer( root.element( "AdminServer" ).getText() );
		Element analytics = root.element("AnalyticsUrl");
		// The text must match an ApplicationType constant exactly, otherwise valueOf throws
		// IllegalArgumentException.
		mApplicationType = ApplicationType.valueOf( root.element( "ApplicationType" ).getText() );
		if( analytics != null ) {
			setAnalyticsUrl( analytics.getText() );
		}
		
		mInternalProperties = new InternalProperties( root.element( "InternalProperties" ) );
		
		Element pageType = root.element(PAGE_TYPE); 
		Element layout = pageType.element(LAYOUT);
		setPageLayoutConfigInfo(
				new PageLayoutConfigInfo(
 					pageType.element(ID).getText(),
 					layout.getText(),
 					layout.attributeValue(FIXED_LAYOUT_CANVAS_PATH),
 					pageType.element(EMBEDDED_LAYOUT)));	
		setResources( Resource.getResources( root.element( "Resources" ), true ) );
		setMetaTags( PageMetaTag.getMetaTags( root.element( "MetaTags" ), true ) );
		mSiteLogin.parse( root.element( "Login" ) );

		List<Node> nl = root.selectNodes( "URL" );
		List<SiteHost> l = new ArrayList<SiteHost>( nl.size() );
		Iterator<Node> it = nl.iterator();
		while( it.hasNext() ) {
			Element e = (Element) it.next();
			SiteHost sh = new SiteHost();
			sh.parse(e);
			l.add(sh);
		}
		setHosts( l );

		Element controllers = root.element( "Controllers" );
		if ( null != controllers ) {
			Element preControllers = controllers.element( "Pre" );
			// Each controller list is only replaced when its element is present; otherwise the
			// existing list is kept.
			if ( null != preControllers ) {
				List<Node> ctrls = preControllers.selectNodes( "Controller" );
				mPreControllers = new LinkedList<RuntimeController> ();
				it = ctrls.iterator();
				while( it.hasNext() ) {
					RuntimeController c = new RuntimeController ();
					c.parse( (Element) it.next() );
					mPreControllers.add(c);
				}
			}
			Element postControllers = controllers.element( "Post" );
			if ( null != postControllers ) {
				List<Node> ctrls = postControllers.selectNodes( "Controller" );
				mPostControllers = new LinkedList<RuntimeController> ();
				it = ctrls.iterator();
				while( it.hasNext() ) {
					RuntimeController c = new RuntimeController ();
					c.parse( (Element) it.next() );
					mPostControllers.add(c);
				}
			}
			// Analytics are read from the root, but only when a Controllers element exists;
			// without one, mAnalytics keeps its previous value.
			Element analyticsReporting = root.element("WebTrendsAnalytics");
			if( null != analyticsReporting ) {
				mAnalytics = new WebtrendsAnalyticsSite();
				mAnalytics.parse( analyticsReporting );
			}
		}
		final Element g11n = root.element( "Globalization" );
		// Globalization and its MasterSite child are required; a master id equal to this site's id
		// marks it as a master site.
		mMasterSiteId = g11n.element( "MasterSite" ).attributeValue("Id");
		mLocale = g11n.elementText( "Locale" );
		// A blank locale becomes null, so isLegacySite treats it as having no locale.
		mLocale = StringUtils.trimToNull( mLocale );

		// Tracker URL, account id and portfolio id are only read when the IsTrackerEnabled element
		// exists, and each keeps its current value if its own element is absent.
		if (root.element("IsTrackerEnabled") != null) {

			// The field is set directly rather than through setIsTrackerEnabled, so parsing never
			// triggers the registry lookup or overwrites the tracker URL and account id read
			// below.
			mIsTrackerEnabled = Boolean.valueOf(root.element("IsTrackerEnabled")
					.getText());
			Element trackerUrl = root.element("TrackerUrl");
			if (trackerUrl != null) {
				mTrackerUrl = trackerUrl.getText();
			}
			Element accountId = root.element("AccountID");
			if (accountId != null) {
				mAccountId = accountId.getText();
			}
			Element portfolioId = root.element("PortfolioID");
			if (portfolioId != null) {
				mPortfolioId = portfolioId.getText();
			}

		}
		if (root.element("IsGoogleAnalyticsEnabled") != null) {

			setIsGoogleAnalyticsEnabled(Boolean.valueOf(root
					.elementText("IsGoogleAnalyticsEnabled")));
			// GaPropertyId is required whenever IsGoogleAnalyticsEnabled is present.
			setGaPropertyId(root.element("GaPropertyId").getText());
		}
		
		if (root.element("IsOptimostEnabled") != null) {
            // Assigned directly for the same reason as the tracker flag: the setter would fetch
            // and overwrite the account id from the registry.
            mIsOptimostEnabled = Boolean.valueOf(root.elementText("IsOptimostEnabled"));
        }
		
		if (root.element("IsPermalinkEnabled") != null) {
			mIsPermalinkEnabled = Boolean.valueOf(root.elementText("IsPermalinkEnabled"));
		}
		
	}

	/**
	 * Generates a subtree containing site information
	 * @return root <code>Element</code> for the generated subtree
	 */
	@Override
	public Element toElement() {
		// Uses the same element name as ELEMENT.
		return toElement("Site");
	}

	/**
	 * Generates a subtree containing site information
	 * @param elementName name of tag to be used
	 * @return root <code>Element</code> for the generated subtree
	 */
	@Override
	public Element toElement( String elementName ) {
		Element site = DocumentHelper.createElement( elementName );
		// Every emitted site is stamped with this version attribute.
		site.addAttribute("Version", "7.2.0.0");
		site.addAttribute( "ID", getId() );
		site.addElement( "Directory" ).setText( getDirectory() );
		site.addElement( "StartPage" ).setText( getStartPage() );
		site.addElement( "LoginPage" ).setText( getLoginPage() );
		site.addElement( "ErrorPage" ).setText( getErrorPage() );
		site.addElement( "Private" ).setText( String.valueOf(getIsPrivate()) );
		site.addElement( "AdminServer" ).setText( getAdminServer() );
		site.addElement( "AnalyticsUrl" ).setText( getAnalyticsUrl() );
		site.addElement( "ApplicationType" ).setText( getApplicationType().toString() );
		// Tracker, Optimost, permalink and Google Analytics elements are always written, so
		// reparsing this output takes the flagged branches in parse.
		site.addElement("IsTrackerEnabled").setText(
				String.valueOf(getIsTrackerEnabled()));
		site.addElement("TrackerUrl").setText(getTrackerUrl());
		site.addElement("AccountID").setText(getAccountId());
		site.addElement("PortfolioID").setText(getPortfolioId());
		site.addElement("IsOptimostEnabled").setText(String.valueOf(getIsOptimostEnabled()));
		site.addElement("IsPermalinkEnabled").setText(String.valueOf(getIsPermalinkEnabled()));
		site.addElement("IsGoogleAnalyticsEnabled").setText(
				String.valueOf(getIsGoogleAnalyticsEnabled()));
		site.addElement("GaPropertyId").setText(getGaPropertyId());
		site.add( mInternalProperties.toElement() );
		site.addElement( "Branch" ).setText( getBranch() );
		Element pageType = site.addElement(PAGE_TYPE);
		Element pageTypeId = pageType.addElement(ID);
		pageTypeId.setText(mPageLayoutConfigInfo.getPageTypeId());
		Element layout = pageType.addElement(LAYOUT);
		layout.setText(mPageLayoutConfigInfo.getLayoutId());
		// A blank canvas path is trimmed to null so that no empty canvas-path attribute is
		// written.
		layout.addAttribute(FIXED_LAYOUT_CANVAS_PATH, StringUtils.trimToNull(mPageLayoutConfigInfo.getFixedLayoutCanvasPath()));

		site.add( Resource.toElement( getResources() ) );
		site.add( PageMetaTag.toElement( getMetaTags() ) );
		// Each host becomes a URL element with Server and Domain children, the same URL elements
		// that parse reads back through SiteHost.
		Iterator<SiteHost> i = getHosts().iterator();
		while( i.hasNext() ) {
			SiteHost sh = i.next();
			Element url = site.addElement("URL");
			url.addElement( "Server" ).addText(sh.getServerName());
			url.addElement( "Domain" ).addText(sh.getDomain());
		}
		site.add( mSiteLogin.toElement() );
		Element controllers = site.addElement( "Controllers" );
		Element pre = controllers.addElement("Pre");
		Iterator cItr = mPreControllers.iterator();
		while (cItr.hasNext()) {
			RuntimeController c = (RuntimeController) cItr.next();
			pre.add( c.toElement() );
		}
		Element post = controllers.addElement("Post");
		cItr = mPostControllers.iterator();
		while (cItr.hasNext()) {
			RuntimeController c = (RuntimeController) cItr.next();
			post.add( c.toElement() );
		}
		if(mAnalytics != null) {
			site.add(mAnalytics.toElement());
		}
		// Locale is always written, empty when null; parse trims that back to null.
		final Element g11n = site.addElement( "Globalization" );
		Element locale = g11n.addElement( "Locale" );
		if( mLocale != null ) {
			locale.setText( mLocale );
		}
		g11n.addElement( "MasterSite" ).addAttribute( "Id", mMasterSiteId );
		return site;
	}

	/**
	 * Retrieves the site's internal properties
	 * @return internal properties
	 */
	public InternalProperties getInternalProperties() {
		return mInternalProperties;
	}
	
	/**
	 * Specifies the site's internal properties
	 * @param props
	 */
	public void setInternalProperties( InternalProperties props ) {
		mInternalProperties = props;
	}
	
	/**
	 * Generates string representation of an endusersite, used for debugging
	 * @return string representation of the site
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("mId [" + mId + "]\n");
		buff.append("mName [" + mName + "]\n");
		buff.append("mDirectory [" + mDirectory + "]\n");
		buff.append("mStartPage [" + mStartPage + "]\n");
		buff.append("mLoginPage [" + mLoginPage + "]\n");
		buff.append("mErrorPage [" + mErrorPage + "]\n");
		buff.append("mIsPrivate [" + mIsPrivate + "]\n");
		buff.append("mBranch [" + mBranch + "]\n");
		buff.append("mArea [" + mArea + "]\n");
		buff.append("mPath [" + mPath + "]\n");
		buff.append("mAdminServer [" + mAdminServer + "]\n");
		buff.append("mAnalyticsUrl [" + mAnalyticsUrl + "]\n");
		buff.append("mLocale [" + mLocale + "]\n");
		buff.append("mMasterSiteId [" + mMasterSiteId + "]\n");
		buff.append("mPageLayoutConfigInfo [" + mPageLayoutConfigInfo + "]\n");
		buff.append("mInternalProperties [" + mInternalProperties + "]\n");
		buff.append("mApplicationType [" + mApplicationType + "]\n");
		buff.append("mIsTrackerEnabled [" + mIsTrackerEnabled + "]\n");
		buff.append("mTrackerUrl [" + mTrackerUrl + "]\n");
		buff.append("mAccountId [" + mAccountId + "]\n");
		buff.append("mPortfolioId [" + mPortfolioId + "]\n");
		buff.append("mIsOptimostEnabled[" + mIsOptimostEnabled+ "]\n");
		buff.append("mIsPermalinkEnabled[" + mIsPermalinkEnabled+ "]\n");
		buff.append( "Resources { ");
		Iterator<Resource> i = getResources().iterator();
		while( i.hasNext() ) {
			buff.append( i.next() );
		}
		buff.append( "}\n" );
		buff.append( "MetaTags { ");
		Iterator<PageMetaTag> i1 = getMetaTags().iterator();
		while( i1.hasNext() ) {
			buff.append( i1.next() );
		}
		buff.append( "}\n" );
		buff.append("mHosts { ");
		for (int cnt = 0; cnt < mHosts.size(); cnt++) {
			buff.append( mHosts.get( cnt ) );
		}
		buff.append("}\n");
		buff.append( "mSiteControllers { ");
		for (int cnt = 0; cnt < mPreControllers.size(); cnt++) {
			buff.append( mPreControllers.get( cnt ) );
		}
		buff.append("}\n");
		buff.append( "mSitePostControllers { ");
		for (int cnt = 0; cnt < mPostControllers.size(); cnt++) {
			buff.append( mPostControllers.get( cnt ) );
		}
		buff.append("}\n");
		buff.append("mSiteLogin {\n").append(mSiteLogin.toString()).append("}\n");
		buff.append("mAnalytics {\n").append(mAnalytics.toString()).append("}\n");
		return buff.toString();
	}

	/**
	 * Retrieves the site's analytics information
	 * @return webtrends analytics 
	 */
	public WebtrendsAnalyticsSite getAnalytics() {
		return mAnalytics;
	}

	/**
	 * Specifies the site's webtrends analytics information
	 * @param analytics with the analytics information
	 */
	public void setAnalytics( WebtrendsAnalyticsSite analytics ) {
		mAnalytics = analytics;
	}

	/**
	 * Retrieves the site's locale
	 * @return locale identifier
	 */
	@Override
	public String getLocale() {
		return mLocale;
	}

	/**
	 * Specifies the site's locale
	 * @param locale identifer
	 */
	public void setLocale( String locale ) {
		mLocale = locale;
	}

	/**
	 * Retrieves the site id for the master site, this
	 * refers to the "primary" version of the site to which 
	 * other localized versions refer.
	 * @return masterSiteId id of the master site
	 */
	public String getMasterSiteId() {
		return mMasterSiteId;
	}

	/**
	 * Specifies the id for the master site
	 * @param masterSiteId id of the master site
	 */
	public void setMasterSiteId( String masterSiteId ) {
		mMasterSiteId = masterSiteId;
	}
	
	public boolean getIsTrackerEnabled() {
		return mIsTrackerEnabled;
	}

	public void setIsTrackerEnabled(boolean isTrackerEnabled) {
		mIsTrackerEnabled = isTrackerEnabled;
		// Enabling fetches the registry config and replaces both tracker URL and account id; if
		// the lookup fails the map is empty and both become null. Disabling leaves the stored
		// values alone.
		if (isTrackerEnabled) {
			Map<String, String> configValues = getOptimostConfig();
			setTrackerUrl(configValues.get(TRACKER_URL));
			setAccountId(configValues.get(ACCOUNT_ID));
		}
	}

	public boolean getIsOptimostEnabled() {
        return mIsOptimostEnabled;
    }

    public void setIsOptimostEnabled(boolean isOptimostEnabled) {
        mIsOptimostEnabled = isOptimostEnabled;
        // Only the account id is refreshed here; the tracker URL is left as it was.
        if (isOptimostEnabled) {
            Map<String, String> configValues = getOptimostConfig();
            setAccountId(configValues.get(ACCOUNT_ID));
        }
    }
    public String getTrackerUrl() {
		return mTrackerUrl;
	}

	public void setTrackerUrl(String trackerUrl) {
		mTrackerUrl = trackerUrl;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}
	public String getPortfolioId() {
		return mPortfolioId;

	}
	public void setPortfolioId(String portfolioId) {
		mPortfolioId = portfolioId;
	}
	/**
	 * Checks whether this site is a master site, i.e. its master site id is
	 * its own site id.
	 * @return <code>true</code> if this is a master site, <code>false</code> otherwise.
	 */
	public boolean isMasterSite() {
		// A master site must be valid and have a master site id equal to its own id.
		return isValid() && mMasterSiteId != null && mMasterSiteId.equals( mId );
	}
	
	/**
	 * Checks whether this is a legacy site, identified by a null or
	 * empty locale.
	 * 
	 * @return <code>true</code> if the site has no locale, <code>false</code> otherwise.
	 */
	public boolean isLegacySite() {
		// Null, empty and whitespace-only locales all count as legacy.
		return StringUtils.isBlank( mLocale );
	}

	/**
	 * Checks if a site is the master locale of a localization set.
	 * @return <code>true</code> when it's the master locale.
	 */
	@Override
	public boolean isMasterLocale() {
		// A master locale is the same thing as a master site.
		return isMasterSite();
	}

	public boolean getIsGoogleAnalyticsEnabled() {

		return mIsGoogleAnalyticsEnabled;

	}
	public void setIsECEnabled(boolean isECEnabled) {

		mIsECEnabled = isECEnabled;

	}
	
	public boolean getIsECEnabled() {

		return mIsECEnabled;

	}
	
	public boolean getIsPermalinkEnabled() {
		return mIsPermalinkEnabled;
	}

	public void setIsPermalinkEnabled(boolean mIsPermalinkEnabled) {
		this.mIsPermalinkEnabled = mIsPermalinkEnabled;
	}

	public String getProjectId() {
		return mProjectId;
	}

	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}

	public void setIsGoogleAnalyticsEnabled(boolean isGoogleAnalyticsEnabled) {

		mIsGoogleAnalyticsEnabled = isGoogleAnalyticsEnabled;

	}

	public String getGaPropertyId() {
	        return mGaPropertyId;
	    }

	public void setGaPropertyId(String gaPropertyId) {
	        mGaPropertyId=gaPropertyId;
	     }

	/**
	 * Retrieve optimost details from registry.
	 *  
	 * @return Map containing optimost tracker url and account id
	 */
	private Map<String, String> getOptimostConfig() {
		// Any failure, even an Error, is logged and an empty map is returned, so callers get null
		// for every key instead of an exception.
		Map<String, String> configValues = new HashMap<String, String>();
		try {
			ConnectorsAdaptorClient client = new ConnectorsAdaptorClient();
			ContextProperties props = new ContextProperties();

			String configId = OPTIMOST_CONFIG_ID;
			String serviceId = ServiceIdUtil.getServiceIdForComponent(IwovComponentNames.TeamSite
					.name());
			props.setServiceId(serviceId);
			props.setRequestType("rest");
			props.setConnectionTimeOut(IR_CONN_TIMEOUT);
			// The registry call is made with a fixed timeout and zero retries, so a slow registry
			// only blocks the setter for that long.
			props.setMaxRetry(IR_CONN_MAX_RETRIES);

			configValues = client.getConnectorDetails(configId, props);

		} catch (Throwable e) {
            mLogger.error("Optimost properties not loaded: \n" + e);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Optimost properties not loaded", e);
            }
		}
		return configValues;
	}
}
