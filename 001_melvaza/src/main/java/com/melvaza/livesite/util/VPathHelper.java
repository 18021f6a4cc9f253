package com.melvaza.livesite.util;

import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.BackingStoreService;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.sharedutils100.codec.URLUTF8Codec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class calculates vpaths from the context of LiveSite. It wraps the CSVPath class,
 * which does most of the manipulation; the LiveSite specific vpath arithmetic is done here.<br>
 * <p>
 * The LiveSite basic vpaths are read from these service items:<br>
 * <p>
 * - livesite.adminBranch (vpath): Top folder of the store containing all the default templates and components.<br> 
 * - Template - livesite.templateBranch<br> 
 * - Component - livesite.componentBranch<br>
 * - Global - livesite.globalBranch<br>
 * - Config - livesite.configBranch<br>
 * - I18N - livesite.i18nBranch<br>
 * - Test - livesite.testBranch<br>
 */
public class VPathHelper
{

	/**
	 * This carries its own leading slash and is appended directly to branch vpaths.
	 */
	public static final String STAGING_PATH = "/STAGING";

    public static final String LIVESITE_TEST_BRANCH = "livesite.testBranch";

    public static final String LIVESITE_COMPONENT_BRANCH = "livesite.componentBranch";

    public static final String LIVESITE_TEMPLATE_BRANCH = "livesite.templateBranch";

    public static final String LIVESITE_GLOBAL_BRANCH = "livesite.globalBranch";

    public static final String LIVESITE_GLOBAL_AREA = "livesite.globalArea";

    public static final String LIVESITE_TEMPLATE_DIRECTORY = "/templates";

    public static final String LIVESITE_ADMIN_BRANCH = "livesite.adminBranch";
    
    public static final String LIVESITE_RULES_BRANCH = "livesite.ruleBranch";
    
    public static final String LIVESITE_I18N_BRANCH = "livesite.i18nBranch";
    
    public static final String LIVESITE_CONFIG_BRANCH = "livesite.configBranch";
    
    public static final String FORMS_FOLDER = "forms";
    
    public static final String IWOVRESOURCES = "iwov-resources";

	/**
	 * This base path is area-relative with no leading slash, matching how isInSomeDir tests
	 * area-relative paths.
	 */
	public static final String MODULE_BASEPATH = IWOVRESOURCES + "/modules";

	public static final String ENDUSERFORMS_BASEPATH = IWOVRESOURCES + "/" + FORMS_FOLDER;
	
	public static final String DCR_PRESENTATION_DIR = "presentation";

    /**
     * This throws until the BackingStoreService constructor has run at least once. The no-argument
     * constructor never registers an instance.
     */
    public static VPathHelper getInstance(){
        if (null == sInstance)
        {
            throw new IllegalStateException("VPathHelper is not initialized; check the log for a startup error.");
        }
        return sInstance;
    }
	
	/**
	 * Some utility patterns
	 */
	public static final Pattern BACK_SLASH = Pattern.compile( "\\\\" );
	public static final Pattern FORWARD_SLASH = Pattern.compile( "/" );
    /**
     * The leading segments may themselves contain slashes, since "." matches "/".
     */
    public static final Pattern WORK_AREA = Pattern.compile( ".*/.*/.*/WORKAREA/.*" );
    private static final String TEAMSITE_URL_PREFIX = "/iw/cci/meta/no-injection/iw-mount";
    protected static final String PAGE_BASE_URL
             = "/iw-cc/command/iw.group.preview_file?vpath=";

    
	// root vpaths assigned in constructor
	protected CSVPath mRootVPath = null;
	protected CSVPath mLiveSiteStoreVPath = null;
	protected CSVPath mLiveSiteRuleVPath = null;
	protected CSVPath mAdminStoreVPath = null;
    protected CSVPath mTemplateBranchVPath = null;
    protected CSVPath mTemplateStagingVPath = null;
    protected CSVPath mComponentBranchVPath = null;
    protected CSVPath mComponentStagingVPath = null;
    protected CSVPath mGlobalBranchVPath = null;
    protected CSVPath mGlobalStagingVPath = null;
    protected CSVPath mGlobalWorkareaVPath = null;
    protected CSVPath mI18nBranchVPath = null;
    protected CSVPath mI18nStagingVPath = null;
    protected CSVPath mConfigBranchVPath = null;
    protected CSVPath mConfigStagingVPath = null;
    protected CSVPath mTestBranchVPath = null;
    
    /**
     * This is set only by the service-backed constructor, and the last one built wins.
     */
    protected static VPathHelper sInstance = null;
    
	protected static final Log LOGGER = LogFactory.getLog( VPathHelper.class );
	
    /**
     * Matches an area relative path under sites/.
     * Group 1 is the site name, followed by an optional subpath.
     */
    protected static Pattern sSitesPattern = Pattern.compile( "sites/([^/]*)(\\/.*)*" );
    
    /**
     * Used to match any dir directly under sites area
     */
    protected static Pattern sSitesDirPattern = Pattern.compile( "sites/([^/]*)/?" );
    
    /**
     * This is the name of a dcr file
     */
    // group 1: category/type
    // group 2: dcr name
    protected static Pattern sDcrNamePattern = 
    	Pattern.compile( ".*templatedata/([^/]+/[^/]+)/data/(.+)$" );

    // group 1: category
    // group 2: type
    // group 3: dcr name
    protected static Pattern sDcrCatTypeNamePattern =
        Pattern.compile( ".*templatedata/([^/]+)/([^/]+)/(.+)$" );

    // group 1: category
    protected static Pattern sDcrCatNamePattern =
        Pattern.compile( ".*templatedata/([^/]+)$" );

    // group 1: category
    // group 2: type
    protected static Pattern sDcrTypeNamePattern =
        Pattern.compile( ".*templatedata/([^/]+)/([^/]+)$" );

    /**
     * Dots in this pattern are unescaped, and the whole vpath must match.
     */
    protected static Pattern sDynamicDCRNamePattern = Pattern.compile(".*Melvaza/Marketing/Content/Dynamic Content Item.component");


    /**
     * Fixed layout canvas file pattern, matched case insensitively.
     */
    // group 1: relative path to canvas file, including extension
    // assumes that directory will be relative to the area's iw/config
    protected static Pattern sFixedLayoutCanvasPathPattern =
		    Pattern.compile( "(?i).*iw/config/fixed-layout/(.+\\.xml)$"  );
            
    //pattern for rules files (.rule, .action, .condition, .segment)
	protected static Pattern sRulesFileNamePattern =
		Pattern.compile( "iwov-resources\\/(" + 
		RulesFileType.ACTION.DIR_NAME + "|" + 
		RulesFileType.CONDITION.DIR_NAME + "|" + 
		RulesFileType.RULE.DIR_NAME + "|" + 
		RulesFileType.SEGMENT.DIR_NAME + 
		")\\/(.*)(\\" +  
		RulesFileType.ACTION.FILE_SUFFIX + "|\\" + 
		RulesFileType.CONDITION.FILE_SUFFIX + "|\\" + 
		RulesFileType.RULE.FILE_SUFFIX + "|\\" + 
		RulesFileType.SEGMENT.FILE_SUFFIX + 
		")$" );
	
    protected static Pattern sRulesPattern = Pattern.compile( "iwov-resources/" + Constants.DIR_NAME_RULES + "/.*" );
    protected static Pattern sSegmentsPattern = Pattern.compile( "iwov-resources/" + Constants.DIR_NAME_SEGMENTS + "/.*" );
    protected static Pattern sActionsPattern = Pattern.compile( "iwov-resources/" + Constants.DIR_NAME_ACTIONS + "/.*" );
    protected static Pattern sConditionsPattern = Pattern.compile( "iwov-resources/" + Constants.DIR_NAME_CONDITIONS + "/.*" );

	protected static Pattern sModulesPattern = Pattern.compile( MODULE_BASEPATH + "/.*" );
	protected static Pattern sEndUserFormsPattern = Pattern.compile( ENDUSERFORMS_BASEPATH + "/.*" );
    /**
     * This is assigned in the constructor, not here.
     */
    protected static Pattern sVerbalizationPattern;

	/**
	 * Groups are: 1 the branch path, 2 the area kind, 3 the area name, 4 everything after
	 * "iwov-resources". The *Directory methods treat a blank group 4 as the directory itself.
	 */
	public static final Pattern RULES_RESOURCES_ROOT_PATTERN = Pattern.compile("(.*)/(WORKAREA|STAGING|EDITION)/([^/]*)/?iwov-resources/?(.*)");
	public static final Pattern CONDITIONS_DIR_PATTERN = Pattern.compile("(.*)/(WORKAREA|STAGING|EDITION)/([^/]*)/?iwov-resources/conditions/?(.*)");
	public static final Pattern ACTIONS_DIR_PATTERN = Pattern.compile("(.*)/(WORKAREA|STAGING|EDITION)/([^/]*)/?iwov-resources/actions/?(.*)");
	public static final Pattern RULES_DIR_PATTERN = Pattern.compile("(.*)/(WORKAREA|STAGING|EDITION)/([^/]*)/?iwov-resources/rules/?(.*)");
	public static final Pattern SEGMENTS_DIR_PATTERN = Pattern.compile("(.*)/(WORKAREA|STAGING|EDITION)/([^/]*)/?iwov-resources/segments/?(.*)");
	/**
	 * These fixed-branch patterns have no leading branch group. The remainder is therefore group
	 * 3, which is why their *Directory methods test group 3 instead of group 4.
	 */
	public static final Pattern VERBALIZATIONS_DIR_PATTERN = Pattern.compile(".*/iwadmin/main/livesite/config/(WORKAREA|STAGING|EDITION)/([^/]*)/?rules/verbalizations/?(.*)");
	public static final Pattern PROVIDERS_DIR_PATTERN = Pattern.compile(".*/iwadmin/main/livesite/config/(WORKAREA|STAGING|EDITION)/([^/]*)/?rules/providers/?(.*)");
	public static final Pattern I18N_DIR_PATTERN = Pattern.compile(".*/iwadmin/main/livesite/i18n/(WORKAREA|STAGING|EDITION)/([^/]*)/?templatedata/LiveSite/i18n/?(.*)");

    /**
     * Create a VPath helper and initialize with store, branch vpaths.
     * This also registers the instance returned by getInstance.
     */
    public VPathHelper(BackingStoreService svc)     
    {     
        // The root goes first because the admin store vpath is derived from it. Each staging vpath
        // is its branch plus STAGING_PATH, so a branch "/default/main/x" gives
        // "/default/main/x/STAGING". Every branch lookup is a required service item.
        mRootVPath = new CSVPath( svc.getRootPath() );
        mAdminStoreVPath =  new CSVPath( mRootVPath + "/" + "iwadmin" );
        mLiveSiteStoreVPath = new CSVPath( svc.getServiceItem(LIVESITE_ADMIN_BRANCH).getVpath() );
        mLiveSiteRuleVPath = new CSVPath( svc.getServiceItem(LIVESITE_RULES_BRANCH).getVpath() );
        mTemplateBranchVPath =  new CSVPath( svc.getServiceItem(LIVESITE_TEMPLATE_BRANCH).getVpath() );
        mTemplateStagingVPath = new CSVPath( mTemplateBranchVPath + STAGING_PATH );
        mComponentBranchVPath = new CSVPath ( svc.getServiceItem(LIVESITE_COMPONENT_BRANCH).getVpath() );
        mComponentStagingVPath = new CSVPath( mComponentBranchVPath + STAGING_PATH );
        mGlobalBranchVPath =  new CSVPath( svc.getServiceItem(LIVESITE_GLOBAL_BRANCH).getVpath() );
        mGlobalStagingVPath = new CSVPath( mGlobalBranchVPath.concat( STAGING_PATH ) );
        mGlobalWorkareaVPath =  new CSVPath( svc.getServiceItem(LIVESITE_GLOBAL_AREA).getVpath() );
        mI18nBranchVPath =  new CSVPath( svc.getServiceItem(LIVESITE_I18N_BRANCH).getVpath() );
        mI18nStagingVPath = new CSVPath( mI18nBranchVPath + STAGING_PATH );
        mConfigBranchVPath =  new CSVPath( svc.getServiceItem(LIVESITE_CONFIG_BRANCH).getVpath() );
        mConfigStagingVPath =  new CSVPath( mConfigBranchVPath + STAGING_PATH );
        mTestBranchVPath =  new CSVPath( svc.getServiceItem(LIVESITE_TEST_BRANCH).getVpath() );

        // This pattern is static but rebuilt by every service-backed constructor, so it follows
        // the config branch of the most recently built instance. It is null until one is built.
        // The branch path is inserted without Pattern.quote, so any regex metacharacter in it is
        // read as regex. It has no server part, so inputs must be stripped of their server first.
        sVerbalizationPattern = Pattern.compile(mConfigBranchVPath.getPathNoServer()	+ "/WORKAREA/.*/rules/verbalizations/(conditions|actions)/?.*");
        // Registration happens last, after every field is assigned. A later service-backed
        // construction replaces the instance returned by getInstance.
        sInstance = this;
    }

    /** Used by extenders */
    public VPathHelper(){}

    /**
     * Dump a list of all our deep vpaths.
     */
    public String dump()
    {
        StringBuffer buff = new StringBuffer();
        buff.append( "RootVPath [" + mRootVPath + "]\n" );
        buff.append( "LiveSiteStoreVPath [" + mLiveSiteStoreVPath + "]\n" );
        buff.append( "LiveSiteStoreVPath [" + mLiveSiteStoreVPath + "]\n" );
        buff.append( "TemplateBranchVPath [" + mTemplateBranchVPath + "]\n" );
        buff.append( "TemplateStagingVPath [" + mTemplateStagingVPath + "]\n" );
        buff.append( "ComponentBranchVPath [" + mComponentBranchVPath + "]\n" );
        buff.append( "ComponentStagingVPath [" + mComponentStagingVPath + "]\n" );
        buff.append( "I18nBranchVPath [" + mI18nBranchVPath + "]\n" );
        buff.append( "I18nStagingVPath [" + mI18nStagingVPath + "]\n" );
        buff.append( "ConfigBranchVPath [" + mConfigBranchVPath + "]\n" );
        buff.append( "ConfigStagingVPath [" + mConfigStagingVPath + "]\n" );
        buff.append( "TestBranchVPath [" + mTestBranchVPath + "]\n" );
        buff.append( "LiveSiteRulesVPath ["  + mLiveSiteRuleVPath + "]\n" );
        return buff.toString();
    }

    /** Return root vpath */
    public String getRootVPath()
    {
        return mRootVPath.toString();
    }
    
    /**
     * Returns true is the vpath is in a work area.
     * @param vpath the vpath to test.
     * @return the flag whether in work area.
     */
    public boolean isInWorkarea( String vpath ){
	    // At least three path segments must come before "WORKAREA" and something must follow it.
	    // For example, "/default/main/WORKAREA/wa" matches. A null vpath gives false.
	    return vpath!=null ? WORK_AREA.matcher( vpath ).matches() : false;
    }
   
    /**
     * Returns the area vpath.
     * @param vpath the vpath to compute in area.
     * @return  the area vpath, or null if the vpath has no area.
     */
    public String getAreaVPath( String vpath )
    {
        CSVPath areaVPath = new CSVPath( vpath ).getArea();  
        if ( areaVPath!=null )
            return areaVPath.toString();
        else
            return null;
    }

    /**
     * Returns the data vpath.
     * @param vpath the vpath to compute in area.
     * @return  the area data vpath (iw/config under the area).
     */
    public String getAreaDataVPath( String vpath )
    {
        // This never returns null, so callers must pass a vpath that has an area.
        return getAreaVPath( vpath ) + "/" + "iw/config";
    }
    
    /**
     * Returns the area resource vpath.
     * @param vpath the vpath to compute in area.
     * @return the area resource vpath (iwov-resources under the area).
     */
    public String getAreaResourceVPath( String vpath )
    {
        return getAreaVPath( vpath ) + "/" + IWOVRESOURCES;
    }
    
    /**
     * Is the file in an area data directory.
     * @param vpath the vpath to compute in area.
     * @return true if the vpath is in the area data directory.
     */
    public boolean isInAreaData( String vpath )
    {
        String areaDataVPath = getAreaDataVPath( vpath );
        // This is a plain string prefix test against the area's iw/config vpath. It throws on a
        // null vpath.
        return vpath.startsWith(areaDataVPath);
    }

    /**
     * Is the file the branch taxonomies file in an area data directory.
     */
    public boolean isTaxonomyFile( String vPath )
    {
        return isInAreaData( vPath ) && vPath.endsWith( "branch.taxonomies" );
    }

    /** Returns the vpath of the branch taxonomies file for the area of the vpath */
    public String getTaxonomyFileVPath( String vpath )
    {
        return getAreaDataVPath( vpath ) + "/" + "taxonomy" + "/" + "branch.taxonomies";
    }
    
    /**
     * Returns true for files that must not be edited: .dd files, taxonomy, sitemap and
     * tracker map files, the global segment priority file and the rules resources root.
     */
    public boolean isForbidden( String fileVPath )
    {
        return fileVPath.endsWith( ".dd" )
               || isTaxonomyFile( fileVPath )
               || isSiteMapFile( fileVPath )
               || isTrackerMapFile( fileVPath )
               || isGlobalSegmentPriorityFile( fileVPath )
               || isRulesResourcesRoot(fileVPath);
    }
    
    
    
    /** Take in any vpath and return a branch vpath */
    public String getBranchVPath( String vpath )
    {
	    CSVPath branch = new CSVPath( vpath ).getBranch();
	    if ( branch!=null )
		    return branch.toString();
	    else
		    return null;
    }
    
    /** Take a full vpath and return the relative path */
    public String getRelativeVPath( String vpath )
    {
        return new CSVPath( vpath ).getAreaRelativePath().toString();
    }

	/**
	 * Return the admin store vpath
	 *
	 * @return the administration store vpath.
	 */
	public CSVPath getAdminVPath(){
		return( mAdminStoreVPath );
	}
    
    /**
     * Return the LiveSite admin branch vpath
     * 
     * @return the LiveSite admin branch vpath.
     */
    public CSVPath getLiveSiteStoreVPath()
    {
        return mLiveSiteStoreVPath;
    }
    
    /**
     * Return the LiveSite rules branch vpath
     * 
     * @return the rules branch vpath.
     */
    public CSVPath getLiveSiteRulesVPath()
    {
        return mLiveSiteRuleVPath;
    }
    

    /**
     * Determine if a vpath given is within our livesite store tree.
     * We are not making any determination as to whether this corresponds
     * to a real vpath or not.
     */
    public boolean isInLiveSiteStore( String vpath )
    {
        // The server is stripped on both sides, so vpaths with and without a server name compare
        // the same. No file is looked up.
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mLiveSiteStoreVPath.getPathNoServer().contains( vp );
    }

    /**
     * Determine if a vpath given is within our admin store tree.
     * We are not making any determination as to whether this corresponds
     * to a real vpath or not.
     */
    public boolean isInAdminStore( String vpath )
    {
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mAdminStoreVPath.getPathNoServer().contains( vp );
    }
    
    /** Get the config branch vpath */
    public CSVPath getConfigBranch()
    {
        return mConfigBranchVPath;
    }
    
    /** Get the config staging vpath */
    public CSVPath getConfigStaging()
    {
        return mConfigStagingVPath;
    }

    /** 
     * Returns the name of the file.
     * Drop the extension and just get the name.
     */
    public String getName( String vpath )
    {
        // Only the last extension is dropped, so "a.b.page" gives "a.b". A name with no dot is
        // returned unchanged, and ".x" gives an empty string.
        String name = new CSVPath( vpath ).getName();
        int lastDot = name.lastIndexOf('.');
        if ( lastDot >= 0 )
            name = name.substring( 0, name.lastIndexOf('.' ) );
        return name;
    }
    
    /**
     *	Utility method to see if an array of vpaths contains the vpath given.
     *	Page vpaths must be an exact match; just ending at the page name is not considered as a match
     * @param vpaths the vpaths to be compared
     * @param vpath the vpath used to compare the vpath.
     * @return true if contains, otherwise false.
     */
    public boolean containsVpath(String[] vpaths, String vpath) {
    	// Entries ending in ".page" need exact equality. Any other entry is a string prefix, so
    	// "/a/b" also matches "/a/bc". A null array or entry throws.
    	for (int i=0; i < vpaths.length; i++) {
    		if (vpaths[i].endsWith(".page")) {
    			if (vpath.equals(vpaths[i])) 
    				return true;
    		} else if (vpath.startsWith(vpaths[i])) {
    				return true;
    		}
    	}
    	return false;
    }

	/**
	 * Returns true if the file is in a test branch.
	 * @param vpath the vpath to check.
	 * @return true, if the file is in test branch, otherwise false.
	 */
	public boolean isInTestBranch( String vpath )
	{
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mTestBranchVPath.getPathNoServer().contains( vp );
 	}

    /** Get the test branch vpath */
    public CSVPath getTestBranch()
    {
        return mTestBranchVPath;
    }

    /**
     * This method returns a URLPrefix for an EndUserSite object,
     * or null if the site path has no area.
     */
    public String getURLPrefix( EndUserSite site )
    {
    	String urlPrefix = null;
    	CSVPath vPath = new CSVPath( site.getPath() ).getPathNoServer();
    	CSVPath area = vPath.getArea();
    	if ( area != null )
        {
    		urlPrefix = TEAMSITE_URL_PREFIX + area.toString();
    	}
    	return urlPrefix;
    }

    /** Same thing but in UTF-8 Escaping */
    public String getUtf8EncodedURLPrefix(final EndUserSite site)
    {
        return URLUTF8Codec.encodeString(getURLPrefix(site));
    }
    
    /** Get the store name */
    public String getStoreName( String currentVPath )
    {
        CSVPath vPath = new CSVPath( currentVPath );
        if ( null == vPath.getStore() )
            return null;
        return vPath.getStore().getName();
    }

    /**
     * Determines if a vPath is in an edition.
     * @param vPath
     * @return true if the vPath is in an edition
     */
    public boolean isInEdition( String vPath )
    {
        // The slashes on both sides mean a vpath ending exactly in "/EDITION" is not counted.
        return vPath.indexOf( "/EDITION/" ) >= 0;
    }

    /**
     * Determines if a vPath is in staging.
     * @param vPath
     * @return true if the vPath is in staging
     */
    public boolean isInStaging( String vPath )
    {
        // As with editions, a vpath ending exactly in "/STAGING" is not counted.
        return vPath.indexOf( "/STAGING/" ) >= 0;
    }

    /**
     * Rewrite a vPath that's in an edition to the same resource if in staging.
     * The vPath is assumed to have already been tested to be in an edition.
     * @param vPath A vPath in an edition
     * @return The vPath that this would resolve to in staging
     */
    public String editionToStaging( String vPath )
    {
        // Only the first "/EDITION/#<digits>/" segment is rewritten. For example,
        // "/default/main/br/EDITION/#12/sites/s1/a.page" becomes
        // "/default/main/br/STAGING/sites/s1/a.page". An edition name not written as "#" plus
        // digits is left unchanged, and so is the rest of the string.
        return vPath.replaceFirst( "/EDITION/#\\d+/", "/STAGING/" );
    }

    /**
     * Convenience method to fill a List of Strings with the toString() of
     * all CSVPaths in the collection.
     * @param vPaths
     * @return the vpaths as strings
     */
    public List<String> asStrings( Collection<CSVPath> vPaths )
    {
        List<String> strings = new ArrayList<String>( vPaths.size() );
        for ( CSVPath vPath : vPaths )
        {
            strings.add( vPath.toString() );
        }
        return strings;
    }



	/////////////////////////////
	// Template Helper Methods //
	/////////////////////////////

    /** Get the template branch vpath */
    public CSVPath getTemplateBranch()
    {
        return mTemplateBranchVPath;
    }

    /** Get the template staging vpath */
    public CSVPath getTemplateStaging()
    {
        return mTemplateStagingVPath;
    }

    /** Is the file a .template file
     * @param vPath the vpath to be examined
     * @return whether it's a template file
     * */
    public boolean isTemplate( String vPath )
    {
        return vPath.endsWith( ".template" );
    }

	public boolean isLegacyTemplate(String vPath) {
		return isInTemplateBranch(vPath) && vPath.endsWith(".template");
	}
	
	public boolean isSiteTemplate(String vPath) {
		return isInSite(vPath) && vPath.endsWith(".template");
	}
	

	/**
	 * Returns true if the file is in a template branch.
	 * @param vpath the vpath to check.
	 * @return true, if the file is in template branch, otherwise false.
	 * <p>
	 * See also: "isInTestBranch"
	 */
	public boolean isInTemplateBranch( String vpath )
	{
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mTemplateBranchVPath.getPathNoServer().contains( vp );
 	}
    
    public boolean isTemplateInStaging(String templateVPath){
	    return templateVPath!=null && isInStaging( templateVPath ) && templateVPath.endsWith( ".template" );
    }

    public boolean isTemplateInWorkarea(String templateVPath){
        // A null vpath makes isInWorkarea return false, so endsWith is never reached.
        return isInWorkarea( templateVPath ) && templateVPath.endsWith( ".template" );
    }

    public boolean isTemplateInRelative(String templateVPath){
	    return templateVPath!=null && !templateVPath.startsWith("/") && templateVPath.endsWith( ".template" );
    }

    public boolean isTemplateInEdition( String templateVPath )
    {
        return templateVPath != null && templateVPath.endsWith( ".template" ) && isInEdition( templateVPath );
    }

    /**
     * The order matters. A staging vpath is returned as given, from any branch. A relative name
     * (no leading "/") is placed under template staging. A workarea or edition vpath keeps only
     * its area-relative part under template staging, whatever its branch. Anything else throws.
     */
    public String toTemplateStaging( String templateVPath ) 
    {
	    if ( isTemplateInStaging( templateVPath ) )
		    return templateVPath;
	    if ( isTemplateInRelative( templateVPath ) )
		    return mTemplateStagingVPath + "/" + templateVPath;
	    if ( isTemplateInWorkarea( templateVPath ) || isTemplateInEdition( templateVPath ))
		    return mTemplateStagingVPath + "/" + getRelativeVPath( templateVPath );
            throw new IllegalArgumentException( "Invalid template vpath: " + templateVPath );
    }
	    
    /**
     * This uses the same rules as toTemplateStaging, but the staging area is taken from the branch
     * of the site vpath rather than the template branch.
     */
    public String toSiteTemplateStaging( String templateVPath, String siteVpath ) 
    {
	    if ( isTemplateInStaging( templateVPath ) )
		    return templateVPath;
	    if ( isTemplateInRelative( templateVPath ) )
		    return getBranchVPath( siteVpath ) + STAGING_PATH + "/" + templateVPath;
	    if ( isTemplateInWorkarea( templateVPath ) || isTemplateInEdition( templateVPath ))
		    return getBranchVPath( siteVpath ) + STAGING_PATH + "/" + getRelativeVPath( templateVPath );
            throw new IllegalArgumentException( "Invalid template vpath: " + templateVPath + ", or site vpath: " + siteVpath );
    }

    public String toTemplateRelative( String templateVPath )
    {
        if ( isTemplateInRelative( templateVPath ) )
            return templateVPath;
        if ( isTemplateInStaging( templateVPath ) || isTemplateInWorkarea( templateVPath )
            || isTemplateInEdition( templateVPath ))
            return getRelativeVPath( templateVPath );
        throw new IllegalArgumentException( "Invalid template vpath: " + templateVPath );
    }

	
	///////////////////////////////
	// Component Helper Methods //
	///////////////////////////////
	
    /** Get the component branch vpath */
    public CSVPath getComponentBranch()
    {
        return mComponentBranchVPath;
    }

    /** Get the component staging branch vpath */
    public CSVPath getComponentStaging()
    {
        return mComponentStagingVPath;
    }
    /**
     * is the vpath in the component branch and does the name end with '.component'
     * @param vPath the name to be examined
     * @return true, if the name is matched, otherwise false
     * */
    public boolean isComponent( CSVPath vPath )
    {
    	// The "&=" operator does not short-circuit, so getName is evaluated even for vpaths
    	// outside the component branch.
    	boolean is = mComponentBranchVPath.getPathNoServer().contains( vPath.getPathNoServer() );
    	is &= vPath.getName().endsWith( ".component" );
        return is;
    }

    /**
     * is the vpath in the component branch and does it end with '.component'
     * @param vPath the vpath to be examined
     * @return true, if the name is matched, otherwise false
     * */
    public boolean isComponent( String vPath )
    {
        return isInComponentBranch( vPath ) && vPath.endsWith( ".component" );
    }
	
    public boolean isInComponentBranch( CSVPath vpath )
    {
    	return mComponentBranchVPath.getPathNoServer().contains( vpath.getPathNoServer() );
    }
    
	/**
	 * Returns true if the file is in a component branch.
	 * @param vpath the vpath to check.
	 * @return true, if the file is in component branch, otherwise false.
	 * <p>
	 * See also: "isInTestBranch"
	 */
	public boolean isInComponentBranch( String vpath )
	{
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mComponentBranchVPath.getPathNoServer().contains( vp );
 	}
    
    public boolean isComponentInStaging(String vpath){
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        // Unlike isTemplateInStaging, this requires the component staging area itself, not any
        // staging area.
        return mComponentStagingVPath.getPathNoServer().contains( vp ) && vp.toString().endsWith( ".component" );
    }

    public boolean isComponentInWorkarea(String componentVPath){
	    return isInComponentBranch( componentVPath ) && isInWorkarea( componentVPath ) && componentVPath.endsWith( ".component" );
    }

    public boolean isComponentInRelative(String componentVPath){
        return componentVPath!=null && !componentVPath.startsWith("/") && componentVPath.endsWith( ".component" );
    }

    public boolean isComponentInEdition( String componentVPath )
    {
        return componentVPath != null 
            && isInComponentBranch( componentVPath ) 
            && componentVPath.endsWith( ".component" ) 
            && isInEdition( componentVPath );
    }

    /**
     * The order matches toTemplateStaging. Here the staging, workarea and edition forms must also
     * lie in the component branch.
     */
    public String toComponentStaging( String componentVPath )
    {
        if ( isComponentInStaging( componentVPath ) )
            return componentVPath;
        if ( isComponentInRelative( componentVPath ) )
            return mComponentStagingVPath + "/" + componentVPath;
        if ( isComponentInWorkarea( componentVPath ) || isComponentInEdition( componentVPath )) 
            return mComponentStagingVPath + "/" + getRelativeVPath( componentVPath );
            throw new IllegalArgumentException( "Invalid component vpath:" + componentVPath );
    }

    public String toComponentRelative( String componentVPath )
    {
        if ( isComponentInRelative( componentVPath ) )
            return componentVPath;
        if ( isComponentInStaging( componentVPath ) || isComponentInWorkarea( componentVPath ) 
                || isComponentInEdition( componentVPath ))
            return getRelativeVPath( componentVPath );
        throw new IllegalArgumentException( "Invalid component vpath." );
    }
    

    //////////////////////////
    // Site Helper Methods
    //////////////////////////
	
    /**
     * Is this Site file. Note that this begins operation by first checking isInSite
     * @param fileVPath The file to check
     * @return true if the file is a default.site file in a site
     */
    public boolean isSiteFile( String fileVPath )
    {
        return isInSite( fileVPath ) 
               && fileVPath.endsWith( "default.site" );
    }
    

    
    public boolean isSiteMapFile( String fileVPath )
    {
        return isInSite( fileVPath ) 
               && fileVPath.endsWith( "default.sitemap" );
    }
    

    
    public boolean isTrackerMapFile( String fileVPath )
    {
        return fileVPath.endsWith( ".trackermap" );
    }
    

	/**
     * Site file directories are just the name of the site with, optionally, a trailing /.
     * @param dirVPath vpath to check
     * @return True if this directory is a site directory.
     */
	public boolean isSiteDir( String dirVPath ){
        // The same store and test-branch rule as isInSite applies. Only "sites/<name>" with an
        // optional trailing slash matches, so the sites folder itself and anything deeper are
        // excluded.
        if ( isInLiveSiteStore( dirVPath )
            && !isInTestBranch( dirVPath ))
            return false;
        
		String relativePath = getRelativeVPath( dirVPath );
		return sSitesDirPattern.matcher( relativePath ).matches();
	}
	/**
	 * This routine will tell you where a file is with respect to a site
	 * The site file does not have to exist.
	 * @param fileVPath is the vpath to check
	 * @return true if the file is in a site, false otherwise
	 */
	public boolean isInSite( String fileVPath )
	{
	    // Vpaths in the LiveSite admin store count as sites only when they are also in the test
	    // branch. Any area-relative path "sites/<name>" or deeper matches, including "sites/" with
	    // an empty name. Plain "sites" does not match.
	    if ( isInLiveSiteStore( fileVPath )
	        && !isInTestBranch( fileVPath ))
	        return false;
	    
		CSVPath vpath = new CSVPath( fileVPath );
        CSAreaRelativePath relpath = vpath.getAreaRelativePath();
        if ( relpath != null )
        {
            return sSitesPattern.matcher( relpath.toString() ).matches();
        }
		return false;
	}
	
	/**
     * Check whether the file is under the site
     * @param siteVpath, vpath of site path
     * @param fileVPath, vpath of target file
     * @return true, if file is under site, otherwise false
	 */
	public boolean isFileInsite(CSVPath siteVpath, CSVPath fileVPath) 
	{
		return fileVPath.toString().contains(siteVpath.toString());
	}
	
	/**
	 * This returns whether an vpath is a sites_dir
	 * @param fileVPath is the vpath to check
	 * @return true if the vpath is the sites directory. The file may not necessarily exist.
	 */
	public boolean isSitesDir( String fileVPath )
	{      
		CSAreaRelativePath relpath = new CSVPath( fileVPath ).getAreaRelativePath();
		CSAreaRelativePath sitesPath = new CSAreaRelativePath( "sites" );
		return relpath != null && sitesPath.equals( relpath );
	}

    /**
     * This returns whether an vpath is a sites_dir or something contained in a
     * sites dir
     * @param fileVPath is the vpath to check
     * @return true if the file is in a sites directory. The file may not necessarily exist.
     */
    public boolean isInSitesDir( String fileVPath )
    {      
        CSAreaRelativePath relpath = new CSVPath( fileVPath ).getAreaRelativePath();
        CSAreaRelativePath sitesPath = new CSAreaRelativePath( "sites" );
        return relpath != null && sitesPath.contains( relpath );
    }
    
	/** 
     * Get the name of the site that contains the given file.
     * @param fileVPath is the vpath of the file to check
     * @return the site name, or null if the file is not in a site.
     */
	public String getSiteName( String fileVPath )
    {
        // For example, an area-relative path "sites/s1/pages/home.page" gives "s1".
        if ( isInLiveSiteStore( fileVPath )
            && !isInTestBranch( fileVPath ))
            return null;
	
		CSVPath vpath = new CSVPath( fileVPath );
		CSAreaRelativePath relpath = vpath.getAreaRelativePath();
        if ( relpath != null )
        {
            Matcher m = sSitesPattern.matcher( relpath.toString() );
            if ( m.matches() )
                return m.group( 1 );
        }
        return null;
	}
    
    
    /** 
     * Returns the site vpath given a file vpath
     * @param fileVPath the vpath to the site
     * @return the vpath of the site, otherwise null in case we cannot extract the site name.
     */
    public String getSiteVPath( String fileVPath )
    {
        String siteName = getSiteName( fileVPath );
        if ( siteName != null )
        {
            CSVPath area = new CSVPath( fileVPath ).getArea();
            // This rebuilds the site folder under the file's own area. For example,
            // "/default/main/br/WORKAREA/wa" plus "/sites/s1".
            return area.toString() + "/" + "sites" + "/" + siteName;
        }
        return null;
    }


    /** 
     * Returns full path to sites/siteName/default.site
     * @param siteVPath the path to the site.
     * @return the location of the default.site configuration file, otherwise null if we cannot extract the site name.
     */
	public String getSiteFileVPath(String siteVPath) 
	{
		String vpath = getSiteVPath( siteVPath );
		if ( vpath != null )
			return vpath + "/" + "default.site";
        return null;
	}
	
    
    public String getSitesDirVPath( String fileVPath )
    {
	    String areaVPath = getAreaVPath( fileVPath );
	    if ( areaVPath != null )
	    	return areaVPath + "/" + "sites";
        return null;
    }
    

    /**
     * Returns full path to sites/siteName/default.sitemap
     */
    public String getSiteMapVPath(String path) 
    {
        String sdpath = getSiteVPath( path );
        // This expects a vpath inside a site, since getSiteVPath returns null otherwise and the
        // result is used without a check.
        return sdpath + "/" + "default.sitemap";
    }

	/**
	 * Returns the fixed layout dir vpath.
	 * takes in any vpath and gets the iw/config vpath 
	 * 
	 * @param vpath the vpath to be examined.
	 * @return flo config folder, where all the layout canvas files reside
	 */
	public String getFixedLayoutsDirVPath(String vpath) {
		return getAreaDataVPath(vpath) + "/" + "fixed-layout";
	}

	/**
	 * Get the absolute path to a fixed layout canvas file.
	 * It takes in two vpaths. the first is used to tell us which area we
	 * have to look at, the second is the canvas vpath.
	 * The canvas vpath is relative to the iw/config dir.
	 * 
	 * @param vpath  an arbitrary vpath to tell us which area we are in.
	 *               It may refer to a canvas file, site, etc.
	 * @param fxCanvasPath site-name relative path
	 * @return the full vpath to the canvas file
	 */
	public String getAbsoluteCanvasPath(String vpath, String fxCanvasPath) {
		return getAreaDataVPath(vpath) + "/" + "fixed-layout"
				+ "/" + fxCanvasPath;
	}

	/**
	 * Get the path to a fixed layout canvas file.  Converts the vpath for
	 * the canvas file to a relative path from the iw/config dir.
	 * @param vpath of the fixed layout canvas file, Options:
	 * 		/ACCEPTANCE_TEST/Platform/v1.1.1.0.34/iw/config/fixed-layout/fxp-sample/canvas.xml
	 * 		/ACCEPTANCE_TEST/Platform/v1.1.1.0.34/STAGING/LiveSite/templatedata/iw/config/fixed-layout/fxp-sample/
	 *      canvas.xml
	 * 		LiveSite/templatedata/iw/config/fixed-layout/fxp-sample/canvas.xml
	 * @return site-name relative path, such as fxp-sample/canvas.xml, or null if canvas path couldn't be determined
	 */
	public String getRelativeCanvasPath( String vpath )
	{
		// The leading ".*" is greedy, so the last "iw/config/fixed-layout/" in the vpath starts
		// the result. Only names ending in .xml match.
		Matcher m = sFixedLayoutCanvasPathPattern.matcher( vpath );
        if ( m.matches() )
        {
            return m.group( 1 );
        }
		return null;
	}

	public boolean isInLayoutCanvasFolder(String vpath) {
		// Both sides are lowercased, so the folder test is case-insensitive like
		// sFixedLayoutCanvasPathPattern.
		String floDir = getFixedLayoutsDirVPath(vpath).toLowerCase();
		return vpath.toLowerCase().startsWith(floDir);
	}

    ///////////////////////
    /// Page Vpath
    ///////////////////////
    public boolean isPage( String vPath )
    {
        return isInSite( vPath ) && vPath.endsWith( ".page" );
    }
    
    ///////////////////////////////
    //Global Helper Methods //
    ///////////////////////////////
    
    /**
     * Get the global branch vpath.
     * @return   the globalBranchVPath.
     */
    public CSVPath getGlobalBranch(){
        return mGlobalBranchVPath;
    }

    /**
     * Get the global staging store.
     * @return   the globalStagingVPath.
     */
    public CSVPath getGlobalStaging(){
        return mGlobalStagingVPath;
    }

    /**
     * Get the global workarea vpath.
     * @return   the globalWorkareaVPath.
     */
    public CSVPath getGlobalWorkarea(){
        return mGlobalWorkareaVPath;
    }
    
    /**
     * Returns boolean value to notify whether is a module
     * @param vPath the vpath of module to check
     * @return true, if it is a module file, otherwise false
     */
	public boolean isModule( final String vPath ){
		// Modules inside the LiveSite admin store are rejected by isInSomeDir.
		return isInSomeDir( vPath, sModulesPattern ) && vPath.endsWith( ".module" );
	}
	
	/**
	 * Determines whether the file is an end user form.
	 * 
	 * @param vPath Path to be examined
	 * @return boolean <code>TRUE</code> if the file is an end user form, otherwise <code>FALSE</code>.
	 */
	public boolean isEndUserForm( final String vPath ){
		return isInSomeDir( vPath, sEndUserFormsPattern ) && vPath.endsWith( ".form" );
	}

	/**
	 * Determines whether the file is an end user form messages file.
	 * 
	 * @param vPath Path to be examined
	 * @return boolean <code>TRUE</code> if the file is an end user form messages file, otherwise <code>FALSE</code>.
	 */
	public boolean isEndUserFormMessages( final String vPath ){
		return isInSomeDir( vPath, sEndUserFormsPattern ) && vPath.endsWith( ".messages" );
	}
    /**
     * Returns the boolean value of module path
     * @param vPath path to check
     * @return true, if the file is in module path, otherwise false
     */
	public boolean isInModuleDir( final String vPath ){
		return  isInSomeDir( vPath, sModulesPattern );
	}
	
	/**
	 * Returns the boolean value whether it's in global branch.
	 * @param vpath the path to be examined.
	 * @return true if it's in global branch, otherwise false.
	 */
	public boolean isInGlobalBranch( CSVPath vpath )
    {
       return mGlobalBranchVPath.getPathNoServer().contains( vpath.getPathNoServer() );
    }
	
	/**
	 * Returns the boolean value whether it's in global branch.
	 * @param vpath the path to be examined.
	 * @return true if it's in global branch, otherwise false.
	 */
	public boolean isInGlobalBranch( String vpath )
	{
        CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mGlobalBranchVPath.getPathNoServer().contains( vp );
 	}
	
	/**
     * is the vpath in global staging and does it end with '.module'
     * @param vpath the vpath to be examined
     * @return true, if the name is matched, otherwise false
     * */
	public boolean isModuleInStaging(String vpath){
		CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mGlobalStagingVPath.getPathNoServer().contains( vp ) && vp.toString().endsWith( ".module" );
	}
	
	/**
	 * is the vpath in global staging and does it end with '.form'
	 * @param vpath name to be examined
	 * @return true, if the name is matched, otherwise false
	 */
	public boolean isEndUserFormInStaging( final String vpath ){
		CSVPath vp = new CSVPath( vpath ).getPathNoServer();
        return mGlobalStagingVPath.getPathNoServer().contains( vp ) && vp.toString().endsWith( ".form" );
	}

	
	/**
	 * is the name end with '.module' and is in WORKAREA
     * @param moduleVPath module vpath to be examined
     * @return boolean value to check with module name. true, if the name is matched, otherwise false
     * */
	public boolean isModuleInWorkarea(String moduleVPath){
	    return isInGlobalBranch( moduleVPath ) && isInWorkarea( moduleVPath ) && moduleVPath.endsWith( ".module" );
	}


    /**
     * is the name relative and end with '.module'
     * @param moduleVPath module vpath to be examined
     * @return true, if the name is matched, otherwise false
     * */
	public boolean isModuleInRelative(String moduleVPath){
	    return moduleVPath!=null && !moduleVPath.startsWith("/") && moduleVPath.endsWith(".module" );
	}

	/**
	 * is the vpath relative and end with '.form'
	 * @param vpath path to be examined
	 * @return boolean value whether is a form file
	 */
	public boolean isEndUserFormInRelative(final String vpath){
		return vpath != null && !vpath.startsWith( "/" ) && vpath.endsWith( ".form" );
	}

	public boolean isModuleInEdition( String moduleVPath )
    {
        return moduleVPath != null 
            && isInGlobalBranch( moduleVPath ) 
            && moduleVPath.endsWith( ".module" )
            && isInEdition( moduleVPath );
    }

	public boolean isEndUserFormInEdition( final String vpath ){
		return vpath != null
				&& isInGlobalBranch( vpath )
				&& vpath.endsWith( ".form" )
				&& isInEdition( vpath );
	}

    /**
     * Modules are resolved against global staging, using the same order as the component case.
     */
    public String toModuleStaging( String moduleVPath )
    {
	    if ( isModuleInStaging( moduleVPath ) )
		    return moduleVPath;
	    if ( isModuleInRelative( moduleVPath ) )
		    return mGlobalStagingVPath + "/" + moduleVPath;
	    if ( isModuleInWorkarea( moduleVPath ) || isModuleInEdition( moduleVPath ))
		    return mGlobalStagingVPath + "/" + getRelativeVPath( moduleVPath );
        throw new IllegalArgumentException( "Invalid module vpath:" + moduleVPath );
    }

    public String toModuleRelative( String moduleVPath )
    {
        if ( isModuleInRelative( moduleVPath ) )
            return moduleVPath;
	    if ( isModuleInStaging( moduleVPath ) || isModuleInWorkarea( moduleVPath ) || isModuleInEdition( moduleVPath ))
		    return getRelativeVPath( moduleVPath );
        throw new IllegalArgumentException( "Invalid module vpath." );
    }

	public String toEndUserFormRelative( final String vpath )
	{
		if ( isEndUserFormInRelative( vpath ) )
		{
			return vpath;
		}
		if ( isEndUserFormInStaging( vpath ) || isEUFormInWorkarea( vpath ) || isEndUserFormInEdition( vpath ))
		{
			return getRelativeVPath( vpath );
		}
		throw new IllegalArgumentException( "Invalid end user form vpath." );
	}

	/**
	 * End user forms share global staging with modules. The order matches toModuleStaging.
	 */
	public String toEndUserFormStaging( final String vpath ){
		if ( isEndUserFormInStaging( vpath ) )
		{
			return vpath;
		}
		if ( isEndUserFormInRelative( vpath ) )
		{
			return mGlobalStagingVPath + "/" + vpath;
		}
		if ( isEUFormInWorkarea( vpath ) || isEndUserFormInEdition( vpath ))
		{
			return mGlobalStagingVPath + "/" + getRelativeVPath( vpath );
		}

		throw new IllegalArgumentException( "Invalid end user form vpath:" + vpath  );
	}

	/**
	 * is the vpath end with '.form' and is in WORKAREA
	 * @param vpath to be examined
	 * @return boolean to check whether the vpath is in WORKAREA
	 */
	public boolean isEUFormInWorkarea( final String vpath ){
		// A workarea vpath counts only if it is in the global branch.
		return isInGlobalBranch( vpath ) && isInWorkarea( vpath ) && vpath.endsWith( ".form" );
	}
	
    ///////////////////////////////
    // Site end user form Helper Methods //
    ///////////////////////////////
    
    /**
     * Checks whether the file is a site end user form file.
     * @param vPath Path to be examined
     * @return boolean <code>TRUE</code> if it is a site end user form, otherwise <code>FALSE</code>.
     */
    public boolean isSiteEUForm ( final String vPath )
    {
    	return isInSite( vPath ) && vPath.endsWith( ".form" );
    }

	/**
	 * The label is store : branch : area : name.
	 * Some validators use this label format when there
	 * several files passed in.
	 *
	 * @param vPath the path to parse
	 * @return a label as per convention
	 */
	public String getReverseVpathLabel( String vPath )
	{
		CSVPath csvPath = new CSVPath( vPath );
		StringBuffer buf = new StringBuffer();
		// StringBuffer appends a null part as the text "null", so a vpath missing a store, branch
		// or area still yields a label.
		buf.append( csvPath.getStoreName() ).append( " : " )
			.append( csvPath.getBranchName() ).append( " : " )
			.append( csvPath.getAreaName() ).append( " : " )
			.append( csvPath.getName() );
		return buf.toString();
	}
    
    /**
     * Determine the page name for a given path.  Works with .page, .template,
     * .component and .form paths whether those is the fully qualified vpath or not.
     * Works with a fully-qualified path to a .page vpath.  Does not work with
     * just a page name without the full path to its containing site.
     *
     * @param fileVPath the file vpath to get
     * @return the page name
     */
    public String getPageName( String fileVPath )
    {
        // The checks go by suffix only. The .template and .component branches throw
        // IllegalArgumentException from toTemplateRelative or toComponentRelative when the vpath
        // fits none of their forms. The .form branch keeps the whole input, folders included, and
        // drops only ".form".
        if ( fileVPath.endsWith( ".template" ) )
        {
            String name = toTemplateRelative( fileVPath );
            return name.substring( 0, name.length() - ".template".length() );
        }
        else if ( fileVPath.endsWith( ".component" ) )
        {
            String name = toComponentRelative( fileVPath );
            return name.substring( 0, name.length() - ".component".length() );
        }
        else if ( fileVPath.endsWith( ".page" ) )
        {
            String siteVpath = getSiteVPath( fileVPath );
            if (StringUtils.isNotEmpty(siteVpath)) {
            	// The site vpath is a prefix of the file vpath here, so skipping its length plus
            	// the joining "/" leaves the site-relative name without extension. For example,
            	// site ".../sites/s1" and file ".../sites/s1/sub/home.page" give "sub/home".
            	return fileVPath.substring( siteVpath.length() + 1, fileVPath.lastIndexOf( '.' ) );
            }
            
            // A .page outside any site falls back to the bare file name without its folders.
            fileVPath = fileVPath.substring( 0, fileVPath.length() - ".page".length() );
            // The character class holds backslash, "|" and "/", so any of the three counts as a
            // separator. Everything up to the last one is dropped, for example "x/y/home" becomes
            // "home".
            return fileVPath.replaceFirst( ".*[\\\\|/](.*)", "$1" );
        }
        else if ( fileVPath.endsWith( ".form" ) )
		{
			// cut the extension off
            return fileVPath.substring( 0, fileVPath.length() - ".form".length() );
		}
        else
        {
            throw new IllegalArgumentException( "the vpath is not template, component,euform or page " + fileVPath );
        }
    }
    
    /**
     * Construct a preview link for a page
     */
    public String getPageLink( String siteVpath, String pageName )
    {
        CSVPath vPath = new CSVPath( siteVpath );
        // The page name gets ".page" and is joined to the site vpath by CSVPath.concat.
        return PAGE_BASE_URL + vPath.concat( pageName + ".page" );
    }

    /**
     * Construct a page in the same site
     */
    public CSVPath getPageVpath( String siteVpath, String pageName )
    {
        CSVPath vPath = new CSVPath( siteVpath );
        return vPath.concat( pageName + ".page" );
    }

    /**
     * Get the staging vpath for a page
     */
    public String getPageVpath( CSVPath pageVPath )
    {
        // This works for any vpath with a branch and an area. It rebuilds the same area-relative
        // path under that branch's staging area.
        return pageVPath.getBranch().toString() + STAGING_PATH + "/" 
            + pageVPath.getAreaRelativePath().toString();
    }
    /**
     * Get the staging vpath for a site
     */
    public String getSiteVpath( CSVPath siteVPath )
    {
        return siteVPath.getBranch().toString() + STAGING_PATH + "/" 
            + siteVPath.getAreaRelativePath().toString();
    }
    public String getProjectStaginVpath( CSVPath vPath )
    {
        return vPath.getBranch().toString() + STAGING_PATH + "/";
            
    }
    /////////////////////////////////////
    //// DCR and DCR Implicit Helper Methods
    /////////////////////////////////////

    /**
     * 
     * @param vPath the vpath to be examined.
     * @return true, if it's dcr, otherwise false.  
     */
    public boolean isDCR( String vPath )
    {
    	// The vpath must contain "templatedata/<category>/<type>/data/<name>", with the name
    	// reaching the end.
    	Matcher m = sDcrNamePattern.matcher( vPath );
    	return m.matches();
    }
    
    /**
     * Is this a dynamic data component.
     * @param vPath
     * @return true if vPath is a dynamic dcr component.
     */    
    public boolean isDynamiDcrComponent(String vPath)
    {
    	Matcher m = sDynamicDCRNamePattern.matcher( vPath );
    	return  m.matches();
    }

    /**
     * is it DCRCategory.
     * @param vPath the path to be examined.
     * @return true, if it's DCR Category, otherwise false.
     */
    public boolean isDCRCategory( CSVPath vPath )
    {
        Matcher m = sDcrCatNamePattern.matcher( vPath.toString() );
        return m.matches();
    }

    /**
     *
     * @param vPath the path to be examined.
     * @return true, if the Path is type of DCRType, otherwise false.
     */
    public boolean isDCRType( CSVPath vPath )
    {
        Matcher m = sDcrTypeNamePattern.matcher( vPath.toString() );
        return m.matches();
    }

    /**
     * Get the directory where the dcr files live
     * @param vPath the path within the working area
     * @return the dcr directory under the area.
     */
    public String getDCRDirectory( String vPath )
    {
        String areaVPath = getAreaVPath( vPath );
        if ( areaVPath != null )
        {
            return areaVPath + "/" + "templatedata";
        }
        return null;
    }

    /**
     * returns the dcr file name.
     * This assumes that this is in a dcr path according to the sDcrNamePattern.
     */
    public String getDCRFileName( String vPath )
    {
        Matcher m = sDcrNamePattern.matcher( vPath );
        if ( m.matches() )
        {
            return m.group( 2 );
        }
        return null;
    }
   
    /**
     * returns the dcr file type.
     * This assumes that this is in a dcr path according to the sDcrNamePattern.
     */
    public String getDCRCategoryType( String vPath )
    {
        // Group 1 keeps category and type together, for example "c/t".
        Matcher m = sDcrNamePattern.matcher( vPath );
        if ( m.matches() )
        {
            return m.group( 1 );
        }
        return null;
    }

    /**
    * returns the dcr category.
    * This assumes that this is in a dcr path according to the sDcrCatTypeNamePattern.
    */
    public String getDCRCategory( String vPath )
    {
        // This pattern has no "data" segment, so "templatedata/c/t/data/x" gives category "c",
        // type "t" and name "data/x".
        Matcher m = sDcrCatTypeNamePattern.matcher( vPath );
        if ( m.matches() )
        {
            return m.group( 1 );
        }
        return null;
    }

    /**
    * returns the dcr type.
    * This assumes that this is in a dcr path according to the sDcrCatTypeNamePattern.
    */
    public String getDCRType( String vPath )
    {
        Matcher m = sDcrCatTypeNamePattern.matcher( vPath );
        if ( m.matches() )
        {
            return m.group( 2 );
        }
        return null;
    }

	/**
	 * Fix slashes in a vpath.
	 */
	public String fixSlashes( String vPath )
	{
		// The replacement is "/", which needs no escaping. For example, "a\b\c" becomes "a/b/c".
		return BACK_SLASH.matcher( vPath ).replaceAll( FORWARD_SLASH.pattern() );
	}
	
	/**
	 * Strips away the backing store server portion of a vpath.
	 */
	public static String getVPathNoServer(String vpath)
	{
		return new CSVPath( vpath ).getPathNoServer().toString();
	}

	/**
	 * Converts a TeamSite Vpath to a physical path by stripping away the
	 * server portion, substituting forward and backslashes with the
	 * file system specific path separator char and prefixing the TeamSite
	 * mount point.
	 *
	 * @param vpath the vpath to be relocated.
	 * @return   a TeamSite vpath as a physical file system file pointer string.
	 */
	public static String vpathToFileSystemPath(String vpath) 
	{
		// The replacement is a backslash followed by File.separator, because a bare backslash is
		// an escape character in a replaceAll replacement string. On Windows it yields a literal
		// "\", elsewhere "/". Both slash kinds in the server-less vpath are converted, and the
		// mount point from TeamsiteConfig is prefixed unchanged.
		return TeamsiteConfig.getIWMount() + 
            getVPathNoServer(vpath).replaceAll("\\\\|/", "\\" + File.separator);
	}

    /**
     * Returns the I18n Branch
     * @return The CSVPath for the I18n Branch as a CSVPath object
     */
    public CSVPath getI18nBranch()
    {
        return mI18nBranchVPath;
    }
    
    /**
     * Returns the I18n Staging
     * @return The CSVPath for the I18n Staging as a CSVPath object
     */
    public CSVPath getI18nStaging()
    {
        return mI18nStagingVPath;
    }
    
    /**
     * Returns the rules directory under the config staging area.
     * @return the rules config staging vpath
     */
    public CSVPath getRulesConfigStaging()
    {
    	CSVPath vpath = this.mConfigStagingVPath;
    	vpath = vpath.concat("/rules/");
    	return vpath;
    }

    /**
     * Returns the directory containing the rules files, which are
     * of the format [store]/[branch]/[area]/iwov-resources/{actions|conditions|rules|segments}
     * @param vpath any vpath in the area
     * @return the iwov-resources vpath of the area
     */
    public String getRulesFilesDir( String vpath )
    {
    	String areaPath = getAreaVPath(vpath);
    	return areaPath + "/" + IWOVRESOURCES;
    }

    /**
     *
     * @param areaRelativeVpath
     * @return A string containing the rules file name (without the extensions)
     */
	public String getRulesFileName( String areaRelativeVpath )
	{
		// We're counting on the fact that the areaRelativeVpath matches this pattern...
		Matcher m = sRulesFileNamePattern.matcher( areaRelativeVpath );
		if ( m.matches() )
		{
			// Group 1 is the rules-engine directory name and group 2 is the path between it and
			// the suffix, folders included. So "iwov-resources/<dir>/sub/x<suffix>" gives "sub/x".
			// The argument must be area-relative with no leading slash, or nothing matches.
			return m.group( 2 );
		}
		return null;
	}
	
	/**
	 * Given the file name, return the vpath for this file.
	 * @param rulesFileName same as rule name.
	 * @param fileType one of rule, segment, action, condition.
	 * @return the vpath per the areaRelative name and the file type.
	 */
	public String getRulesFilePath( String rulesFileName, RulesFileType fileType )
	{
		return fileType.DIR_PATH + "/" + rulesFileName + fileType.FILE_SUFFIX;
	}
	
    public String getRulesEngineRulesDirVPath( String fileVPath )
    {
    	// The directory is resolved from the area of the given file vpath.
    	return RulesFileType.RULE.getPath(getAreaVPath(fileVPath));
    }
    
    public String getRulesEngineConditionsDirVPath( String fileVPath )
    {
    	return RulesFileType.CONDITION.getPath(getAreaVPath(fileVPath));
    }

    public String getRulesEngineActionsDirVPath( String fileVPath )
    {
    	return RulesFileType.ACTION.getPath(getAreaVPath(fileVPath));
    }

    public String getRulesEngineSegmentRulesDirVPath( String fileVPath )
    {
    	return RulesFileType.SEGMENT.getPath(getAreaVPath(fileVPath));
    }
    
    public String getSegmentVpath( String area, String name )
    {
    	String segDir = RulesFileType.SEGMENT.getPath(area);
    	return segDir + "/" + name + RulesFileType.SEGMENT.FILE_SUFFIX;
    }
    
    /**
     * Returns the segment path with out the extension, accepts the area and the segment name
     * @param area
     * @param name
     * @return segment path without extension
     */
    public String getSegmentPathWithExtension( String area, String name )
    {
        String segDir = RulesFileType.SEGMENT.getPath(area);
        return segDir + "/" + name ;
    }
    
    /**
     * Gets the seg name
     * @param fileVPath
     * @return the segment name without extension
     */
    public String getSegmentName( String fileVPath )
    {
    	String rootVpath = RulesFileType.SEGMENT.getPath(getAreaVPath(fileVPath));
    	if(StringUtils.isNotEmpty(rootVpath))
    		return fileVPath.substring(rootVpath.length()+1, fileVPath.lastIndexOf('.'));
    	throw new IllegalArgumentException( "the vpath is not rule " + fileVPath );
    }

    /**
     * Gets the rule name
     * @param fileVPath
     * @return rule name without extension
     */
    public String getRuleName( String fileVPath )
    {
    	String rootVpath = getRulesEngineRulesDirVPath(fileVPath);
    	if(StringUtils.isNotEmpty(rootVpath))
    		return fileVPath.substring(rootVpath.length()+1, fileVPath.lastIndexOf('.'));
    	throw new IllegalArgumentException( "the vpath is not rule " + fileVPath );
    }
    
    public String getActionName( String fileVPath )
    {
    	String rootVpath = getRulesEngineActionsDirVPath(fileVPath);
    	if(StringUtils.isNotEmpty(rootVpath))
    		return fileVPath.substring(rootVpath.length()+1, fileVPath.lastIndexOf('.'));
    	throw new IllegalArgumentException( "the vpath is not rule " + fileVPath );
    }
    
    public String getConditionsName( String fileVPath )
    {
    	String rootVpath = getRulesEngineConditionsDirVPath(fileVPath);
    	if(StringUtils.isNotEmpty(rootVpath))
    		return fileVPath.substring(rootVpath.length()+1, fileVPath.lastIndexOf('.'));
    	throw new IllegalArgumentException( "the vpath is not rule " + fileVPath );
    }
    
    /**
     * Checks if the vpath is in rules directory
     * @param vpath
     * @return true if it is in rules dir
     */
    public boolean isInRulesDir( final String vpath )
    {
    	return isInSomeDir( vpath, sRulesPattern );
    }	

    public boolean isRuleFile( final String vpath )
    {
    	return isInSomeDir( vpath, sRulesPattern ) && vpath.endsWith( RulesFileType.RULE.FILE_SUFFIX );
    }

    public boolean isInSegmentsDir( final String vpath )
    {
    	return isInSomeDir( vpath, sSegmentsPattern );
    }	

    public boolean isSegmentFile( final String vpath )
    {
    	return isInSomeDir( vpath, sSegmentsPattern ) && vpath.endsWith( RulesFileType.SEGMENT.FILE_SUFFIX );
    }
    
    public boolean isInActionsDir( final String vpath )
    {
    	return isInSomeDir( vpath, sActionsPattern );
    }	

    public boolean isActionFile( final String vpath )
    {
    	return isInSomeDir( vpath, sActionsPattern ) && vpath.endsWith( RulesFileType.ACTION.FILE_SUFFIX );
    }

    public boolean isInConditionsDir( final String vpath )
    {
    	return isInSomeDir( vpath, sConditionsPattern );
    }	

    public boolean isConditionFile( final String vpath )
    {
    	return isInSomeDir( vpath, sConditionsPattern ) && vpath.endsWith( RulesFileType.CONDITION.FILE_SUFFIX );
    }
    
    public boolean isInTargetingDir(final String vpath){
		return isInSomeDir( vpath, sActionsPattern ) ||
				isInSomeDir( vpath, sConditionsPattern ) ||
				isInSomeDir( vpath, sRulesPattern ) ||
				isInSomeDir( vpath, sSegmentsPattern );
	}
    

    /**
     * Tests whether the area relative path of a vpath outside the
     * LiveSite store matches the given directory pattern.
     * @param vpath
     * @return true if the area relative path matches the pattern
     */
    protected boolean isInSomeDir( final String vpath, Pattern dirPattern )
    {
    	// Anything inside the LiveSite admin store is rejected before matching. The pattern must
    	// match the whole area-relative path, so it needs no leading slash. A vpath without an
    	// area yields false.
    	if ( !isInLiveSiteStore( vpath ) )
        {
    		CSVPath file = new CSVPath( vpath );
    		CSAreaRelativePath rpath = file.getAreaRelativePath();
            if ( rpath != null )
            {
            	return dirPattern.matcher( rpath.toString() ).matches();
            }
    	}
    	return false;
    }
    
    public boolean isRulesRelatedFile(final String areaRelativePath){

        // Only the "iwov-resources" prefix and the suffix are checked, not which rules directory
        // holds the file.
        return areaRelativePath != null && 
                areaRelativePath.startsWith(IWOVRESOURCES) && 
                (areaRelativePath.endsWith(RulesFileType.ACTION.FILE_SUFFIX) ||
                areaRelativePath.endsWith(RulesFileType.CONDITION.FILE_SUFFIX) ||
                areaRelativePath.endsWith(RulesFileType.RULE.FILE_SUFFIX) ||
                areaRelativePath.endsWith(RulesFileType.SEGMENT.FILE_SUFFIX));
    }
    
    /**
     * Checks if the vpath is the iwov-resources root directory of an area,
     * which holds the rule engine directories.
     * @param vpath
     * @return true if the vpath is the rules resources root
     */
    public static boolean isRulesResourcesRoot(String vpath) {
        // A blank remainder means the vpath is the iwov-resources directory itself, with or
        // without a trailing slash. For example, ".../WORKAREA/wa/iwov-resources/" is the root,
        // while ".../WORKAREA/wa/iwov-resources/rules" is not. This method is static so
        // isForbidden can use it without the stored branch vpaths.
        Matcher matcher = getRulesResourcesRootMatcher(vpath); 
        
        final boolean isResourcesRootPath = matcher.matches();
        if (isResourcesRootPath) 
            return StringUtils.isBlank(matcher.group(4)); //if blank, it is the root
        else
            return false;
    }
    public static Matcher getRulesResourcesRootMatcher(final String vpath){
        return RULES_RESOURCES_ROOT_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isConditionsPath(final String vpath){
    	return getConditionsPathMatcher(vpath).matches();
    }
    
    public static boolean isConditionsDirectory(final String vpath){
    	Matcher matcher = getConditionsPathMatcher(vpath); 
        
        final boolean isConditionsPath = matcher.matches();
        if (isConditionsPath) 
            return StringUtils.isBlank(matcher.group(4)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getConditionsPathMatcher(final String vpath){
    	return CONDITIONS_DIR_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isActionsPath(final String vpath){
    	return getActionsPathMatcher(vpath).matches();
    }
    
    public static boolean isActionsDirectory(final String vpath){
    	Matcher matcher = getActionsPathMatcher(vpath); 
        
        final boolean isActionsPath = matcher.matches();
        if (isActionsPath) 
            return StringUtils.isBlank(matcher.group(4)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getActionsPathMatcher(final String vpath){
    	return ACTIONS_DIR_PATTERN.matcher(vpath);
    }
    
    
    
    public static boolean isRulesPath(final String vpath){
    	return getRulesPathMatcher(vpath).matches();
    }
    
    public static boolean isRulesDirectory(final String vpath){
    	Matcher matcher = getRulesPathMatcher(vpath); 
        
        final boolean isRulesPath = matcher.matches();
        if (isRulesPath) 
            return StringUtils.isBlank(matcher.group(4)); //if blank, it is the root
        else
            return false;
    }
    
    public static Matcher getRulesPathMatcher(final String vpath){
    	return RULES_DIR_PATTERN.matcher(vpath);
    }
    	
    

    public static boolean isSegmentsPath(final String vpath){
    	return getSegmentsPathMatcher(vpath).matches();
    }
    
    public static boolean isSegmentsDirectory(final String vpath){
    	Matcher matcher = getSegmentsPathMatcher(vpath); 
        final boolean isSegmentsPath = matcher.matches();
        if (isSegmentsPath) 
            return StringUtils.isBlank(matcher.group(4)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getSegmentsPathMatcher(final String vpath){
    	return SEGMENTS_DIR_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isVerbalizationsPath(final String vpath){
    	return getVerbalizationsPathMatcher(vpath).matches();
    }
    
    public static boolean isVerbalizationsDirectory(final String vpath){
    	Matcher matcher = getVerbalizationsPathMatcher(vpath); 
        
        final boolean isVerbalizationsPath = matcher.matches();
        if (isVerbalizationsPath) 
            return StringUtils.isBlank(matcher.group(3)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getVerbalizationsPathMatcher(final String vpath){
    	return VERBALIZATIONS_DIR_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isProvidersPath(final String vpath){
    	return getProvidersPathMatcher(vpath).matches();
    }
    
    public static boolean isProvidersDirectory(final String vpath){
    	Matcher matcher = getProvidersPathMatcher(vpath); 
        
        final boolean isProvidersPath = matcher.matches();
        if (isProvidersPath) 
            return StringUtils.isBlank(matcher.group(3)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getProvidersPathMatcher(final String vpath){
    	return PROVIDERS_DIR_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isI18nPath(final String vpath){
    	return getI18nPathMatcher(vpath).matches();
    }
    
    public static boolean isI18nDirectory(final String vpath){
    	Matcher matcher = getI18nPathMatcher(vpath); 
        
        final boolean isI18nPath = matcher.matches();
        if (isI18nPath) 
            return StringUtils.isBlank(matcher.group(3)); //if blank, it is the root
        else
            return false;
    }
    
    
    public static Matcher getI18nPathMatcher(final String vpath){
    	return I18N_DIR_PATTERN.matcher(vpath);
    }
    
    

    public static boolean isGlobalSegmentPriorityFile(String vpath){
    	// A file named "segment.priority" at any depth under a segments directory qualifies.
    	if(isSegmentsPath(vpath)){
            CSVPath p = new CSVPath(vpath);
            return p.getName().equals("segment.priority");
    	}
        return false;
    }
    
    /**
     * Checks if the vpath is a verbalizations action or a condition file
     * in a config workarea
     * 
     * @param vPath
     *            vpath to check for
     * @return true if the vpath is a base verbalization file
     */
	public boolean isBaseVerbalizationFile( final CSVPath vPath )
	{
		// The server part is stripped so the input lines up with sVerbalizationPattern, which was
		// built from the config branch without its server. A null sVerbalizationPattern (no
		// service-backed instance yet) makes this throw NullPointerException.
		Matcher matcher = sVerbalizationPattern.matcher( vPath.getPathNoServer().toString() );
		return matcher.matches();
	}
    
    public boolean isImage( String vPath ) {
        // The test is case-sensitive, so ".JPG" is not counted as an image.
        boolean isImage = vPath.endsWith( ".bmp" )
                        || vPath.endsWith( ".gif" )
                        || vPath.endsWith( ".jpeg" )
                        || vPath.endsWith( ".jpg" )
                        || vPath.endsWith( ".png" )
                        || vPath.endsWith( ".tiff" );
        return isImage;
    }
    public boolean isAcrossStores(CSVPath vpathA, CSVPath vpathB) {
	    return !vpathA.getStoreName().equals(vpathB.getStoreName());
    }

    /**
     * Convenience method to strip site info out of path which results
     * in a site-relative path.
     * @return A path identical to fileVPath but relative to the site
     */
     public String getSiteRelativePath( CSVPath fileVPath )
     {
         if ( isInSitesDir( fileVPath.toString() ) )
         {
             String vpathStr = fileVPath.getAreaRelativePath().toString();
             String areaRlativeSitePath = "sites" + getSiteName( fileVPath.toString() );
             return vpathStr.substring( areaRlativeSitePath.length() + 1, vpathStr.length() );
         }
         return null;
     }
         
         public String getContentType( String vpath )
     {
         // Slashes are normalized first so backslash vpaths reach the same checks. Anything
         // unmatched stays "File".
         vpath = fixSlashes( vpath );
         String contentType = "File";
         //order of checker is important here, as you want a file name ending with .page to
         //return Page first
         if ( isPage( vpath ) )  contentType = "Page";
         else if ( isTemplate( vpath ) )  contentType = "Template";
         else if ( isComponent( vpath ) ) contentType = "Component";
         else if ( isSiteFile( vpath ) )  contentType = "Site";
         else if ( isSiteMapFile( vpath ) ) contentType = "Sitemap";
         else if ( isDCR( vpath ) )  contentType = "DCR";
         else if ( isTaxonomyFile( vpath ) ) contentType = "Taxonomy";
         else if ( isRuleFile( vpath ) )  contentType = "Rule";
         else if ( isSegmentFile( vpath ) ) contentType = "Segment";
         else if ( isGlobalSegmentPriorityFile( vpath ) ) contentType = "Global Segment";
         else if ( isEndUserFormMessages( vpath ) ) contentType = "Form Message";
         else if ( isEndUserForm( vpath ) ) contentType = "Form";
         else if ( isModule( vpath ) ) contentType = "Module";
         
         return contentType;
     }
}
