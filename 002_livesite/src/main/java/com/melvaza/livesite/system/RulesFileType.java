package com.melvaza.livesite.system;

import com.melvaza.livesite.common.util.RegexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Enum to contain useful information about the 4 file types that can be used to define rules.
 */
public enum RulesFileType
{
	/**
	 * Every suffix must start with a dot, because getDotlessSuffix drops the first character.
	 */
	ACTION("action", ".actions"),
	CONDITION("condition", ".conditions"),
	RULE("rule", ".rule"),
	SEGMENT("segment", ".segment");

	/** The resources dir which holds the sub-dirs of these files. */
    public static final String DIR_NAME_RULES_RESOURCES = "iwov-resources";

    // Instance variables
	public final String FILE_TYPE;
	public final String FILE_SUFFIX;
	public final String DIR_NAME;
	public final String DIR_PATH;
	public final Pattern RULE_NAME_PATTERN;

	RulesFileType( String pFileType, String pSuffix )
	{
		FILE_TYPE = pFileType;
		FILE_SUFFIX = pSuffix;
		// For example, "action" gives DIR_NAME "actions" and DIR_PATH "iwov-resources/actions".
		DIR_NAME = FILE_TYPE + "s";
		DIR_PATH = DIR_NAME_RULES_RESOURCES + "/" + DIR_NAME;
		// Anything in front of DIR_PATH must end in a slash, and area-relative paths also match. For
		// RULE, "/a/iwov-resources/rules/x/y.rule" captures "x/y.rule", with sub-dirs and suffix
		// kept.
		RULE_NAME_PATTERN = Pattern.compile( "(?:.*\\/)?" + RegexUtils.escape( DIR_PATH ) + "\\/(.*" + RegexUtils.escape( FILE_SUFFIX ) + ")$" );
	}


	/**
	 * Simple test to see if the provided area-relative vpath is an instance of the file-type
	 * this instance represents. A client can call against each {@link RulesFileType} value to see
	 * if it matches.
	 * 
	 * @param pAreaRelativeVpath - the area-relative vpath to test.
	 * @return Returns true if the given path is an instance of this file-type.
	 */
	public boolean isTypeOf( String pAreaRelativeVpath )
	{
		// Only a prefix and suffix test, so a path with a leading slash returns false.
		return (null != pAreaRelativeVpath) && pAreaRelativeVpath.startsWith( DIR_PATH ) && pAreaRelativeVpath.endsWith( FILE_SUFFIX );
	}

	/**
	 * Retrieve the suffix of this instance, without the dot (.)
	 */
	public String getDotlessSuffix()
	{
		return FILE_SUFFIX.substring( 1 );
	}


	/**
	 * Get the path for the file-type represented by this instance.
	 * 
	 * @param pAreaVpath
	 *            - the parent overlay vpath to get the given path for.
	 * 
	 * @return The full path to this rule file-type.
	 */
	public String getPath( String pAreaVpath )
	{
		return pAreaVpath + "/" + DIR_PATH;
	}


	/**
	 * Parses a rule vpath (either full-path or relatvie-path) to extract out the rule name.
	 * 
	 * @param pVpath
	 *            - the vpath to parse.
	 * 
	 * @return The rule name, or null if the vpath cannot be parsed.
	 */
	public String getRuleName( String pVpath )
	{
		String ruleName = null;
		// A null vpath throws NullPointerException here.
		Matcher m = RULE_NAME_PATTERN.matcher( pVpath );
		if ( m.matches() ) {
			ruleName = m.group( 1 );
		}
		return ruleName;
	}


	/**
	 * Gets a string containing the vpath which is relative to the area vpath the
	 * rules reside in.
	 * 
	 * @param pRuleName
	 *            - the name of the rule file, without path info
	 * 
	 * @return the relative vpath including the rule path and rule file name.
	 */
	public String getRelativeVpath( String pRuleName )
	{
		return DIR_PATH + "/" + pRuleName;
	}


	/**
	 * Gets a string containing the name of the rule defined for the provided rule vpath, minus all path
	 * information and the rules file extension.
	 * 
	 * @param pRulePath
	 *            - The full vpath of the rule file. This can be either a full absolute vpath, or a full relative vpath.
	 * @return The rule name defined in the given path.
	 */
	public static final String getRuleFileName( String pRulePath )
	{
		return getRuleFileName( pRulePath, true );
	}


	/**
	 * Gets a string containing the name of the rule defined for the provided rule vpath, minus indications
	 * of any sub-directory info and the rules file extension.
	 * 
	 * @param pRulePath
	 *            - The full vpath of the rule file. This can be either an area-relative or a fully-qualified vpath.
	 * @param pStripSubDirs
	 *            - Flag indicating if sub-dirs should be stripped.
	 * @return The rule name.
	 */
	public static final String getRuleFileName( String pRulePath, boolean pStripSubDirs )
	{
		String fileName = pRulePath;
		if ( pStripSubDirs ) {
			int lastSlash = fileName.lastIndexOf( '/' );
			// A path ending in a slash is left whole.
			if ( (lastSlash > -1) && (lastSlash < (fileName.length() - 1)) ) {
				fileName = fileName.substring( lastSlash + 1 );
			}
		}
		// Only the last extension is removed: "a/b.c.rule" gives "b.c".
		int lastDot = fileName.lastIndexOf( '.' );
		if ( lastDot >= 0 ) {
			fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
		}
		return fileName;
	}

}
