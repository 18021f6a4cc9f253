/*
 * Carries the input for a rendition run. The implementation reads only the master-file-to-locales
 * map. The client has a getter but no setter here.
 */
package com.melvaza.livesite.euform;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EUFormRenditionRequest {
	private CSClient csClient;//session object
	private Locale masterLocale;// master locale
	/**
	 * Keys are master message files and values are the target locales. These locales are later
	 * intersected with the branch's allowed locales.
	 */
	private Map<CSSimpleFile,Set<Locale>> masterFileLocalesMap;//rendition file list
	private CSSimpleFile masteFile;
	
	public CSClient getCsClient() {
		return csClient;
	}

	public Locale getMasterLocale() {
		return masterLocale;
	}
	public void setMasterLocale(Locale masterLocale) {
		this.masterLocale = masterLocale;
	}


	public CSSimpleFile getMasteFile() {
		return masteFile;
	}
	public void setMasteFile(CSSimpleFile masteFile) {
		this.masteFile = masteFile;
	}

	public Map<CSSimpleFile,Set<Locale>> getMasterFileLocalesMap() {
		return masterFileLocalesMap;
	}
	public void setMasterFileLocalesMap(Map<CSSimpleFile,Set<Locale>> masterFileLocalesMap) {
		this.masterFileLocalesMap = masterFileLocalesMap;
	}

}
