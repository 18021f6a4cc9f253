/*
 * Declares the smart summary operations: listing pages for an input source, listing pages that
 * contain an asset between two vpaths, and copying a template into a branch. Each operation takes
 * a LiveSiteContextService and may throw SmartSummaryException, and the copy can also throw
 * IOException. The constants give error-key strings and stylesheet settings for implementations to
 * share.
 */
package com.melvaza.livesite.web.smartsummary;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.List;

/**
 * Interface to define the smart summary service.
 *
 */
public interface SmartSummaryService {


	/**
	 * Interface fields are implicitly public static final. These six strings share a dotted
	 * error-key prefix, one for each failure case.
	 */
	final String INVALID_INPUT_SOURCE = "ComponentProperties.TypeSummary.Error.InvalidSourceVPath";
	final String INVALID_SOURCE_FILE = "ComponentProperties.TypeSummary.Error.InvalidSourceTypeOrDeleted";
	final String FETCH_PAGES_ERROR = "ComponentProperties.TypeSummary.Error.ServiceError";
	final String FECTCH_DCR_DCT_ERROR = "ComponentProperties.TypeSummary.Error.DCRNotFound";
	final String FECTCH_DCT_PAGES_ERROR = "ComponentProperties.TypeSummary.Error.DCRPagesError";
	final String CREATE_SUMMARY_DCT_ERROR = "ComponentProperties.TypeSummary.Error.SummaryDCTCreationError";
	
	
	
	/**
	 * Holds a stylesheet file name and, as a plain string, a fully qualified class name.
	 */
	final String SMARTCONTENT_PT = "SmartContent.xsl";
	final String SMARTCONTENT_PT_COMPILER = "com.melvaza.ui.formspub.utils.XSLTPTCompiler";
	
	public List<String> getPagesForAsset(LiveSiteContextService lsContextService, String selectedPageVPath, String inputSource) throws SmartSummaryException;
	
	public List<String> getPagesContainingAsset(LiveSiteContextService lsContextService, CSVPath selectedVpath, CSVPath destinationVpath)  throws SmartSummaryException;
	
	/**
	 * Reports its outcome as a boolean and also through the declared exceptions.
	 */
	public boolean copyTemplateToBranch(LiveSiteContextService lsContextService, String destVPath)throws IOException, SmartSummaryException;

}
