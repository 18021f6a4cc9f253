package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSPathCommentPair;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSSubmitResult;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseComponentConverter;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.rule.GlobalSegmentPriority;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.serverutils100.IWConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXParseException;

/**
 * Performs bulk import of files from a website archive zip file.
 */
public class Importer
{

    protected LiveSiteContext mContext;
    protected String mSubmitComment = null;
    protected boolean mSubmit = false; // whether or not to submit the files in the workarea after import
                                       // success, set to false by default.

    protected List <ArchiveItem> items;

    protected final Log mLogger = LogFactory.getLog(getClass());
    /**
     * When this is null, taxonomies are imported as plain files and page values are not remapped.
     */
    protected IdMap mIdMap = null;

    public static final Pattern TAXNODE_EA = Pattern.compile("^TeamSite/Metadata/Content(Categories|Type)");
    /**
     * Group 1 is a lowercase alphanumeric prefix and group 2 is everything after ":/". For
     * example, "ab1:/x/y" gives "ab1" and "x/y".
     */
    public static final Pattern TAXNODE_EA_ID = Pattern.compile("^([a-z0-9]+):/(.*)$");

    /**
     * The submit comment to use when submitting the imported files.
     * 
     * @return A comment string to apply to all imported items.
     */
    public String getSubmitComment()
    {
        return mSubmitComment;
    }

    public void setSubmitComment(String importComment)
    {
        this.mSubmitComment = importComment;
    }

    /**
     * Determines whether to auto submit the files in the workarea after successful import
     * 
     * @return true if remaining files in workarea should be auto submitted; False otherwise
     */
    public boolean isSubmit()
    {
        return mSubmit;
    }

    public void setSubmit(boolean submit)
    {
        this.mSubmit = submit;
    }

    public LiveSiteContext getContext()
    {
        return mContext;
    }

    public void setContext(LiveSiteContext context)
    {
        this.mContext = context;
    }

    /**
     * Imports a file from XML.
     * 
     * @param item the simple file to import
     * @throws IOException 
     * @throws CSException
     * @throws NoSuchAlgorithmException 
     */
    protected void importSimpleFile(ArchiveItem item) throws CSException, IOException, NoSuchAlgorithmException 
    {
        if (!compareFiles(item)) {
            CSSimpleFile outFile = item.createCSFile();
            item.writeToCSFile(outFile);
        } else {
            if (mLogger.isInfoEnabled())
                mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
            item.setSkipped(true);
        }
    }
    
    
    /**
     * Imports a file from XML and tag a DCR child category type in the DCR
     * 
     * @param item the DCR file being imported
     * @throws IOException 
     * @throws CSException
     * @throws NoSuchAlgorithmException
     */
    protected void importDCR(ArchiveItem item) throws CSException, IOException, NoSuchAlgorithmException 
    {
        CSSimpleFile file = item.createCSFile();
        if (!compareFiles(item)) {
            item.writeToCSFile(file);
        } else {
            if (mLogger.isInfoEnabled())
                mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
            item.setSkipped(true);
        }
        String categoryType = VPathHelper.getInstance().getDCRCategoryType(VPathHelper.getInstance().fixSlashes(item.getRelativePath()));
        System.out.println("Tagging DCR as type " + categoryType );
        // The type EA is applied even when the content was unchanged and skipped.
        NodeHelper.setStringEA(file, "TeamSite/Templating/DCR/Type", categoryType);             
    }
    
    /**
     * For all page and template imports ( page and template artifacts could be either a
     * single xml data file or a component data file(s) within the components sub directory
     * under the artifact data directory. For imports, we should alwys have an xml data file)
     * 
     * @param item the item representing the page file
     * @throws SAXParseException
     * @throws IOException
     * @throws CSException
     * @throws NoSuchAlgorithmException 
     */
    protected void importPage(ArchiveItem item) throws SAXParseException, IOException, CSException, NoSuchAlgorithmException 
    {
        CSSimpleFile file = item.createCSFile();

        if (VPathHelper.getInstance().isTemplate(item.getVPath())) {
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type", "template");
        } else {
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type", "page");
        }
        
        String pageXml = item.readText();

        Element root = Dom4jUtils.newDocument(pageXml).getRootElement();
        // Migration runs before remapping and conversion so that the converter only ever sees the
        // migrated root.
        root = AdaptiveMigrationFactory.migrate(root);

        // Value texts are only replaced for IDs already present in the IdMap. Taxonomies therefore
        // have to appear earlier in the item list for their IDs to be remapped here.
        Page page = PageConverter.convertXMLToPage(remapPage(root.asXML()));
        
        page.setVPath(item.getVPath());
        
        // pages are always saved against their current site
        if (VPathHelper.getInstance().isPage(item.getRelativePath()))
        {
        	Site site = mContext.getBusinessSite().getCurrentSite(item.getVPath());
            // The page is serialized again before comparison. Any byte difference from the stored
            // file, including formatting, counts as a change and causes a save.
            if (!compareLiveSiteFiles(item, PageConverter.convertPageToXML(page))) {
                mContext.getBusinessPage().updatePage(page, site, true);
            } else {
                if (mLogger.isInfoEnabled())
                    mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
                item.setSkipped(true);
            }
        }
        else
        {
            if (!compareLiveSiteFiles(item, PageConverter.convertPageToXML(page))) {
            	// templates only get a site when they are site templates
            	Site site = null;
            	// Templates that are not site templates are saved with a null site.
            	if(VPathHelper.getInstance().isSiteTemplate(page.getVPath()))
            	{
            		site = mContext.getBusinessSite().getCurrentSite(item.getVPath());
            	}
            
                mContext.getBusinessPage().updatePage(page, site, true);   
            } else {
                if (mLogger.isInfoEnabled())
                    mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
                item.setSkipped(true);
            }
        }        
    }
    
    /**
     * Import a taxonomy xml file.  Taxonomies need special attention on import to remove their existing IDs, as
     * these should not be used when importing to an instance that already has a taxonomy using that ID.
     * A new ID will be created for every taxonomy node that a reimport does not find in the IdMap, and
     * the oldNodeID->newNodeId association is recorded in the IdMap.
     *                             
     * @param item The ArchiveItem for this taxonomy import.
     */
    protected void importTaxonomiesFile(ArchiveItem item) throws CSException, IOException {
        boolean newImport = !item.installedFileExists();
        // Without an IdMap nothing is written for this item. importItemByType only calls this
        // method when an IdMap is set.
        if (mIdMap == null)
        	mLogger.error("Error: Trying to import a taxonomy before setting the IDMap to use.  This is almost certainly a bug.");
    	else
    	{
    		try
    		{
                // The item must be a ZipItem. Any exception here, including a failed cast or a
                // parse error, is caught below.
                InputStream taxstream = ((ZipItem)item).getZipFile().getInputStream(((ZipItem)item).getZipEntry());
		        SAXReader saxReader = new SAXReader();
		        // do not resolve external entities or DTDs from the archive
		        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        Document taxonomy = saxReader.read(taxstream);
		        
		        // This matches node elements at any depth, so nested taxonomy nodes are remapped
		        // as well.
		        List nodelist = taxonomy.selectNodes("//node");
		        Iterator nodeiter = nodelist.iterator();
		        while (nodeiter.hasNext()) {
		            Element taxnode = (Element) nodeiter.next();
		            String importId = taxnode.attributeValue("id");
		            
		            if (!newImport && mIdMap.containsKey(importId))
		            {
		            	String newId = (String)mIdMap.get(importId);
		    		   	mLogger.info("Found node id " + importId + " in IdMap.  Remapped to " + newId);
		                taxnode.addAttribute("id", newId);
		                continue;
		            }
		    			   		
		            // Every other node gets a fresh ID, and the map entry for its archive ID is
		            // replaced with that new ID.
		            String newId = UniqueIDGenerator.newStringID36();    			   
		    		mLogger.info("Remapping taxonomy node " + importId + " to new ID " + newId);
		
		            taxnode.addAttribute("id", newId);
		            mIdMap.put(importId, newId);
		        }
		
		        CSSimpleFile taxfile = item.createCSFile();
		
				/***** Write Taxonomy *****/
		        OutputFormat format = OutputFormat.createPrettyPrint();
				XMLWriter writer = new XMLWriter(taxfile.getOutputStream(false), format);
				
				writer.write(taxonomy);
				writer.close();
    		}
    		catch (Exception e)
    		{
    			// The error is recorded on the item and logged, then thrown so that importItems
    			// records the failure.
    			item.setImportError(e);
    			mLogger.error("Error importing taxonomy: " + item.getVPath(), e);
    			throw new IOException("Error importing taxonomy: " + item.getVPath(), e);
    		}
    	}
    }
    
    /**
     * Imports a site file. An existing site keeps its ID and master site ID, and the admin server
     * is set from local config on Windows.
     */
    protected void importSiteFile(ArchiveItem item) throws CSException, IOException, NoSuchAlgorithmException {        
		boolean newImport = !item.installedFileExists();
        
        String oldId = null;
        String oldMasterId = null;
        
        // The old IDs are read from the installed file before it is overwritten, so a reimport
        // keeps the site's identity.
        if (!newImport)
        {
            CSSimpleFile oldSiteFile = item.createCSFile();
            Site oldSite = new Site(item.getFileName(), NodeHelper.readFileData(oldSiteFile));
            oldId = oldSite.getId();
            oldMasterId = oldSite.getMasterSiteId();
        }
    	
        CSSimpleFile outFile = item.createCSFile();
      
        Element root = Dom4jUtils.newDocument(item.readText()).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        
        Site site = new Site(item.getFileName(), root.asXML());
        // The site's vpath is the directory that contains the site file.
        site.setVPath(outFile.getVPath().getParentPath().toString());
        site.setBranch(new VPathHelper().getBranchVPath(outFile.getVPath().getParentPath().toString()));
        
        // the admin server is only set on Windows
        String os= System.getProperty("os.name").toLowerCase();
        String sAdminServer = null;
        if(os.indexOf("win")>=0)
        {
	        IWConfig cfg = IWConfig.getConfig();
	        // The host falls back to the server name and the port falls back to 80. For example, a
	        // host with no configured port gives "<host>:80".
	        sAdminServer = cfg.getString("iwwebd", "host", mContext.getCSClient().getContext().getServerName());
	        sAdminServer = sAdminServer + ":" + cfg.getInt("iwwebd", "http_port", 80);
	        site.setAdminServer(sAdminServer);
        }
        
        if (!newImport)
        {
        	System.out.println("Restoring old site ID " + oldId + "(not a new import).");
            site.setId(oldId);
            site.setMasterSiteId(oldMasterId);
        }

        // The comparison is made after the old IDs are restored, so an unchanged site that keeps
        // the same IDs is skipped.
        if (!compareLiveSiteFiles(item, Dom4jUtils.toString(DocumentHelper.createDocument(site.toElement())))) {
            mContext.getBusinessSite().saveSiteFile(site, outFile);
        } else {
            if (mLogger.isInfoEnabled())
                mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
            item.setSkipped(true);
        }
    }
    
    /**
     * Imports a site map from XML
     * 
     * @param item the item representing the site map file
     * @throws IOException
     * @throws CSException
     * @throws NoSuchAlgorithmException
     */
    protected void importSiteMapFile(ArchiveItem item) throws CSException, IOException, NoSuchAlgorithmException {
    	final boolean isNewImport = !item.installedFileExists();
        CSSimpleFile siteMapFile = item.createCSFile();
        
        String oldId = null; 
        if(!isNewImport) {
        	final String oldSiteMapData = NodeHelper.readFileData(siteMapFile);
        	final Document oldSiteMapDom = Dom4jUtils.newDocument(oldSiteMapData);
        	SiteMapXml oldSiteMapXml = new SiteMapXml(oldSiteMapDom, item.getVPath());
        	oldId = oldSiteMapXml.getId();
        }
        
        final Document siteMapDom = Dom4jUtils.newDocument(item.readText());
        final Element migratedRoot = AdaptiveMigrationFactory.migrate(siteMapDom.getRootElement());
        // The migrated root replaces the original one so that SiteMapXml reads the migrated form.
        siteMapDom.setRootElement(migratedRoot);
        
        final SiteMapXml siteMapXml = new SiteMapXml(siteMapDom, item.getVPath());
        
        // The old ID is only non-null when an installed site map existed.
        if(oldId != null)
        {
        	System.out.println("Restoring old site map ID " + oldId + "(not a new import).");
            siteMapXml.setId(oldId);
        }
        final String siteMapString = Dom4jUtils.toString(siteMapXml.getDocument());

        if (!compareLiveSiteFiles(item, siteMapString)) {
        	mContext.getBusinessSiteMap().updateSiteMapXml(siteMapXml);
        } else {
            if (mLogger.isInfoEnabled())
                mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
            item.setSkipped(true);
        }
    }

    /**
     * Imports a component. The type and description EAs are set even when the content write is
     * skipped.
     */
    protected void importComponent(ArchiveItem item) throws CSException, IOException, NoSuchAlgorithmException {
        CSSimpleFile outFile = item.createCSFile();
        
        BaseComponent component = BaseComponentConverter.convertXMLToBaseComponent(item.readText());
        
        if (!compareLiveSiteFiles(item, component.toElement().asXML())) {
            NodeHelper.writeFileData(outFile, component.toElement().asXML());
        } else {
            if (mLogger.isInfoEnabled())
                mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " + item.getVPath());
            item.setSkipped(true);
        }
        
        // Tag as component
        NodeHelper.setStringEA(outFile, "TeamSite/LiveSite/Type", "component");
        NodeHelper.setStringEA(outFile, "TeamSite/LiveSite/Description", component.getDescription());
    }
    
    /**
     * Dispatches an item to an import method chosen from its vpath. Any exception is left to
     * importItems to record.
     */
    protected void importItemByType(ArchiveItem item) throws Exception    	
    {
    	final String vpath = VPathHelper.getInstance().fixSlashes(item.getVPath());

        // Pages and templates are tested first. A path that also matches another category is
        // therefore always imported as a page or template.
        if (!VPathHelper.getInstance().isPage(vpath) && !VPathHelper.getInstance().isTemplate(vpath))
        {
            if (VPathHelper.getInstance().isComponent(vpath))
            {
                System.out.println("Importing component as vpath: " + vpath);
                importComponent(item);
            }
            else if (VPathHelper.getInstance().isSiteFile(vpath))
            {
                System.out.println("Importing sitefile as vpath: " + vpath);
                importSiteFile(item);
            }
            else if (VPathHelper.getInstance().isSiteMapFile(vpath))
            {
                System.out.println("Importing sitemap as vpath: " + vpath);
                importSiteMapFile(item);
            }
            else if (VPathHelper.getInstance().isDCR(vpath))
            {
                System.out.println("Importing DCR as vpath: " + vpath);
                importDCR(item);
            }
            else if (VPathHelper.getInstance().isTaxonomyFile(vpath))
            {
            	// With an IdMap, taxonomy node IDs are replaced and recorded so that pages
            	// imported later can be remapped. Without one, the file is copied unchanged.
            	if (getIdMap() != null)
            	{
	                System.out.println("Importing and Remapping Taxonomy as vpath: " + vpath);
	                importTaxonomiesFile(item);
            	}
            	else
            	{
            		System.out.println("Importing Taxonomy as vpath: " + vpath);
            		importSimpleFile(item);
            	}
            }
            else if(VPathHelper.getInstance().isRuleFile(vpath) )
            {
            	System.out.println( "Importing rule file as vpath: " + vpath );
            	importRule( item );
            }	
            else if( VPathHelper.getInstance().isSegmentFile(vpath) )
            {
            	System.out.println( "Importing segment file as vpath: " + vpath );
                importSegment( item );
            }
            else if (VPathHelper.isGlobalSegmentPriorityFile(vpath)) 
            {
                System.out.println( "Importing segment priority file as vpath: " + vpath );
                importGlobalSegmentPriority(item); 
            }
            else if (VPathHelper.getInstance().isEndUserFormMessages(vpath)) 
            {
                System.out.println("Importing form message file as vpath: " + vpath);
                importFormMessageFile(item);
            }
            else 
            {
                System.out.println("Importing as vpath: " + vpath);
                importSimpleFile(item);
            }
        }
        else
        {
            System.out.println("Importing page or template as vpath: " + vpath);
            importPage(item);
        }    	
    }
    
    /**
     * Import a collection of files from the archive.
     *
     * @param archiveItems  List of ArchiveItems to be imported
     * @param eamanifest An instance of EAManifest to store files and EAs for deferred EA application
     * @throws Exception
     */
    protected void importItems(List<? extends ArchiveItem> archiveItems, EAManifest eamanifest) throws Exception
    {
    	Exception e = null;
    	// This field must be set before any item is dispatched, because importFormMessageFile
    	// looks items up and replaces them in this list.
    	items = (List<ArchiveItem>) archiveItems;
        // make sure we have files to import
        if (null == items) 
        {
            // A null list fails at once. An empty list imports nothing, and submit then finds
            // nothing to send.
            throw new FileNotFoundException("Could not find items in the archive");
        }

        for(ArchiveItem item : items) 
        {
            try
            {
    	        mLogger.info("Importing Item: " + item.getRelativePath());   	        
    	        importItemByType(item);
    	        item.setImportSuccess(true);
    	        
    	        // if manifest defined, flag non-EA files in the archive import

    	        if (eamanifest != null)
    	        	eamanifest.tagFile(VPathHelper.getInstance().fixSlashes(item.getRelativePath()), item.getArea());
            }
            catch (Exception e1)
            {
            	item.setImportError(e1);
            	// Only the first failure is kept for rethrowing, but the loop goes on so that
            	// every item is still attempted and each failed item records its own error.
            	e = (e == null? e1 : e);
            	mLogger.error("Error importing item: " + item.getVPath(), e1);
            }
        }

        // A single failed item cancels the submit for the whole batch, including items that
        // imported successfully.
        if (e != null) {
        	if (isSubmit())
                mLogger.info("Skipping submit due to errors.");

            throw e;
        }
        
        if (isSubmit())
            submit(items);
    }

    /**
     * No manifest is passed here, so no files are tagged for deferred EA application.
     */
    protected void importItems(List<? extends ArchiveItem> items) throws Exception
    {
    	importItems(items, null);
    }

    /**
     * Submit all of the files imported earlier to their destination WorkareaID
     * 
     * @param items The items imported
     * @throws CSException
     */
    protected void submit(List<? extends ArchiveItem> items) throws CSException
    {
        // sort based on area vpath
        Map <String, List<ArchiveItem>> submitMap = new HashMap <String, List<ArchiveItem>>();
        for (ArchiveItem item : items) {
            // Only items that imported without error and were actually written are submitted.
            // Unchanged files that were skipped are left out.
            if (item.isImportSuccess() && !item.isSkipped()) {
                String areaPath = item.getArea().getVPath().toString();
                List <ArchiveItem> submitItems = submitMap.get(areaPath);
                if (submitItems == null) {
                    submitItems = new ArrayList <ArchiveItem>();
                    submitMap.put(areaPath, submitItems);
                }
                submitItems.add(item);
            }
        }
        // There is one submitDirect call per area. Items were grouped above by the string form of
        // their area's vpath.
        for (List <ArchiveItem> submitItems : submitMap.values()) {
            if (!submitItems.isEmpty()) {
                Map <CSAreaRelativePath, ArchiveItem> vpathMap = new HashMap <CSAreaRelativePath, ArchiveItem>();
                // There is one entry per item in this area, and all entries use the same submit
                // comment.
                CSPathCommentPair[] submissions = new CSPathCommentPair[submitItems.size()];
                for (int i = 0; i < submitItems.size(); i++) {
                    ArchiveItem item = submitItems.get(i);
                    CSAreaRelativePath path = new CSAreaRelativePath(item.getRelativePath());
                    submissions[i] = new CSPathCommentPair(path, getSubmitComment());
                    mLogger.info("Adding path to vpathMap :  " + path);
                    // The loop over the submit results uses this map to match each returned path
                    // back to its item.
                    vpathMap.put(path, item);
                }
                // Every item in this group shares one area, so the first item's area stands for
                // all of them. It must be a workarea for the cast to succeed.
                CSWorkarea area = (CSWorkarea) submitItems.get(0).getArea();
                mLogger.info("Submitting Files to Workarea:  " + area.getVPath().toString());
                CSSubmitResult result = area.submitDirect(getSubmitComment(), getSubmitComment(), submissions, 0);
                CSPathStatus status[] = result.getResultOfSubmit();
                
                for (CSPathStatus status1 : status) {
                    CSAreaRelativePath filePath = status1.getAreaRelativePath();
                    mLogger.info("Submitted File :  " + filePath);
                    ArchiveItem item = vpathMap.get(filePath);
                    item.setSubmitResult(status1);
                    
                    // Only a primary status code of 0 counts as success. Other codes are logged
                    // with both status codes and are not thrown.
                    if (status1.getPrimaryStatusCode() == 0)
                    {
                        mLogger.info("File Submit Successful:  " + filePath);
                    }
                    else
                    {
                        mLogger.info("File Submit Error: " + status1.getStatusMessage() + " (code " + status1.getPrimaryStatusCode() + "-" + status1.getSecondaryStatusCode() + "):  " + filePath);
                    }
                }
            }
        }
    }
    
    /**
     * Looks through the dom4j XML document for any Value elements, and looks up each Value's text in the IDMap to see if it's remapped.
     * 
     * @param pageXml The XML for the files to remap
     */
    String remapPage(String pageXml)
    {
    	Document page = Dom4jUtils.newDocument(pageXml);
    	
    	// With no IdMap, or no Value text that matches a key exactly, the original string is
    	// returned as it was. It is only serialized again when something changed.
    	if (mIdMap != null && page != null)
    	{
    		List nodelist = page.selectNodes("//Value");
    		boolean remapped = false;
    		Iterator nodeiter = nodelist.iterator();
    		
    		while (nodeiter.hasNext()){
    			Node valuenode = (Node) nodeiter.next();
    			String value = valuenode.getText();
    			
    			if (mIdMap.containsKey(value))
    			{
    				String newvalue = (String)mIdMap.get(value);
    		    	mLogger.info("Found page/template datum value " + value + " in idmap.  Remapped to " + newvalue);
    				valuenode.setText(newvalue);
    				remapped = true;
    			}
    		}
    		
    		if (remapped)
    		{
    			return page.asXML();
    		}
    		else
    		{
    			return pageXml;
    		}
    	}
    	else
    	{
    		return pageXml;
    	}
    }
    
	/**
	*  compares the checksums of the input stream and the existing stream
	*
	* @param item ArchiveItem
	* @return boolean  compareResult
	* @throws IOException 
	* @throws CSException 
	* @throws NoSuchAlgorithmException 
	*/
	private boolean compareFiles(ArchiveItem item) throws IOException, CSException, NoSuchAlgorithmException 
	{
		// This is true only when the MD5 checksums of the archive entry and the installed file are
		// equal, that is, when their bytes are the same.
		boolean compareFiles = getInputSimpleFileCheckSum(item).equals(getExistingFileCheckSum(item));
		return compareFiles;    
	}
	
	/**
	*  compares the checksums of the input stream and the existing stream
	*
	* @param item ArchiveItem 
	* @return boolean  compareResult
	* @throws IOException 
	* @throws CSException 
	* @throws NoSuchAlgorithmException 
	*/
	private boolean compareLiveSiteFiles(ArchiveItem item, String xml) throws IOException, CSException, NoSuchAlgorithmException 
	{
		// The XML is encoded as UTF-8 before hashing, so it matches only when the installed file
		// holds the same UTF-8 bytes.
		boolean compareFiles = getInputLiveSiteFileCheckSum(xml).equals(getExistingFileCheckSum(item));
		return compareFiles;    
	}
	
	/**
	*  gets simple file checksum from input archive zip entry
	*
	* @param item The item containing the input simple file
	* @return checkSum
	* @throws IOException 
	* @throws NoSuchAlgorithmException 
	*/
	private String getInputSimpleFileCheckSum(ArchiveItem item) throws IOException, NoSuchAlgorithmException 
	{
		ZipEntry inputFile = ((ZipItem)item).getZipEntry();
		InputStream inputStream = ((ZipItem)item).getZipFile().getInputStream(inputFile);
		String checkSum = Checksum.getInputStreamCheckSum(inputStream, "MD5");
		return checkSum;
	}
	
	/**
	*  gets LiveSite file checksum from input xml string
	*
	* @param xml The xml of either a livesite component or livesite page or livesite template
	* @return checkSum
	* @throws IOException 
	* @throws CSException 
	* @throws NoSuchAlgorithmException 
	*/
	private String getInputLiveSiteFileCheckSum(String xml) throws IOException, CSException, NoSuchAlgorithmException 
	{
		ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bAOS, false, "UTF-8");
		out.print(xml);
		
		ByteArrayInputStream bAIS = new ByteArrayInputStream(bAOS.toByteArray());
		String checkSum = Checksum.getInputStreamCheckSum(bAIS, "MD5");
		
		out.close();
		bAOS.close();
		return checkSum;
	}
	
	/**
	*  gets checksum from the existing file stream
	*
	* @param item ArchiveItem 
	* @return checkSum
	* @throws IOException 
	* @throws CSException 
	* @throws NoSuchAlgorithmException 
	*/
	private String getExistingFileCheckSum(ArchiveItem item) throws IOException, CSException, NoSuchAlgorithmException 
	{
		CSSimpleFile existingFile = item.createCSFile();
		InputStream existingStream = existingFile.getInputStream(true);
		String checkSum = Checksum.getInputStreamCheckSum(existingStream, "MD5");
		return checkSum;
	}

	
	public IdMap getIdMap() {
		return mIdMap;
	}
	
	public void setIdMap(IdMap idMap) {
		this.mIdMap = idMap;
	}
	
	/**
	 * Imports a rule from archive.
	 * 
	 * @param item the simple file to import
	 * @throws IOException 
	 * @throws CSException 
	 * @throws NoSuchAlgorithmException
	 */
	protected void importRule(ArchiveItem item) throws IOException, CSException, NoSuchAlgorithmException
	{
		boolean newImport = !item.installedFileExists();
		String oldId = null;
		
		if (!newImport)
		{
		// Save old rule id
			CSSimpleFile oldRuleFile = item.createCSFile();
			// The existing rule is read before anything is written so that its ID can be carried
			// over to the imported rule.
			Rule oldRule = new Rule(VPathHelper.getInstance().getRuleName(item.getVPath()), 
								"content", 
								oldRuleFile.getInputStream(true));
			oldId = oldRule.getId();
		}
		
        String ruleXml = item.readText();

        Element root = Dom4jUtils.newDocument(ruleXml).getRootElement();

        Rule rule = new Rule(VPathHelper.getInstance().getRuleName(item.getVPath()), 
        						"content", 
        						root.asXML());
		
        CSVPath rulePath = new CSVPath(item.getVPath());
        
        // An existing rule is updated in place under its old ID. A new rule is inserted under
        // "<area>/iwov-resources/" followed by Constants.DIR_NAME_RULES.
        if (!newImport)
        {
			// Restore old rule id
			rule.setId(oldId);

        	if (!compareLiveSiteFiles(item, Dom4jUtils.toString(DocumentHelper.createDocument(rule.toElement())))) 
			{
				mContext.getBusinessRules().updateRule(item.getVPath(), rule);
			} 
			else 
			{
				if (mLogger.isInfoEnabled())
				{
		            mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " 
		            					+ item.getVPath());
		        }
				item.setSkipped(true);
			}
        }
        else
        {
        	String rulesDir = new StringBuilder()
        							.append(rulePath.getArea().toString())
        							.append("/")
        							.append("iwov-resources")
        							.append("/")
        							.append(Constants.DIR_NAME_RULES).toString();
        	
        	// New rules are never checksum-compared, so they are never marked skipped.
        	mContext.getBusinessRules().insertRule(rulesDir, rule, true);
        }
	}
	
	/**
	 * Imports a segment from archive.
	 * 
	 * @param item the simple file to import
	 * @throws IOException 
	 * @throws CSException
	 * @throws NoSuchAlgorithmException
	 */
	protected void importSegment(ArchiveItem item) throws IOException, CSException, NoSuchAlgorithmException
	{	
		boolean newImport = !item.installedFileExists();
		String oldId = null;
		
		if (!newImport)
		{
		// Save old segment id
			CSSimpleFile oldSegmentFile = item.createCSFile();
			Rule oldSegment = new Segment(VPathHelper.getInstance().getSegmentName(item.getVPath()),
            						oldSegmentFile.getInputStream(true));
			oldId = oldSegment.getId();
		}

        String segmentXml = item.readText();

        Element root = Dom4jUtils.newDocument(segmentXml).getRootElement();

        Segment segment = new Segment(VPathHelper.getInstance().getSegmentName(item.getVPath()), 
                                    root.asXML());
		
        CSVPath segmentPath = new CSVPath(item.getVPath());
        
        if (!newImport)
        {
			// Restore old segment id
			segment.setId(oldId);			
			
			if (!compareLiveSiteFiles(item, Dom4jUtils.toString(DocumentHelper.createDocument(segment.toElement())))) 
			{
				// The segment is passed to updateRule, since a Segment can be used as a Rule.
				mContext.getBusinessRules().updateRule(item.getVPath(), segment);
			} 
			else 
			{
				if (mLogger.isInfoEnabled())
				{
		            mLogger.info("File being imported from archive is the same as the existing file in the repository, skip overwrite for file :  " 
		            				+ item.getVPath());
		        }
				item.setSkipped(true);
			}
        }
        else
        {
        	String segmentsDir =  new StringBuilder()
        						.append(segmentPath.getArea().toString())
        						.append("/")
        						.append("iwov-resources")
        						.append("/")
        						.append(Constants.DIR_NAME_SEGMENTS).toString();
        	mContext.getBusinessRules().insertRule(segmentsDir, segment, true);
        }
	}
	
    /**
     * Imports a global segment priority file from the archive and merges its segment priorities
     * into those of the destination area.
     * 
     * @param item the item representing the file
     * @throws SAXParseException
     * @throws IOException
     * @throws CSException
     * @throws NoSuchAlgorithmException 
     */
	protected void importGlobalSegmentPriority(ArchiveItem item) throws SAXParseException,IOException, CSException, NoSuchAlgorithmException
	{
        ZipEntry inputFile = ((ZipItem)item).getZipEntry();
        InputStream inputStream = ((ZipItem)item).getZipFile().getInputStream(inputFile);
        // The priorities are read straight from the zip entry, so the item must be a ZipItem.
        List inputPriorities = new GlobalSegmentPriority(inputStream).getSegments();
        
        // Priorities are merged into the destination area's existing ones. No checksum comparison
        // is made, so this item is never marked skipped.
        mContext.getBusinessRules().mergeSegmentPriorities(new CSVPath(item.getVPath()).getArea().toString(), inputPriorities);
	}	

    /**
     * 
     * Imports form message file from archive.
     * 
     * 
     * @param item the simple file to import
     * @throws IOException 
     * @throws CSException
     * @throws NoSuchAlgorithmException
     */
    protected void importFormMessageFile(ArchiveItem item) throws IOException, CSException, NoSuchAlgorithmException {
        // This relies on items having been set by importItems. The item is written back at its own
        // index after its relative path part changes.
        int index = items.indexOf(item);
         if(item.installedFileExists())
         {
             String euFormsMessagesDir = "_iwformdata_v";
             CSWorkarea destArea = (CSWorkarea) item.getArea();

             CSAreaRelativePath destFormFolderPath = new CSAreaRelativePath(item.getRelativePathPart()).getParentPath();
             CSDir formFolder = (CSDir) destArea.getFile(destFormFolderPath);

             String formFolderName = formFolder.getName();

             destArea.getFile(destFormFolderPath.concat(formFolderName + ".form"));
             // The new message directory is named from the folder name, the suffix and the
             // folder's current child count. For example, folder "contact" with 3 children gives
             // "contact_iwformdata_v3".
             CSDir newMsgDir = NodeHelper.createDir(formFolder, formFolderName + euFormsMessagesDir + formFolder.getChildren().length);
             CSSimpleFile destFormSimpleFile = NodeHelper.createFile(newMsgDir, item.getFileName());			
             // the file now lives in a new message directory, so the relative path part needs adjusting
             item.writeToCSFile(destFormSimpleFile);
             // This runs after the write, so later uses of getRelativePath, such as manifest
             // tagging and submit, see the new message directory rather than the archive location.
             item.setRelativePathPart(newMsgDir.getVPath().getAreaRelativePath().toString());
             items.set(index, item);
         }
         else
         {//This new file doesn't already exist, so just use normal import.
             importSimpleFile( item );
         }
    }   
}
