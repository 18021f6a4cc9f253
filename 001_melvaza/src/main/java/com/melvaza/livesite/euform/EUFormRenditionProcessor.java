package com.melvaza.livesite.euform;

import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Locale;

/**
 * This interface contains the functionalities related to euform rendition.
 */
public interface EUFormRenditionProcessor 
{
	/**
	 * Constant used to identify the parent - child association relationship while creating a separate rendition messages from the master message file
	 */
	static final String EUFORM_MESSAGES_FILE_ASSOCIATION_TYPE="euform-msgfile";
	
	/**
	 * Constant used to read/write the form message relative path value from/to the form file metadata
	 */
	static final String EA_EUFORM_MESSAGES = "form-messages";
	/**
	 * The method creates the localized message files for all the passed locales for the master file path
	 * @param euformRenditionRequest :The Object contains the following 
	 * <ul>
	 * <li><b>Master File Locales Map </b>This Map object contains as key the master message file and the value contains the list of locales to which the master message file need to translated</li>
	 *</ul>
	 * @return This method returns the EUFormRenditionResponse object,
	 * <ul>
	 * <li><b>List of Messages Rendition Vpath </b>The list of rendition message file </li>
	 *  <li><b>Rendition failed Master file Map </b>A MapObject containing the rendition failed file information</li>
	 *</ul>
	*/
	public EUFormRenditionResponse createLocalizedEUFormMessageFiles(EUFormRenditionRequest euformRenditionRequest)throws EUFormRenditionException;
	
		/**
	    * This method create the euform rendition message file for the given locale, 
	    *@param masterFile :The master message file for which the rendition message file need to be created
	    *@param locale :Euform message files  for this locale need to created
	    * @return This method returns the rendition message file.
		*/
	public CSSimpleFile createEUFormMessageFileForLocale(CSSimpleFile masterFile,Locale locale)throws EUFormRenditionException;

}
