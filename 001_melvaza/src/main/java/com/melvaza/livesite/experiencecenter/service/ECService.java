package com.melvaza.livesite.experiencecenter.service;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.experiencecenter.exception.ECException;
import com.melvaza.livesite.experiencecenter.model.ECRequest;
import com.melvaza.livesite.experiencecenter.utils.ECEntityInfo;

import java.util.Locale;
import java.util.Set;

/**
 * The service layer call for Experience Center
 */
public interface ECService {
	
	public void persistTrackingInfo(ECRequest ecRequest)throws ECException;
	
	public String getEntityIDFromAuthoring(ECRequest ecRequest) throws ECException;

	/**
	 * The result is a boxed Boolean, so unboxing a null return would throw.
	 */
	public Boolean isTrackerEnabled(ECRequest ecRequest)throws ECException;
	
	/**
	 * Get the primary details about an entity, such as its ID, type, version and so on.
	 * @param ecRequest
	 * @return
	 * @throws ECException
	 */
	public ECEntityInfo getEntityInfo(ECRequest ecRequest) throws ECException;
	
	/**
	 * Dependency Tracking capability
	 * @param fileObj file
	 * @param locale locale
	 */
	public void processLocalizedDependencies(CSSimpleFile fileObj, Locale locale);

	/**
	 * Bulk variant of the method above: a set of files for one locale, plus the tracking flag and
	 * journey ID to apply.
	 */
	public void processLocalizedDependencies(Locale locale, Set<CSSimpleFile> fileObj, boolean isTracked, String journeyId);

	public void renameECTrackingInfo(CSVPath oldFilePath, CSVPath newFilePath, String newFileName); 

	public void copyECTrackingInfo(CSVPath filePath, CSVPath filePath2, String newName);
	
	/**
	 * Unlike rename and copy, this method takes the path as a plain String.
	 */
	public void deleteECTrackingInfo(String filePath, String journeyID, String pageEventType);	

}
