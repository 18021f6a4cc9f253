/*
 * Puts experience center tracking operations behind ECService by passing request fields and the
 * CSClient given at construction to ECUtil. The request-based methods for persisting, entity id
 * and entity info wrap any failure in an ECException of level 1 with the key
 * "Service.Ectracking.Error". Because the level is above zero, ECException logs it as a warning.
 * Localized dependency processing sorts each file into a kind, such as content item, page, site or
 * asset, before persisting it, and only logs failures. Rename and copy run asynchronously and
 * return at once, while delete runs on the caller's thread.
 */
package com.melvaza.livesite.experiencecenter.impl;

import com.google.gson.JsonSyntaxException;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.experiencecenter.exception.ECException;
import com.melvaza.livesite.experiencecenter.model.ECRequest;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.livesite.experiencecenter.utils.ECEntityInfo;
import com.melvaza.livesite.experiencecenter.utils.ECUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for creating , updating or deleting requested
 * JSON metadata file through cs-sdk.
 *
 */
@SuppressWarnings({"java:S3776", "java:S6819"})
public class ECServiceImpl implements ECService {

	private static final Log LOGGER = LogFactory.getLog(ECServiceImpl.class);
	// The same client is used by every call, including the async rename and copy tasks. It is
	// assigned only in the constructor.
	private CSClient csClient = null;

	public ECServiceImpl(CSClient csClient) {
		this.csClient = csClient;
	}

	@Override
	public void persistTrackingInfo(ECRequest ecRequest) throws ECException {
		try{
			// The enabled flag picks the branch: true creates or updates the metadata, and false
			// deletes it for the same path, project, path id and locale.
			if(ecRequest.isEnabled()) {
				ECUtil.createOrUpdateMetadata(csClient, ecRequest);
			}
			else {
				ECUtil.deleteMetadata(csClient, ecRequest.getCurrentVPath(), 
						ecRequest.getProjectId(),ecRequest.getPathId(), ecRequest.getLocaleName(), Boolean.TRUE);
			}
		}
		catch(Exception e) {
			LOGGER.error("ECServiceImpl:persistTrackingInfo:"
					+ "Exception - unable to persist data to JSON file",e);
			throw new ECException(1,"Service.Ectracking.Error",e);
		}
	}

	@Override
	public String getEntityIDFromAuthoring(ECRequest ecRequest) throws ECException {
		// This default is overwritten by whatever ECUtil returns, which may be null, so callers
		// must not assume a non-null result.
		String entityId = "";
		try{
			entityId = ECUtil.
					getEntityId(csClient, ecRequest.getCurrentVPath(), 
							ecRequest.getProjectId(),ecRequest.getPathId(), ecRequest.getLocaleName());
		}
		catch(Exception e) {
			LOGGER.error("ECServiceImpl:getEntityIDFromAuthoring:Exception - unable to get entity ID ",e);
			throw new ECException(1,"Service.Ectracking.Error",e);
		}
		return entityId;
	}

	@Override
	public Boolean isTrackerEnabled(ECRequest ecRequest) throws ECException {
		String entityId = getEntityIDFromAuthoring(ecRequest);
		// Tracking counts as enabled only for a non-null, non-empty id, so "" gives false. A
		// lookup failure is thrown as an ECException instead of returning false.
		return (null != entityId && !entityId.equals(""));
	}

	@Override
	public ECEntityInfo getEntityInfo(ECRequest ecRequest) throws ECException {
		try {
			return ECUtil.getEntityInfo(csClient, ecRequest.getCurrentVPath(), ecRequest.getProjectId(),
					ecRequest.getPathId(), ecRequest.getLocaleName());
		}
		catch(Exception e) {
			LOGGER.error("ECServiceImpl:getEntityInfo:Exception ",e);
			throw new ECException(1,"Service.Ectracking.Error",e);
		}
	}
	
	@Override
	public void processLocalizedDependencies(CSSimpleFile csSimpleFile, Locale locale) {
		try {
			Set<CSSimpleFile> files = new HashSet<>();
			files.add(csSimpleFile);
			// Boolean.parseBoolean gives true only for "true" in any case. Null, "yes" or "1" all
			// give false.
			Boolean isEcEnabled = Boolean.parseBoolean(csSimpleFile.getExtendedAttribute("isTracked").getValue());
			// The project id is the branch name of the file's own vpath.
			String projectId = csSimpleFile.getVPath().getBranch().getName();
			// The single file is wrapped in a set so it can reuse the set-based overload. Any
			// exception, including one from reading the attribute, is only logged.
			processLocalizedDependencies(locale, files, isEcEnabled, projectId);
		}
		catch(Exception e) {
			LOGGER.error("ECServiceImpl:processLocalizedDependencies:"
					+ "Unable to process request for rendition site files", e);
		}
	}

    @Override
    public void processLocalizedDependencies(Locale locale, Set<CSSimpleFile> files, boolean isECEnabled, String projectId) {
        // A single try covers the whole loop, so an exception on one file stops the remaining
        // files of the set. The HashSet iteration order is unspecified.
        try {
            VPathHelper vph = VPathHelper.getInstance();
            for (CSSimpleFile localeFile : files) {
                String localeFileVPath = localeFile.getVPath().toString();
                // Rule files, area data, module-directory files and non-localizable files are
                // skipped. Through && short-circuiting, G11NUtilities is consulted only after the
                // three path checks pass.
                if (!vph.isRuleFile(localeFileVPath) && !vph.isInAreaData(localeFile.getVPath().toString()) && !vph.isInModuleDir(localeFileVPath)
                        && G11NUtilities.isFileLocalizable(localeFile)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("processing localizable dependency (vpath): " + localeFileVPath);
                    }
                    // content kind 21 marks a content item file
                    if (localeFile.getContentKind() == 21) {
                        ECUtil.persistLocalizedECFile(csClient, localeFile, "contentitem", isECEnabled, locale, projectId);
                    } else if (vph.isEndUserFormMessages(localeFileVPath)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("No action required for EUFORM tracking ");
                        }
                    } else if (localeFile.getVPath().toString().endsWith(".page")) {
                        ECUtil.persistLocalizedECFile(csClient, localeFile, "page", isECEnabled, locale, projectId);
                    } else if (localeFile.getVPath().toString().endsWith("default.site")) {
                        ECUtil.persistLocalizedECFile(csClient, localeFile, "site", isECEnabled, locale, projectId);
                    } else {
                        // Any localizable file not matched above is persisted as "asset".
                        ECUtil.persistLocalizedECFile(csClient, localeFile, "asset", isECEnabled, locale, projectId);
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.error("ECServiceImpl:processLocalizedDependencies:Unable to process request for rendition site files", e);
        }
    }
	
	@Override
	public void renameECTrackingInfo(CSVPath oldVPath, CSVPath newVPath, String projectId) {
		// With no executor given, runAsync uses the common ForkJoinPool. The caller gets no
		// result, and the rename outcome appears only in the debug log. Only CSException and
		// JsonSyntaxException are caught here, so any other exception completes the discarded
		// future exceptionally.
		CompletableFuture.runAsync(() -> {
			try {
				boolean renameResp = ECUtil.rename(csClient, oldVPath, newVPath, projectId);
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(renameResp ? "EC Info renamed successfully" : "Unable to rename EC Info");
				}
			}
			catch(CSException e) {
				LOGGER.error("ECServiceImpl:renameECTrackingInfo:CSException : Unable to rename EC tracking info",e);
			}
			catch(JsonSyntaxException e) {
				LOGGER.error("ECServiceImpl:renameECTrackingInfo:JsonSyntaxException: Unable to rename EC tracking info",e);
			}
		});
	}
	
	@Override
	public void copyECTrackingInfo(CSVPath oldVPath, CSVPath newVPath, String projectId) {
		// This works like rename, but the final catch of Exception also logs every other failure.
		// The specific catches have to come before it for the code to compile.
		CompletableFuture.runAsync(() -> {
			try {
				boolean copyResp = ECUtil.copy(csClient, oldVPath, newVPath, projectId);
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(copyResp ? "EC Info copied successfully" : "Unable to copy EC Info");
				}
			}
			catch(CSException e) {
				LOGGER.error("ECServiceImpl:copyECTrackingInfo:CSException : Unable to copy EC tracking info",e);
			}
			catch(JsonSyntaxException e) {
				LOGGER.error("ECServiceImpl:copyECTrackingInfo:JsonSyntaxException: Unable to copy EC tracking info",e);
			}catch(Exception e) {
				LOGGER.error("ECServiceImpl:copyECTrackingInfo:Exception: Unable to copy EC tracking info",e);
			}
		});
	}
	
	@Override
	public void deleteECTrackingInfo(String currentVPath,String projectId,String localName){
			// Unlike rename and copy, this runs synchronously. Every exception is logged and
			// swallowed, so callers cannot tell whether the delete succeeded.
			try{
				ECUtil.delete(csClient,currentVPath,projectId,localName);
			}  
			catch(CSException e) {
				LOGGER.error("ECServiceImpl:deleteECTrackingInfo:CSException:Unable to delete EC tracking info",e);
			}
			catch(JsonSyntaxException e) {
				LOGGER.error("ECServiceImpl:deleteECTrackingInfo:JsonSyntaxException: Unable to delete EC tracking info",e);
			}
			catch(Exception e) {
				LOGGER.error("ECServiceImpl:deleteECTrackingInfo:Exception: Unable to delete EC tracking info",e);
			}
	}

}
