package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.business.sitemap.BreakNodes;
import com.melvaza.livesite.business.sitemap.SiteMapBuilder;
import com.melvaza.livesite.business.sitemap.SiteMapCache;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapLocalizedRoot;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapOperation;
import com.melvaza.livesite.model.sitemap.SiteMapRoot;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Business logic for Site Map functionality.
 */
public class BusinessSiteMap extends BaseBusiness {

  //---------------------------------------------------------------------------
  // STATIC METHODS & MEMBERS
  //---------------------------------------------------------------------------

    protected static final String MESSAGE_RESOURCE_DEFAULT_SEGMENT_DESCRIPTION = "Segment.Field.Default.Description";
    protected static final String MESSAGE_RESOURCE_DEFAULT_SEGMENT_NAME = "Segment.Field.Default.Name";

  /**
   * Undo backup (how it is stored in the WorkingDirectory).
   */
  protected static final String UNDO_BACKUP = SiteMapXml.class.getName() + ".UndoBackup";

  /**
   * Redo backup.
   */
  protected static final String REDO_BACKUP = SiteMapXml.class.getName() + ".RedoBackup";

  /**
   * EA holding the aliases of all segments of a site map.
   */
  public static final String EA_SEGMENTS_ALIASES = "TeamSite/LiveSite/SiteMap/SegmentsAliases";

  /**
   * EA holding the site aliases of a site map.
   */
  public static final String EA_SITE_ALIASES = "TeamSite/LiveSite/SiteMap/SiteAliases";

  //---------------------------------------------------------------------------
  // INSTANCE MEMBERS & METHODS
  //---------------------------------------------------------------------------
  protected String estudioCheck = "false";
  protected String eStudioVPath = "";

  /**
   * @param liveSiteContext the LiveSite context
   */
  public BusinessSiteMap(LiveSiteContextService liveSiteContext) {
    super(liveSiteContext);
  }

    /**
     * Records the vpath in instance fields, which stay set on this object for later calls, then
     * builds the tree for that one site.
     */
    public BeanList getSiteMapEStudio(String vpath){
      estudioCheck = "true";
      eStudioVPath = vpath;
      return getESiteMaps(vpath);
    }



    public BeanList getESiteMaps(String vpath) throws BusinessException {
    try {

      Preferences prefs = mLiveSiteContext.getSession().getPreferences();
      prefs.syncSiteMapTree();
      this.mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
// Get all sites
      BusinessSite bizSite = this.mLiveSiteContext.getBusinessSite();
      BeanList siteMaps = new BeanList();
      BeanList beanList = null;

      beanList = bizSite.getWritableSites("iwadmin");

      Map<String, SiteMapLocalizedRoot> localizedRoots = new HashMap<String, SiteMapLocalizedRoot>();

      for (Iterator it = beanList.iterator(); it.hasNext(); ) {
        LabelValueBean lvBean = (LabelValueBean) it.next();
        final String siteDirVPath = lvBean.getValue();

        if(!siteDirVPath.equals(vpath)){
          continue;
        }

        String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);

        if ( this.siteMapExists(siteMapVPath) ) {

          // get the master site id for this site
          CSSimpleFile siteFile = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(new CSVPath(VPathHelper.getInstance().getSiteFileVPath(siteDirVPath)));
          String masterSiteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/MasterSiteId");
          String siteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/Id");
          if (masterSiteId==null || siteId==null) {
            Site site = this.mLiveSiteContext.getBusinessSite().loadSite(siteFile);
            masterSiteId = site.getMasterSiteId();
            siteId = site.getId();
          }
          //convert ids to 36 base
          masterSiteId = UniqueIDGenerator.convert10to36(masterSiteId);

          // create Site Map node
          String siteMapId = this.getId(siteMapVPath);
          if(siteMapId==null){
            SiteMapXml siteMap = this.loadSiteMap(siteMapVPath);
            siteMapId=siteMap.getId();
          }

          // checking sitemap ID is equal to the site ID
          if(!siteMapId.equals(UniqueIDGenerator.convert10to36(siteId))){
            mLogger.error("Sitemap ID is out of synch sith Site should be [" + UniqueIDGenerator.convert10to36(siteId) + "]\n" + siteMapVPath);
            continue; // hide SiteMapRoot for failed SiteMap
          }

          // get or create the Localized Root for our site
          SiteMapLocalizedRoot localizedRoot = localizedRoots.get(masterSiteId);
          if (localizedRoot == null)
          {
            localizedRoot = new SiteMapLocalizedRoot(null, masterSiteId);
            localizedRoots.put(masterSiteId, localizedRoot);
            siteMaps.add(localizedRoot);
          }

          // add the site map as a new root for the site
          SiteMapRoot siteMapRoot = new SiteMapRoot(lvBean.getLabel(), siteMapVPath, siteMapId);
          siteMapRoot.setSiteName(VPathHelper.getInstance().getSiteName(siteMapVPath));
          siteMapRoot.setIsAutoLoaded(prefs.containsSiteMapNode(siteMapId));
          siteMapRoot.setIsReadOnly(!isSiteMapWriteable(siteMapVPath));
          siteMapRoot.setCanEditPage(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.page", siteMapVPath));
          siteMapRoot.setCanEditPageProperties(mLiveSiteContext.isPermitted("iw.cmd.livesite.page.properties", siteMapVPath));
          siteMapRoot.setCanEditPageTagUI(true);
          siteMapRoot.setCanEditSite(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.site", siteMapVPath));
          siteMapRoot.setCanCreateSite(mLiveSiteContext.isPermitted("iw.cmd.livesite.create.site", siteMapVPath));
          siteMapRoot.setCanEditSiteMap(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.site.map", siteMapVPath));
          siteMapRoot.setCanEnableDisableSegment(mLiveSiteContext.isPermitted("iw.cmd.livesite.enable_disable.segment", siteMapVPath));
          siteMapRoot.setCanSubmit(mLiveSiteContext.isPermitted("Submit", siteMapVPath));
          siteMapRoot.setCanEditSegment(mLiveSiteContext.isPermitted("iw.livesite.edit.segment", siteMapVPath));
          siteMapRoot.setCanEditContentRule(mLiveSiteContext.isPermitted("iw.livesite.ccpro.view_content_rule", siteMapVPath));
          siteMapRoot.setCanEditTaxonomy(mLiveSiteContext.isPermitted("iw.livesite.ccpro.manage_taxonomies", siteMapVPath));
          localizedRoot.getRoots().add(siteMapRoot);

          // localized root's label should be the site name
          localizedRoot.setLabel(siteMapRoot.getSiteName());
        }
      }
      return siteMaps;
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site maps.", e);
    }
  }

  /**
   * Gets the site map roots of all writable sites, grouped by master site.
   *
   * @return a list of localized roots, each holding the site map roots of one master site
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public BeanList getSiteMaps() throws BusinessException {
    return getSiteMaps(true);  // writable only
  }

 /**
   * Gets the site map roots, grouped by master site.
   *
   * @param writable true to include only writable sites; false for all sites
   * @return a list of localized roots, each holding the site map roots of one master site
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public BeanList getSiteMaps(boolean writable) throws BusinessException {
    try {

      // Preferences are synced and stored before the loop, and the isAutoLoaded flags below read
      // them.
      Preferences prefs = mLiveSiteContext.getSession().getPreferences();
      prefs.syncSiteMapTree();
      this.mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
// Get all sites
      BusinessSite bizSite = this.mLiveSiteContext.getBusinessSite();
      BeanList siteMaps = new BeanList();
      BeanList beanList = null;
      // With writable false every site is listed; isReadOnly on each root still reports the
      // current write state.
      if (writable)
        beanList = bizSite.getWritableSites("iwadmin");
      else
        beanList = bizSite.getAllSites();

      Map<String, SiteMapLocalizedRoot> localizedRoots = new HashMap<String, SiteMapLocalizedRoot>();

      for (Iterator it = beanList.iterator(); it.hasNext(); ) {
        LabelValueBean lvBean = (LabelValueBean) it.next();
        final String siteDirVPath = lvBean.getValue();
        String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);
        if ( this.siteMapExists(siteMapVPath) ) {
          // get the master site id for this site
          CSSimpleFile siteFile = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(new CSVPath(VPathHelper.getInstance().getSiteFileVPath(siteDirVPath)));
          String masterSiteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/MasterSiteId");
          String siteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/Id");
          // If either EA is missing, the site file is parsed, and both ids are then taken from the
          // loaded site.
          if (masterSiteId==null || siteId==null) {
            Site site = this.mLiveSiteContext.getBusinessSite().loadSite(siteFile);
            masterSiteId = site.getMasterSiteId();
            siteId = site.getId();
          }
          //convert ids to 36 base
          masterSiteId = UniqueIDGenerator.convert10to36(masterSiteId);

          // create Site Map node
          String siteMapId = this.getId(siteMapVPath);
          // getId reads the id without parsing the XML; if it returns null, the full site map is
          // loaded to get it.
          if(siteMapId==null){
            SiteMapXml siteMap = this.loadSiteMap(siteMapVPath);
            siteMapId=siteMap.getId();
          }

          // Site map ids are base 36 while the site EA holds the decimal id, so the site id is
          // converted before comparing. On a mismatch the error is logged and this site is left
          // out of the result.
          if(!siteMapId.equals(UniqueIDGenerator.convert10to36(siteId))){
            mLogger.error("Sitemap ID is out of synch sith Site should be [" + UniqueIDGenerator.convert10to36(siteId) + "]\n" + siteMapVPath);
            continue; // hide SiteMapRoot for failed SiteMap
          }

          // get or create the Localized Root for our site
          SiteMapLocalizedRoot localizedRoot = localizedRoots.get(masterSiteId);
          // Groups are keyed by base 36 master site id. A group enters the result when its first
          // site is seen, so group order follows the order of the site list.
          if (localizedRoot == null)
          {
            localizedRoot = new SiteMapLocalizedRoot(null, masterSiteId);
            localizedRoots.put(masterSiteId, localizedRoot);
            siteMaps.add(localizedRoot);
          }

          // add the site map as a new root for the site
          SiteMapRoot siteMapRoot = new SiteMapRoot(lvBean.getLabel(), siteMapVPath, siteMapId);
          siteMapRoot.setSiteName(VPathHelper.getInstance().getSiteName(siteMapVPath));
          siteMapRoot.setIsAutoLoaded(prefs.containsSiteMapNode(siteMapId));
          siteMapRoot.setIsReadOnly(!isSiteMapWriteable(siteMapVPath));
          siteMapRoot.setCanEditPage(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.page", siteMapVPath));
          siteMapRoot.setCanEditPageProperties(mLiveSiteContext.isPermitted("iw.cmd.livesite.page.properties", siteMapVPath));
          siteMapRoot.setCanEditPageTagUI(true);
          siteMapRoot.setCanEditSite(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.site", siteMapVPath));
          siteMapRoot.setCanCreateSite(mLiveSiteContext.isPermitted("iw.cmd.livesite.create.site", siteMapVPath));
          siteMapRoot.setCanEditSiteMap(mLiveSiteContext.isPermitted("iw.cmd.livesite.edit.site.map", siteMapVPath));
          siteMapRoot.setCanEnableDisableSegment(mLiveSiteContext.isPermitted("iw.cmd.livesite.enable_disable.segment", siteMapVPath));
          siteMapRoot.setCanSubmit(mLiveSiteContext.isPermitted("Submit", siteMapVPath));
          siteMapRoot.setCanEditSegment(mLiveSiteContext.isPermitted("iw.livesite.edit.segment", siteMapVPath));
          siteMapRoot.setCanEditContentRule(mLiveSiteContext.isPermitted("iw.livesite.ccpro.view_content_rule", siteMapVPath));
          siteMapRoot.setCanEditTaxonomy(mLiveSiteContext.isPermitted("iw.livesite.ccpro.manage_taxonomies", siteMapVPath));
          // The master's own site map goes first in its group and gives the group its label. A
          // group whose master map is missing or filtered out keeps the label it was created with.
          if(siteMapId.equals(masterSiteId)) {
            localizedRoot.getRoots().add(0, siteMapRoot);
            // localized root's label should be the site name
            localizedRoot.setLabel(siteMapRoot.getSiteName());
          } else {
            localizedRoot.getRoots().add(siteMapRoot);
          }
        }
      }
      return siteMaps;
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site maps.", e);
    }
  }


  /**
   * Gets a list of site map documents for all sites in a workarea.
   * Sites without site maps are ignored.
   *
   * @param workareaVpath vpath of workarea
   * @return a list of site maps
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public List<SiteMapXml> getSiteMapsInWorkArea(String workareaVpath) throws BusinessException {
    try {

    	// Get all sites
    	BusinessSite bizSite = this.mLiveSiteContext.getBusinessSite();
    	List siteMaps = new ArrayList();
    	List sites;
    	sites = bizSite.loadAllWorkareaSites(workareaVpath);

    	for (Iterator it = sites.iterator(); it.hasNext(); ) {
    		Site site = (Site) it.next();
    		final String siteDirVPath = site.getPath();
    		String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);
    		// Sites without a site map are skipped, but a map that fails to load stops the whole
    		// listing.
    		if ( this.siteMapExists(siteMapVPath) ) {
    			SiteMapXml siteMap = getSiteMapXml(siteMapVPath);
    			siteMaps.add(siteMap);
    		}
    	}

      return siteMaps;
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site maps.", e);
    }
  }


  protected BeanList collateSiteMaps(BeanList siteMaps) throws CSException
  {
    Map<String,SiteMapRoot> siteMapRoots = new HashMap<String,SiteMapRoot>();
    for (SiteMapRoot siteMapRoot : (Iterable<SiteMapRoot>) siteMaps)
      siteMapRoots.put(siteMapRoot.getNodeId(), siteMapRoot);

    // get all the site master ids
    Map<String, SiteMapLocalizedRoot> roots = new HashMap<String, SiteMapLocalizedRoot>();
    for (SiteMapRoot siteMapRoot : (Iterable<SiteMapRoot>) siteMaps)
    {
      CSFile file = mLiveSiteContext.getCSClient().getFile(new CSVPath(siteMapRoot.getVpath()));
      if (file instanceof CSSimpleFile)
      {
        // get the master site id for this site
        CSSimpleFile siteFile = (CSSimpleFile)file;
        String masterSiteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/MasterSiteId");

        // get or create the Localized Root for our site
        SiteMapLocalizedRoot localizedRoot = roots.get(masterSiteId);
        if (localizedRoot == null) {
          localizedRoot = new SiteMapLocalizedRoot(siteMapRoot.getSiteName(), masterSiteId);
          roots.put(masterSiteId, localizedRoot);
        }

        // add the site map to the root
        localizedRoot.getRoots().add(siteMapRoot);
      }
    }

    BeanList localizedRoots = new BeanList();
    for (SiteMapLocalizedRoot localizedRoot : roots.values())
      localizedRoots.add(localizedRoot);
    return localizedRoots;
  }

  /**
   * Gets the writable state of a site map.  The writable state looks
   * at permissions and lock state and does not check against CanCheckin().
   *
   * @param siteMapVPath vpath to the site map file (default.sitemap)
   * @return true if the site map file is writable
   */
  public boolean isSiteMapWriteable(String siteMapVPath) {
    try {
      CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteMapVPath));
      if (file == null) {
        return false;
      }
      if (!file.isReadable() || !file.isWritable()) {
        return false;
      }
      if (file.isLocked() && !mLiveSiteContext.getCSClient().getCurrentUser().equals(file.getLockOwner())) {
        return false;
      }
      return true;
    } catch (CSException e) {
      return false;
    }
  }

  /**
   * Gets the readable state of a site map.
   *
   * @param siteMapVPath vpath to the site map file (default.sitemap)
   * @return true if the site map file is readable
   */
  public boolean isSiteMapReadable(String siteMapVPath) {
    try {
      CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteMapVPath));
      if (file == null) {
        return false;
      }
      if (!file.isReadable()) {
        return false;
      }
      return true;
    } catch (CSException e) {
      return false;
    }
  }

    /**
   * Gets child segments.
   *
   * @param siteMapVPath     data file of the site map
   * @param autoLoadNodeId node id from which to auto load expanded
   * @return XML in "node loader" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getSegments(String siteMapVPath, String autoLoadNodeId) throws BusinessException {
    try {
      Document doc = getSegmentsDocument(siteMapVPath);
      i18nDefaultSegment(doc.getRootElement());

      // A null autoLoadNodeId leaves the preferences untouched.
      if (null != autoLoadNodeId) {
        Preferences prefs = this.mLiveSiteContext.getSession().getPreferences();

        //always be expand node
        prefs.setSiteMapNodeOpen(autoLoadNodeId);

        Element node;
        // Segments without a child-count attribute, or with 0, are never flagged. Each selected
        // element must carry an id attribute.
        List nodes = doc.selectNodes("//segment[@child-count != 0]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
          node = (Element) iter.next();
          if (prefs.containsSiteMapNode(node.attribute("id").getValue())) {
            node.addAttribute("auto-expand", "true");
          }
        }
        // Stored after flagging so that the node opened above stays open in later requests.
        this.mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
      }
      return Dom4jUtils.toString(doc);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets child segments as a DOM4J document
   *
   * @param siteMapVPath data file of the site map
   * @return segments as a document in "node loader" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public Document getSegmentsDocument(String siteMapVPath) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      this.mLiveSiteContext.getBusinessRules()
              .loadSegmentsForSiteMap(siteMap.getSiteSegments(), VPathHelper.getInstance().getAreaVPath(siteMapVPath));
      return siteMap.getSegmentsForUi();
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Replaces the label and description of default segments under the site element with localized
   * messages, creating the elements if they are missing. Only direct segment children of site are
   * visited; a missing site element leaves the tree unchanged.
   */
  protected void i18nDefaultSegment(Element nodes) {
    Element site = nodes.element("site");
    if (site != null) {
      Iterator it = site.elements("segment").iterator();
      while (it.hasNext()) {
        Element segment = (Element) it.next();

        String isDefault = segment.attributeValue("default");
        // parseBoolean is true only for "true" in any letter case; a missing attribute counts as
        // false.
        if (Boolean.parseBoolean(isDefault)) {
          // this is the default segment
          // override the xml name and label
          String name = this.mLiveSiteContext.getMessageResourcesHelper().getMessage(MESSAGE_RESOURCE_DEFAULT_SEGMENT_NAME);
          Element nameElement = segment.element("label");
          if (nameElement == null) nameElement = segment.addElement("label");
          nameElement.setText(name);
          name = this.mLiveSiteContext.getMessageResourcesHelper().getMessage(MESSAGE_RESOURCE_DEFAULT_SEGMENT_DESCRIPTION);
          nameElement = segment.element("description");
          if (nameElement == null) nameElement = segment.addElement("description");
          nameElement.setText(name);
        }
      }
    }
  }


  /**
   * Gets child nodes without auto-loading.
   *
   * @param siteMapVPath     data file of the site map
   * @param nodeId data file of the site map UI ID value in site map doc
   * @return XML in "node loader" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getChildNodes(String siteMapVPath, String nodeId) throws BusinessException {
    return getChildNodes(siteMapVPath, nodeId, false);
  }

  /**
   * Gets child nodes.  With <code>isAutoLoader</code> set, the node is marked open in the
   * preferences and children already open there are flagged to auto-expand.
   *
   * @param siteMapVPath     data file of the site map
   * @param nodeId data file of the site map UI ID value in site map doc
   * @param isAutoLoader   set auto expand
   * @return XML in "node loader" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getChildNodes(String siteMapVPath, String nodeId, boolean isAutoLoader) throws BusinessException {
    try {
      Document doc = getChildNodesDocument(siteMapVPath, nodeId);

      if (isAutoLoader) {
        Preferences prefs = this.mLiveSiteContext.getSession().getPreferences();
        prefs.setSiteMapNodeOpen(nodeId);

        Element node;
        // Only nodes with a non-zero child-count attribute are candidates, and each must carry an
        // id attribute.
        List nodes = doc.selectNodes("//node[@child-count != 0]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
          node = (Element) iter.next();
          if (prefs.containsSiteMapNode(node.attribute("id").getValue())) {
            node.addAttribute("auto-expand", "true");
          }
        }
        this.mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
      }
      return Dom4jUtils.toString(doc);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets child nodes as a DOM4J document
   *
   * @param siteMapVPath     data file of the site map
   * @param nodeId data file of the site map UI ID value in site map doc
   * @return XML in "node loader" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public Document getChildNodesDocument(String siteMapVPath, String nodeId) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      return siteMap.getChildrenForUi(nodeId);
    } catch (Exception e) {

      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets the details for a node.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @return XML in "node editor" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getNodeDetailsXml(String siteMapVPath, String nodeId) throws BusinessException {
    return Dom4jUtils.toString(getNodeDetailsDocument(siteMapVPath, nodeId));
  }

  /**
   * Gets the details for a node.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @return details for the node
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public Document getNodeDetailsDocument(String siteMapVPath, String nodeId) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      // Segment rule data is loaded only for segment ids; other nodes are detailed without it.
      if (siteMap.isSegmentId(nodeId))
        this.mLiveSiteContext.getBusinessRules()
                .loadSegmentsForSiteMap(siteMap.getSiteSegments(), VPathHelper.getInstance().getAreaVPath(siteMapVPath));
      final String siteDir = VPathHelper.getInstance().getSiteVPath(siteMapVPath);
      return siteMap.getDetailsDocument(nodeId, siteDir);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets the details for a site, as site.
   * @param siteMapVPath data file of the site map
   * @return XML in "node editor" format.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getSiteDetailsXml(String siteMapVPath) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      this.mLiveSiteContext.getBusinessRules()
              .loadSegmentsForSiteMap(siteMap.getSiteSegments(), VPathHelper.getInstance().getAreaVPath(siteMapVPath));

      // Reads default.site next to the site map and appends the name, workarea and localized
      // segment list to its root.
      String siteVpath = VPathHelper.getInstance().getSiteVPath(siteMapVPath) + "/" + "default.site";
      CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteVpath));
      Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));
      doc.getRootElement().addElement("name").setText(VPathHelper.getInstance().getSiteName(siteVpath));
      doc.getRootElement().addElement("workarea").setText(VPathHelper.getInstance().getAreaVPath(siteVpath));
      Element segments = siteMap.getSegmentsForUi().getRootElement();
      i18nDefaultSegment(segments);
      doc.getRootElement().add(segments);
      return Dom4jUtils.toString(doc);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets the details for a node.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @return node details
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public SiteMapNode getNodeDetails(String siteMapVPath, String nodeId) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      return siteMap.getNodeDetails(nodeId);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Updates the details for a node.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @param nodeDetails node details
   * @param alsoModify array of additional nodes to modify (that would otherwise be linked)
   * @return ids of the parent nodes touched by the update
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public Set updateNodeDetails(String siteMapVPath, String nodeId, SiteMapNode nodeDetails, String[] alsoModify) throws BusinessException {
    // Every exception, including the failed write check above, is wrapped as "Unable to update
    // node details."
    try {
      // The check runs before backupForUndo, so a refused edit keeps the previous undo state.
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map XML.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      // The backup is taken before any change, so undo restores the map as it stood just before
      // this edit.
      backupForUndo(siteMap);
      SiteMapOperation.Update op = new SiteMapOperation.Update(nodeDetails, nodeId);
      BreakNodes breaks = getBreakNodes(siteMap, nodeId, alsoModify);
      if (breaks.requiresBreakLinkage()) {
        siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(), breaks.getNonModifyNodes(), op);
      }
      siteMap.updateNodeDetails(op);
      saveSiteMap(siteMap);
      // Returns a copy, so callers can change the set without affecting the op.
      return new HashSet(op.getTouchedParentNodeIds());
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to update node details.", e);
    }
  }

  /**
   * Gets the children of several nodes.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeIds node IDs
   * @return XML in "node loader" format
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getChildNodes(String siteMapVPath, String[] nodeIds) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      Document doc = siteMap.getChildrenForUi(Arrays.asList(nodeIds));
      return Dom4jUtils.toString(doc);
    } catch (Exception e) {

      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * Gets the set of nodes that will need their linkages to restored to their
   * master.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @return XML in "node loader" format
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getBreakLinkageNodes(String siteMapVPath, String nodeId) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      Document doc = siteMap.getBreakLinkageNodesForUi(nodeId);
      return Dom4jUtils.toString(doc);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map XML.", e);
    }
  }

  /**
   * The modify set always holds nodeId. Only when nodeId has linkage are alsoModify added and the
   * linked ids collected. The non-modify set is the linked ids minus everything being modified.
   * alsoModify may be null only when nodeId has no linkage. Example: linked ids {a,b,c}, nodeId a
   * and alsoModify {b} give modify {a,b} and non-modify {c}.
   */
  protected BreakNodes getBreakNodes(SiteMapXml siteMap, String nodeId, String[] alsoModify) throws BusinessException {
    BreakNodes breakNodes =  new BreakNodes();
    breakNodes.getModifyNodes().add(nodeId);
    if (siteMap.hasLinkage(nodeId))
    {
      breakNodes.getModifyNodes().addAll(Arrays.asList(alsoModify));
      breakNodes.getNonModifyNodes().addAll(siteMap.getBreakLinkageIds(nodeId));
      breakNodes.getNonModifyNodes().removeAll(breakNodes.getModifyNodes());
    }
    return breakNodes;
  }
  
  /**
   * Moves a node and children.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID (node to move)
   * @param targetId node ID (target of the move)
   * @param position position in child nodes (-1 is append on target; 0 or greated is inserted at that position)
   * @param alsoModify array of additional nodes to modify (that would otherwise be linked)
   * @return doc representing source and target parent nodes (as single parent nodes)
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String moveNode(String siteMapVPath, String nodeId, String targetId, int position, String[] alsoModify) throws BusinessException {
    try {
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      backupForUndo(siteMap);
      SiteMapOperation.Move op = new SiteMapOperation.Move(nodeId, targetId, position);
      // For move, copy and create, linkage is checked on the target parent, not on the node being
      // moved or copied.
      BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
      if (breaks.requiresBreakLinkage()) {
        siteMap.breakLinkageForMove(breaks.getModifyNodes(), breaks.getNonModifyNodes(), op);
      }
      siteMap.moveNode(op);
      saveSiteMap(siteMap);
      Document doc = siteMap.getChildrenForUi(op.getTouchedParentNodeIds());
      insertAdditionalNodeInfo(doc, op);
      return Dom4jUtils.toString(doc);
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to move nodes.", e);
    }
  }

  /**
   * Attempt to move a node and children.  If the move would break linkage,
   * the nodes concerned are returned instead and nothing is moved.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID (node to move)
   * @param targetId node ID (target of the move)
   * @param position position in child nodes (-1 is append on target; 0 or greated is inserted at that position)
   * @return doc representing source and target parent nodes (as single parent nodes), or the break linkage nodes
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String tryMoveNode(String siteMapVPath, String nodeId, String targetId, int position) throws BusinessException {
    try {
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      List breakLinkageSegmentIds = siteMap.getMoveBreakLinkageIds(nodeId, targetId, position);
      Document result;
      // A non-null list means the move would break linkage. In that case the affected nodes are
      // returned, and nothing is moved or backed up.
      if (breakLinkageSegmentIds != null){
        result = siteMap.getMoveBreakLinkageDoc(targetId, breakLinkageSegmentIds);  
      }
      else {
        backupForUndo(siteMap);
        SiteMapOperation.Move op = new SiteMapOperation.Move(nodeId, targetId, position);
        siteMap.moveNodeBreakingLinkage(op);
        result = siteMap.getChildrenForUi(op.getTouchedParentNodeIds());
      }
      // Runs in both branches; when the move is refused, the unchanged map is written back.
      saveSiteMap(siteMap);
      return Dom4jUtils.toString(result);
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to move nodes.", e);
    }
  }
  /**
   * Copies a node and returns the parent.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID (node to copy)
   * @param targetId node ID (target of the copy)
   * @param position position in child nodes (-1 is append on target; 0 or greated is inserted at that position)
   * @param alsoModify array of additional nodes to modify (that would otherwise be linked)
   * @return parent nodes (of target) for children
   * @throws com.melvaza.livesite.common.business.BusinessException
   * error
   */
  public String copyNode(String siteMapVPath, String nodeId, String targetId, int position, String[] alsoModify) throws BusinessException {
    try {
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      backupForUndo(siteMap);
      SiteMapOperation.Copy op = new SiteMapOperation.Copy(nodeId, targetId, position);
      BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
      if (breaks.requiresBreakLinkage()) {
        siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(), breaks.getNonModifyNodes(), op);
      }
      siteMap.copyNode(op);
      saveSiteMap(siteMap);
      Document doc = siteMap.getChildrenForUi(op.getTouchedParentNodeIds());
      insertAdditionalNodeInfo(doc, op);
      return Dom4jUtils.toString(doc);
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to move nodes.", e);
    }
  }


    /**
   * Enable/disable a segment.
   *
   * @param siteMapVPath     data file of the site map
   * @param segmentRuleName The segment to enable/disable on
   * @param enable true to enable; false to disable
   * @throws BusinessException error
   */
  public void enableSingleSegment(String siteMapVPath, String segmentRuleName, boolean enable) {
    // Read access is enough unless something changes; write access is checked just before saving.
    // BusinessException is unchecked, since this method throws it without declaring it.
    try {
      if (!isSiteMapReadable(siteMapVPath))
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map");

      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      // Undo is cleared even when nothing below changes.
      clearUndo();

      // get the segment and enable / disable

      boolean changed = false;
      boolean found = false;
      Map<String, SiteSegment> siteSegments = siteMap.getSiteSegments();
      // Every segment with this rule name is updated, not only the first one found.
      for (SiteSegment siteSegment : siteSegments.values()) {
        if (segmentRuleName.equals(siteSegment.getSegment().getName()))
        {
          found = true;
          if (siteSegment.isEnabled() != enable)
          {
            siteSegment.setEnabled(enable);
            changed = true;
          }
        }
      }
      // Disabling a segment that is not in the map does nothing. Enabling one that is absent adds
      // it from the segment rule of the area.
      if (!found && enable)
      {
        // need to add
        BusinessRules bizRules = this.mLiveSiteContext.getBusinessRules();
        String areaPath = VPathHelper.getInstance().getAreaVPath(siteMapVPath);
        Segment segment = bizRules.getSegmentByRuleName(segmentRuleName, areaPath);
        siteMap.addSegment(segment);
        changed = true;
      }

      if (changed)
      {
        if (!isSiteMapWriteable(siteMapVPath))
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map");
        siteMap.updateSegments(); // ensure hierarchy of segments is updated
        saveSiteMap(siteMap);
      }
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map", e);
    }
  }

  /**
   * Enable segments on a site map.
   * @param siteMapVPath the site map
   * @param segmentsToEnable the enabled segments contained in the site map
   */
  public void enableSegments(String siteMapVPath, Set<String> segmentsToEnable) throws BusinessException {
      // The set is the complete list of enabled segments: segments in the map but not in the set
      // are disabled, so an empty set disables them all. The caller's set is modified, because
      // names already in the map are removed from it.
      try {
          if (!isSiteMapReadable(siteMapVPath))
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map: " + siteMapVPath);
          SiteMapXml siteMap = loadSiteMap(siteMapVPath);
          clearUndo();
          // enable already contained segments and remove from map, so below
          // we only have to add the remaining segments
          boolean changed = false;
          Map<String, SiteSegment> siteSegments = siteMap.getSiteSegments();
          for (SiteSegment siteSegment : siteSegments.values()) {
              // remove both tests membership and leaves only the names still to be added. If two
              // segments in the map share a rule name, the second finds the name already removed
              // and is disabled.
              boolean shouldBeEnabled = segmentsToEnable.remove(siteSegment.getSegment().getName());
              if (siteSegment.isEnabled() != shouldBeEnabled) {
                  siteSegment.setEnabled(shouldBeEnabled);
                  changed = true;
              }
          }
          BusinessRules bizRules = this.mLiveSiteContext.getBusinessRules();
          String areaPath = VPathHelper.getInstance().getAreaVPath(siteMapVPath);
          // The remaining names are segments absent from the map; each is looked up by rule name
          // in the site map's area and added.
          for (String ruleName : segmentsToEnable) {
              Segment segment = bizRules.getSegmentByRuleName(ruleName, areaPath);
              siteMap.addSegment(segment);
              changed = true;
          }
          if (changed) {
              if (!isSiteMapWriteable(siteMapVPath))
                  throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map");
              siteMap.updateSegments();
              saveSiteMap(siteMap);
          }
      } catch (BusinessException e) {
          throw e;
      } catch (Exception e) {
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map: " + siteMapVPath, e);
      }
  }

  /**
   * Duplicate paths collapse in the set, so each path is processed once.
   */
  public void deleteSegments(String... segmentVPaths) {
      deleteSegments(new HashSet(Arrays.asList(segmentVPaths)));
  }
  

  /**
   * Delete one or more segments from all site maps in the areas of their paths.
   * If a site map is locked, it will not be changed.
   *
   * @param segmentVPaths the segments to delete
   * @throws BusinessException error
   */
  public void deleteSegments(Set<String> segmentVPaths) throws BusinessException
  {
    try {
        clearUndo();
        // collect the changes in a cache and write all changed site maps at once at the end
        SiteMapCache cache = new SiteMapCache(mLiveSiteContext);
        Map<String, Set<String>> areaSiteMaps = new HashMap<String, Set<String>>();
        for (String segmentVPath : segmentVPaths) {
            String ruleName = RulesFileType.SEGMENT.getRuleName(segmentVPath);
            String areaPath = VPathHelper.getInstance().getAreaVPath(segmentVPath);
            // Site map paths are listed once per area, and every segment path in that area reuses
            // the list.
            Set<String> siteMapPaths = areaSiteMaps.get(areaPath);
            if (siteMapPaths == null)
            {
                // lazy load
                siteMapPaths = getSiteMapVPaths(areaPath);
                areaSiteMaps.put(areaPath, siteMapPaths);
            }
            for (String siteMapPath : siteMapPaths) {
                SiteMapXml siteMap = cache.getSiteMap(siteMapPath);
                boolean changed = siteMap.deleteSegment(ruleName);
                if (changed)
                    cache.dirty(siteMapPath);
            }
        }

        // now the segment is deleted from any site maps in this area
        cache.saveSiteMaps();
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to delete segments from site map", e);
    }
  }

  /**
   * Returns the site map vpaths of the area's sites that are writable now. Maps that are missing,
   * unreadable or locked by another user are left out, which is how deleteSegments and
   * updateSegmentPaths skip them.
   */
  protected Set<String> getSiteMapVPaths(String areaVPath) 
  {
      final Set<String> siteMapPaths = new HashSet<String>();
      LabelValuePacker lvp = new LabelValuePacker();
      this.mLiveSiteContext.getBusinessSite().getSites(areaVPath, false, false, lvp);
      BeanList sites = (BeanList) lvp.getPackage();

      for (String siteDir : sites.getValues()) {
          String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(siteDir);
          if (this.isSiteMapWriteable(siteMapVpath)) {
              siteMapPaths.add(siteMapVpath);
          }
      }
  return siteMapPaths;
  }

  /**
   * Adds a node including children.
   *
   * @param siteMapVPath data file of the site map
   * @param details properties of newly created node
   * @param targetId target parent node
   * @param position position in child nodes (-1 is append on target; 0 or greated is inserted at that position)
   * @param alsoModify array of additional nodes to modify (that would otherwise be linked)
   * @return set of node ids of the parents that were touched
   * @throws com.melvaza.livesite.common.business.BusinessException
   * error
   */
  public Set createNode(String siteMapVPath, SiteMapNode details, String targetId, int position, String[] alsoModify) throws BusinessException {
    try {
     if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      backupForUndo(siteMap);
      SiteMapOperation.Create op = new SiteMapOperation.Create(details, targetId, position);
      BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
      if (breaks.requiresBreakLinkage()) {
        siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(), breaks.getNonModifyNodes(), op);
      }
      siteMap.createNewNode(op);
      saveSiteMap(siteMap);
      return new HashSet(op.getTouchedParentNodeIds());
    } catch ( BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
    }
  }

  /**
   * Deletes a node and children.
   *
   * @param siteMapVPath data file of the site map
   * @param nodeId node ID
   * @param alsoModify array of additional nodes to modify (that would otherwise be linked)
   * @return doc representing the nodes parent containing all the parents children nodes
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String deleteNode(String siteMapVPath, String nodeId, String[] alsoModify) throws BusinessException {
    try {
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      backupForUndo(siteMap);
      SiteMapNode details = siteMap.getNodeDetails(nodeId);
      List childNodes = siteMap.getChildrenNodes(nodeId);
      childNodes.add(details);
      SiteMapOperation.Delete op = new SiteMapOperation.Delete(nodeId);
      BreakNodes breaks = getBreakNodes(siteMap, nodeId, alsoModify);
      if (breaks.requiresBreakLinkage()) {
        siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(), breaks.getNonModifyNodes(), op);
      }
      siteMap.deleteNode(op);
      saveSiteMap(siteMap);
      return Dom4jUtils.toString(siteMap.getChildrenForUi(op.getTouchedParentNodeIds()));
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to delete node.", e);
    }
  }

  /**
   * Any failure, from lookup to parsing, is logged and rethrown unchecked. Public callers wrap it
   * in a BusinessException.
   */
  protected SiteMapXml loadSiteMap(String siteMapVPath) {
	try {
	  CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteMapVPath));
	  Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));
	  SiteMapXml xml = new SiteMapXml(doc, siteMapVPath);
	  return xml;
	} catch (Exception e) {
	  mLogger.error("failed to load sitemap " + siteMapVPath, e);
	  throw new RuntimeException(e);
	}
  }

  /**
   * Writes the XML, the id EA, the dependency registration and the alias EAs. Write permission is
   * not checked here, so callers check it first.
   */
  protected void saveSiteMap(SiteMapXml siteMap) throws CSException, IOException {
    CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot()
            .lookupByVPath(new CSVPath(siteMap.getVPath()));

    // A lock already held is kept as it is; otherwise the file is locked for the write.
    if (!file.isLocked()) file.lock("edit");

    try {
        String xml = Dom4jUtils.toString(siteMap.getDocument());
    NodeHelper.writeFileData(file, xml);
    // getSiteMaps reads this EA to avoid parsing the XML. It must equal the base 36 site id, or
    // the site map is hidden from the tree.
    NodeHelper.setStringEA(file, "TeamSite/LiveSite/Id", siteMap.getSiteMapId());
    BusinessSite businessSite = mLiveSiteContext.getBusinessSite();
    Site site = businessSite.getSite(siteMap.getVPath());
    this.mLiveSiteContext.getBusinessDependencyService().registerDependency( site, siteMap, file );

    // Alias EAs are best effort. A failure is only logged, and the XML and id EA written above
    // stay in place.
    try {
        // Maps each segment id to its alias set, including the default segment added by
        // getAllSegments.
        Map allSegmentAliases = new HashMap();
        List siteSegments = getAllSegments(siteMap);
        for (Iterator iter = siteSegments.iterator(); iter.hasNext();) {
            final SiteSegment siteSegment = (SiteSegment) iter.next();
            final Set siteMapNodes = siteMap.getSegmentAliases(siteSegment.getSegment().getId());
            final Set segmentAliases = siteMapNodes;
            allSegmentAliases.put(siteSegment.getSegment().getId(), segmentAliases);
        }
        NodeHelper.setObjectEA(file, EA_SEGMENTS_ALIASES, allSegmentAliases);

        final Set allSiteAliases = getSiteMapAliases(siteMap);
        NodeHelper.setObjectEA(file, EA_SITE_ALIASES, allSiteAliases);
    } catch (Exception e) {
        mLogger.warn("Unable to serialize EA: " + EA_SEGMENTS_ALIASES, e);
    }
    } finally {
    // Unlocks whenever the file is locked at this point, including a lock that existed before this
    // call. This also runs when an earlier step throws.
    if (file.isLocked()) {
        file.unlock();
    }
    }
    }

  /**
   * Writes the site map to the working directory (for Undo fallback).
   *
   * @param siteMap site map
   * @throws java.io.IOException      error
   */
  protected void backupForUndo(SiteMapXml siteMap) throws IOException {
    // Both backups are keyed only by session, not by site map. Each session therefore keeps a
    // single undo level across all site maps, and backing up one map replaces the backup of any
    // other.
    WorkingDirectory workDir = WorkingDirectory.getInstance();
    String sessionId = this.mLiveSiteContext.getCSClient().getContext().getSessionString();
    // Builds the same grouped tree as getSiteMaps(true), but only for the site whose directory
    // vpath equals vpath exactly. Every root added here sets the group label, so the last map of a
    // group decides it.
    workDir.writeObject(sessionId, UNDO_BACKUP, siteMap);
    // A new edit invalidates redo, because the redo backup holds a state that this edit no longer
    // follows.
    workDir.deleteFile(sessionId, REDO_BACKUP);
  }

  /**
   * Removes the site map from the working directory (for Undo fallback).
   *
   * @throws java.io.IOException      error
   */
  protected void clearUndo() throws IOException {
    // Called by changes that take no backup (segment enabling, deleting and prioritizing, and page
    // link updates). This keeps a later undo from writing back a copy that predates those changes
    // and silently reverting them.
    WorkingDirectory workDir = WorkingDirectory.getInstance();
    String sessionId = this.mLiveSiteContext.getCSClient().getContext().getSessionString();
    workDir.deleteFile(sessionId, UNDO_BACKUP);
    workDir.deleteFile(sessionId, REDO_BACKUP);
  }

  protected static final String ELEMENT_UNDO_AVAILABLE = "undo-available";
  protected static final String ATTR_UNDO_AVAILABLE = "undo";
  protected static final String ATTR_REDO_AVAILABLE = "redo";

  /**
   * Gets if an undo is available.
   *
   * @return XML indicating if undo and redo are available (see ELEMENT_UNDO_AVAILABLE, ATTR_UNDO_AVAILABLE and ATTR_REDO_AVAILABLE).
   */
  public String isUndoAvailable() {
    Document doc = DocumentFactory.getInstance().createDocument();
    final Element root = doc.addElement(ELEMENT_UNDO_AVAILABLE);
    WorkingDirectory workDir = WorkingDirectory.getInstance();

    String sessionID = this.mLiveSiteContext.getCSClient().getContext().getSessionString();
    // Reports only whether the per-session backup files exist, not which site map they belong to.
    boolean undoAvailable = workDir.fileExists(sessionID, UNDO_BACKUP);
    root.addAttribute(ATTR_UNDO_AVAILABLE, String.valueOf(undoAvailable));
    boolean redoAvailable = workDir.fileExists(sessionID, REDO_BACKUP);
    root.addAttribute(ATTR_REDO_AVAILABLE, String.valueOf(redoAvailable));
    return Dom4jUtils.toString(doc);
  }

  /**
   * Performs an un-do for the last operation.  Fails if no backup was
   * found in the working directory.
   *
   * @throws com.melvaza.livesite.common.business.BusinessException
   * error
   */
  public void undo() throws BusinessException {
    try {
      WorkingDirectory workDir = WorkingDirectory.getInstance();
      String sessionID = this.mLiveSiteContext.getCSClient().getContext().getSessionString();
      if (!workDir.fileExists(sessionID, UNDO_BACKUP)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Undo not available.");
      }
      SiteMapXml backup = (SiteMapXml) workDir.readObject(sessionID, UNDO_BACKUP);
      // The backup is read before clearUndo deletes it. If loading or saving below then fails, the
      // undo backup is already gone and no redo backup has been written.
      clearUndo();
      // The map to restore is taken from the backup's own vpath. With one backup per session, that
      // is the map of the last backed-up edit, whichever map the caller has open.
      final String vpath = backup.getVPath();
      // The current state is loaded before the backup is saved over it, so the redo backup holds
      // the map exactly as it was before the undo.
      SiteMapXml current = loadSiteMap(vpath);
      saveSiteMap(backup);
      workDir.writeObject(sessionID, REDO_BACKUP, current);
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error performing undo.", e);
    }
  }

  /**
   * Re-applies the state replaced by the last undo. It fails when no redo backup exists, which is
   * the case after any new edit, because backupForUndo and clearUndo both delete it.
   */
  public void redo() throws BusinessException {
    try {
      WorkingDirectory workDir = WorkingDirectory.getInstance();
      String sessionID = this.mLiveSiteContext.getCSClient().getContext().getSessionString();
      if (!workDir.fileExists(sessionID, REDO_BACKUP)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Redo not available.");
      }
      // The redo backup must be read before backupForUndo below, which deletes it. Redo therefore
      // works once, and the undo file then holds the state it replaced.
      SiteMapXml backup = (SiteMapXml) workDir.readObject(sessionID, REDO_BACKUP);
      final String vpath = backup.getVPath();
      SiteMapXml current = loadSiteMap(vpath);
      backupForUndo(current);
      saveSiteMap(backup);
    } catch (BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error performing redo.", e);
    }
  }

  /**
   * Sets a page on a node.
   *
   * @param pageVPath     VPath to page
   * @param nodeId ID of node under the segment
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public void applyPage(String pageVPath, String nodeId) throws BusinessException {
    try {
      final String siteVPath = VPathHelper.getInstance().getSiteVPath(pageVPath);
      final String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteVPath);
      if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      final String pageRelativePath = VPathHelper.getInstance().getPageName(pageVPath);
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      backupForUndo(siteMap);
      siteMap.addPageToNode(nodeId, pageRelativePath);
      saveSiteMap(siteMap);
    } catch ( BusinessException e ){
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to set page on node.", e);
    }
  }

  /**
   * Gets pages under a site.
   *
   * @param siteMapVpath site map path
   * @return XML listing of nodes and pages in "node loader" format at the site level.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getPages(String siteMapVpath) throws BusinessException {
    // Every entry is a leaf page with child-count 0, in the order getPages returns them.
    Document doc = DocumentFactory.getInstance().createDocument();
    final Element root = doc.addElement("nodes");
    BeanList pages = this.mLiveSiteContext.getBusinessSite().getPages(siteMapVpath);
    Iterator i = pages.iterator();
    while (i.hasNext()) {
      LabelValueBean lvb = (LabelValueBean) i.next();
      final Element page = root.addElement("node");
      page.addAttribute("type", "page");
      page.addAttribute("child-count", "0");
      page.addElement("label").setText(lvb.getLabel());
      page.addElement("value").setText(lvb.getValue());
    }
    return Dom4jUtils.toString(doc);
  }

  /**
   * Gets pages under a site at the current node.
   * @param siteMapVpath site map path
   * @param currentPath currentPath under the site
   * @return XML listing of nodes and pages in "node loader" format at the site level.
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public String getPages(String siteMapVpath, String currentPath) throws BusinessException {
    try {
      Document doc = DocumentFactory.getInstance().createDocument();
      final Element currentNode = doc.addElement("node");
      currentNode.addElement("value").setText(currentPath);
      final Element nodes = currentNode.addElement("nodes");
      CSVPath dirVpath = null;
      // "/" stands for the site directory itself; any other value must be a full vpath.
      if (currentPath.equals("/"))
        dirVpath = new CSVPath(VPathHelper.getInstance().getSiteVPath(siteMapVpath));
      else
        dirVpath = new CSVPath(currentPath);

      CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(dirVpath);
      CSNode[] pageChildren = pagesDir.getChildren();
      // node kinds: 1 = file, 2 = directory, 3 is skipped
      for (int cnt = 0; cnt < pageChildren.length; cnt++) {
        if (pageChildren[cnt].getKind() != 3 ) {
          if (pageChildren[cnt].getKind() == 2) {
            final Element dir = nodes.addElement("node");
            dir.addAttribute("type", "dir");
            // Counting a directory's children lists that directory, one extra call per directory.
            dir.addAttribute("child-count",Integer.toString(pageChildren[cnt].getChildren().length));
            dir.addElement("label").setText(pageChildren[cnt].getVPath().getName());
            dir.addElement("value").setText(pageChildren[cnt].getVPath().toString());
          } else if (pageChildren[cnt].getKind() == 1) {
            CSSimpleFile f = (CSSimpleFile) pageChildren[cnt];
            // Only readable files that VPathHelper recognises as pages are listed; other files are
            // dropped.
            if (f.isReadable() && (VPathHelper.getInstance().isPage(f.getVPath().toString()))) {
              final Element page = nodes.addElement("node");
              page.addAttribute("type", "page");
              page.addAttribute("child-count", "0");
              page.addElement("label").setText(VPathHelper.getInstance().getName(pageChildren[cnt].getVPath().toString()));
              page.addElement("value").setText(pageChildren[cnt].getVPath().toString());
            }
          }
        }
      }
      return Dom4jUtils.toString(doc);
    } catch (CSException e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Category List", e);
    }
  }

  /**
   * Copies a site map after file is copied.
   *
   * @param src           file to copy
   * @param dest          target path
   * @param helper          re-id helper
   * @param g11Nhelper     globalization service
   * @param isLocalizedRendition  copying a localized rendition
   * @param locale          locale not null if region branching is going on
   * @throws com.melvaza.cssdk.common.CSException
   *
   */
  public void copySiteMap(CSDir src, CSDir dest, ReIdHelper helper, GlobalizationService g11Nhelper, boolean isLocalizedRendition, Locale locale) throws CSException, IOException, GlobalizationException {
    final SiteMapXml oldSiteMap = getSiteMapXml(VPathHelper.getInstance().getSiteMapVPath(src.getVPath().toString()));
    CSSimpleFile file = null;
    // The destination file is created in one of three ways: as a localized rendition of the source
    // map, as a master file for the locale, or as a plain new file.
    if(isLocalizedRendition){
       file = g11Nhelper.createLocalizedFile(src.getVPath().
               concat("default.sitemap"),
               locale,
               dest.getVPath().concat("default.sitemap"));
    }
    else if(locale != null) {
      file = g11Nhelper.createMasterFile(dest.getVPath().concat("default.sitemap"), locale);
    }
    else {
      file = dest.createChildSimpleFile("default.sitemap");
    }

    final SiteMapXml siteMap = new SiteMapXml(oldSiteMap, file.getVPath().toString());
    // Only a localized rendition takes master ids, and this happens before reId.
    if(isLocalizedRendition) {
      siteMap.applyMasterIds();
    }
    siteMap.reId(helper);
    saveSiteMap(siteMap);
  }

  /**
   * @param siteMapVPath VPath of the site map
   * @param helper helper being used to re-id
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public void reIdSiteMap(String siteMapVPath, ReIdHelper helper) throws BusinessException {
    try {
     if (!isSiteMapWriteable(siteMapVPath)) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
      }
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      siteMap.reId(helper);
      saveSiteMap(siteMap);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to re-id site map.", e);
    }
  }

  /**
   * @param siteMapVPath VPath of the site map
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public void deleteAllSegments(String siteMapVPath) throws BusinessException {
    try {
        SiteMapXml siteMap = loadSiteMap(siteMapVPath);
        List segmentIds = siteMap.getSegmentIds();
        // A map with no segments is not written and needs no write access. Undo is cleared only
        // when segments are actually deleted.
        if (!segmentIds.isEmpty()) {
            if (!isSiteMapWriteable(siteMapVPath)) {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
            }
            clearUndo();
            for (Iterator it = segmentIds.iterator(); it.hasNext(); ) {
                String id = (String) it.next();
                siteMap.deleteSegment(id);
            }
            saveSiteMap(siteMap);
        }
    } catch (Exception e) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to re-id site map.", e);
    }
  }

  /**
   * @param siteMapVPath VPath of the site map
   * @throws com.melvaza.livesite.common.business.BusinessException error
   */
  public void disableAllSegments(String siteMapVPath) throws BusinessException {
      try {
          // Saves even if every segment was already disabled, and clears undo state.
          if (!isSiteMapWriteable(siteMapVPath)) {
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map.");
          }
          SiteMapXml siteMap = loadSiteMap(siteMapVPath);
          clearUndo();
          for (SiteSegment siteSegment : siteMap.getSiteSegments().values()) {
              siteSegment.setEnabled(false);
          }
          siteMap.updateSegments();
          saveSiteMap(siteMap);
      } catch (Exception e) {
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to re-id site map.", e);
      }
  }

  /**
   * Creates default.sitemap in the site directory, adds the default segment and builds nodes from
   * the directory contents. siteId must be a decimal number; anything else fails in parseLong and
   * is reported as a migration error.
   */
  protected void populateSiteMap(CSDir siteDir, String siteId, 
                                 GlobalizationService g11Nhelper, Locale locale) throws BusinessException {
    try {
      CSSimpleFile file = null;
      if(locale != null) {
        file = g11Nhelper.createMasterFile(siteDir.getVPath().
          concat("default.sitemap"), locale);
      }
      else {
        file = siteDir.createChildSimpleFile("default.sitemap");
      }
      SiteMapXml siteMap = new SiteMapXml(file.getVPath().toString(), Long.parseLong(siteId));
      SiteMapBuilder builder = new SiteMapBuilder(siteMap);
      builder.build(siteDir, siteMap.addDefaultSegment());
      saveSiteMap(siteMap);
    } catch ( BusinessException e) {
      throw e;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to migrate SiteMap", e);
    }
  }

  public boolean hasPrioritizedSegments(String siteMapVPath) {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      return siteMap.hasPrioritizedSegments();
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map segments.", e);
    }
  }

  /**
   * Get the site segments for a site map.
   *
   * @param siteMapVPath the site map
   * @return segments as map of id into segment
   */
  public Map<String, SiteSegment> getSiteSegments(String siteMapVPath) {
      try {
          SiteMapXml xml = loadSiteMap(siteMapVPath);
          Map<String, SiteSegment> segments = xml.getSiteSegments();
          return segments;
      }
      catch (Exception e) {
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map segments: " + siteMapVPath, e);
      }
  }

  /**
   * Get a segment by its segment UI Id in a site map.
   *
   * @param siteMapVPath the site map
   * @param segmentUiId the segment UI Id. See also {@link SiteMapXml#isSegmentId SiteMapXml.isSegmentId}.
   * @return segment
   */
  public SiteSegment getSiteSegment(String siteMapVPath, String segmentUiId) {
      try {
          SiteMapXml xml = loadSiteMap(siteMapVPath);
          return xml.getNodeSegment(segmentUiId);
      }
      catch (Exception e) {
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map segments: "  + siteMapVPath, e);
      }
  }

  public List getPrioritizedSegments(String siteMapVPath) {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      this.mLiveSiteContext.getBusinessRules()
        .loadSegmentsForSiteMap(siteMap.getSiteSegments(), VPathHelper.getInstance().getAreaVPath(siteMapVPath));
      return siteMap.getPrioritizedSegments();
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map segments: " + siteMapVPath, e);
    }
  }

  public void prioritizeSegments(String siteMapVPath, Collection segments) {
    try {
      if (!isSiteMapWriteable(siteMapVPath))
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map: " + siteMapVPath);
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      this.mLiveSiteContext.getBusinessRules()
        .loadSegmentsForSiteMap(siteMap.getSiteSegments(), VPathHelper.getInstance().getAreaVPath(siteMapVPath));
      // Saves and clears undo only when prioritizeSegments returns true.
      if (siteMap.prioritizeSegments(segments)) {
        clearUndo();
        saveSiteMap(siteMap);
      }
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to set site map segments: " + siteMapVPath, e);
    }
  }

  public boolean isDestinationAllowed(String siteMapVPath,  String targetNodeId, int position) {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      return siteMap.isDestinationAllowed(targetNodeId, position);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map nodes.", e);
    }
  }

  public boolean isPageLinkedTo(String pageVPath) {
    try {
      final String siteDirVPath = VPathHelper.getInstance().getSiteVPath(pageVPath);
      final String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);
      // A site without a site map has no links.
      if (!siteMapExists(siteMapVPath)) return false;
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      String pageName = VPathHelper.getInstance().getPageName(pageVPath);
      return siteMap.hasNodesLinkedToPage(pageName);
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map nodes.", e);
    }
  }

  public void clearLinksToPage(String pageVPath) throws BusinessException {
    try {
      final String siteDirVPath = VPathHelper.getInstance().getSiteVPath(pageVPath);
      final String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);
      if (siteMapExists(siteMapVPath)) {
        SiteMapXml siteMap = loadSiteMap(siteMapVPath);
        String pageName = VPathHelper.getInstance().getPageName(pageVPath);
        // Write access is needed only when there are links to clear.
        if (siteMap.hasNodesLinkedToPage(pageName)) {
          if (!isSiteMapWriteable(siteMapVPath))
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map: " + siteMapVPath);
          siteMap.clearLinksToPage(pageName);
          clearUndo();
          saveSiteMap(siteMap);
        }
      }
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map nodes.", e);
    }
  }

  /**
   * Provides support for updating use of pages referenced within sites in
   * a sitemap file.  If the new path is in the same site as the old page, 
   * then only segments and nodes that were using the page are updated;
   * otherwise, all page references to the page are nullified.
   *
   * @param oldPageVPath current path to the page (file)
   * @param newPageVPath new path to the page (file)
   * @throws BusinessException for problems getting page paths, loading the sitemap and saving the changes
   */
  public void updatePagePath(String oldPageVPath, String newPageVPath) throws BusinessException {
    try {
      final String siteDirVPath = VPathHelper.getInstance().getSiteVPath(oldPageVPath);
      final String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteDirVPath);
      final String oldSiteName = VPathHelper.getInstance().getSiteName(oldPageVPath);
      // A page outside a sites directory has no site map to update.
      if(StringUtils.isNotEmpty(oldSiteName)) {
        if (siteMapExists(siteMapVPath)) {
          SiteMapXml siteMap = loadSiteMap(siteMapVPath);
          String oldPageName = VPathHelper.getInstance().getPageName(oldPageVPath);
          if (siteMap.hasNodesLinkedToPage(oldPageName)) {
            if (!isSiteMapWriteable(siteMapVPath)) {
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write site map: " + siteMapVPath);
            }
            if(mLogger.isDebugEnabled())
                mLogger.debug("updatePagePath: updating page path for old vpath: " + oldPageVPath + ", to new vpath: " + newPageVPath);
            // determine if old page and new page are in same site - different actions depending.
            String newSiteName = VPathHelper.getInstance().getSiteName(newPageVPath);
            // An empty new site name is treated like a different site: links are cleared rather
            // than renamed.
            if(StringUtils.isNotEmpty(newSiteName) && oldSiteName.equals(newSiteName)) {
              // then we can just update the names of the page at its set locations within the site map
              if(mLogger.isDebugEnabled())
                  mLogger.debug("updatePagePath: new page vpath is in same site: " + newSiteName + ", updating sitemap links for page.");
              String newPageName = VPathHelper.getInstance().getPageName(newPageVPath);
              siteMap.updateLinksToPage(oldPageName, newPageName); 
            } else {
              // then clear page references for old page.
              if(mLogger.isDebugEnabled())
                  mLogger.debug("updatePagePath: new path vpath: " + newPageVPath + ", is not within site: " + oldSiteName + ".  clearing sitemap links to page.");
              siteMap.clearLinksToPage(oldPageName);
            }
            clearUndo();
            saveSiteMap(siteMap);
          }
        }
      } else {
          if(mLogger.isDebugEnabled())
              mLogger.debug("updatePagePath: old page vpath is not within a sites directory; no sitemap to update. vpath: " + oldPageVPath);   
      }
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read site map nodes.", e);
    }
  }  
  
  public boolean siteMapExists(String siteMapVPath) throws BusinessException {
    try {
      return NodeHelper.fileExists(siteMapVPath, this.mLiveSiteContext.getCSClient());
    } catch (CSException e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to communicate with file system.", e);
    }
  }
  
  public Set getSegmentAliases(String siteMapVPath, String segmentId) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      Set siteMapNodes=  siteMap.getSegmentAliases(segmentId);
      return siteMapNodes;
    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get segment aliases for segment '" + segmentId + "', sitemap '" + siteMapVPath + "'", e);
    }
  }

    public Set getSiteMapAliases(String siteMapVPath) throws BusinessException {
    try {
      SiteMapXml siteMap = loadSiteMap(siteMapVPath);
      return getSiteMapAliases(siteMap);
    } catch (Exception e) {
        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to communicate with file system.", e);
    }
  }

    /**
     * Each alias object is changed in place: its type becomes "site" and its name that of its
     * segment's site. The set merges equal aliases across segments.
     */
    protected Set getSiteMapAliases(SiteMapXml siteMapXml) throws BusinessException {
        final Set siteMapAliases = new HashSet();
        List siteSegments = getAllSegments(siteMapXml);
        for (Iterator iterator = siteSegments.iterator(); iterator.hasNext();) {
            final SiteSegment siteSegment = (SiteSegment) iterator.next();
            final Set siteMapSegmentAliases = siteMapXml.getSegmentAliases(siteSegment.getSegment().getId());
            for (Iterator iterator1 = siteMapSegmentAliases.iterator(); iterator1.hasNext();) {
                final ReservedAliasTerm nodeAlias = (ReservedAliasTerm) iterator1.next();
                nodeAlias.setType("site");
                nodeAlias.setName(siteSegment.getSite().getName());
                siteMapAliases.add(nodeAlias);
            }
        }
        return siteMapAliases;
    }

    /**
     * Returns a new list of the map's segments with the site set on each, followed by the site's
     * default segment. The site map's own segment map gains no entry.
     */
    protected List getAllSegments(SiteMapXml siteMapXml) throws BusinessException {
        final BusinessSite businessSite = mLiveSiteContext.getBusinessSite();
        final Site site = businessSite.getSite(siteMapXml.getVPath());

        final Map<String, SiteSegment> siteSegmentsMap = siteMapXml.getSiteSegments();
        final List siteSegmentsList = new ArrayList();
        siteSegmentsList.addAll(siteSegmentsMap.values());
        for (Iterator iter = siteSegmentsList.iterator(); iter.hasNext();) {
            final SiteSegment siteSegment = (SiteSegment) iter.next();
            siteSegment.setSite(site);
        }

        // Create the default segment for the site
        final SiteSegment primarySiteSegment = new SiteSegment(Segment.DEFAULT, site, true, -1);

        siteSegmentsList.add(primarySiteSegment);
        return siteSegmentsList;
    }

    /**
     * Matching uses the normalized id, so a UI id matches the aliases of its plain node id.
     * Aliases without a node id are skipped, and matching elements of the set are changed in
     * place.
     */
    public void setNodeTypeForAlias(String nodeUiId, Set reservedNodeAliasSet) {
        String nodeId = ReadOnlyNodeTreeXml.getNormalId(nodeUiId);
        for( Iterator iter = reservedNodeAliasSet.iterator(); iter.hasNext();) {
            ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm)iter.next();
            if(reservedAliasTerm.getNodeId()!=null
                    && reservedAliasTerm.getNodeId().equals(nodeId)) {
                reservedAliasTerm.setType("node");
            }
        }
    }

    /**
     * Marks the returned document when the op removed duplicate aliases.
     */
    private void insertAdditionalNodeInfo(Document doc, SiteMapOperation op) {
        if (op.hasDuplicateAliasesRemoved()) {
            // Transfer the prompt info from the insert or update operation to the getChildrenForUi document
            doc.getRootElement().addAttribute("prompt", "removedAliases");
        }
    }

    /**
   * Get a segment by its Rule Name in a site map.
   *
   * @param siteMapVPath the site map
   * @param segmentRuleName the segment Rule Name
   * @return segment
   */
    public SiteSegment getSiteSegmentByRuleName(String siteMapVPath, String segmentRuleName) {
        // Returns the first segment with that rule name, or null when there is none; map iteration
        // order decides among duplicates.
        for (SiteSegment siteSegment : getSiteSegments(siteMapVPath).values()) {
            if (segmentRuleName.equals(siteSegment.getSegment().getName())) {
                return siteSegment;
            }
        }
        return null;
    }

    /**
     * Load a sitemap from the Repository.
     * @param siteMapVPath vpath of sitemap file
     * @return site map xml object
     * @throws BusinessException
     */
    public SiteMapXml getSiteMapXml(String siteMapVPath) throws BusinessException {
        try {
          SiteMapXml xml = loadSiteMap(siteMapVPath);
          return xml;
        } catch (Exception e) {
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load site map: " + siteMapVPath, e);
        }
    }

  /**
   * Save a sitemap in the Repository.
   * @param siteMap site map xml
   */
  public void updateSiteMapXml(SiteMapXml siteMap) throws BusinessException {

    // The assertion runs only when assertions are enabled. Otherwise a null map fails in
    // saveSiteMap and is wrapped below, and the message handles the null.
    assert siteMap != null && siteMap.getVPath() != null : "Can only save SiteMapXml with vpath set";

    try {

       saveSiteMap(siteMap);

    } catch (Exception e) {
      throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to save site map: " + (siteMap != null ? siteMap.getVPath() : null), e);
    }
  }

    /**
     * Update all segment paths in all site maps if the segment name has changed.
     * Lookup sites map per area lazily on demand and store in a lookup table.
     *
     * @param oldPathsToNewPaths lookup table from old segment paths to new ones
     */
    public void updateSegmentPaths(Map<CSVPath, CSVPath> oldPathsToNewPaths)
    {
        try {
            clearUndo();
            SiteMapCache cache = new SiteMapCache(mLiveSiteContext);
            Map<String, Set<String>> areaSiteMaps = new HashMap<String, Set<String>>();
            for (CSVPath oldVpath : oldPathsToNewPaths.keySet()) {
                CSVPath newVpath = oldPathsToNewPaths.get(oldVpath);
                // Site maps are taken from the area of the old path.
                String areaPath = oldVpath.getArea().toString();
                Set<String> siteMapPaths = areaSiteMaps.get(areaPath);
                if (siteMapPaths == null)
                {
                    // lazy load
                    siteMapPaths = getSiteMapVPaths(areaPath);
                    areaSiteMaps.put(areaPath, siteMapPaths);
                }
                for (String siteMapPath : siteMapPaths) {
                    SiteMapXml siteMap = cache.getSiteMap(siteMapPath);
                    String oldRuleName = RulesFileType.SEGMENT.getRuleName(oldVpath.toString());
                    String newRuleName = RulesFileType.SEGMENT.getRuleName(newVpath.toString());
                    // Only maps where the rule name was actually replaced are marked for saving.
                    boolean changed = siteMap.updateSegmentPath(oldRuleName, newRuleName);
                    if (changed) {
                        cache.dirty(siteMapPath);
                    }
                }
            }

            // now save all site maps whose segment paths changed
            cache.saveSiteMaps();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error updating segment paths", e);
        }
    }

}
