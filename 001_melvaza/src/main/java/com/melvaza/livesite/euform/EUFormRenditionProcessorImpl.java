package com.melvaza.livesite.euform;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.experiencecenter.impl.ECServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECService;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.g11n.naming.Schemes;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class implements the EUFormRenditionProcessor and provides methods
 * which will be used to perform the tasks related to euform rendition management
 *
 */
public final class EUFormRenditionProcessorImpl implements EUFormRenditionProcessor{
	
	private static final Log LOGGER = LogFactory
	.getLog(EUFormRenditionProcessorImpl.class);
	/*
	 * g11n rendition utility variable.
	 */
	private GlobalizationService helper = null;
	/*
	 * CSClient object needed by the EC plugins for TS operations.
	 */
	private CSClient client;
	/*
	 * Constructor of EUFormRenditionProcessorImpl
	 */
	public EUFormRenditionProcessorImpl(CSClient csClient){
		this.client=csClient;
		// This reads the client field, so it must stay after the assignment above or the service
		// is built from null.
		this.helper = GlobalizationServiceFactory.getInstance(client);
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.euform.EUFormRenditionProcessor
	 * #createLocalizedEUFormMessageFiles(com.melvaza.livesite.euform.EUFormRenditionRequest)
	 */
	@Override
	public EUFormRenditionResponse createLocalizedEUFormMessageFiles(EUFormRenditionRequest euformRenditionRequest)throws EUFormRenditionException{
		
		// A null or empty map gives a response with an empty list and an empty map, never null.
		// Any exception here aborts the whole batch and discards results gathered so far.
		// Per-locale failures are handled separately and recorded in the failed map.
		final EUFormRenditionResponse response=new EUFormRenditionResponse();
		Map<CSSimpleFile,Set<Locale>> masterFileLocalesMap=euformRenditionRequest.getMasterFileLocalesMap();
		final List<CSVPath> renditionVpathList = new ArrayList<CSVPath>();
		final Map<Locale,List<CSVPath>> failedMasterVPathLocaleMap=new HashMap<Locale, List<CSVPath>>();
		//Branch Level Config provider
		final BranchConfigProviderIfc blc=BranchConfigProviderFactory.getProvider();
		Set<Locale> allowedLocales=null;
		if(masterFileLocalesMap!=null && masterFileLocalesMap.size()>0){ 
			
			try {
				Set<CSSimpleFile> masterFileSet=masterFileLocalesMap.keySet();
				for(final CSSimpleFile masterFile:masterFileSet){
					final CSBranch branch = masterFile.getArea().getBranch();
					if(blc.isG11NEnabled(client,branch)){
						if(G11NUtilities.isFileOfMasterLocale(client,masterFile)){
							// Allowed locales are read again for each file, since master files may
							// sit on different branches.
							allowedLocales=blc.getAllowedLocales(client,branch);
							// Only locales both requested and allowed are rendered. For example,
							// requested {fr, de} with allowed {fr, es} gives {fr}.
							final Collection<Locale> localesList=CollectionUtils.intersection(masterFileLocalesMap.get(masterFile), allowedLocales);
							createLocalizedMessageFiles(masterFile, localesList,renditionVpathList,failedMasterVPathLocaleMap);
						}else{
							if(LOGGER.isDebugEnabled()){
								LOGGER.debug(masterFile.getVPath()+" not the master file");
							}
						}
					}else{
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("G11N is not enabled for the branch"+branch.getName());
						}
					}
				}
			} catch (final Exception e) {
				LOGGER.error("failed to create the euform rendition file due to error: ", e);
				throw new EUFormRenditionException("livesite.localize.error",e);
			} 
		}
		response.setRenditionVpathList(renditionVpathList);
		response.setFailedMasterVPathLocaleMap(failedMasterVPathLocaleMap);
		return response;
	}
	
	
	/** 
	 * This method loops through all the locales in a locale list, and performs following:
	 * <ul>
	 * <li>Creates localized rendition file for each form message file </li>
	 * <li>Processes Rendition Dependencies</li>
	 * </ul>
	 * @param masteFile the master message file
	 * @param localeList the locales to create renditions for
	 * @param renditionVpathList collects the vpaths of the rendition files
	 * @param failedMasterVPathLocaleMap collects the master file vpaths that failed, per locale
	 */
	private void createLocalizedMessageFiles(CSSimpleFile masteFile, Collection<Locale> localeList	, final List<CSVPath> renditionVpathList,final Map<Locale,List<CSVPath>> failedMasterVPathLocaleMap){
		//form File 
		final CSVPath formFolder=masteFile.getVPath().getParentPath().getParentPath();
		// The form file sits two levels above the message file and is named after its folder. For
		// example, /a/myform/x/msgs.xml gives /a/myform/myform.form.
		final CSVPath formPath=new CSVPath(formFolder.concat(formFolder.getName().concat(".form")));
		CSSimpleFile renditionFile;
		CSSimpleFile formFile;
		final ECService ecService=new ECServiceImpl(client);
		for (final Locale locale : localeList) {
			try{
				// The form is fetched inside the loop, so a lookup failure is recorded against
				// that locale only.
				formFile=(CSSimpleFile)client.getFile(formPath);
				renditionFile =createEUFormMessageFileForLocale(masteFile, locale);
				// The path is recorded before dependency processing. If that step throws, the
				// master path lands in both this list and the failed map for the locale.
				renditionVpathList.add(renditionFile.getVPath());
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Successfully localized  the master message file:"+ masteFile.getVPath()+" for locale:"+locale);
				}
				//create locale to locale dependency.
			    ecService.processLocalizedDependencies(formFile, locale);
			}catch(final Exception e){
				LOGGER.error("error creating rendition for "+masteFile.getVPath(), e);
				//add the masterVpath to map of failed Vpath to locales
				List<CSVPath> failedVpathList = failedMasterVPathLocaleMap.get(locale);
				if(failedVpathList==null){
					failedVpathList=new ArrayList<CSVPath>();
					failedVpathList.add(masteFile.getVPath());
					failedMasterVPathLocaleMap.put(locale,failedVpathList);
				}else{
					failedVpathList.add(masteFile.getVPath());
				}
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.melvaza.livesite.euform.EUFormRenditionProcessor
	 * #createEUFormMessageFileForLocale(com.melvaza.cssdk.filesys.CSSimpleFile, java.util.Locale)
	 */
	@Override
	public CSSimpleFile createEUFormMessageFileForLocale(CSSimpleFile masterFile,Locale locale) throws EUFormRenditionException {
		// An existing simple file at the rendition vpath is returned unchanged, without creation
		// or association. Otherwise the file is created and then linked. If linking fails, the
		// created file is left in place.
		CSSimpleFile localizedRenditionFile=null;
		final CSVPath msaterFileVpath=masterFile.getVPath();
		CSVPath renditionVpath=null;
		CSFile file=null;
		// This is computed before the try, so the CSException message below can name the path.
		renditionVpath=Schemes.getLocaleRenditionVpathByFile(msaterFileVpath, locale);
		try{
			file= client.getFile(renditionVpath);
			// kind 1 is a simple file
			if(file!=null && 1==file.getKind()){
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("Rendition file already exist for the master file:"+masterFile.getVPath() +" for locale:"+locale);
				}
				localizedRenditionFile=(CSSimpleFile)file;
			}else{
			//creates the rendition file.
			try{
				localizedRenditionFile=helper.createLocalizedFile(masterFile, locale, renditionVpath); 
			}catch(final Exception e){
				String errorMsg="Failed to create the rendition file for a master file:"+msaterFileVpath;
				LOGGER.error(errorMsg,e);
				throw new EUFormRenditionException(errorMsg,e);
			}
			try{
				setEUFormAssociation(masterFile, localizedRenditionFile);
			}catch(final Exception e){
				String errorMsg="failed to create the association between rendition messgae file and form file:"+localizedRenditionFile.getVPath();
				LOGGER.error(errorMsg,e);
				throw new EUFormRenditionException(errorMsg,e);
			}
		}
		}catch(final CSException e){
			String errorMsg="failed to get the localized rendition file from vpath:"+renditionVpath;
			LOGGER.error(errorMsg,e);
			throw new EUFormRenditionException(errorMsg,e);
		}
		return localizedRenditionFile;
	}
	
		/**
	 * The method associates the rendition file as a child of every form file that is a parent of the master file
	 * @param masterFile :The master message file whose parent form files are looked up
	 * @param renditionFile: the child in the association relationship
	 * @throws CSException
	 */
	private void setEUFormAssociation(final CSSimpleFile masterFile,final CSSimpleFile renditionFile)throws CSException{
		// Each simple-file parent linked to the master by the euform-msgfile association gets the
		// rendition as a child of the same type. Parents that are not nodes or not simple files
		// are skipped. If the master has no such parents, nothing is linked.
		final CSAssociation[] associations = masterFile.getParentAssociations(EUFORM_MESSAGES_FILE_ASSOCIATION_TYPE);
		CSAssociatable associatable = null;
		CSNode node;
		CSSimpleFile euformFile;
		for (final CSAssociation euformAssoc : associations) {
	    associatable = euformAssoc.getParent();
	    if ((associatable!=null) && (associatable instanceof CSNode)){
	     node = (CSNode)associatable;
	     if(1==node.getKind()){
	    	 euformFile=(CSSimpleFile)node;
	    	 euformFile.createChildAssociations(new CSAssociatable[]{renditionFile}, EUFORM_MESSAGES_FILE_ASSOCIATION_TYPE, true);
	     }
	    }
	   }
	}
		
}
