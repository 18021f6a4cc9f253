/*
 * Declares a version 1 to 2 step whose migrate always throws a RuntimeException, so no input
 * element is ever converted by it.
 */
package com.melvaza.livesite.migration.v3120_to_v7010;

import org.dom4j.Element;

public class ActionMigrator extends BaseMigrator
{
	public final static String VERSION_FROM = "1";
	public final static String VERSION_TO = "2";
	
	public String getFromVersion()
	{
		return VERSION_FROM;
	}

	public String getToVersion()
	{
		return VERSION_TO;
	}

	public Element migrate(Element root)
	{
		throw new RuntimeException("No migration for v1 rules artifacts");
	}
}
