/*
 * Sets the contract for components that receive a CSClient through init and build a Hashtable of
 * attributes for a CSFile. They work from an LSCSXmlHelper configuration, an existing attribute
 * table and properties. The interface also shares date formats and the string keys used for
 * request parameters, a state value and attribute field names.
 */
package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;

public interface AttributeProcessor {
	
		/**
		 * Each formatter is a single static instance shared by every implementation, and
		 * SimpleDateFormat keeps mutable state, so concurrent callers must synchronize their own
		 * use.
		 */
		public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
		public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
		/**
		 * Joins the date pattern and the 24-hour time pattern with one space, so its output has
		 * the shape of DATE_FORMATTER output followed by TIME_FORMATTER output.
		 */
		public static final SimpleDateFormat DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		public static final String PATH_PARAM = "ast_path";
		public static final String USER_PARAM = "user";
		public static final String ROLE_PARAM = "role";
		public static final String AREA_VPATH_PARAM = "area";

		
		public static final String AREA_FS_PATH_PARAM = "areaFileSystemPath";
		public static final String TARGET_PARAM = "target";
		public static final String BASE_AREA_PARAM = "baseArea";
		public static final String STATE_PARAM = "state";
		public static final String FORCE_DELETIONS_PARAM = "forceDeletions";

		public static final String NOT_PRESENT_STATE = "NotPresent";
		

		
		public static final String STAGING_VPATH_FIELD = "StagingVpath";	
		public static final String ABSOLUTE_VPATH_FIELD = "AbsoluteVpath";
		public static final String BRANCH_VPATH_FIELD = "BranchVpath";
		public static final String BRANCH_NAME_FIELD = "ast_branch_name";
		public static final String LAST_MODIFIED_DATE_FIELD = "LatestModifiedDate";
		public static final String LAST_MODIFIED_DATE_OBJ = "LastModifiedDateObject";
		
		public static final String AREA_RELATIVE_PATH_PARAM = "AreaRelativePath";
		public static final String DEPLOYMENT_NAME = "IWCurrentDeploymentName";
		public static final String DEPLOYMENT_CONFIG_FILE_NAME = "DeploymentCommitConfigFile";
		
		public static final String STANDARD_EA_PREFIX = "TeamSite/";
		
		/**
		 * Returns a raw Hashtable whose keys and values are untyped, so callers must cast the
		 * entries they read.
		 */
		public java.util.Hashtable preProcessAttributes(final CSFile aFile, 
				final LSCSXmlHelper aConfigHelper, final Hashtable aPostAttributes, final Properties props);
		
		public void init(CSClient csClient);
	
}
