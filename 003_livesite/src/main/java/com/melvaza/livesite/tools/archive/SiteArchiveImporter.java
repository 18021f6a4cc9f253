/*
 * Imports a site archive, either a zip file or an unpacked directory, into content-store areas and
 * then records dependencies for what it wrote. The archive path, area vpaths and archive name are
 * set through the setters before execute runs. execute opens the archive, reads an optional
 * extended-attribute manifest, checks the branch locale configuration against the archived .site
 * files and loads an id map. It then calls importSubdir once for each archive subdirectory in a
 * fixed order and registers dependencies for every returned item. It may submit the template
 * items, writes the id map back, applies an optional association manifest and finally closes every
 * zip handle opened along the way.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.formspub.tools.migration.dependency.MigrateDCR;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Uses the superclass for the context, logger, id map, submit flag and the steps that write and
 * submit items.
 */
public class SiteArchiveImporter extends Importer
{
	/**
	 * Names of top-level directories inside the archive; execute pairs each with the target area
	 * vpath set through the matching setter.
	 */
	public static final String WORKAREA_ROOT_SUBDIR = "workarea_root";
	public static final String COMPONENT_SUBDIR = "component";
	public static final String TEMPLATE_SUBDIR = "template";
	public static final String TAXONOMY_SUBDIR = "taxonomy_root";
	public static final String WORKFLOW_SUBDIR = "workflow";
	public static final String LS_CONFIG_SUBDIR = "ls_config";
	public static final String I18N_SUBDIR = "i18n";

	/**
	 * Each pattern starts with ".*", so it matches a path ending in the file name whatever
	 * directories come before it, such as "workarea_root/sites/a/default.site".
	 */
	protected static final String SITE_FILE_REGEX =
	    ".*" + RegexUtils.escape("default.site");
	protected static final String SITE_MAP_FILE_REGEX =
	    ".*" + RegexUtils.escape("default.sitemap");
	protected static final String TAXONOMY_FILE_REGEX =
		".*" + RegexUtils.escape("branch.taxonomies");
	/**
	 * Alternation of the three file names, used as the exclude pattern for the pass over all other
	 * workarea files so that pass skips what the site, sitemap and taxonomy passes import.
	 */
	protected static final String SITETAX_FILE_REGEX =
		".*(" + RegexUtils.escape("default.site") + "|"
		+ RegexUtils.escape("default.sitemap") + "|"
		+ RegexUtils.escape("branch.taxonomies") + ")";
	/**
	 * Workarea where the id map is looked up, at the archive name followed by IDMAP_RELPATH;
	 * archive name "foo" gives "foo/meta-inf/taxonomy_idmap.xml" relative to this area.
	 */
	protected static final String SPAR_UNPACK_AREA =
		"/iwadmin/main/spars/WORKAREA/Installed";
	protected static final String IDMAP_RELPATH =
		"/meta-inf/taxonomy_idmap.xml";
	
	protected static final String EA_MANIFEST_DEFAULT_PATH =
		"/meta-inf/eamanifest.xml";
	
	/**
	 * Passed to AssociationManifest.apply together with the open archive after all files are
	 * imported.
	 */
	protected static final String ASSOCIATION_MANIFEST_DEFAULT_PATH =
	    "meta-inf/association_manifest.xml";

	protected String mArchivePath = null;
	protected String mComponentAreaVPath = null;
	protected String mTemplateAreaVPath = null;
	protected String mWorkareaVPath = null;
	
	/**
	 * Defaults that apply unless a setter replaces them before execute.
	 */
	protected String mExtendedAttributeManifestPath = EA_MANIFEST_DEFAULT_PATH;
	protected String mAssociationManifestPath = ASSOCIATION_MANIFEST_DEFAULT_PATH;
	
	/**
	 * Null when the archive has no EA manifest; it is passed to every importItems call, so a null
	 * value leaves extended attributes unrestored.
	 */
	private EAManifest mEAManifest = null;
	
	/**
	 * Zip handles opened by importSubdir; their items are read until execute finishes.
	 */
	private List<ZipFile> mOpenArchives = new ArrayList<ZipFile>();
	
	private String mTaxonomyVPath = null;
	private String mWorkflowVPath = null;
	private String mArchiveName;
	/**
	 * The vpath representing the root of the config area
	 */
	private String mLSConfigVPath;

	/**
	 * The vpath representing the root of the i18n area
	 */
	private String mI18NVPath;

	public String getArchivePath() {
		return mArchivePath;
	}

	public void setArchivePath(String archivePath) {
		mArchivePath = archivePath;
	}

	public String getComponentAreaVPath() {
		return mComponentAreaVPath;
	}

	public void setComponentAreaVPath(String componentAreaVPath) {
		mComponentAreaVPath = componentAreaVPath;
	}

	/**
	 * Gets the extended attribute manifest path within the .spar file.
	 * @return The path of the extended attribute manifest within the .spar.
	 */
	public String getExtendedAttributeManifestPath()
	{
		return mExtendedAttributeManifestPath;
	}
	
	/**
	 * Sets the path for the extended attribute manifest within the source
	 * archive.
	 * @param extendedAttributeManifestPath The EA manifest path within the
	 * .spar.
	 */
	public void setExtendedAttributeManifestPath(String extendedAttributeManifestPath)
	{
		mExtendedAttributeManifestPath = extendedAttributeManifestPath;
	}

	public String getTemplateAreaVPath() {
		return mTemplateAreaVPath;
	}

	public void setTemplateAreaVPath(String templateAreaVPath) {
		mTemplateAreaVPath = templateAreaVPath;
	}

	public String getWorkareaVPath() {
		return mWorkareaVPath;
	}

	public void setWorkareaVPath(String workareaVPath) {
		mWorkareaVPath = workareaVPath;
	}

	public String getTaxonomyVPath() {
		return mTaxonomyVPath;
	}

	public void setTaxonomyVPath(String taxonomyVPath) {
		mTaxonomyVPath = taxonomyVPath;
	}

	public String getWorkflowVPath() {
		return mWorkflowVPath;
	}

	public void setWorkflowVPath(String workflowVPath) {
		mWorkflowVPath = workflowVPath;
	}

	public String getLSConfigVPath()
	{
		return mLSConfigVPath;
	}

	public void setLSConfigVPath(String lsconfigVPath)
	{
		mLSConfigVPath = lsconfigVPath;
	}

	public String getI18NVPath()
	{
		return mI18NVPath;
	}

	public void setI18NVPath(String i18nVPath)
	{
		mI18NVPath = i18nVPath;
	}


	/**
	 * Falls back to a comment naming the archive path only when the superclass supplies none.
	 */
	@Override
	public String getSubmitComment()
	{
		String comment = super.getSubmitComment();
		if (comment == null)
		{
			comment = "Import from archive: " + mArchivePath;
		}

		return comment;
	}

	/**
	 * Imports the contents of the archive into the configured areas.
	 * @return A <code>List</code> of zero or more {@link ArchiveItem}s
	 * representing the changes made.
	 * @throws Exception
	 */
	public List<ArchiveItem> execute() throws Exception
	{
		mLogger.info("Beginning archive import of " + mArchivePath);
		System.out.println("In SiteArchiveImporter:execute()");
		List<ArchiveItem> items = new ArrayList<ArchiveItem>();

		File archiveRoot = new File(mArchivePath);
		// This handle serves the manifests and locale checks; the finally block closes it together
		// with the handles importSubdir opened.
		ZipFile archive = new ZipFile(archiveRoot);
		try
		{
		
		// Read extended attribute data file
		mEAManifest = new EAManifest();
		System.out.println("Checking for EA manifest at " + mExtendedAttributeManifestPath);
		// parse returns false when the manifest is absent, and the field is then reset to null so
		// the later import steps skip EA restore.
		if(mEAManifest.parse(archive,mExtendedAttributeManifestPath))
		{
			System.out.println("Found and parsed EA manifest within the .spar");
		}
		else
		{
			System.out.println("No EA manifest found within .spar -- skipping EA restore");
			mEAManifest = null;
		}
		
		// Runs before any file is written, so a master-locale mismatch thrown from here ends
		// execute with nothing imported.
		validateAndSetBranchLocaleConfig(archive);

		CSFile mapfile = null;
		CSWorkarea mapArea = null;
		CSAreaRelativePath mapPath = null;

		//load the id map
		try
		{
			// If the area or file lookup fails with an exception, the catch below clears the id
			// map; a missing file leaves mapfile null and the map unset.
			mapArea = mContext.getCSClient().getWorkarea(new CSVPath(SPAR_UNPACK_AREA), true);
			mapPath = new CSAreaRelativePath(getArchiveName() + IDMAP_RELPATH);
			mapfile = mapArea.getFile(mapPath);
			IdMap idmap = null;

			if(mapfile != null)
			{
				idmap = new IdMap();
				mLogger.info("Loaded IdMap from "+mapfile.getVPath().toString());
				idmap.loadFromCSFile((CSSimpleFile)mapfile);
			}

			// Stored even when null, so the import steps see whether taxonomy remapping applies.
			setIdMap(idmap);

			if(mEAManifest != null)
			{
				// Hand the idmap to the EAManifest
				mEAManifest.setIdMap(idmap);
			}
			
		}
		catch (Exception e)
		{
			// Any failure while loading the map is logged and the import continues without
			// remapping.
			mLogger.warn("Error loading or creating the idmap.  Taxonomy nodes will not be remapped.", e);
			setIdMap(null);
		}

		List<ArchiveItem> templateItems = new ArrayList<ArchiveItem>();
		// An archive path that does not exist ends execute with FileNotFoundException naming that
		// path.
		if (archiveRoot.exists())
		{
			mLogger.info("Importing from archive: " + mArchivePath);
			System.out.println("Importing from archive: " + mArchivePath);
			// Import components first so they can be reused
			mLogger.info("Importing all components");
			items.addAll(importSubdir(archiveRoot, COMPONENT_SUBDIR, mComponentAreaVPath, null, null, false));

			// Import templates second, so they can reference components
			mLogger.info("Importing all templates");
			templateItems.addAll(importSubdir(archiveRoot, TEMPLATE_SUBDIR, mTemplateAreaVPath, null, null, false));
			items.addAll(templateItems);

			mLogger.info("Importing all taxonomy files to Taxonomy folder");
			// This is the only pass that passes true, so the taxonomy branch and workarea are
			// created first when the archive holds a taxonomy_root directory.
			items.addAll(importSubdir(archiveRoot, TAXONOMY_SUBDIR, mTaxonomyVPath, null, null, true));

			mLogger.info("Importing all workflow files");
			items.addAll(importSubdir(archiveRoot, WORKFLOW_SUBDIR, mWorkflowVPath, null, null, false));

			mLogger.info("Importing all config files");
			items.addAll(importSubdir(archiveRoot, LS_CONFIG_SUBDIR, mLSConfigVPath, null, null, false));

			mLogger.info("Importing all i18n files");
			items.addAll(importSubdir(archiveRoot, I18N_SUBDIR, mI18NVPath, null, null, false));

			mLogger.info("Importing site files first, so that components and templates will load");
			// The workarea_root directory is imported in four passes: .site files, then .sitemap
			// files, then every file except those two kinds and taxonomy files, then taxonomy
			// files last. For example "sites/a/default.sitemap" is taken by the second pass and
			// excluded from the third.
			items.addAll(importSubdir(archiveRoot, WORKAREA_ROOT_SUBDIR, mWorkareaVPath, SITE_FILE_REGEX, null, false));

			mLogger.info("Importing all site map files");
			items.addAll(importSubdir(archiveRoot, WORKAREA_ROOT_SUBDIR, mWorkareaVPath, SITE_MAP_FILE_REGEX, null, false));

			mLogger.info("Importing all other workarea files");
			items.addAll(importSubdir(archiveRoot, WORKAREA_ROOT_SUBDIR, mWorkareaVPath, null, SITETAX_FILE_REGEX, false));
			
			mLogger.info("Importing all taxonomy files");
			items.addAll(importSubdir(archiveRoot, WORKAREA_ROOT_SUBDIR, mWorkareaVPath, TAXONOMY_FILE_REGEX, null, false));

			// Runs only after every pass, so a dependency can point at a file written by any
			// earlier pass.
			updateDependencies(items);

			if (isSubmit())
			{
			    // Only the template items are handed to submit; items from the other passes are
			    // not passed here.
			    submit(templateItems);
			}
			// Writes the map to the same file it was loaded from in the block above.
			if(getIdMap() != null)
			{
				getIdMap().writeToCSFile((CSSimpleFile)mapfile);
			}
			
			//after site folders are created, try to load the association manifest
			mLogger.info("Checking for Association manifest at " + mAssociationManifestPath);
			AssociationManifest am = new AssociationManifest();
			// Applied after the site folders exist; apply returns false when the archive holds no
			// association manifest.
			if(am.apply(archive, mContext.getCSClient(), mWorkareaVPath,mAssociationManifestPath))
			{
				System.out.println("Finished applying associations from manifest within the .spar");
			}
			else
			{
				System.out.println("No Association manifest found within .spar -- skipping association restore");
			}
			
		}
		else
		{
			throw new FileNotFoundException(mArchivePath);
		}

		return items;
		}
		finally
		{
			// Closes the main handle and each handle importSubdir added, then empties the list so
			// a later execute call starts with no stale handles.
			archive.close();
			for (ZipFile openArchive : mOpenArchives)
			{
				openArchive.close();
			}
			mOpenArchives.clear();
		}
	}

	/**
	 * Items are handled in list order; an exception from any type other than a DCR stops the loop
	 * and propagates out of execute.
	 */
	void updateDependencies(List<ArchiveItem> items) throws Exception
	{
		for (ArchiveItem item : items)
		{
			mLogger.info("updating dependencies for "+item.getVPath());
			updateDependencyByType(item);
		}
	}

	/**
	 * Dispatches on the slash-normalized vpath, trying page, template, site file, sitemap, rule,
	 * segment and DCR in that order; the first match wins, and an item matching none registers no
	 * dependency.
	 */
	void updateDependencyByType(ArchiveItem item) throws Exception
	{
		Page page;
		Rule rule;
		Segment segment;
		Site site;
		Set<DependentURI> depUriSet;
		String ruleXml;
		String segmentXml;

		String vpath = VPathHelper.getInstance().fixSlashes(item.getVPath());

		// Pages are read through the page business service and registered against the current site
		// of the item's vpath.
		if (VPathHelper.getInstance().isPage(vpath))
		{
			site = mContext.getBusinessSite().getCurrentSite(item.getVPath());
			page = mContext.getBusinessPage().getPage(item.getVPath());
			CSSimpleFile file = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(page.getVPath()));
			updateDependency(page, site, file);
		}
		else if (VPathHelper.getInstance().isTemplate(vpath))
		{
		    // Only site templates get a site; other templates register their dependencies with a
		    // null site.
		    site = null;
		    if (VPathHelper.getInstance().isSiteTemplate(vpath))
			{
		        site = mContext.getBusinessSite().getCurrentSite(item.getVPath());
			}
			CSSimpleFile file = (CSSimpleFile) mContext.getCSClient().getFile(new CSVPath(vpath));
			page = PageConverter.convertXMLToPage(NodeHelper.readFileData(file, -1L));
			page.setVPath(vpath);
			updateDependency(page, site, file);
		}
		else if ( VPathHelper.getInstance().isSiteFile(vpath))
		{
	           site = mContext.getBusinessSite().getCurrentSite(item.getVPath());
		       CSSimpleFile file = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(vpath));
		       // A site file is its own dependency holder, so the site is passed both as holder
		       // and as end-user site.
		       updateDependency(site, site, file);
		}
		else if ( VPathHelper.getInstance().isSiteMapFile(vpath))
		{
			CSSimpleFile file = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(vpath));
			Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));
			SiteMapXml xml = new SiteMapXml(doc, vpath);

                        BusinessSite businessSite = mContext.getBusinessSite();
                        // Sitemaps look up the site with getSite on the normalized vpath rather
                        // than getCurrentSite.
                        site = businessSite.getSite(vpath);

			updateDependency(xml, site, file);
		}
		else if (VPathHelper.getInstance().isRuleFile(vpath))
		{
		    // Rule and segment XML is read from the archive item itself, and only the resulting
		    // URI set is registered against the stored file.
		    ruleXml = item.readText();
			rule = new Rule(VPathHelper.getInstance().getRuleName(item.getVPath()), "content", ruleXml);
			depUriSet = rule.getDependantURIs(null);
			CSSimpleFile ruleFile = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(vpath));
			updateDependency(depUriSet, ruleFile);
		}
		else if (VPathHelper.getInstance().isSegmentFile(vpath))
		{
		    segmentXml = item.readText();
			segment = new Segment(VPathHelper.getInstance().getSegmentName(item.getVPath()), segmentXml);
			depUriSet = segment.getDependantURIs(null);
			CSSimpleFile segFile = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(vpath));
			updateDependency(depUriSet, segFile);
		}
		else if (VPathHelper.getInstance().isDCR(vpath))
		{
		    // DCR dependencies are created by migrating the stored file; errors are logged and the
		    // loop goes on with the next item.
		    CSSimpleFile dcrFile = (CSSimpleFile)mContext.getCSClient().getFile(new CSVPath(vpath));
		    try
		    {
			    MigrateDCR migrator = new MigrateDCR(mContext.getCSClient());
		        migrator.migrate(dcrFile);
		    }
		    catch (Exception e)
		    {
		        // Failing to create DCR dependencies is logged and does not stop the import
		        mLogger.warn("Unable to create dependencies for DCR " + vpath + ": " + e);
		    }
		}
	}

	/**
	 * Both overloads fetch the dependency service per call and differ only in whether a site and
	 * holder or a plain URI set is registered.
	 */
	private void updateDependency(DependantURIHolderIfc uriHolder, EndUserSite eusite, CSSimpleFile file) throws BusinessException
	{
	    BusinessDependencyService dependencyService = mContext.getBusinessDependencyService();
		dependencyService.registerDependency(eusite,uriHolder,file);
	}
	private void updateDependency(Set<DependentURI> depUriSet, CSSimpleFile file) throws BusinessException
	{
	    BusinessDependencyService dependencyService = mContext.getBusinessDependencyService();
    	dependencyService.registerDependency(depUriSet,file);
	}

	protected List<ArchiveItem> importSubdir(File archiveRoot, String subdir, String areaVPath,
		String includeRegex, String excludeRegex, boolean createTargetDir) throws Exception
	{
	    System.out.println("Importing subdir " + subdir + " into area " + areaVPath + ", " +
	        "including " + includeRegex + ", excluding " + excludeRegex);
	    List<ArchiveItem> items = new ArrayList<ArchiveItem>();
		// The target branch and workarea are created only when the caller asks for it and the
		// subdirectory is actually in the archive.
		if (createTargetDir && dirExistsInArchive(archiveRoot,subdir)) {
		   mLogger.info("Creating target directory...");
		   createTargetDir(areaVPath);
		}
		// May be null when the area does not exist; the null case is handled at the end of this
		// method.
		CSWorkarea area = mContext.getCSClient().getWorkarea(new CSVPath(areaVPath), true);

		if (archiveRoot.isDirectory())
		{
		    // For an unpacked archive the subdirectory path is built from mArchivePath, which is
		    // the same path execute used for archiveRoot.
		    File areaArchiveRoot = new File(mArchivePath + File.separator + subdir);
		    mLogger.info("Archive item " + areaArchiveRoot + " is a directory");
			if (areaArchiveRoot.exists() && area != null)
			{
				mLogger.info("Archive item exists");
				items.addAll(FileItem.getImportItems(areaArchiveRoot, area, includeRegex, excludeRegex));
			}
		}
		else
		{
			mLogger.info("Assuming archive item is a zip file");
			// A fresh handle is opened per call and kept in mOpenArchives, since the returned
			// items read from it after this method returns.
			ZipFile archive = new ZipFile(archiveRoot);
			mOpenArchives.add(archive);
			items.addAll(ZipItem.getImportItems(archive, area, subdir, includeRegex, excludeRegex));
		}
		// When the area is missing nothing is written, but the listed items are still returned, so
		// execute still passes them to updateDependencies.
		if (area != null) {
		   System.out.println("Area exists, importing "+ items.size() + " items under : "+areaVPath);
		   importItems(items, mEAManifest);
		} else {
			System.out.println("WARNING:: Nothing imported here since this area does not exist : "+areaVPath);
		}

		return items;
	}

	 /**
	   * create the target Directory definition for archive imports
	   *
	   * @param areaVPath
	 * @throws Exception 
	   */
	  protected void createTargetDir(String areaVPath) throws Exception
	  {
	    mLogger.info("Creating target Directory for : "+areaVPath);
	    System.out.println("Creating target Directory for : "+areaVPath);
	    // If the branch is missing it is created one level below its parent from the parent's last
	    // edition and lock model, so the parent branch must already exist.
	    String branchVPath = (new VPathHelper()).getBranchVPath(areaVPath);
	    mLogger.info("Branch VPath : "+branchVPath);
	    CSBranch branch = mContext.getCSClient().getBranch(new CSVPath(branchVPath), true);
	    if (branch == null) {
	     CSBranch parentBranch = mContext.getCSClient().getBranch(new CSVPath(branchVPath).getParentPath(), true);
	     String branchName = (new VPathHelper()).getName(branchVPath);
	     branch = parentBranch.createSubBranch(branchName, mContext.getCSClient().getCurrentUser(), null, branchName+" branch created by archive manager", parentBranch.getLastEdition(), parentBranch.getBranchLockModel());

	    }
	    mLogger.info("Branch : "+branch);
	    // A missing workarea is created in that branch from the branch's last edition.
	    CSWorkarea area  = mContext.getCSClient().getWorkarea(new CSVPath(areaVPath), true);
	    if (area == null) {
		 String workareaName = (new VPathHelper()).getName(areaVPath);
		 area = branch.createWorkarea(workareaName, mContext.getCSClient().getCurrentUser(), null, workareaName+" workarea created by archive manager", branch.getLastEdition());
	    }
	    mLogger.info("Area : " + area);
	  }
	 /**
	  * does this directory exist in the archive ?
	  *
	  * @param archiveRoot
	  * @param subdir
	  * @return true if the subdirectory exists in the archive
	  */
	 protected boolean dirExistsInArchive(File archiveRoot, String subdir) throws Exception
	 {
	   boolean dirExists = false;
	   // For a directory archive only the subdirectory's existence is checked.
	   if (archiveRoot.isDirectory())
	   {
	       File areaArchiveRoot = new File(mArchivePath + File.separator + subdir);
	       if (areaArchiveRoot.exists())
               dirExists = true;
	   }
	   else
	   {
	       // Uses its own short-lived handle, closed here rather than tracked in mOpenArchives.
	       ZipFile archive = new ZipFile(archiveRoot);
	       try
	       {
	       Enumeration<? extends ZipEntry> entries = archive.entries();
	       ZipEntry entry;
	       while (entries.hasMoreElements())
	       {
	           entry = entries.nextElement();
	           // A prefix test on directory entries, so any directory entry whose name begins with
	           // subdir counts, and a zip with no explicit directory entries gives false.
	           if (entry.isDirectory() && entry.getName().startsWith(subdir))
	               dirExists = true;
	       }
	       }
	       finally
	       {
	           archive.close();
	       }
	   }
	   return dirExists;
	 }
	 /**
	  * Validate and set the branch locale configuration if its not set
	  * @param archive
	  * @throws Exception
	  */
    protected void validateAndSetBranchLocaleConfig(ZipFile archive) throws Exception
    {
	    // get all .site files from the zip file, we want to know the master site locale
	    // and locale of all child sites
	    CSWorkarea area = mContext.getCSClient().getWorkarea(new CSVPath(mWorkareaVPath), true);
	    // Reads every default.site under workarea_root straight from the zip to learn the master
	    // and child locales before any import.
	    List<ZipItem> allSiteFiles = ZipItem.getImportItems(archive, area, WORKAREA_ROOT_SUBDIR, SITE_FILE_REGEX, null);
        // get the branch locale config
	    String branchVPath = (new VPathHelper()).getBranchVPath(mWorkareaVPath);
		BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
		CSBranch branch = mContext.getCSClient().getBranch(new CSVPath(branchVPath), true);
		Locale branchMasterLocale = null;
		try
		{
			// If lookup fails the error is logged and branchMasterLocale stays null, which lets
			// setBranchLocaleConfig take the master locale from the archive.
			branchMasterLocale = blc.getMasterLocale(mContext.getCSClient(), branch);	        
		} 
		catch (BranchConfigException e)
		{
			mLogger.error("Error getting Globalization branch config", e);
		} 
		catch (Exception e)
		{
			mLogger.error("Error getting Globalization branch config", e);
		}
        // get master site and child site locales from the .site files contained in the zip
        Locale siteMasterLocale = null;
        Set<Locale> allSiteChildLocales = new HashSet<Locale>();
        for (ArchiveItem item : allSiteFiles)
        {
            // Each .site file is migrated before being parsed into a Site. With several master
            // sites, the last one read sets siteMasterLocale.
            Element root = Dom4jUtils.newDocument(item.readText()).getRootElement();
            root = AdaptiveMigrationFactory.migrate(root);
            Site site = new Site(item.getFileName(),root.asXML());
            if (site.isMasterLocale())
            {
                siteMasterLocale = G11NUtilities.getLocaleFromString(site.getLocale());
                // for a branch with locale configuration existing, check if the master locale
                // matches the master locale in the .spar to be imported.
                if(branchMasterLocale != null && !branchMasterLocale.toString().equals(site.getLocale()))
                {
                	// throw an exception to abort further processing
                	throw new BusinessException("Locale of master site in spar different from branch master locale, abort");
                }
            }
            else
            {
                // Child locales go into a set, so duplicates across sites collapse to one entry.
                allSiteChildLocales.add(G11NUtilities.getLocaleFromString(site.getLocale()));
            }
        } // end loop over all .site files in zip file
        // set branch locale configuration here, if it doesn't exist
        try
        {
        	// Failures while writing the configuration are logged and do not stop the import.
        	setBranchLocaleConfig(branch, branchMasterLocale, siteMasterLocale, allSiteChildLocales);
		} 
        catch (Exception e)
		{
			mLogger.error("Error setting Globalization branch config", e);
		}
	}

	/**
	 * A convenience method to determine if locale properties are set for the branch specified by
	 * <code>branch</code>, if not set them using default values passed in the other params
	 * @param branch
	 * @param branchMasterLocale
	 * @param siteMasterLocale
	 * @param allSiteChildLocales
	 */
	protected void setBranchLocaleConfig(CSBranch branch, Locale branchMasterLocale, Locale siteMasterLocale, Set<Locale> allSiteChildLocales) throws Exception
	{
        BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
        // The master locale is written only when the branch had none and the archive supplied a
        // non-empty one; a Locale whose string form is "" is skipped.
        if (branchMasterLocale == null && siteMasterLocale != null && siteMasterLocale.toString() != null && !"".equals(siteMasterLocale.toString()))
        {
        	// no locale config set for the branch, set them using the values passed in the params
            blc.setMasterLocale(mContext.getCSClient(), branch, siteMasterLocale);
        }
        // The branch's allowed locales are merged with the archived child locales and written back
        // on every call, even when nothing was added.
        Set<Locale> allowedLocales = blc.getAllowedLocales(mContext.getCSClient(), branch);
        for (Locale eachSiteChildLocale : allSiteChildLocales)
        {
            if (!allowedLocales.contains(eachSiteChildLocale))
            {
                allowedLocales.add(eachSiteChildLocale);
            }
        }
        blc.setAllowedLocales(mContext.getCSClient(), branch, allowedLocales);
	}
	
	/**
	 * Used to build the id map path under SPAR_UNPACK_AREA; if it was never set, the path begins
	 * with "null".
	 */
	public String getArchiveName() {
		return mArchiveName;
	}

	public void setArchiveName(String archiveName) {
		mArchiveName = archiveName;
	}

}
