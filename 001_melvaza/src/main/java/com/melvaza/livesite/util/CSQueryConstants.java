/*
 * Names of content-store file attributes, extended-attribute keys, boolean value spellings, task
 * attribute names and temporary file prefixes, all shared as implicitly public static final
 * interface fields. EAUtil reads several of the extended-attribute keys from here and compares
 * their values as text.
 */
package com.melvaza.livesite.util;

public interface CSQueryConstants
{
    public String ATTR_NON = "none";

    public String ATTR_VPATH = "vpath";
    public String ATTR_NAME = "name";
    public String ATTR_KIND = "kind";
    public String ATTR_SIZE = "size";

    public String ATTR_LOCKOWNER = "lockOwner";
    public String ATTR_LOCKCOMMENT = "lockComment";

    public String ATTR_CREATOR = "creator";
    public String ATTR_CONTENTMODIFICATIONDATE = "contentModificationDate";
    public String ATTR_CREATIONDATE = "creationDate";
    public String ATTR_LOCKCREATIONDATE = "lockCreationDate";
    public String ATTR_ATTRIBUTEMODIFICATIONDATE = "attributeModificationDate";
    public String ATTR_LASTMODIFIER = "lastModifier";

    public String ATTR_OWNER = "owner";
    public String ATTR_GROUP = "group";

    public String ATTR_LOCKAREANAME = "lockAreaName";
    public String ATTR_AREARELATIVEPATH = "areaRelativePath";

    public String ATTR_CANEDIT = "canEdit";
    public String ATTR_READABLE = "readable";

    public String ATTR_REVISIONNUMBER = "revisionNumber";

    public String ATTR_ISNONDELETEDDIR = "isNonDeletedDir";
    public String ATTR_ISNONDELETEDSYMLINK = "isNonDeletedSymlink";
    public String ATTR_ISDELETED = "isDeleted";
    public String ATTR_LOCKED = "locked";
    public String ATTR_MODIFIED = "modified";
    public String ATTR_PRIVATETOWORKAREA = "privateToWorkarea";
    public String ATTR_ISDELETEDDIR = "isDeletedDir";
    public String ATTR_ISDELETEDDIRORNONDELETEDDIR = "isDeletedOrNonDeletedDir";
    public String ATTR_ISDELETEDSYMLINK = "isDeletedSymlink";
    public String ATTR_ISDELETEDORMONDELETEDSYMLINK = "isDeletedOrNonDeletedSymlink";

    public String ATTR_THUMBNAIL = "thumbnail";

    public String EA_LS_NAME         = "TeamSite/LiveSite/Name";
    public String EA_LS_ID           = "TeamSite/LiveSite/Id";
    public String EA_LS_MASTER_ID    = "TeamSite/LiveSite/MasterSiteId";
    public String EA_PUBLISH_DATE    = "TeamSite/LiveSite/PublishDate";
    public String EA_LS_DESC         = "TeamSite/LiveSite/Description";
    /**
     * EAUtil.isEstudio compares this key's value with ATTR_TRUE ignoring case and without
     * trimming, so " true" counts as not set.
     */
    public String EA_LS_ESTUDIO      = "TeamSite/LiveSite/IsEstudio";
    public String EA_HYBRID_APPS_EXTERNALURL = "TeamSite/LiveSite/Apps/ExternalURL";   
    public String EA_HYBRID_APPS_CREATE_FROM_EXTERNALURL = "TeamSite/LiveSite/Apps/CreateFromExternalURL";
    /**
     * EAUtil.isHtml2Template treats any non-empty value of this key as set, so even "false"
     * counts.
     */
    public String EA_HTML2TEMPLATE   = "TeamSite/LiveSite/Html2Template";
    public String EA_CONTENT_TYPE = "TeamSite/ContentType";
    public String EA_LIVESITE_TYPE  = "TeamSite/LiveSite/Type";
    public String EA_LS_ESTUDIO_APP = "TeamSite/LiveSite/IsEstudioApp";
    public String EA_LS_PLACEHOLDER_SITE = "TeamSite/LiveSite/Apps/PlaceHolderSite";
    /**
     * EAUtil.isPNEnabled counts this key as on only when its trimmed value equals "TRUE" ignoring
     * case, so " true " is on but "t" is not.
     */
    public String EA_LS_ESTUDIO_PUSH_NOTIFICATION_ENABLED="TeamSite/LiveSite/IsPNEnabled";
    
    /**
     * The trailing slash makes this a prefix. EAUtil keeps the attributes that start with it,
     * except those under Author, and drops its 18 characters from each name, so
     * "TeamSite/Metadata/Title" becomes "Title".
     */
    public String EA_TEAMSITE_METADATA = "TeamSite/Metadata/";
    public String EA_LOCALE = "G11N/Locale";
    public String EA_DCR = "TeamSite/Templating/DCR/Type";
    public String EA_DUMMY = "TeamSite/Metadata/Dummy_EA";
    
    /**
     * ATTR_TRUE is the value EAUtil.isEstudio matches. The single-letter pair below is a separate
     * spelling, so the two pairs cannot stand in for each other in comparisons.
     */
    public String ATTR_TRUE = "true";
    public String ATTR_FALSE = "false";

    public String ATTR_VALUE_TRUE = "t";
    public String ATTR_VALUE_FALSE = "f";
    
    /* Task Flow Attributes */
	public String ATTR_PRIORITY = "priority";
	public String ATTR_DUEDATE = "due_date";
	public String ATTR_ACTIVATIONDATE = "activationtime";
	public String ATTR_IWPROCESSMODEL = "IW-ProcessModel";
	public String ATTR_GROUPTASK = "grouptask";
	public String ATTR_USERTASK = "usertask";
	public String ATTR_CGITASK = "cgitask";
	public String ATTR_ALLTASK = "alltask";
	public String ATTR_USER_GROPU_TASK = "user-grouptask";
	

    public final String TEMP_FILE_PREFIX = "zz_lfm_";
    public final String PREVIEW_FILE_PREFIX = "zz_tst_";
    public final String SWP_FILE_EXTENSION = ".swp";
    public String ATTR_DEFAULTSITE_FILE = "default.site";
}
