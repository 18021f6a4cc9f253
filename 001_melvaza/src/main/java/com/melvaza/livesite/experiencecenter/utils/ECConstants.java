/*
 * Shared constants for Experience Center code: entity type names, JSON field keys,
 * extended-attribute names, tracking directory and file names, integer result codes and message
 * keys.
 */
package com.melvaza.livesite.experiencecenter.utils;

public interface ECConstants {
	
	public String SITE = "site";
	public String PAGE = "page";
	public String SPA = "spa";
	 public String EUFORM = "form";
	 public String ASSET = "asset";
	 public String DCR = "contentitem";
	public String IS_TRACKED = "isTracked";
	public String JOURNEY_ID = "journeyID";
	public String ATTRIBUTES = "attributes";
	public String TRACKING_INFO = "trackingInfo";
	public String PATHID = "pathId";
	public String EVENTTYPE = "eventType";
	public String FILENAME = "fileName";
	public String SOURCETYPE = "sourceType";
	public String SOURCENAME = "sourceName";
	/**
	 * The prefix includes both trailing underscores, so any code that builds or matches attribute
	 * names with it must use the whole string.
	 */
	public String ECATTR_PREFIX = "ecEAAttrs__";
	public String TEMPLATEDATA = "templatedata";
	public String CLTHELP = "-help";
	public String CLTHELPQ = "?";
	public String CLTHELPG11 = "-helpG11";
	
	/**
	 * The relative directory ends with a slash, so a file name can be appended directly without
	 * adding a separator.
	 */
	public String DIR_NAME_ECJSON_DATA = "iw/analytics/experiencecenter/";
	public String IS_LOCALIZABLE = "G11N/Localizable";
	public String TRANSLATIONSTATUS = "G11N/TranslationStatus";
	public String ISTRUE = "true";
	
	public String ECTRACKER_DIR_NAME = "ectracking";
	public String ECTRACKER_FILE_NAME = "ectracking_";
	public String IS_ESTUDIO_EA = "TeamSite/LiveSite/IsEstudio";
	
	/**
	 * Result codes are 0 for success, 1 for failure and 2 when a path ID is not found; they are
	 * plain ints and are compared by value.
	 */
	public int SUCCESS_CODE = 0; 
	public int FAILURE_CODE = 1;
	public int PATHID_NOTFOUND = 2;
	public String ENTITY_PREFIX = "entity";
	
	/**
	 * These are message keys rather than message text; all but `SITEPUB_DEPENDENCY` share the
	 * `Service.Ectracking` prefix.
	 */
	public String SUCCESS_MSG = "Service.Ectracking.Create.Success";
	public String UPDATESUCCESS_MSG = "Service.Ectracking.Update.Success";
	public String UPDATEFAILURE_MSG = "Service.Ectracking.Update.Error";
	public String GEN_SUCCESS_MSG = "Service.Ectracking.Success";
	public String GEN_FAILURE_MSG = "Service.Ectracking.Error";
	public String JSON_SYNTAX_EXCEPTION = "Service.Ectracking.JsonError.Error";
	public String IO_EXCEPTION_MSG = "Service.Ectracking.IOException.Error";
	public String PATHID_NOTEXIST_MSG = "Service.Ectracking.PathidNotExist.Error";
	public String SITEPUB_DEPENDENCY = "Sitepub.Deployable";
	/**
	 * This is a single backslash character; the Java literal needs the escape.
	 */
	public String BACK_SLASH = "\\";
}
