/*
 * Holds the configuration of one site and converts it to and from a site XML element. The create
 * methods build an empty site, pass the XML root to parse (which runs migration on the element
 * first), and then set the name and path, because the XML does not carry them. toElement writes
 * the same children back in a form parse can read again. setValues, used by the copy constructor,
 * copies every field into new lists and wrapper objects, while merge takes selected settings from
 * another site by reference. Equality, hashing and ordering rest only on the name, and the locale
 * and master site id decide whether a site counts as master or legacy.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.controller.RuntimeController;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implements Localizable through getLocale and isMasterLocale.
 */
public class EndUserSite implements Serializable, Comparable<EndUserSite>, Localizable, XmlEmittable, XmlParseable
{	
	protected static final Log mLogger = LogFactory.getLog(EndUserSite.class);	
	
	public static final String ELEMENT = "Site";
	private static final String PAGE_TYPE = "PageType";
	public static final String ID = "Id";
	private static final String LAYOUT = "Layout";
	private static final String FIXED_LAYOUT_CANVAS_PATH = "canvas-path";
	/**
	 * Default name for a site that has not been named. isValid rejects it, so a site stays invalid
	 * until setName gives it a real name.
	 */
	private static final String INVALID_SITE_NAME = "-Invalid-Site-";

	static final long serialVersionUID = -7256909826780232351L;
	/**
	 * Stays null until parse or setId sets it. setValues keeps the current id when the source site
	 * has none.
	 */
	private String mId;
	protected String mName             = INVALID_SITE_NAME;	
  protected String mDirectory        = "";
  protected boolean mIsPrivate       = false;
  protected String mStartPage        = "";
  protected String mLoginPage        = "";
  protected String mErrorPage        = "";
  protected String mBranch           = "";
  protected String mPath             = "";
  protected String mAnalyticsUrl     = "";
  protected WebtrendsAnalyticsSite mAnalytics = new WebtrendsAnalyticsSite();
  protected String mAdminServer      = "";
  protected PageLayoutConfigInfo mPageLayoutConfigInfo = new PageLayoutConfigInfo();  
	protected List<SiteHost> mHosts               = new ArrayList<SiteHost>();
	protected List<Resource> mResources           = new ArrayList<Resource>();
	private SiteLogin mSiteLogin                  = new SiteLogin();
	private List<RuntimeController> mPreControllers  = new LinkedList<RuntimeController>();
	private List<RuntimeController> mPostControllers = new LinkedList<RuntimeController>();
	private InternalProperties mInternalProperties = new InternalProperties();
	/**
	 * Null means no locale. parse turns a blank Locale element into null, so a parsed legacy site
	 * always has null here.
	 */
	protected String mLocale = null;
	/**
	 * For a master site this equals mId. merge sets it to the source site's id for a localized
	 * rendition.
	 */
	protected String mMasterSiteId;
  /**
   * Default used until parse reads the ApplicationType element.
   */
  private ApplicationType mApplicationType = ApplicationType.java;
	
	public EndUserSite()
	{ 
		super(); 
	}	
	/**
	 * Copies every field through setValues, so the new site gets its own lists and wrapper
	 * objects.
	 */
	public EndUserSite( final EndUserSite site )
	{
		super();
		setValues( site );
	}	
	/**
	 * Merges the settings of a site. The start, login and error pages are taken
	 * from the EndUserSite argument if they are empty in the current site or if
	 * this is a localized rendition. The resources, the private flag, the pre and
	 * post controllers and the internal properties are always taken from the
	 * EndUserSite argument. For a localized rendition the master site id is set to
	 * the id of the EndUserSite argument.
	 * @param site an existing EndUserSite object to be merged
	 * @param isLocalizedRendition whether the current site is a localized rendition of the argument
	 */
	public void merge(EndUserSite site, boolean isLocalizedRendition)
	{
		// Example: a current start page of "" takes the argument's "home.page", while a current
		// "index.page" is kept unless isLocalizedRendition is true.
		if (0 == this.getStartPage().length() || isLocalizedRendition)
			this.setStartPage( site.getStartPage() );
		if (0 == this.getLoginPage().length() || isLocalizedRendition)
			this.setLoginPage( site.getLoginPage() );
		if (0 == this.getErrorPage().length() || isLocalizedRendition)
			this.setErrorPage( site.getErrorPage() );
		// These setters store the argument's own list and properties objects, not copies, so both
		// sites share them after the merge.
		this.setResources( site.getResources() );
		this.setIsPrivate( site.getIsPrivate() );

		this.setPreControllers( site.getPreControllers() );
		this.setPostControllers( site.getPostControllers() );
		
		if (isLocalizedRendition)
		{
			this.setMasterSiteId( site.getId() );
		}
		this.setInternalProperties( site.getInternalProperties() );
	}

	/**
	 * Wraps any failure, including malformed XML or a missing required element found by parse, in
	 * a RuntimeException that names the site.
	 */
	public static EndUserSite create( String name, String xml, String path )
	{
		EndUserSite newSite = new EndUserSite();
		try
		{			
			Document dom = Dom4jUtils.newDocument( xml );			
			newSite.parse( dom.getRootElement() );
			// Name and path are set after parse because parse reads neither from the XML.
			newSite.setName( name );
			newSite.setPath( path );
		}
		catch (Exception e)
		{
			throw new RuntimeException( "failed to create site "+name, e ); 
		}
		return newSite;
	}
	
	public static EndUserSite create( String name, File xml )
	{
		EndUserSite newSite = new EndUserSite();
		try
		{			
			Document dom = Dom4jUtils.newDocument( xml );			
			newSite.parse( dom.getRootElement() );
			newSite.setName( name );
			// The path is the canonical directory that holds the file. For example, the file
			// sites/a/../b/default.site gives the canonical form of sites/b.
			newSite.setPath( xml.getParentFile().getCanonicalPath() );
		}
		catch (Exception e)
		{
			throw new RuntimeException( "failed to create site "+name, e ); 
		}
		return newSite;
	}
	
	public String getId()
	{
		return mId;
	}	
	public void setId( final String id )
	{
		mId = id;
	}		
	public String getName()
	{
		return mName;
	}
	public void setName( final String name )
	{
		mName = name;
	}
  public String getDirectory()
	{
		return mDirectory;
	}
	
  public void setDirectory( final String directory )
	{
		mDirectory = directory;
	}
  public boolean getIsPrivate()
	{
		return mIsPrivate;
	}
  public void setIsPrivate( boolean priv )
	{
		mIsPrivate = priv;
	}
  public String getStartPage()
	{
		return mStartPage;
	}
	
  public void setStartPage( final String startPage )
	{
		mStartPage = startPage;
	}
  
  public String getLoginPage()
	{
		return mLoginPage;
	}
  
  public void setLoginPage( final String loginPage )
	{
		mLoginPage = loginPage;
	}
  
  public String getErrorPage()
	{
		return mErrorPage;
	}
  
  public void setErrorPage( final String errorPage )
	{
		mErrorPage = errorPage;
	}
  
  public String getBranch()
	{
		return mBranch;
	}
  
  // same value as getBranch
  public String getProject()
  {
    return mBranch;
  }
  
  public void setBranch( final String branch )
	{
		mBranch = branch;
	}
  
  public String getAdminServer(){
  	return mAdminServer;
  }
  
  public void setAdminServer( final String adminServer){
  	mAdminServer = adminServer;
  }
  
  public String getPath()
	{
		return mPath;
	}
	
  public void setPath( final String path )
	{
		mPath = path;
	}
	
  public PageLayoutConfigInfo getPageLayoutConfigInfo()
	{
		return mPageLayoutConfigInfo;
	}
  
	/**
	 * The info object is changed in place and kept by reference, not copied. A null argument
	 * throws NullPointerException at the first check.
	 */
	public void setPageLayoutConfigInfo( final PageLayoutConfigInfo info )
	{
		// for convenience, if the page type id is passed as empty, default it to
		// quirks mode
		if (0 == info.getPageTypeId().length())
			info.setPageTypeId( "htmlQuirksMode" );
		// for convenience, if the layout id is passed as empty, default it to the
		// regular table-layout
		if (0 == info.getLayoutId().length())
			info.setLayoutId( "table-layout" );
		
		mPageLayoutConfigInfo = info;
	}
	
  public void setHosts( final List<SiteHost> hosts )
	{
		mHosts = hosts;
	}
  public List<SiteHost> getHosts()
	{
		return mHosts;
	}
  
  public SiteLogin getSiteLogin()
	{
		return mSiteLogin;
	}
  public void setSiteLogin( final SiteLogin siteLogin )
	{
		mSiteLogin = siteLogin;
	}
  
	public List<Resource> getResources()
	{
		return mResources;
	}
	public void setResources( List<Resource> l )
	{
		mResources = l;
	}
  
  public List<RuntimeController> getPreControllers()
  {  	
  	return mPreControllers;
  }
  public void setPreControllers( List<RuntimeController> controllers )
  {
  	mPreControllers = controllers;  	
  }
  
  public List<RuntimeController> getPostControllers()
  {  	
  	return mPostControllers;
  }
  public void setPostControllers( List<RuntimeController> controllers )
  {
  	mPostControllers = controllers;  	
  }
	
	public String getAnalyticsUrl()
  {
  	return mAnalyticsUrl;
  }
  public void setAnalyticsUrl( String analyticsUrl )
  {
  	mAnalyticsUrl = analyticsUrl;
  }
  
  // enum, immutable here
  public ApplicationType getApplicationType()
  {
    return mApplicationType;
  }
  public void setApplicationType( ApplicationType type )
  {
    mApplicationType = type;
  }
	
	/**
	 * Sites are equal by name alone, so two sites with different ids but the same name are equal.
	 * This matches hashCode and compareTo, so a set or sorted collection holds one site per name.
	 */
	public boolean equals( final Object o )
	{
		return ( o instanceof EndUserSite ) && ( ( (EndUserSite)o ).mName.equals( mName ) ) ;
	}
	public int hashCode()
	{
		return mName.hashCode();
	}
	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	public int compareTo( final EndUserSite that )
	{
		return mName.compareTo( that.mName );
	}
	
	
	public boolean isValid()
	{
		return ((mName != null) && (!mName.equals(INVALID_SITE_NAME)));
	}
	/**
	 * Scalar fields are assigned directly. The lists are copied into new list objects, but their
	 * elements are shared. The nested objects are built through their copy constructors. Id,
	 * locale and master site id are overwritten only when the source value is non-null, so
	 * otherwise the target keeps its own.
	 */
	protected void setValues( final EndUserSite site )
	{		
		if ( null != site.mId )
			mId = site.mId;		
		mAdminServer = site.mAdminServer;
		mAnalyticsUrl = site.mAnalyticsUrl;
		mBranch = site.mBranch;
		mDirectory = site.mDirectory;
		mErrorPage = site.mErrorPage;		
		mHosts = new ArrayList<SiteHost>( site.mHosts );
		mIsPrivate = site.mIsPrivate;
		mLoginPage = site.mLoginPage;
		mName = site.mName;
		mPageLayoutConfigInfo = new PageLayoutConfigInfo( site.mPageLayoutConfigInfo );
		mPath = site.mPath;
		mPostControllers = new LinkedList<RuntimeController>( site.mPostControllers );
		mPreControllers = new LinkedList<RuntimeController>( site.mPreControllers );
		// The InternalProperties copy constructor keeps the same Element, so both sites share that
		// XML.
		mInternalProperties = new InternalProperties( site.mInternalProperties );
		mResources = new ArrayList<Resource>( site.mResources);
		mSiteLogin = new SiteLogin( site.mSiteLogin );
		mStartPage = site.mStartPage;
		mAnalytics = new WebtrendsAnalyticsSite( site.mAnalytics );
    mApplicationType = site.mApplicationType;
		if( null != site.mLocale ){
			mLocale = site.mLocale;
		}
		if( null != site.mMasterSiteId ){
			mMasterSiteId = site.mMasterSiteId;
		}
	}
	
	/**
	 * Directory, StartPage, LoginPage, ErrorPage, Private, Branch, AdminServer, ApplicationType,
	 * PageType (with Id and Layout) and Globalization (with MasterSite) must be present, because
	 * dom4j returns null for a missing child and the following getText call then throws.
	 * AnalyticsUrl, InternalProperties, Controllers and WebTrendsAnalytics may be absent.
	 */
	public void parse( Element root )
	{    
		// All later reads use the element returned by migration, so they see its migrated layout.
		root = AdaptiveMigrationFactory.migrate( root );
		String id = root.attributeValue( "ID" );
		// The assert only runs when assertions are enabled. Otherwise a missing ID attribute
		// stores null.
		assert null != id;
		setId( id );		
		
		setDirectory( root.element( "Directory" ).getText() );
		setStartPage( root.element( "StartPage" ).getText() );
		setLoginPage( root.element( "LoginPage" ).getText() );
		setErrorPage( root.element( "ErrorPage" ).getText() );
		// Boolean.valueOf gives true only for "true" in any letter case. Any other text, such as
		// "yes", gives false.
		setIsPrivate( Boolean.valueOf( root.element( "Private" ).getText() ) );
		setBranch( root.element( "Branch" ).getText() );
		setAdminServer(root.element( "AdminServer").getText());
		Element analytics = root.element( "AnalyticsUrl" );
    // The text must match a constant name exactly, for example "java". Unknown or space-padded
    // text makes valueOf throw IllegalArgumentException.
    mApplicationType = ApplicationType.valueOf( root.element( "ApplicationType" ).getText() );
		
		if (analytics != null) setAnalyticsUrl( analytics.getText() );
    
    // When the element is absent, the InternalProperties constructor receives null and creates an
    // empty InternalProperties element.
    mInternalProperties =  new InternalProperties( root.element( "InternalProperties" ) );
        
    Element pageType = root.element( PAGE_TYPE );
    Element layout = pageType.element( LAYOUT );
    // The canvas-path attribute is null when absent. An empty Id or Layout text gets its default
    // in setPageLayoutConfigInfo, so an empty Layout element becomes "table-layout".
    setPageLayoutConfigInfo( 
      new PageLayoutConfigInfo( 
        pageType.element( ID ).getText(), 
        layout.getText(), 
        layout.attributeValue( FIXED_LAYOUT_CANVAS_PATH ) ) 
    );			
		setResources( Resource.getResources( root.element( "Resources" ), true ) );
		mSiteLogin.parse( root.element( "Login" ) );

		// Each URL child becomes one SiteHost in document order. With no URL children the host
		// list becomes empty.
		List<Element> nl = root.selectNodes( "URL" );
		List<SiteHost> l = new ArrayList<SiteHost>( nl.size() );

		for( Element e : nl )
		{
			SiteHost sh = new SiteHost();
			sh.parse( e );
			l.add( sh );
		}
		setHosts( l );
		
		Element controllers = root.element( "Controllers" );
		// If Controllers, Pre or Post is absent, the matching controller list keeps its current
		// contents. If present, the list is replaced by a new one in document order.
		if( null != controllers )
		{
			Element preControllers = controllers.element( "Pre" );
			if ( null != preControllers )
			{				
				List<Element> ctrls = preControllers.selectNodes( "Controller" ); 
				mPreControllers = new LinkedList<RuntimeController>();
				for( Element c : ctrls )
				{
					RuntimeController ctrl = new RuntimeController();
					ctrl.parse( c );
					mPreControllers.add( ctrl );            
				}
			}
			
			Element postControllers = controllers.element( "Post" );
      
			if ( null != postControllers )
			{				
				List<Element> ctrls = postControllers.selectNodes( "Controller" ); 
				mPostControllers = new LinkedList<RuntimeController>();
				for( Element c : ctrls )
				{
					RuntimeController ctrl = new RuntimeController();
					ctrl.parse( c );
					mPostControllers.add( ctrl );            
				}
			}
      
      Element analyticsReporting = root.element( "WebTrendsAnalytics" );
      if( null != analyticsReporting )
      {
      	// A present WebTrendsAnalytics element replaces the current analytics object with one
      	// freshly parsed from it.
      	mAnalytics =  new WebtrendsAnalyticsSite();
      	mAnalytics.parse( analyticsReporting );
      }
		}
		
		Element g11n = root.element( "Globalization" );		
		// A MasterSite element without an Id attribute leaves the master site id null.
		mMasterSiteId =	g11n.element( "MasterSite" ).attributeValue( "Id" );		
		// elementText returns null when there is no Locale child.
		mLocale = g11n.elementText( "Locale" );
    // an empty or blank locale becomes null
    mLocale = StringUtils.trimToNull(mLocale);

	}

	public Element toElement()
	{	
		return toElement( ELEMENT );
	}
	
	/**
	 * Name and path are not written, so a site read back from this element must be named and given
	 * a path by the caller, as the create methods do. parse looks children up by name, so their
	 * order here does not matter.
	 */
	public Element toElement( final String elementName )
	{
		Element site = DocumentHelper.createElement( elementName );
		site.addAttribute( "Version", "7.2.0.0" );
		site.addAttribute( "ID", getId() );
    site.addElement( "Directory" ).setText( getDirectory() );
		site.addElement( "StartPage" ).setText( getStartPage() );
		site.addElement( "LoginPage" ).setText( getLoginPage() );
		site.addElement( "ErrorPage" ).setText( getErrorPage() );
		site.addElement( "Private" ).setText( String.valueOf( getIsPrivate() ) );
    site.addElement( "AdminServer" ).setText( getAdminServer() );
    site.addElement( "AnalyticsUrl" ).setText( getAnalyticsUrl() );
    site.addElement( "ApplicationType" ).setText( getApplicationType().toString() );
    site.add( mInternalProperties.toElement() );
		site.addElement( "Branch" ).setText( getBranch() );
    Element pageType = site.addElement( PAGE_TYPE );
    Element pageTypeId = pageType.addElement( ID );
    pageTypeId.setText( mPageLayoutConfigInfo.getPageTypeId() );		
		Element layout = pageType.addElement( LAYOUT );
    layout.setText(mPageLayoutConfigInfo.getLayoutId() );
    // trimToNull turns a blank canvas path into null, and dom4j's addAttribute with a null value
    // leaves the attribute out, so parse later reads null.
    layout.addAttribute( FIXED_LAYOUT_CANVAS_PATH, StringUtils.trimToNull( mPageLayoutConfigInfo.getFixedLayoutCanvasPath() ) );
		site.add( Resource.toElement( getResources() ) );
    for( Iterator<SiteHost> i = getHosts().iterator(); i.hasNext(); )
		{
			SiteHost sh = i.next();            
			Element url = site.addElement( "URL" );
			url.addElement( "Server" ).addText( sh.getServerName() );
			url.addElement( "Domain" ).addText( sh.getDomain() );
		}
		
    site.add( mSiteLogin.toElement() );
		
    // Pre and Post are written even when empty, so parsing the result gives empty controller lists
    // rather than keeping old ones.
    Element controllers = site.addElement( "Controllers" );
		Element pre = controllers.addElement( "Pre" );
		for( RuntimeController c : mPreControllers )
		{
			pre.add( c.toElement() );
		}
		Element post = controllers.addElement( "Post" );
		for( RuntimeController c : mPostControllers )
		{
			post.add( c.toElement() );          
		}
		
		if ( mAnalytics != null ) site.add( mAnalytics.toElement() );    		
		
    //every site gets a Globalization element
		Element g11n = site.addElement( "Globalization" );
		// A null locale is written as an empty Locale element, and parse turns that back into
		// null, so the value survives a round trip.
		Element locale = g11n.addElement( "Locale" );
		if( null != mLocale ){
			locale.setText( mLocale );    	
		}
		// A null master site id leaves the Id attribute off, so parse reads null again.
		g11n.addElement( "MasterSite" ).addAttribute("Id", mMasterSiteId );	

		return site;
	}

  public InternalProperties getInternalProperties()
  {
    return mInternalProperties;
  }
  public void setInternalProperties( InternalProperties props )
  {
    mInternalProperties = props;
  }
  
  /**
   * Builds a multi-line dump of every field and each element of the lists, for logging.
   */
  public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append( "mId [" + mId + "]\n" );
		buff.append( "mName [" + mName + "]\n" );
		buff.append( "mDirectory [" + mDirectory + "]\n" );
		buff.append( "mStartPage [" + mStartPage + "]\n" );
		buff.append( "mLoginPage [" + mLoginPage + "]\n" );
		buff.append( "mErrorPage [" + mErrorPage + "]\n" );
		buff.append( "mIsPrivate [" + mIsPrivate + "]\n" );
		buff.append( "mBranch [" + mBranch + "]\n" );
		buff.append( "mPath [" + mPath + "]\n" );
		buff.append( "mAdminServer [" + mAdminServer + "]\n" );
		buff.append( "mAnalyticsUrl [" + mAnalyticsUrl + "]\n" );
		buff.append( "mLocale [" + mLocale + "]\n" );
		buff.append( "mMasterSiteId [" + mMasterSiteId + "]\n" );
		buff.append( "mPageLayoutConfigInfo [" + mPageLayoutConfigInfo + "]\n" );
		buff.append( "mInternalProperties [" + mInternalProperties + "]\n");    
		buff.append( "mApplicationType [" + mApplicationType + "]\n" );
    
		buff.append( "Resources { " );
		
		for( Iterator<Resource> i = getResources().iterator(); i.hasNext(); )
		{
			Resource r = i.next();            
			buff.append( r );
		}
		buff.append( "}\n" );
    
		buff.append( "mHosts { " );
		for ( int cnt = 0; cnt < mHosts.size(); cnt++)
		{	    
			SiteHost host = mHosts.get( cnt );
			buff.append( host );
		}
		buff.append( "}\n" );
		
		buff.append( "mSiteControllers { " );
		for( int cnt = 0; cnt < mPreControllers.size(); cnt++ )
		{
			RuntimeController controller = mPreControllers.get( cnt );
			buff.append( controller );
		}
		buff.append( "}\n" );
    
		buff.append( "mSitePostControllers { " );
		for( int cnt = 0; cnt < mPostControllers.size(); cnt++ )
		{
			RuntimeController controller = mPostControllers.get( cnt ); 
			buff.append( controller );
		}
		buff.append( "}\n" );
		
		buff.append( "mSiteLogin {\n" ).append( mSiteLogin.toString() ).append( "}\n" );
		buff.append( "mAnalytics {\n" ).append( mAnalytics.toString() ).append( "}\n" );
		return buff.toString();
	}
	public WebtrendsAnalyticsSite getAnalytics()
	{
		return mAnalytics;
	}
	public void setAnalytics(WebtrendsAnalyticsSite analytics)
	{
		mAnalytics = analytics;
	}
	public String getLocale(){
		return this.mLocale;
	}
	public void setLocale( String locale ){
		mLocale = locale;
	}
	public String getMasterSiteId(){
		return this.mMasterSiteId;
	}
	public void setMasterSiteId( String masterSiteId ){
		mMasterSiteId = masterSiteId;
	}
	
	/**
	 * 
	 * @return true if the site is valid, the id matches the id in the mMasterSiteId field and
	 * the site has a non-null and non-empty locale field
	 */
	public boolean isMasterSite() {
		// Example: id "s1", master site id "s1" and locale "en" give true. The same site with a
		// null locale gives false and counts as legacy instead.
		return isValid() && mMasterSiteId != null && mMasterSiteId.equals(mId) && StringUtils.isNotEmpty( mLocale );
	}

	/**
	 * @return true means that the site has a null, empty or blank locale field 
	 */
	public boolean isLegacySite() {
		// isBlank is true for null, "" and whitespace-only text such as "  ".
		return StringUtils.isBlank(mLocale);
	}

	/**
	 *
	 * @see #isMasterSite()    
	 */
		public boolean isMasterLocale() {
		// Implements Localizable by treating the master site as the master locale.
		return isMasterSite();
	}

}
