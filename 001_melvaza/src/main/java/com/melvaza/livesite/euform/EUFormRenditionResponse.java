/*
 * Carries the rendition result: the vpaths of rendition files that were created or already
 * existed, plus the master vpaths that failed, grouped by locale.
 */
package com.melvaza.livesite.euform;

import com.melvaza.cssdk.filesys.CSVPath;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * API Wrapper object containing the form message rendition processor response elements
 *
 */
public class EUFormRenditionResponse {
private List<CSVPath> renditionVpathList;
/**
 * One master file that fails for two locales appears in both locales' lists.
 */
private Map<Locale,List<CSVPath>> failedMasterVPathLocaleMap;

public List<CSVPath> getRenditionVpathList() {
	return renditionVpathList;
}
public void setRenditionVpathList(List<CSVPath> renditionVpathList) {
	this.renditionVpathList = renditionVpathList;
}

public Map<Locale, List<CSVPath>> getFailedMasterVPathLocaleMap() {
	return failedMasterVPathLocaleMap;
}
public void setFailedMasterVPathLocaleMap(
		Map<Locale, List<CSVPath>> failedMasterVPathLocaleMap) {
	this.failedMasterVPathLocaleMap = failedMasterVPathLocaleMap;
}

}
