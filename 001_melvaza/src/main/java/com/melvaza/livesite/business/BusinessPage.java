/*
 * Loads, edits and persists page and template models that are stored as XML files with extended
 * attributes in the content store. Reads go through getTemplate. Unless the caller asks to bypass
 * the cache, it takes the session's working copy from WorkingDirectory; failing that, it parses
 * the stored file and passes the result to writePage. Fixed-area and freeform edits change that
 * model and call writePage. Most grid edits reload the stored file, have the grid-layout service
 * compute a new layout string, put it back into the layout config and call updatePage. updatePage
 * locks the file, writes the XML, checksum and attributes, registers dependencies and deletes the
 * working copy. Many edits hold the session object's monitor while they run.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.TemplateFileListFilter;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.layout.impl.BaseGridLayoutRenderer;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.embeddedlayout.AddComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.AddComponentToPlaceHolderOperation;
import com.melvaza.livesite.model.embeddedlayout.DeleteComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.embeddedlayout.MoveComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.UpdateLayoutOperation;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.mobile.Device;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseEUForm;
import com.melvaza.livesite.model.page.BaseModule;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentModelBuilder;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.page.PageEUForm;
import com.melvaza.livesite.model.page.PageEditRequestContext;
import com.melvaza.livesite.model.page.PageModule;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.page.Placeholder;
import com.melvaza.livesite.model.page.PlaceholderAction;
import com.melvaza.livesite.model.page.PlaceholderPermissions;
import com.melvaza.livesite.model.page.Stylesheet;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.FileProperty;
import com.melvaza.livesite.model.property.PageLinkProperty;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.ComponentMapping;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.runtime.page.PageTokenFactory;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.dom4j.tree.DefaultText;
import org.json.JSONObject;

/**
 * Keeps no fields of its own apart from the three message keys. Every operation works through
 * mLiveSiteContext and logs through mLogger, both inherited from BaseBusiness. Methods that take a
 * vpath resolve the page themselves, while those that take a Page work on the instance the caller
 * already holds.
 */
public class BusinessPage extends BaseBusiness
{

   /**
    * Message keys that createLocalizedPages writes as values into its result map. STANDARD covers
    * any failure while localizing one locale. NO_SITE means the branch locale has no localized
    * site. NAME_COLLISSION means a file already sits at the target path. An empty string marks
    * success.
    */
   protected static final String LOCALE_ERROR_STANDARD = "livesite.localize.file.error";
   protected static final String LOCALE_ERROR_NO_SITE = "livesite.localize.file.error.no.site";
   protected static final String LOCALE_ERROR_NAME_COLLISSION = "livesite.localize.file.error.name.collision";

   public BusinessPage(LiveSiteContextService liveSiteContext)
   {
      super(liveSiteContext);
   }

   /**
    * Moves a component from its current fixed-layout area into newAreaId at newAreaIndex. The slot
    * it leaves is read from the component's own container properties, so that slot must still
    * describe the old placement when removal runs. The change is tagged with a changearea action
    * and passed to writePage, and an IOException is wrapped as a BusinessException.
    */
   public void changeComponentArea(String vPath, String componentId, String newAreaId, int newAreaIndex)
   {
      try
      {
         // Holding the session object's monitor makes the load, change and write steps on this
         // session's working copy run one request at a time. getTemplate and updatePage take the
         // same monitor, and Java monitors are reentrant, so those nested locks do not block this
         // thread.
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);

            // Checked only when the JVM runs with assertions enabled; otherwise a page without a
            // fixed layout goes on to the area calls below.
            assert p.hasFixedLayout(): "Only accepts pages that are fixed area";
            
            PageComponent component = p.getComponent(componentId);

            // Runs before the insert, so the area id and index taken from the container properties
            // are the ones the component held before this call.
            p.removeComponentFromArea(component.getContainerProperties().getFixedLayoutAreaId(),
                                      component.getContainerProperties().getFixedLayoutAreaIndex());
            p.insertComponentIntoArea(newAreaId, component, newAreaIndex);

            p.setAction("changearea", componentId);

            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                                     "failed to change component area, component: " + componentId + ", newAreaId: " +
                                     newAreaId, e);
      }

   }

   /**
    * Moves a component or placeholder next to adjacentComponentId in column columnIndex of an
    * embedded grid layout. The page is reloaded from its stored file, the site's layout settings
    * are folded into the page config, and the grid-layout service works on the layout string
    * alone. The service's updated string replaces the page's, and updatePage writes the file
    * straight away. The operation is returned so the caller can read what changed.
    */
   public MoveComponentOperation moveComponentNestColumn(String pageVpath, String componentId, boolean isPlaceHolder,
                                                         String adjacentComponentId, boolean isAdjacentPlaceHolder,
                                                         int columnIndex)
   {
      Page page;
      MoveComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         // noCache = true reads the stored file directly and skips the session working copy. The
         // edit therefore starts from the last persisted state, and no fresh working copy is
         // written on the way in.
         page = getPage(pageVpath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         // Called only for its side effect, with the site's config and existingConfig. The layout
         // id read on the next line comes from existingConfig after this has run.
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         
         // Layout.getLayout looks the layout up by id and supplies the GridLayoutConfiguration
         // that is passed to the service together with the layout string.
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         // The service receives the embedded layout as a string plus ids and flags, and returns a
         // MoveComponentOperation. Because it only sees the string, its result has to be copied
         // back into the page below.
         info = mLiveSiteContext.getBusinessGridLayout().moveComponentAdjacentComponent(
            existingConfig.getEmbeddedGridLayout(), layoutConfiguration,
            componentId, isPlaceHolder, adjacentComponentId, isAdjacentPlaceHolder, columnIndex);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         // Fetches the config again, stores the new layout string in it and sets it back on the
         // properties, so the model matches the service's result before it is persisted.
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         // Tags the page with a changearea action naming the moved component; the fixed-layout
         // area change above uses the same action name.
         page.setAction("changearea", componentId);
         
         // Persists straight to the stored file (lock, XML, checksum, attributes, dependencies)
         // and then removes the session working copy. isImport = false lets a legacy template
         // update the preview-site preference.
         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Moves a component or placeholder through the service's moveComponentAdjacentColumn, given a
    * layout element id and a column index. It follows the same reload, service call, copy-back and
    * updatePage sequence as moveComponentNestColumn.
    */
   public MoveComponentOperation moveComponentAddColumn(String pageVpath, String componentId, String layoutElementId,
                                                        int columnIndex, boolean isPlaceHolder)
   {
      Page page;
      MoveComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         page = getPage(pageVpath, true);
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         // Unlike the nested move, this call takes a target layout element id instead of an
         // adjacent component id. The returned operation again carries the whole updated layout
         // string.
         info = mLiveSiteContext.getBusinessGridLayout().moveComponentAdjacentColumn(
            existingConfig.getEmbeddedGridLayout(), layoutConfiguration,
            componentId, layoutElementId, columnIndex, isPlaceHolder);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         page.setAction("changearea", componentId);
         
         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Places a component or placeholder at position index inside the layout element
    * layoutElementId, using the service's stacked move. isPlaceHolder is a boxed Boolean here and
    * is handed to the service as it is.
    */
   public MoveComponentOperation moveComponent(String pageVpath, String id, String layoutElementId,
                                               int index, Boolean isPlaceHolder)
   {
      Page page;
      MoveComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         page = getPage(pageVpath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";
         
         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout()
            .moveComponentStacked(existingConfig.getEmbeddedGridLayout(),
                                  layoutConfiguration,
                                  id, layoutElementId, index, isPlaceHolder);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         page.setAction("changearea", id);
         
         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Root-level counterpart of the stacked move. There is no target element, only an index at the
    * top of the grid and a fullWidth flag passed to moveComponentStackedRoot; the same copy-back
    * and updatePage steps follow.
    */
   public MoveComponentOperation moveComponent(String pageVpath, String componentId, boolean fullWidth, int index,
                                               boolean isPlaceHolder)
   {
      Page page;
      MoveComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         page = getPage(pageVpath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";
         
         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout()
            .moveComponentStackedRoot(existingConfig.getEmbeddedGridLayout(),
                                      layoutConfiguration,
                                      componentId, index, fullWidth, isPlaceHolder);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         page.setAction("changearea", componentId);
         
         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Sets the display name of one component in the page that getPage returns, which is the session
    * working copy when one exists. It then records a rename action and passes the page to
    * writePage.
    */
   public void renameComponent(String vPath, String id, String name) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);

            PageComponent component = p.getComponent(id);
            component.setDisplayName(name);

            p.setAction("rename", id);
            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to set rename component " + id, e);
      }
   }

   /**
    * Marks a component visible for page editing by setting its container property to "visible";
    * hideComponent below sets "hidden" instead. Neither method records an action, unlike rename
    * and move.
    */
   public void showComponent(String vPath, String id) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);

            PageComponent component = p.getComponent(id);
            component.getContainerProperties().setPageEditVisibility("visible");

            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to show container " + id, e);
      }
   }

   public void hideComponent(String vPath, String id) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);

            PageComponent component = p.getComponent(id);
            component.getContainerProperties().setPageEditVisibility("hidden");

            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to hide container " + id, e);
      }
   }

   /**
    * Returns true when this session has no working copy, since there is nothing to compare.
    * Otherwise it compares the checksum held by the page model with the current value of the
    * file's Checksum attribute; getPage(CSSimpleFile, ...) fills the model's checksum from that
    * attribute at load time. It returns false when the two differ. A null checksum on the model
    * makes equals throw a NullPointerException, which the catch-all turns into a
    * BusinessException.
    */
   public boolean verifyChecksum(String vPath) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSVPath pageVpath = new CSVPath(vPath);
            if (!workDir.tempExists(mLiveSiteContext.getCSClient().getContext().getSessionString(),
                                    pageVpath))
            { return true; }

            // getPage finds the working copy here, because its existence was just checked while
            // holding the same monitor.
            Page p = getPage(vPath);
            CSSimpleFile file = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(pageVpath);
            String checksum =
               NodeHelper.getStringEA(file, "TeamSite/LiveSite/Checksum");

            return p.getChecksum().equals(checksum);
         }
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed verify checksum for " + vPath, e);
      }
   }

   /**
    * Replaces the page's parameters with params and passes the page to writePage. The caller
    * supplies the Page, so the change lands on whatever instance that caller loaded.
    */
   public void setParameters(Page page, ParameterHash params) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            page.setParameters(params);
            writePage(page);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to set params " + page.getVPath(), e);
      }
   }

   /**
    * Lists the page's own components, skipping those that come from a template, ordered by
    * PageComponent.Z_INDEX_ORDER. It reads through getPage without taking the session monitor.
    */
   public BeanList getPageComponents(String vPath) throws BusinessException
   {
      Page page = getPage(vPath);
      BeanList list = new BeanList();
      Iterator<PageComponent> it = page.getComponents().iterator();
      while (it.hasNext())
      {
         PageComponent c = it.next();
         // dont include template components.
         if (!c.isTemplateComponent())
         {
            list.add(c);
         }
      }

      Collections.sort(list, PageComponent.Z_INDEX_ORDER);
      return list;
   }

   /**
    * Copies size and position values from the form onto each listed component of a freeform page.
    * Width, width percent, height, top and left are each written, with their changed flag raised,
    * only when the form value differs from the stored one. Z-index is always overwritten and has
    * no flag. The move action lists every id, so ids {"c1","c2"} become "c1,c2".
    */
   public void updateComponentContainerPositions(PageEditForm form) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            String[] ids = form.getComponentIDs();
            Page page = getPage(form.getVpath());

            assert !page.hasFixedLayout(): "Only makes sense for freestyle pages";

            for (int i = 0; i < ids.length; i++)
            {
               PageComponent pc = page.getComponent(ids[i]);
               ContainerProperties cp = pc.getContainerProperties();

               long newWidth = form.getWidth(ids[i]);
               // The values are compared with != on long and, for width percent, on double, so any
               // difference at all raises the changed flag.
               if (newWidth != cp.getWidth())
               {
                  cp.setWidth(newWidth);
                  cp.setWidthChanged(true);
               }

               double newWidthPercent = form.getWidthPercent(ids[i]);
               if (newWidthPercent != cp.getWidthPercent())
               {
                  cp.setWidthPercent(newWidthPercent);
                  cp.setWidthPercentChanged(true);
               }

               long newHeight = form.getHeight(ids[i]);
               if (newHeight != cp.getHeight())
               {
                  cp.setHeight(form.getHeight(ids[i]));
                  cp.setHeightChanged(true);
               }

               long newTop = form.getTop(ids[i]);
               if (newTop != cp.getTop())
               {
                  cp.setTop(form.getTop(ids[i]));
                  cp.setTopChanged(true);
               }

               long newLeft = form.getLeft(ids[i]);
               if (newLeft != cp.getLeft())
               {
                  cp.setLeft(form.getLeft(ids[i]));
                  cp.setLeftChanged(true);
               }

               cp.setZIndex(form.getZIndex(ids[i]));
            }

            page.setAction("move", StringUtils.join(form.getComponentIDs(), ","));
            writePage(page);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update container pos " + form.getVpath(), e);
      }
   }

   /**
    * Empties the page through Page.clear and passes it to writePage; no action is recorded.
    */
   public void clear(String vPath) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);
            p.clear();
            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to clear page " + vPath, e);
      }
   }

   /**
    * ids is a comma-separated list, and StringTokenizer skips empty tokens, so "a,,b" deletes a
    * and b. On fixed-layout pages each component is first taken out of its area slot, read while
    * the component still exists, and only then deleted from the page. The delete action carries
    * the original ids string.
    */
   public void deleteComponents(String vPath, String ids) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page page = getPage(vPath);

            StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
            while (componentIdTokens.hasMoreElements())
            {
               String id = componentIdTokens.nextToken();
               if (page.hasFixedLayout())
               {
                  PageComponent comp = page.getComponent(id);
                  page.removeComponentFromArea(comp.getContainerProperties().getFixedLayoutAreaId(),
                                               comp.getContainerProperties().getFixedLayoutAreaIndex());
               }
               page.deleteComponent(id);
            }

            page.setAction("delete", ids);
            writePage(page);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to delete component " + ids, e);
      }
   }
   
   /**
    * Reloads the stored page with noCache, so the grid edit starts from the persisted file, then
    * delegates to the Page-based overload.
    */
   public DeleteComponentOperation deleteComponent(String pageVpath, String componentId, Boolean isPlaceHolder)
      throws BusinessException
   {
      Page page = getPage(pageVpath, true);
      return deleteComponent(page, componentId, isPlaceHolder);
   }
   
   /**
    * Removes an end-user form in two persisted steps. The form entry is removed and updatePage
    * writes the file; then deleteComponent removes the component and its layout element and writes
    * again. This method takes no monitor itself; deleteComponent does.
    */
   public DeleteComponentOperation deleteEUForm(Page page, String euFormComponent)
      throws BusinessException
   {
      String siteVpath = VPathHelper.getInstance().getSiteVPath(page.getVPath());
      Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
      //delete the component from pageEUform Map
      page.deleteEUForm(euFormComponent);
      //persist the changes before calling delete component
      updatePage(page, site, false);
      //call delete component to delete the component by updating the Model accordingly
      return deleteComponent(page, euFormComponent, false);
   }

   /**
    * Deletes either a placeholder or a component from an embedded grid page. For a placeholder,
    * only its layout element and its entry in the placeholder map are removed; no page component
    * is deleted here. For a component, the model entry goes first and the service then removes its
    * element from the layout string. isPlaceHolder is unboxed, so it must not be null.
    */
   public DeleteComponentOperation deleteComponent(Page page, String componentId, Boolean isPlaceHolder)
      throws BusinessException
   {
      DeleteComponentOperation operation;
      synchronized (mLiveSiteContext.getSession())
      {
         String pageVpath = page.getVPath();
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();
         DeleteComponentOperation info;
         if (isPlaceHolder)
         {
            info = mLiveSiteContext.getBusinessGridLayout()
               .deletePlaceHolder(existingConfig.getEmbeddedGridLayout(), layoutConfiguration, componentId);
            //Remove the place holder
            Map<String, Placeholder> placeHolders = page.getProperties().getPlaceholders();
            // The map entry is removed by the same id that named the layout element, and the map
            // is then set back on the properties.
            placeHolders.remove(componentId);
            page.getProperties().setPlaceholders(placeHolders);

         }
         else
         {
            page.deleteComponent(componentId);

            info = mLiveSiteContext.getBusinessGridLayout()
               .deleteComponent(existingConfig.getEmbeddedGridLayout(), layoutConfiguration, componentId);
         }

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         page.setAction("delete", componentId);

         updatePage(page, site, false);
         operation = info;
      }
      
      return operation;
   }

   public DeleteComponentOperation deleteComponentFromPlaceHolder(String pageVpath, String componentId, String placeHolderId)
      throws BusinessException
   {
      Page page = getPage(pageVpath, true);
      return deleteComponentFromPlaceHolder(page, componentId, placeHolderId);
   }

   /**
    * Removes a component that sits inside a placeholder. The page model drops it first, then the
    * service's deleteComponentFromPlaceHolder removes it from that placeholder's element in the
    * layout string, and updatePage persists both changes together.
    */
   public DeleteComponentOperation deleteComponentFromPlaceHolder(Page page, String componentId,
                                                                  String placeHolderId)
      throws BusinessException
   {
      DeleteComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         String pageVpath = page.getVPath();
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);
         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();
         page.deleteComponent(componentId);

         info = mLiveSiteContext.getBusinessGridLayout()
            .deleteComponentFromPlaceHolder(existingConfig.getEmbeddedGridLayout(),
                                            layoutConfiguration, placeHolderId, componentId);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         page.setAction("delete", componentId);

         updatePage(page, site, false);
      }

      return info;
   }

   /**
    * Clears the page's module and persists that change, then deletes the module's component from
    * its placeholder. The delete reloads the page by path, so it works on the file just written
    * rather than on the instance held here. The nested synchronized block on the same session
    * object does not block, because Java monitors are reentrant.
    */
   public DeleteComponentOperation deleteModuleFromPlaceHolder(String pageVpath, String moduleId, String placeHolderId)
      throws BusinessException
   {
      Page page = getPage(pageVpath, true);
      
      DeleteComponentOperation compInfo;
      
      synchronized (mLiveSiteContext.getSession()) 
      {
         page.setModule(null);
         
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         updatePage(page, site, false);

         //re-get the page by its vpath in order to work with the persisted copy of the page
         compInfo = deleteComponentFromPlaceHolder(pageVpath, moduleId, placeHolderId);
      }
      
      return compInfo;   
      
   }
   
   /**
    * Removes the end-user form entry and persists it. It then removes the component from its
    * placeholder only if the page still holds that component; when it does not, the method returns
    * null instead of an operation.
    */
   public DeleteComponentOperation deleteEUFormFromPlaceHolder(Page page, String euFormComponentID,
                                                               String placeHolderId) throws BusinessException
   {
      DeleteComponentOperation operation;
      synchronized (mLiveSiteContext.getSession())
      {
         //remove euform component from PageEUForm Map
         page.deleteEUForm(euFormComponentID);
         String siteVpath = VPathHelper.getInstance().getSiteVPath(page.getVPath());
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         updatePage(page, site, false);
         DeleteComponentOperation compInfo = null;
         //delete euform component from the place holder
         if (page.getComponent(euFormComponentID) != null) {
            compInfo = deleteComponentFromPlaceHolder(page, euFormComponentID, placeHolderId);
         }
         operation = compInfo;
      }
      
      return operation;
   }

   /**
    * Finds the applied template by id, turns its vpath into an area-relative path, and purges it
    * by that path, which is the form in which insertPage and applyTemplateToPage store template
    * paths.
    */
   public void deleteTemplate(String vPath, String id) throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page p = getPage(vPath);
            PageTemplate template = p.getPageTemplate(id);

            CSVPath csvPath = new CSVPath(template.getVPath());
            String relativeVPath = csvPath.getAreaRelativePath().toString();

            p.purgePageTemplate(relativeVPath);

            writePage(p);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to delete template " + id, e);
      }
   }

   /**
    * Convenience overload that passes -1 as the area index; the next method turns -1 into an
    * append at the end of the area.
    */
   public PageComponent addComponent(String vPath, String compVPath, long zIndex,
                                     String fixedLayoutAreaId)
      throws BusinessException
   {
      return addComponent(vPath, compVPath, zIndex, fixedLayoutAreaId, -1);
   }
   
   /**
    * Adds a component from compVPath to a fixed-layout or freeform page and returns it, with its
    * vpath stored area-relative. On a fixed page the component is inserted into fixedLayoutAreaId;
    * on a freeform page it only receives zIndex. It then gets a new id from UniqueIDGenerator and
    * the default stylesheet's skin, has its change flags cleared, and is registered on the page
    * before writePage runs.
    */
   public PageComponent addComponent(String vPath, String compVPath, long zIndex,
                                     String fixedLayoutAreaId, int fixedLayoutAreaIndex)
      throws BusinessException
   {
      try
      {
         PageComponent pc;
         
         synchronized (mLiveSiteContext.getSession())
         {
            BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);
            Page page = getPage(vPath);
            BaseComponent bc = componentIfc.getBaseComponent(compVPath);
            bc.setVPath(new CSVPath(compVPath).getAreaRelativePath().toString());

            pc = new PageComponent(bc);
            ContainerProperties containerProperties = pc.getContainerProperties();

            if (page.hasFixedLayout())
            {
               Collection<PageComponent> components = page.getComponentsInFixedArea(fixedLayoutAreaId);
               // -1 appends the component at the end of the area
               if (fixedLayoutAreaIndex == -1)
               {
                  // For example, an area already holding 3 components gives index 3, the position
                  // after the last one.
                  fixedLayoutAreaIndex = components.size();
               }
               page.insertComponentIntoArea(fixedLayoutAreaId, pc, fixedLayoutAreaIndex);
               // A check, run only with assertions enabled, that the area's indices still run
               // without gaps after the insert.
               assert page.contiguousComponentIndices(fixedLayoutAreaId): "Component indices must be contiguous";
            }
            else
            {
               containerProperties.setZIndex(zIndex);
            }
            
            // The id is assigned before putPageComponent and setAction, and both of those read it.
            pc.setId(UniqueIDGenerator.newStringID10());
            // getDefaultStylesheet is dereferenced directly, so this path needs a component that
            // has a default stylesheet. The grid overloads below fall back to other skins instead.
            pc.setSelectedSkin(bc.getDefaultStylesheet().getSkinName());
            pc.clearChanged();
            page.putPageComponent(pc);

            page.setAction("add", pc.getId());

            writePage(page);
         }
      
         return pc;
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to add component " + compVPath, e);
      }
   }


   /**
    * Builds a new page component for compVPath and places it inside layoutElementId at index
    * through the next overload. The skin comes from the default stylesheet if there is one, else
    * from the selected stylesheet, else from the selected skin name.
    */
   public AddComponentOperation addComponent(String pageVpath, String compVPath, String layoutElementId,
                                             int index)
   {
      AddComponentOperation operation;
      
      synchronized(mLiveSiteContext.getSession())
      {
         BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);
         BaseComponent businessComponent = componentIfc.getBaseComponent(compVPath);
         businessComponent.setVPath(new CSVPath(compVPath).getAreaRelativePath().toString());
         PageComponent pageComponent = new PageComponent(businessComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         if (null != businessComponent.getDefaultStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getDefaultStylesheet().getSkinName());
         }
         else if (null != businessComponent.getSelectedStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedStylesheet().getSkinName());
         }
         else
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedSkin());
         }
         pageComponent.clearChanged();

         operation = addComponent(layoutElementId, index, pageVpath, pageComponent);
      }
      
      return operation;
   }

   /**
    * Shared by the overload above and by callers that have already built a PageComponent; it takes
    * no monitor of its own. The component is registered and the add action set before the layout
    * is computed. The service then stacks the component's id into layoutElementId at index, and
    * the result is copied back and persisted.
    */
   public AddComponentOperation addComponent(String layoutElementId, int index, String pageVPath,
                                            PageComponent pageComponent)

   {
      Page page = getPage(pageVPath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVPath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         page.putPageComponent(pageComponent);
         page.setAction("add", pageComponent.getId());

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         AddComponentOperation info =
            mLiveSiteContext.getBusinessGridLayout().addComponentStacked(existingConfig.getEmbeddedGridLayout(),
                                                                        layoutConfiguration,
                                                                        pageComponent.getId(), layoutElementId, index);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);

      return info;
   }
   
   /**
    * Adds a component at the top level of the grid at index, optionally full width. A component
    * named "Content Item List" takes the page layout's framework name as its skin. Every other
    * component uses the default, selected-stylesheet, selected-skin fallback order.
    */
   public AddComponentOperation addComponent(String pageVpath, String compVPath, int index, boolean fullWidth)
   {
      AddComponentOperation info;
      
      synchronized(mLiveSiteContext.getSession())
      {
         BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);
         Page page = getPage(pageVpath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         BaseComponent businessComponent = componentIfc.getBaseComponent(compVPath);
         businessComponent.setVPath(new CSVPath(compVPath).getAreaRelativePath().toString());
         PageComponent pageComponent = new PageComponent(businessComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         if (pageComponent.getName().equals("Content Item List"))
         {
            String skin = Layout.getLayout(page.getProperties().getPageLayoutConfigInfo().getLayoutId()).getFrameworkName();
            pageComponent.setSelectedSkin(skin);
         }
         else if (null != businessComponent.getDefaultStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getDefaultStylesheet().getSkinName());
         }
         else if (null != businessComponent.getSelectedStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedStylesheet().getSkinName());
         }
         else
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedSkin());
         }
         pageComponent.clearChanged();
         page.putPageComponent(pageComponent);
         page.setAction("add", pageComponent.getId());

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout().addComponentStackedRoot(existingConfig.getEmbeddedGridLayout(),
                                                                                 layoutConfiguration,
                                                                                 pageComponent.getId(), index, fullWidth);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);
      }
      
      return info;
   }
   
   /**
    * Builds a component for compVPath and adds it to a placeholder. The page is loaded with
    * noCache before the monitor is taken. Skin selection is the same as above, except for the
    * dynamic DCR case checked first.
    */
   public AddComponentToPlaceHolderOperation addComponentToPlaceHolder(String pageVpath, String compVPath,
                                                                       String placeHolderId, boolean fullWidth,
                                                                       Integer index)
   {
      Page page = getPage(pageVpath, true);
      AddComponentToPlaceHolderOperation operation;
      
      synchronized(mLiveSiteContext.getSession())
      {
         BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         BaseComponent businessComponent = componentIfc.getBaseComponent(compVPath);
         businessComponent.setVPath(new CSVPath(compVPath).getAreaRelativePath().toString());
         PageComponent pageComponent = new PageComponent(businessComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         // Components whose vpath the helper reports as dynamic DCR components get a new empty
         // HTML stylesheet. Its XSL text comes from the
         // Component.SkinDefaultHTML.SelectPresTemplate message, and it is set as both a stored
         // and the default stylesheet.
         if (VPathHelper.getInstance().isDynamiDcrComponent(businessComponent.getVPath())) {
            Stylesheet stylesheet = new Stylesheet();
            stylesheet.setSkinName("Default Empty Skin");
            stylesheet.setSkinRenderingEngine("html");
            stylesheet.setXSL(mLiveSiteContext.getMessageResourcesHelper().getMessage("Component.SkinDefaultHTML.SelectPresTemplate"));
            pageComponent.putStylesheet(stylesheet);
            pageComponent.setDefaultStylesheet(stylesheet);
            pageComponent.setSelectedSkin(stylesheet.getSkinName());
         }
         else if (pageComponent.getName().equals("Content Item List"))
         {
            String skin = Layout.getLayout(page.getProperties().getPageLayoutConfigInfo().getLayoutId()).getFrameworkName();
            pageComponent.setSelectedSkin(skin);
         }
         else if (null != businessComponent.getDefaultStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getDefaultStylesheet().getSkinName());
         }
         else if (null != businessComponent.getSelectedStylesheet())
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedStylesheet().getSkinName());
         }
         else
         {
            pageComponent.setSelectedSkin(businessComponent.getSelectedSkin());
         }
         pageComponent.clearChanged();
         page.putPageComponent(pageComponent);
         page.setAction("add", pageComponent.getId());
         operation = addComponentToPlaceHolder(placeHolderId, page, site, pageComponent, index);
      }

       return operation;
   }

   /**
    * Adds an already built and registered component to a placeholder and persists the page. The
    * placeholder's permission action is passed to the service. When the service reports a removed
    * component, that component is deleted from the page model as well.
    */
   public AddComponentToPlaceHolderOperation addComponentToPlaceHolder(String placeHolderId, Page page, Site site,
                                                                        PageComponent pageComponent, Integer index)
   {
      Placeholder placeHolder;
     //Validating if the place holder is indeed present in page placeholder map or not, if placeholder is not found,
     //then exception is thrown, else page placeholder map is updated
         try {
            // Any failure in this block, including the missing-id exception thrown just below,
            // leaves through the catch as a BusinessException carrying the generic message.
            Map<String, Placeholder> placeHolderMap = page.getProperties().getPlaceholders();
            if (!placeHolderMap.containsKey(placeHolderId))
            {
               throw new BusinessException("can not find place holder " + placeHolderId);
            }

            placeHolder = placeHolderMap.get(placeHolderId);
         }
         catch (Exception e) {
            throw new BusinessException("error in adding component to place holder");
         }

      AddComponentToPlaceHolderOperation info;
      
      synchronized(mLiveSiteContext.getSession())
      {
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout().addComponentToPlaceHolder
            (existingConfig.getEmbeddedGridLayout(), layoutConfiguration, pageComponent.getId(), placeHolderId,
             placeHolder.getPermissions().getAction(), index);

         // The service reports the removed element's DOM id. convertElementIdToComponentId maps it
         // to the page component id, so the model and the layout lose the same component.
         if (null != info.getRemovedComponentId()) {
            mLogger.debug("component " + info.getRemovedComponentId() + "removed from the page");
            page.deleteComponent(BaseGridLayoutRenderer.convertElementIdToComponentId(info.getRemovedComponentId()));
         }

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * For each template component on the page, sets the template component id as its own id and
    * pageTemplateId as its page id, then persists the page. The layout string is not changed; the
    * returned operation only carries the current layout as its fragment.
    */
   public UpdateLayoutOperation fixupComponentIdsPostMigration(String pageVPath, String pageTemplateId)
   {
      Page page = getPage(pageVPath, true);
      UpdateLayoutOperation info;
      
      synchronized(mLiveSiteContext.getSession())
      {
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVPath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         for (PageComponent component : page.getComponents()) {
            if (component.isTemplateComponent()) 
            {
               component.setId(component.getTemplateComponentID());
               component.setPageID(pageTemplateId);
            }
         }

         updatePage(page, site, false);

         info = new UpdateLayoutOperation();
         info.setUpdatedFragment(page.getProperties().getPageLayoutConfigInfo().getEmbeddedGridLayout());
      }
      
      return info;
   }

   /**
    * Groups page components by the placeholder holding them. The service returns placeholder DOM
    * ids mapped to component DOM ids, and both are converted back to model ids. A DOM id with no
    * matching placeholder or component yields a null key or a null list entry, which HashMap and
    * ArrayList both accept.
    */
   public Map<Placeholder, List<PageComponent>> getComponentPlaceHolderMap(String pageVPath)
   {
      Page page = getPage(pageVPath, true);

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      Map<String, Placeholder> placeHolderMap = page.getProperties().getPlaceholders();
      Map<Placeholder, List<PageComponent>> placeHolderComponentMap = new HashMap<Placeholder, List<PageComponent>>();

      Map<String, List<String>> results = mLiveSiteContext.getBusinessGridLayout()
         .getPlaceHolderComponentMap(existingConfig.getEmbeddedGridLayout());
      for (String placeHolderId : results.keySet()) {
         List<PageComponent> pageComponentList = new ArrayList<PageComponent>();
         for (String componentId : results.get(placeHolderId)) {
            pageComponentList.add(page.getComponent(BaseGridLayoutRenderer.convertElementIdToComponentId(componentId)));
         }
         placeHolderComponentMap.put(placeHolderMap.get(BaseGridLayoutRenderer.convertElementToPlaceHolderId(placeHolderId)),
                                     pageComponentList);
      }

      return placeHolderComponentMap;
   }

   /**
    * Scans the same DOM-id map for the first placeholder whose list contains componentId after
    * conversion, and returns that placeholder from the page's map. Returns null when the component
    * is in no placeholder.
    */
   public Placeholder getParentPlaceholder(String pageVPath, String componentId)
   {
      Page page = getPage(pageVPath, true);

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      Map<String, Placeholder> placeHolderMap = page.getProperties().getPlaceholders();

      Map<String, List<String>> results = mLiveSiteContext.getBusinessGridLayout()
         .getPlaceHolderComponentMap(existingConfig.getEmbeddedGridLayout());
      for (String placeHolderDomId : results.keySet()) {
         for (String compDomId : results.get(placeHolderDomId)) {
            if (BaseGridLayoutRenderer.convertElementIdToComponentId(compDomId).equals(componentId)) {
               return placeHolderMap.get(BaseGridLayoutRenderer.convertElementToPlaceHolderId(placeHolderDomId));
            }
         }
      }
      return null;
   }

   /**
    * Returns false for pages whose config is not an embedded grid layout; otherwise the service
    * answers from the layout string. componentId is passed through unconverted.
    */
   public boolean isComponentInPlaceholder(String pageVPath, String componentId)
   {
      Page page = getPage(pageVPath, true);
      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();

      if(existingConfig.isEmbeddedGridLayout())
      {
         return mLiveSiteContext.getBusinessGridLayout().isComponentInPlaceholder(existingConfig.getEmbeddedGridLayout(),
                                                                                 componentId);
      }

     return false;
   }

   /**
    * Same test on a config the caller already holds, so no page is loaded.
    */
   public boolean isComponentInPlaceholder(String componentId, PageLayoutConfigInfo existingConfig)
   {
      if(existingConfig.isEmbeddedGridLayout())
      {
         return mLiveSiteContext.getBusinessGridLayout().isComponentInPlaceholder(existingConfig.getEmbeddedGridLayout(),
                                                                                 componentId);
      }

      return false;
   }

   /**
    * Adds a new placeholder inside layoutElementId at index. A new id is generated, the service
    * inserts the placeholder element, and a Placeholder with that id and the given action is put
    * into the page's placeholder map. One updatePage then persists the layout string and the map
    * together. This overload loads the page through the cache and holds no monitor.
    */
   public AddComponentOperation addPlaceHolder(String pageVpath, String layoutElementId, int index,
                                               PlaceholderAction placeholderAction)
   {
      Page page = getPage(pageVpath);
      String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
      Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
      String placeHolderId = UniqueIDGenerator.newStringID10();

      assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

      AddComponentOperation info = mLiveSiteContext.getBusinessGridLayout()
         .addPlaceHolderStacked(existingConfig.getEmbeddedGridLayout(), placeHolderId,
                               layoutElementId, index);

      //Updated the page with updated model
      PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
      configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
      page.getProperties().setPageLayoutConfigInfo(configToUpdate);


      Placeholder placeholder = new Placeholder();
      placeholder.setId(placeHolderId);
      PlaceholderPermissions permission = new PlaceholderPermissions();
      permission.setAction(placeholderAction);
      // ADD_SINGLE limits the placeholder to one component; every other action gets
      // PlaceholderPermissions.DEFAULT_MAX_COMPONENT. placeholderAction must not be null, since
      // equals is called on it.
      if(placeholderAction.equals(PlaceholderAction.ADD_SINGLE)) {
         permission.setMaxComponents(1);
      }
      else {
         permission.setMaxComponents(PlaceholderPermissions.DEFAULT_MAX_COMPONENT);
      }
      placeholder.setPermissions(permission);
      Map<String, Placeholder> placeholders = page.getProperties().getPlaceholders();

      placeholders.put(placeHolderId, placeholder);

      page.getProperties().setPlaceholders(placeholders);

      updatePage(page, site, false);
      
      return info;
   }

   /**
    * Same as above, but the caller supplies the Placeholder and its id and permissions are used as
    * they are. An entry already in the map under that id is replaced by put.
    */
   public AddComponentOperation addPlaceHolder(String pageVpath, String layoutElementId, int index,
                                               Placeholder placeholder)
   {
      Page page = getPage(pageVpath);
      String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
      Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

      assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

      AddComponentOperation info = mLiveSiteContext.getBusinessGridLayout()
         .addPlaceHolderStacked(existingConfig.getEmbeddedGridLayout(), placeholder.getId(),
                               layoutElementId, index);

      //Updated the page with updated model
      PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
      configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
      page.getProperties().setPageLayoutConfigInfo(configToUpdate);

      Map<String, Placeholder> placeholders = page.getProperties().getPlaceholders();

      placeholders.put(placeholder.getId(), placeholder);

      page.getProperties().setPlaceholders(placeholders);

      updatePage(page, site, false);
      
      return info;
   }

   /**
    * Root-level placeholder, placed at index at the top of the grid and optionally full width. The
    * grid configuration is passed to the service, and the id and permissions are built as in the
    * first overload.
    */
   public AddComponentOperation addPlaceHolder(String pageVpath, int index, Boolean fullWidth, PlaceholderAction placeholderAction)
   {
      Page page = getPage(pageVpath);
      String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
      Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
      String placeHolderId = UniqueIDGenerator.newStringID10();

      assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

      GridLayoutConfiguration layoutConfiguration =
         Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

      AddComponentOperation info = mLiveSiteContext.getBusinessGridLayout()
         .addPlaceHolderStackedRoot(existingConfig.getEmbeddedGridLayout(), layoutConfiguration,
                                    placeHolderId, index, fullWidth);

      //Updated the page with updated model
      PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
      configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
      page.getProperties().setPageLayoutConfigInfo(configToUpdate);

      Placeholder placeholder = new Placeholder();
      placeholder.setId(placeHolderId);
      PlaceholderPermissions permission = new PlaceholderPermissions();
      permission.setAction(placeholderAction);
      if(placeholderAction.equals(PlaceholderAction.ADD_SINGLE)) {
         permission.setMaxComponents(1);
      }
      else {
         permission.setMaxComponents(PlaceholderPermissions.DEFAULT_MAX_COMPONENT);
      }
      placeholder.setPermissions(permission);
      Map<String, Placeholder> placeholders = page.getProperties().getPlaceholders();

      placeholders.put(placeHolderId, placeholder);

      page.getProperties().setPlaceholders(placeholders);

      updatePage(page, site, false);
      
      return info;
   }

   /**
    * Duplicates each listed component through Page.duplicateComponent, passing the name prefix and
    * the active area, and returns the copies. The copypaste action lists the copies' ids. ids must
    * hold at least one token: with none, the buffer stays empty and substring(0, -1) throws
    * StringIndexOutOfBoundsException.
    */
   public List duplicateComponents(String vPath, String ids, String displayNamePrefix, String activeAreaId)
      throws BusinessException
   {
      try
      {
         List<PageComponent> allComponents;
         
         synchronized (mLiveSiteContext.getSession())
         {
            allComponents = new ArrayList<PageComponent>();
            Page page = getPage(vPath);
            StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
            StringBuffer copiedIdsStrBuf = new StringBuffer();
            while (componentIdTokens.hasMoreElements())
            {
               String id = componentIdTokens.nextToken();
               PageComponent pc = page.duplicateComponent(id, displayNamePrefix, activeAreaId);
               allComponents.add(pc);
               copiedIdsStrBuf.append(pc.getId()).append(",");
            }

            String copiedIds = copiedIdsStrBuf.toString();
            // Drops the trailing comma, so copies x and y turn "x,y," into "x,y".
            copiedIds = copiedIds.substring(0, copiedIds.length() - 1);
            page.setAction("copypaste", copiedIds);

            writePage(page);
         }
         
         return allComponents;
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to duplicate component " + ids, e);
      }
   }

   /**
    * Copies one component on a grid page with the PageComponent copy constructor, gives the copy a
    * new id and prefixes its display name. For example, prefix "Copy of " and name "Banner" give
    * "Copy of Banner". The copy is stacked into layoutElementId at index. The copypaste action
    * names the source component, not the copy.
    */
   public AddComponentOperation duplicateComponent(String pageVpath, String componentId,
                                                   String layoutElementId, int index, String namePrefix)
      throws BusinessException
   {
      AddComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {

         Page page = getPage(pageVpath, true);
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         PageComponent pc = new PageComponent(page.getComponent(componentId));
         pc.setId(UniqueIDGenerator.newStringID10());
         pc.setDisplayName(namePrefix + pc.getDisplayName());
         page.putPageComponent(pc);
         page.setAction("copypaste", componentId);

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout().addComponentStacked(existingConfig.getEmbeddedGridLayout(),
                                                                            layoutConfiguration, pc.getId(), layoutElementId,
                                                                            index);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Applies new column widths, keyed by column id, through the service and persists the page.
    * setAction is called twice on the same action name: first with the page path, then after the
    * resize with the widths.
    */
   public UpdateLayoutOperation resizeColumns(String pageVpath, Map<String,Integer> columnWidths)
      throws BusinessException
   {
      UpdateLayoutOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         Page page = getPage(pageVpath, true);
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         page.setAction("editlayout", pageVpath);

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout().resizeColumns(existingConfig.getEmbeddedGridLayout(),
                                                                      layoutConfiguration, columnWidths);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         // JSONObject renders the map, so {colA=4, colB=8} is recorded as {"colA":4,"colB":8}, in
         // whatever order JSONObject emits the keys.
         page.setAction("editlayout", new JSONObject(columnWidths).toString());

         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Loads the page, applies the properties through the Page-based overload and passes it to
    * writePage, all while holding the session monitor.
    */
   public void setPageProperties(String pageVpath, boolean isPrivate, PageProperties properties, Site site)
      throws BusinessException
   {
      try
      {
         synchronized (mLiveSiteContext.getSession())
         {
            Page page = getPage(pageVpath);
            setPageProperties(page, isPrivate, properties, site);
            writePage(page);
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to set page properties " + pageVpath, e);
      }
   }

   /**
    * Before the properties are stored, the two helpers below filter out resources and meta tags
    * that merely repeat the site's. The page is also tied to the given site's vpath. The
    * properties object passed in is modified in place.
    */
   public void setPageProperties(Page page, boolean isPrivate, PageProperties properties, Site site)
      throws BusinessException
   {
      synchronized (mLiveSiteContext.getSession())
      {
         page.setIsPrivate(isPrivate);
         properties.setResources(getPageResources(site,properties.getResources()));
         properties.setMetaTags(getPageMetaTags(site,properties.getMetaTags()));
         page.setProperties(properties);
         page.setSiteVPath(site.getVPath());
      }
   }

   /**
    * We should not internally store resources identical to site resources
    */
   private List getPageResources(Site site, List resources)
   {
      List l = new ArrayList();
      List siteResources = site.getResources();

      Iterator iter = resources.iterator();
      while(iter.hasNext())
      {
         Resource resource = (Resource)iter.next();
         // Resources not flagged as site resources are always kept.
         if (!resource.getIsSiteResource())
            l.add(resource);
         else
         {
            // only retain special site resources
            int siteIndex = siteResources.indexOf(resource);
            // A site resource is kept only when the site still lists an equal one, by
            // Resource.equals, and the page differs from it in the enabled flag or the device set.
            // A site resource enabled on the site but disabled on the page is kept. An identical
            // copy is dropped, and so is one with no match in the site list.
            if (siteIndex >= 0)
            {
               Resource siteResource = (Resource)siteResources.get(siteIndex);
               if ( ( resource.getIsEnabled() != siteResource.getIsEnabled()) ||
                    (!Device.equals(resource.getDevices(), siteResource.getDevices()))
                     )
                  l.add(resource);
            }
         }
      }

      return l;
   }

   /**
    * We should not internally store Meta tags identical to site Meta tags
    */
   private List getPageMetaTags(Site site, List metaTags)
   {
      List l = new ArrayList();
      List siteMetaTags = site.getMetaTags();

      Iterator iter = metaTags.iterator();
      while(iter.hasNext())
      {
         PageMetaTag metaTag = (PageMetaTag)iter.next();
         // Meta tags equal, by equals, to any site meta tag are dropped; all others are kept in
         // their original order.
         int siteIndex = siteMetaTags.indexOf(metaTag);
         if (siteIndex < 0)
            l.add(metaTag);
      }

      return l;
   }

   /**
    * Lists the workareas on the site's branch, among those getWorkareasForUser returns for the
    * current user, that contain the page. For example, siteName shop and path about/team look for
    * sites/shop/about/team.page. Each match adds a bean labelled with the workarea vpath and
    * valued with that vpath plus /sites/shop/. Any failure becomes a BusinessException.
    */
   public BeanList getWorkareas(String siteVPath, String pageAreaRelativePath, String siteName)
      throws BusinessException
   {
      try
      {
         BeanList list = new BeanList();

         CSAreaRelativePath pageARP =
            new CSAreaRelativePath("sites/" + siteName + "/" + pageAreaRelativePath + ".page");

         CSVPath siteBranchVPath = new CSVPath(siteVPath).getBranch();
         CSClient client = mLiveSiteContext.getCSClient();

         CSBranch siteBranch = (CSBranch)client.getRoot().lookupByVPath(siteBranchVPath);
         CSWorkarea[] workareas = siteBranch.getWorkareasForUser(client.getCurrentUser(), true);

         String workareaLabel = "";
         String workareaValue = "";

         for (int i = 0; i < workareas.length; i++)
         {
            if (workareas[i].getFile(pageARP) != null)
            {
               workareaLabel = workareas[i].getVPath().toString();
               workareaValue = workareaLabel + "/" + "sites" + "/" + siteName + "/";

               LabelValueBean workarea = new LabelValueBean(workareaLabel, workareaValue);
               list.add(workarea);
            }
         }

         //sort workareas list
         Collections.sort(list);

         return list;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get work areas", e);
      }
   }

   /**
    * Steps the session's undo history and returns the new snapshot data. Undo needs a current
    * snapshot above 0, and redo needs one below the maximum. If both flags are true only undo
    * runs; with neither, the copy is just written back unchanged. Every exception, including a
    * BusinessException thrown here, is wrapped in a new one.
    */
   public Map getUndoRedoDataModel(String vpath, String siteVpath, boolean isUndo, boolean isRedo)
   {
      try
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vpath);
         synchronized (mLiveSiteContext.getSession())
         {
            TempPage tp = workDir.readTempPage(client, pageVpath, siteVpath);

            if (isUndo)
            {
               // A copy at snapshot 0 has no earlier state to return to.
               if (tp.getCurSnapshot() <= 0)
               {
                  throw new BusinessException("unable to handle undo for " + vpath);
               }
               tp.undo();
            }
            else
               if (isRedo)
               {
                  if (tp.getCurSnapshot() >= tp.getMaxSnapshot())
                  {
                     throw new BusinessException("unable to handle undo for " + vpath);
                  }
                  tp.redo();
               }

            // The stepped copy is stored before its data is read, so a later load sees the same
            // position.
            workDir.writeTempPage(client, tp, pageVpath, false);

            return tp.getSnapshotData();
         }
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "unable to handle redo undo for " + vpath, e);
      }
   }

   /**
    * All the page and template getters funnel into the five-argument getTemplate. They pass -1 as
    * the version when none is asked for, and the short forms derive the site vpath from the page
    * vpath.
    */
   public Page getPage(String currentVPath, String siteVpath)
      throws BusinessException
   {
      return getTemplate(currentVPath, siteVpath, -1, false, null);
   }

   public Page getPage(String currentVPath) throws BusinessException
   {
      return getTemplate(currentVPath, VPathHelper.getInstance().getSiteVPath(currentVPath), -1, false, null);
   }

   public Page getPage(String currentVPath, boolean noCache) throws BusinessException
   {
      return getTemplate(currentVPath, VPathHelper.getInstance().getSiteVPath(currentVPath), -1, noCache, null);
   }
   
   public Page getPage(String currentVPath, String siteVPath, boolean noCache) throws BusinessException
   {
      return getTemplate(currentVPath, siteVPath, -1, noCache, null);
   }
   /**
    * version is parsed with Long.parseLong, so a non-numeric string throws NumberFormatException
    * before any lookup; null stands for -1.
    */
   public Page getPage(String currentVPath, String siteVPath, boolean noCache, String version)
      throws BusinessException
   {
      return getTemplate(currentVPath, siteVPath, version == null ? -1 : Long.parseLong(version), noCache, null);
   }

   public Page getTemplate(String currentVPath, boolean noCache) throws BusinessException
   {
      return getTemplate(currentVPath, VPathHelper.getInstance().getSiteVPath(currentVPath), -1, noCache, null);
   }

   /**
    * Get page template; the site vPath is not always equal to the page vPath.
    *
    * @param currentVPath the VPath of page template
    * @param siteVPath the VPath of site
    * @return the page template
    * @throws BusinessException
    */
   public Page getTemplate(String currentVPath, String siteVPath) throws BusinessException
   {
      return getTemplate(currentVPath, siteVPath, -1, false, null);
   }

   public Page getTemplate(String currentVPath, String siteVPath, long version) throws BusinessException
   {
      return getTemplate(currentVPath, siteVPath, version, false, null);
   }

   /**
    * Prefixes the template staging vpath to currentVPath, so callers pass a path relative to
    * template staging.
    */
   public Page getTemplateFromPage(String currentVPath, String siteVPath) throws BusinessException
   {
      currentVPath = VPathHelper.getInstance().getTemplateStaging().concat(currentVPath).toString();
      return getTemplate(currentVPath, siteVPath, -1, false, null);
   }

   /** Does the work to retrieve the page or template
    * @param pageVpath the VPath of page template
    * @param siteVPath the VPath of site
    * @param version requested version to load
    * @param noCache whether to bypass the cached temp page
    * @param segment optional segment name
    * @return the page
    * @throws BusinessException
    */
   public Page getTemplate(String pageVpath, String siteVPath, long version, boolean noCache, String segment)
      throws BusinessException
   {
      // A segment swaps in a variant file by name: "x/home.seg.page" with segment "-m" becomes
      // "x/home-m.seg.page". Paths without .seg.page are left unchanged.
      if (null != segment)
      {
         int pos = pageVpath.lastIndexOf(".seg.page");
         if (-1 != pos)
         {
            pageVpath = pageVpath.substring(0, pos) + segment + ".seg.page";
         }
      }
      
      try
      {
         Page p = null;
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath vpath = new CSVPath(pageVpath);
         BusinessSite bs = new BusinessSite(mLiveSiteContext);
         Site s;
         
         // Templates loaded without a site take their preview site from the session's preferences,
         // the same preference that insertPage and updatePage set.
         if((null == siteVPath) && 
            VPathHelper.getInstance().isTemplate(pageVpath))
         {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            siteVPath = prefs.getPreviewSiteVPath(pageVpath, true);
         }
         
         // With no site vpath at all, the page vpath itself is used to find the current site.
         s = bs.getCurrentSite(siteVPath == null ? pageVpath : siteVPath);

         // Cached path: while holding the session monitor, the session's working copy is used if
         // it exists. Otherwise the stored file is parsed and passed to writePage before the model
         // is returned.
         if (!noCache)
         {
            synchronized (mLiveSiteContext.getSession())
            {

               //Check to see if there is a page model already cached for the vpath.
               if (workDir.tempExists(client.getContext().getSessionString(), vpath))
               {
                  TempPage tempPage = workDir.readTempPage(mLiveSiteContext.getCSClient(), vpath, s.getVPath());
                  p = tempPage.getPage(pageVpath);
               }

               //If there is create the page model from the cache.
               if (null != p)
               {
                  // The working copy's site vpath is overwritten with the site resolved above.
                  p.setSiteVPath(s.getVPath());
               }
               else
               {
                  CSSimpleFile file =
                     (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(pageVpath));

                  if (file == null)
                  {
                     mLogger.error("File for pageVpath not found " + pageVpath);
                     throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Cannot find  page " + pageVpath);
                  }

                  p = getPage(file, version, s.getVPath());

                  writePage(p);
               }
            }
         }
         else
         {
            // The noCache branch passes the lookup straight to getPage(file, ...). Any failure
            // there ends in the generic catch below, not in the "Cannot find page" message.
            CSSimpleFile file = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(pageVpath));
            p = getPage(file, version, s.getVPath());
         }
         return p;
      }
      catch (BusinessException e)
      {
         // A BusinessException passes through unchanged; anything else is wrapped with the page
         // path.
         throw e;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get page " + pageVpath, e);
      }
   }

   /**
    * Builds a page model from one stored file. It reads the XML at the requested version, converts
    * it, and fills vpath, site vpath, name, owner and checksum from the file and its Checksum
    * attribute. Fixed-layout area indices are corrected after parsing.
    */
   public Page getPage(CSSimpleFile file, long version, String siteVpath)
      throws IOException, CSException
   {
      String xml = NodeHelper.readFileData(file, version);
      String vpath = file.getVPath().toString();

      Page p = PageConverter.convertXMLToPage(xml);

      p.setVPath(vpath);
      p.setSiteVPath(siteVpath);
      // The version set on the model is the file's current revision number, whatever version was
      // read above.
      p.setVersion(file.getRevisionNumber());
      p.setName(VPathHelper.getInstance().getName(vpath));
      p.setOwner(file.getOwner().getName());

      String checksum =
         NodeHelper.getStringEA(file, "TeamSite/LiveSite/Checksum");

      // To Correct the invalid indices of the components within the Fixed Layout Area
      p.correctFixedLayoutIndices();

      p.setChecksum(checksum);

      return p;
   }

   /**
    * Returns true when NodeHelper finds a file at vPath; store access errors become a
    * BusinessException.
    */
   public boolean pageExists(String vPath) throws BusinessException
   {
      try
      {
         return NodeHelper.fileExists(vPath, mLiveSiteContext.getCSClient());
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access pages", e);
      }
   }

   /**
    * vPath is mapped into the template staging area before the check; siteTemplateExists below
    * maps it into the site's template staging instead.
    */
   public boolean templateExists(String vPath) throws BusinessException
   {
      try
      {
         return NodeHelper.fileExists(VPathHelper.getInstance().toTemplateStaging(vPath),
                                      mLiveSiteContext.getCSClient());
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   public boolean siteTemplateExists(String vPath, String siteVpath) throws BusinessException
   {
      try
      {
         return NodeHelper.fileExists(VPathHelper.getInstance().toSiteTemplateStaging(vPath, siteVpath),
                                      mLiveSiteContext.getCSClient());
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   /**
    * Follows a template that may have moved. It looks up the staging path, lets
    * NodeHelper.getMovedNode resolve the current node, and returns true only if that node exists,
    * has a template path and exists as a template. siteTemplateMoved does the same against site
    * template staging.
    */
   public boolean templateMoved(String vPath)
   {
      try
      {
         String templateVPath = VPathHelper.getInstance().toTemplateStaging(vPath);
         
         mLogger.debug("Checking location of:  " + templateVPath);

         CSNode node =
            mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
         node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

         return ((node != null) &&
                 VPathHelper.getInstance().isTemplate(node.getVPath().toString()) &&
                 (templateExists(node.getVPath().toString())));
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   public boolean siteTemplateMoved(String vPath, String siteVpath)
   {
      try
      {
         String templateVPath = VPathHelper.getInstance().
         toSiteTemplateStaging(vPath, siteVpath);

         mLogger.debug("Checking location of:  " + templateVPath);

         CSNode node =
            mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
         node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

         return ((node != null) &&
                 VPathHelper.getInstance().isTemplate(node.getVPath().toString()) &&
                 (siteTemplateExists(node.getVPath().toString(), siteVpath)));
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   /**
    * Same resolution as templateMoved, but returns the new vpath. Returns null when the resolved
    * node is missing, is not a template, or is not found in template staging.
    */
   public String getMovedTemplateVPath(String oldTemplateVPath)
   {
      try
      {
         String templateVPath = VPathHelper.getInstance().toTemplateStaging(oldTemplateVPath);
         
         mLogger.debug("Getting location of:  " + templateVPath);

         CSNode node =
            mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
         node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

         if((node == null) ||
            !VPathHelper.getInstance().isTemplate(node.getVPath().toString()) ||
            !templateExists(node.getVPath().toString()))
         {
            return null;
         }
         return node.getVPath().toString();
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   public String getMovedSiteTemplateVPath(String oldTemplateVPath, String siteVpath)
   {
      try
      {
         String templateVPath = VPathHelper.getInstance().toSiteTemplateStaging(oldTemplateVPath, siteVpath);
         
         mLogger.debug("Getting location of:  " + templateVPath);

         CSNode node =
            mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
         node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

         if((node == null) ||
            !VPathHelper.getInstance().isTemplate(node.getVPath().toString()) ||
            !siteTemplateExists(node.getVPath().toString(), siteVpath))
         {
            return null;
         }
         return node.getVPath().toString();
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access templates", e);
      }
   }

   /**
    * Page templates are stored with area-relative paths. Each one is prefixed with the template
    * staging vpath to give full vpaths, in the page's template order.
    */
   public List getPageTemplateVpaths(String vPath) throws BusinessException
   {
      ArrayList list = new ArrayList();
      CSVPath stage = VPathHelper.getInstance().getTemplateStaging();

      Iterator e = getPage(vPath).getPageTemplates().iterator();
      while (e.hasNext())
      {
         PageTemplate pt = (PageTemplate)e.next();
         list.add(stage.concat(pt.getVPath()).toString());
      }
      return list;
   }

   /**
    * Callers pass full vpaths, while templates are held area-relative, so each path is converted
    * before Page.breakTemplateLinkage runs.
    */
   protected void breakTemplateLinkage(Page page, String[] vPaths)
      throws BusinessException
   {

      for (int cnt = 0; cnt < vPaths.length; cnt++)
      {
         page.breakTemplateLinkage(
          new CSVPath(vPaths[cnt]).getAreaRelativePath().toString());
      }
   }

   public List<PageTemplate> getPageTemplates(String vPath) throws BusinessException
   {
      return getPage(vPath).getPageTemplates();
   }

   /**
    * Lists template files under the directory that getRootDir resolves, filtered by a
    * TemplateFileListFilter given no canvas path.
    */
   public BeanList getTemplates(String root, String vPath)
      throws BusinessException
   {
      try
      {
         CSDir dir = getRootDir(root, vPath);
         return getFileList(dir,
            new TemplateFileListFilter(this, null));

      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Category List", e);
      }
   }
   /**
    * Retrieves the templates under the given root and vPath, matching all templates
    * @param root
    * @param vPath
    * @return the template file list
    * @throws BusinessException
    */
   public BeanList getTemplatesForCreatePage(String root, String vPath)
         throws BusinessException
   {
      try
      {
         CSDir dir = getRootDir(root, vPath);
         // Same listing, but the filter receives "-match-all-templates-" in its canvas-path
         // argument.
         return getFileList(dir, new TemplateFileListFilter(this,
               "-match-all-templates-"));

      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Category List", e);
      }
   }

   /**
    * Same listing, with the filter given the caller's fixed layout canvas path.
    */
   public BeanList getTemplates(String root, String vPath, String fixedLayoutCanvasPath)
   throws BusinessException
   {
      try
      {
         CSDir dir = getRootDir(root, vPath);
         String canvasPath = fixedLayoutCanvasPath;

         return getFileList(dir, new TemplateFileListFilter(this, canvasPath));
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Category List", e);
      }
   }

    /**
     * Plain string concatenation: site path "sites/shop" and page "about" give
     * "sites/shop/about.page". Nothing is checked in the store.
     */
    public String getPageVPath(String pageVPath, Site s)
    {
        return s.getPath() + "/" + pageVPath + ".page";
    }

   /**
    * Creates a regular, non-private page in the site's own directory, with a default layout
    * config, no templates and a lock.
    */
   public Page insertPage(String name, String siteVpath) throws BusinessException
   {
      return insertPage(name, new PageLayoutConfigInfo(true), siteVpath,
                        mLiveSiteContext.getBusinessSite().getSite(siteVpath),
                        false, false, null, false, true);
   }

   /**
    * Creates a page or template file and returns its model. It corrects the preview site for
    * fixed-layout templates, refuses existing or mismatched files, builds the model and applies
    * templates. It then creates the file (master or localized on locale sites), locks it and adds
    * a default width and viewport tag. Finally it saves, sets attributes, records the preview site
    * for templates and sets the association version. The composite operation label is cleared in
    * finally.
    */
   public Page insertPage(String name, PageLayoutConfigInfo info, String vpath, 
                          Site site, boolean isTemplate, boolean isPrivate,
                          String[] templates, boolean breakLinkage,
                          boolean lock) throws BusinessException
   {
      try
      {
         String siteVpath = site.getVPath();

         // Correct the template preview site if incorrect based;
         // i.e. if FALs in site path do not match template FAL
         if (isTemplate && info.isFixedLayoutId())
         {
            String falSiteVpath =
               mLiveSiteContext.getBusinessPageTypes().
               fixTemplatePreviewSiteVpath(siteVpath,
                                           info.getFixedLayoutCanvasPath());
            // A template whose canvas does not fit the given site is previewed against the site
            // the page-types service returns instead. That site is used for the rest of the
            // method.
            if (!falSiteVpath.equals(siteVpath))
            {
               site =
                  mLiveSiteContext.getBusinessSite().getSite(falSiteVpath);
            }
         }

         // Labels the store changes made below as one composite operation, either create-template
         // or edit-page.
         if (isTemplate) mLiveSiteContext.setCompositeOperation("iw.livesite.create.template");
         else mLiveSiteContext.setCompositeOperation("iw.livesite.edit.page");

         CSClient client = mLiveSiteContext.getCSClient();

         CSVPath vp = new CSVPath(vpath);
         CSVPath svp = new CSVPath(siteVpath);
         // pages whose vpath lies outside the site are created in the site directory
         if ((!isTemplate) && (!svp.contains(vp)))
         {
            vpath = siteVpath;
         }

         // For example, vpath .../sites/shop/about and name team give
         // .../sites/shop/about/team.page, or team.template for a template.
         CSVPath pagePath = new CSVPath(vpath).concat(name +
                                                      ((isTemplate) ? ".template" : ".page"));
         // An existing file is reported as locked if it is locked, and as a duplicate otherwise;
         // nothing is written in either case.
         if (NodeHelper.fileExists(pagePath.toString(), client))
         {
            if (NodeHelper.fileLocked(pagePath.toString(), client))
            {
               throw new BusinessException(BusinessErrors.FILE_ALLREADY_LOCKED, pagePath.toString());
            }
            else
            {
               throw new BusinessException(BusinessErrors.DUPLICATE_RECORD, pagePath.toString());
            }
         }
         // On a site with a fixed layout, a new template must also use a fixed layout.
         if (isTemplate && !info.isFixedLayoutId() && site.getPageLayoutConfigInfo().isFixedLayoutId())
         {
            throw new BusinessException(BusinessErrors.INVALID_TYPE,
                                        pagePath.toString());
         }
         // A page of the default type on a fixed-layout site has the site's layout settings folded
         // into info before it is stored.
         if (info.isDefaultPageType() && 
             site.getPageLayoutConfigInfo().isFixedLayoutId())
         {
            PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), info);
         }

         PageProperties properties = new PageProperties();
         properties.setTitle(name);
         properties.setPageLayoutConfigInfo(info);
         Page page = new Page(name, isPrivate, properties);
         page.setId(UniqueIDGenerator.newStringID10());

         if (templates != null)
         {
            for (int i = 0; i < templates.length; i++)
            {
               String templateVPath = templates[i];
               if (templateVPath != null && templateVPath.length() > 0)
               {
                  // Each template is read from its file with noCache and wrapped, and its vpath is
                  // stored area-relative.
                  Page pageFile =
                     getTemplate(templateVPath, site.getVPath(), -1, true, null);
                  PageTemplate template = new PageTemplate(pageFile);
                  template.setVPath(new CSVPath(template.getVPath()).getAreaRelativePath().toString());

                  // Grid templates get component ids through assignTemplateComponentIDs, and other
                  // templates get fresh ids through assignNewUniqueIDs; both are keyed by the page
                  // name.
                  if (pageFile.hasEmbeddedGridLayout())
                  {
                     template.assignTemplateComponentIDs(name);
                  }
                  else
                  {
                     template.assignNewUniqueIDs(name);
                  }

                  // Linked templates start with their change flags cleared; when linkage is to be
                  // broken, the flags are kept. persistChangedForFormDatum runs in both cases.
                  if (!breakLinkage)
                  {
                     template.clearChanged();
                  }
                  template.persistChangedForFormDatum();

                  page.putPageTemplate(template);
               }
            }
         }
         // Linkage is broken only after every template has been applied, using the same vpaths,
         // and the page's privacy is set again afterwards.
         if (breakLinkage && templates != null)
         {
            breakTemplateLinkage(page, templates);
            page.setIsPrivate(isPrivate);
         }


         CSDir pageDir;
         pageDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(vpath)));
         GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(client);
         CSSimpleFile file = null;

         // File creation depends on the site's locale. A master-locale site creates a master file
         // through the globalization service. Any other locale site gets a plain file, plus
         // globalization attributes when its branch has globalization enabled. Templates, and
         // sites without a locale, get a plain file.
         if(!isTemplate && !StringUtils.isEmpty(site.getLocale()))
         {
            if (site.isMasterLocale())
            {
               file = g11nHelper.createMasterFile(pageDir.getVPath().concat(page.getName() + ".page"),
                                                  LocaleUtils.toLocale(site.getLocale()));
            }
            else
            {
               mLogger.warn("need to populate localization fields for " +
                            pageDir.getVPath().concat(page.getName() + ".page").toString());

               file = pageDir.createChildSimpleFile(page.getName() + ".page");

               if (mLiveSiteContext.getBusinessBranchConfig().isGlobalizationEnabled(client.getBranch(new CSVPath(site.getVPath()).getBranch(), true)))
               {
                  file.setExtendedAttributes(G11NUtilities.getEAsForNewlyRenditionedFiles(LocaleUtils.toLocale(site.getLocale())));
               }
            }
         }
         else
         {
            file = pageDir.createChildSimpleFile(page.getName() + ((isTemplate) ? ".template" : ".page"));
         }
        

         // With lock set, a lock is requested only if the new file is not already locked.
         if (lock && !file.isLocked())
         {
            file.lock("create");
         }
         // set default page width for newly created page
         // set default viewport meta tag for newly created page
         page.getProperties().setPageWidth(800L);
         page.getProperties().addMetaTag("viewport", "width=device-width, initial-scale=1.0, maximum-scale=1.0");

         // savePage runs first, so the file holds the page XML and the model carries the file's
         // vpath before updatePageAttributes adds version info and registers dependencies.
         savePage(file, page, info, site, isTemplate);

         updatePageAttributes(page,site,file);

         // Records the site this template was created against as its preview site, which
         // getTemplate falls back on when the template is later loaded without a site.
         if (isTemplate)
         {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            prefs.setPreviewSiteVPath(page.getVPath(), site.getVPath());
            mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
         }

         // Now set the Association version
         AssociationVersion associationVersion = AssociationVersion.getInstance();
         associationVersion.setAssociationVersion(file);

         return page;
      }
      catch (BusinessException e)
      {
         throw e;
      }
      catch (CSObjectAlreadyExistsException e)
      {
         // A CSObjectAlreadyExistsException raised while creating the file is reported as
         // DUPLICATE_RECORD.
         throw new BusinessException(BusinessErrors.DUPLICATE_RECORD, "Page Already Exists", e);
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to insert page", e);
      }
      finally
      {
         mLiveSiteContext.clearCompositeOperation();
      }
   }

   /**
    * Creates localized copies of a master page in the child sites whose locale is in locales. It
    * returns a map from target vpath to outcome: an empty string on success, or one of the three
    * message keys. Each locale runs in its own try block, so one failure does not stop the others.
    * Only AVAILABLE locales produce a file; LOCALIZED_PAGE_EXISTS records success without writing
    * anything.
    */
   public Map<String, String> createLocalizedPages(String masterPageVpath, List<Locale> locales)
   {
      Map<String, String> ret = new HashMap<String, String>();
      try
      {
         CSClient client = mLiveSiteContext.getCSClient();
         BusinessSite bs = mLiveSiteContext.getBusinessSite();
         BusinessDependencyService bds = mLiveSiteContext.getBusinessDependencyService();

         Site masterSite = bs.getSite(masterPageVpath);
         CSVPath masterPath = new CSVPath(masterPageVpath);
         String pageName = VPathHelper.getInstance().getPageName(masterPageVpath);
         GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(mLiveSiteContext.getCSClient());
         ReIdHelper reIdHelper = new ReIdHelper();

         List<LocaleAvailability> las = getLocaleAvailability(masterPageVpath);
         // Indexes availability by locale for lookups in the loop. A requested locale missing from
         // this map makes la null, and that locale ends in LOCALE_ERROR_STANDARD.
         Map<Locale, LocaleAvailability> localeAvailability = new HashMap<Locale, LocaleAvailability>(las.size());
         for(LocaleAvailability la : las)
         {
            localeAvailability.put(la.getLocale(), la);
         }

         SitePacker<Site> sp = bs.getChildSites(masterSite.getVPath());

         for(Site site : sp.getPackage())
         {
            Locale locale = LocaleUtils.toLocale(site.getLocale());
            if(locales.contains(locale))
            {
               // Target path: the child site's area plus the page path that PageLinkProperty
               // computes for that site and page name.
               CSVPath vp = new CSVPath(site.getVPath()).getArea().concat(PageLinkProperty.getPagePath(site, pageName));
               try
               {
                  LocaleAvailability la = localeAvailability.get(locale);

                  if(la.getType().equals(LocaleAvailability.TYPE.NO_LOCALE_SITE))
                  {
                     ret.put(vp.toString(), LOCALE_ERROR_NO_SITE);
                     continue;
                  }
                  else if(la.getType().equals(LocaleAvailability.TYPE.AVAILABLE))
                  {
                     CSFile vpFile = client.getFile(vp);
                     // A CSHole entry at the target is not counted as a collision; any other
                     // existing file is.
                     if(vpFile != null && !(vpFile instanceof CSHole))
                     {
                        ret.put(vp.toString(), LOCALE_ERROR_NAME_COLLISSION);
                        continue;
                     }

                     CSSimpleFile f = g11nHelper.createLocalizedFile(masterPath, locale, vp);

                     // Reads the new localized file at version 0 into a model bound to the child
                     // site.
                     Page p = getPage(f, 0, site.getVPath());

                     // Each master-to-child site id mapping is registered both as stored and
                     // converted by convert10to36. reId then rewrites the model, and for grid
                     // pages the layout string, with both mappings.
                     reIdHelper.rememberNewId(masterSite.getId(), site.getId());
                     reIdHelper.rememberNewId(UniqueIDGenerator.convert10to36(masterSite.getId()),
                                              UniqueIDGenerator.convert10to36(site.getId()));

                     p.reId(reIdHelper);

                     if (p.hasEmbeddedGridLayout())
                     {
                        PageLayoutConfigInfo layoutInfo = p.getProperties().getPageLayoutConfigInfo();

                        String newLayout = mLiveSiteContext.getBusinessGridLayout()
                           .reIdComponents(layoutInfo.getEmbeddedGridLayout(),
                                           reIdHelper);

                        layoutInfo.setEmbeddedGridLayout(newLayout);
                        p.getProperties().setPageLayoutConfigInfo(layoutInfo);
                     }

                     // Localized dependencies are created with a fresh asset cache. Any error
                     // recorded in the task status aborts this locale. Otherwise the cache's
                     // old-to-new asset mapping is applied to the page's references before saving.
                     Map<String, String> assetCache = new HashMap<String,String>();
                     DefaultTaskStatus status = new DefaultTaskStatus();
                     bds.createLocalizedDependencies(f, locale, g11nHelper,
                                                     assetCache, new HashSet(),
                                                     status);

                     if(status.getErrors().size() > 0)
                     {
                        throw new Exception("There are errors trying to process the associated files for " + f.getVPath());
                     }

                     p.updateReferences(site, assetCache);

                     savePage(f, p, p.getProperties().getPageLayoutConfigInfo(), site, false);
                     updatePageAttributes(p, site, f);
                  }
                  ret.put(vp.toString(), "");
               }
               catch(Exception e)
               {
                  ret.put(vp.toString(), LOCALE_ERROR_STANDARD);
               }
            }
         }
      }
      catch (BusinessException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to localize pages", e);
      }

      return ret;
   }

   /**
    * Ensures the site's start, error and login pages exist along with the named ones. It creates
    * each missing page with insertPage and returns how many were created. The three names are
    * added to the caller's set, which is changed, and the set drops duplicates. Empty names are
    * skipped, and an existing node whose kind is not 1 throws.
    */
   public int createPages(Site site, CSDir siteDir, Set<String> pages) throws BusinessException, CSException
   {
      int cnt = 0;

      pages.add(site.getStartPage());
      pages.add(site.getErrorPage());
      pages.add(site.getLoginPage());

      for (String pagename : pages)
      {
         if(StringUtils.isNotEmpty(pagename))
         {
            CSFile n = mLiveSiteContext.getCSClient().getFile(siteDir.getVPath().concat(
                 pagename + ".page"));

            if (n == null)
            {
               insertPage(pagename, new PageLayoutConfigInfo(true), site.getVPath(), site,
                          false, false, null, false, true);
               cnt++;
            }
            else if (n.getKind() != 1)
            {
               throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "unknown file exists for " + n.getVPath());
            }
         }
      }

      return cnt;
   }

   /**
    * Writes a page into an existing file. It sets the Id, Type, Private, PageCollisions and
    * Checksum attributes, the canvas-path attribute, and the optional alias and canonical URL
    * attributes, then writes the XML. The checksum is taken from pageXML as converted, before the
    * alias edit below changes the document.
    */
   public void savePage(CSSimpleFile file, Page page, PageLayoutConfigInfo info, Site site,
                        boolean isTemplate) throws CSException
   {
      // Set before conversion, so the page that is converted to XML carries the file's vpath.
      page.setVPath(file.getVPath().toString());

      String pageXML = PageConverter.convertPageToXML(page);

      if (isTemplate)
      {
         // Templates and pages get the same attribute set; only the Type value differs, template
         // or page.
         file.setExtendedAttributes(new CSExtendedAttribute[] {
                                       new CSExtendedAttribute("TeamSite/LiveSite/Id", page.getId()),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Type", "template"),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Private", Boolean.toString(page.getIsPrivate())),
                                       new CSExtendedAttribute("TeamSite/LiveSite/PageCollisions", Boolean.toString(page.hasCollisions())),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Checksum", Checksum.getChecksum(pageXML))
                                    });
      }
      else
      {
         file.setExtendedAttributes(new CSExtendedAttribute[] {
                                       new CSExtendedAttribute("TeamSite/LiveSite/Id", page.getId()),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Type", "page"),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Private", Boolean.toString(page.getIsPrivate())),
                                       new CSExtendedAttribute("TeamSite/LiveSite/PageCollisions", Boolean.toString(page.hasCollisions())),
                                       new CSExtendedAttribute("TeamSite/LiveSite/Checksum", Checksum.getChecksum(pageXML))
                                    });
      }

      // "none" stands for no fixed layout canvas; getTemplateFixedLayoutCanvasPath maps it back to
      // null.
      if(info.isFixedLayoutId())
      {
         NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath",
                                info.getFixedLayoutCanvasPath());
      }
      else
      {
         NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath",
                                "none");
      }
      
      String pageAlias = page.getProperties().getPageAlias();
      String canonicalURL = page.getProperties().getEnableCanonicalUrl();
      Document pageDoc =  Dom4jUtils.newDocument(pageXML); 
      if(!isTemplate && pageAlias != null && !pageAlias.equals(""))
      {
    	  // Non-template pages on a locale site get the locale as a prefix, so alias "about" on a
    	  // "fr" site becomes "fr/about". That value goes into the alias file, the PageAlias
    	  // attribute and the XML's PageAlias element.
    	  String localePageAlias = StringUtils.isEmpty(site.getLocale()) ? pageAlias : site.getLocale() + "/" + pageAlias;
          createPageAlias(page, site, localePageAlias);
          NodeHelper.setStringEA(file, "TeamSite/LiveSite/PageAlias",
        		  localePageAlias);
          // dom4j's element() returns null for a missing child, so the XML must contain
          // Page_Display_Properties/PageAlias under its root.
          pageDoc.getRootElement().element("Page_Display_Properties").element("PageAlias").setText(localePageAlias);
      }
      if(!isTemplate && StringUtils.isNotBlank(canonicalURL))
      {
          NodeHelper.setStringEA(file, "TeamSite/LiveSite/CanonicalURL",
        		  canonicalURL);
      }
      // Writes the edited document rather than pageXML, so the alias text reaches the file.
      NodeHelper.writeFileData(file, Dom4jUtils.toString(pageDoc));

      // vpath and site vpath are set again after writing, leaving the model pointing at this file
      // and site.
      page.setVPath(file.getVPath().toString());
      page.setSiteVPath(site.getVPath());
   }

   /**
    * Builds a PageInfo that includes components and templates and stores it as the VersionInfo
    * object attribute; store errors become a BusinessException.
    */
   protected void updateVersionInfoAttribute(Page page, CSSimpleFile file)
      throws BusinessException
   {
      try
      {
         MetadataBuilder builder = new MetadataBuilder(mLiveSiteContext);
         builder.setBuildPageComponents(true);
         builder.setBuildPageTemplates(true);

         PageInfo pageInfo = builder.buildPageInfo(page);
         NodeHelper.setObjectEA(file, "TeamSite/LiveSite/VersionInfo", pageInfo);
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                                     "Unable to set exended attribute for page: " +
                                     page.getVPath(), e);
      }
   }

   /**
    * Persists the session working copy of vPath. vPath is also passed where readTempPage takes a
    * site vpath, but the site actually used is the one the working copy records. The page's
    * experiment model is updated before the Page-based updatePage writes the file and removes the
    * copy.
    */
   public void updatePage(String vPath, boolean isImport)
   throws BusinessException
   {
      try
      {
         BusinessSite bs = mLiveSiteContext.getBusinessSite();
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();

         TempPage tp = workDir.readTempPage(client, new CSVPath(vPath), vPath);
         Page page = tp.getPage(vPath);

         Site site = bs.getSite(tp.getSiteVpath());

         mLiveSiteContext.getBusinessOptimost().updateOptimostExperimentModel(tp, site, vPath);

         updatePage(page, site, isImport);
      }
      catch(BusinessException be)
      {
         throw be;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update page", e);
      }

   }

   /**
    * Persists changes to a page.
    * Note: Caller MUST ensure that this method is called from within synchronized block to
    * make sure that caller is owner of the temp file at this time. Otherwise it is possible to
    * encounter race conditions.
    *
    * @param page
    * @param site
    * @param isImport
    * @throws BusinessException
    */
   public void updatePage(Page page, Site site, boolean isImport) throws BusinessException
   {
      try
      {
         assert page.isStateLegal(): "Can only persist valid pages.";

         mLiveSiteContext.setCompositeOperation("iw.livesite.edit.page");

         CSClient client = mLiveSiteContext.getCSClient();

         CSSimpleFile file = (CSSimpleFile)client.getFile(new CSVPath(page.getVPath()));

         // Lock handling: an unlocked file is locked as edited, and a file locked by another user
         // is refused with FILE_ALLREADY_LOCKED. A file already locked by the current user is
         // unlocked and locked again.
         if (!file.isLocked())
         {
            file.lock("edited");
         }
         else
         {
            CSUser lockOwnerUser = file.getLockOwner (); 
            CSUser currentUser = client.getCurrentUser ();
            if (! currentUser.equals (lockOwnerUser))
            {
               throw new BusinessException(BusinessErrors.FILE_ALLREADY_LOCKED,"file is locked by another user [" + lockOwnerUser +"] " + file.getVPath().toString());
            }
            else
            {
               //it's already locked by the current user, force it to recheck out
               file.unlock();
               file.lock("edited");
            }
         }

         NodeHelper.setStringEA(file, "TeamSite/LiveSite/Private",
                                Boolean.toString(page.getIsPrivate())) ;

         NodeHelper.setStringEA(file, "TeamSite/LiveSite/PageCollisions",
                                 Boolean.toString(page.hasCollisions()));

         NodeHelper.setStringEA(file, "TeamSite/LiveSite/CanonicalURL",
                                 page.getProperties().getEnableCanonicalUrl());
                                 
         // The written XML and the stored checksum both come from this one string, with the
         // replacement below applied first.
         String xml = PageConverter.convertPageToXML(page);
         // for legacy templates whose rtf namespace is not set,
         // do the replacement blind
         String rulesetTag = "<ruleset xmlns=";
         if (xml.contains(rulesetTag))
         {
            // Every occurrence is rewritten, so <ruleset xmlns="u"> becomes <ruleset
            // xmlns:rtf="u">. The tag contains no regex metacharacters, so replaceAll matches it
            // literally.
            xml = xml.replaceAll(rulesetTag,"<ruleset xmlns:rtf=");
         }

         String checkSum =
            Checksum.getChecksum(xml);
         // The Checksum attribute is set before the data is written; verifyChecksum later compares
         // page models against this value.
         NodeHelper.setStringEA(file, "TeamSite/LiveSite/Checksum", checkSum);
         NodeHelper.writeFileData(file, xml);

         // Legacy templates record the given site as their preview site, except during an import.
         if (page.getIsLegacyTemplate() && !isImport)
         {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            prefs.setPreviewSiteVPath(page.getVPath(), site.getVPath());
            mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
         }
         updatePageAttributes(page, site, file);

         mLiveSiteContext.getBusinessOptimost().removeDeletedComponents(page, site);

         WorkingDirectory workDir = WorkingDirectory.getInstance();
         String sessionID = client.getContext().getSessionString();
         CSVPath vpath = new CSVPath(page.getVPath());

         // The working copy is deleted last, while holding the monitor, so the next cached
         // getTemplate for this session reparses the file just written.
         synchronized (mLiveSiteContext.getSession())
         {
            workDir.deleteTempPage(sessionID, vpath);
         }

     }
      catch(BusinessException be)
      {
         throw be;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update page", e);
      }
      finally
      {
         mLiveSiteContext.clearCompositeOperation();
      }
   }

   /**
    * Sets the version info, canvas path (or "none") and IsExternal attributes from
    * calculatePageAttributes, decodes dependent URIs and registers the page's dependencies. For a
    * non-template fixed page whose canvas CSS is not inline, the canvas stylesheet URI is added to
    * the set that getDependantURIs returned.
    */
   public void updatePageAttributes(Page page, Site site, CSSimpleFile file) throws CSException
   {
       updateVersionInfoAttribute(page, file);

      PageAttributes attributes = page.calculatePageAttributes();

      if (attributes.getFixedLayoutCanvasPath() != null)
      {
         String path = attributes.getFixedLayoutCanvasPath();
         NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath", path);

         Set<DependentURI> uris = page.getDependantURIs(site);

         if (!page.getIsTemplate())
         {
            PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();

            // The canvas is loaded relative to the file's area here, whereas getPageHtml loads it
            // relative to the page's site vpath.
            CsFixedLayoutCanvasLoader fxLoader =
               new CsFixedLayoutCanvasLoader(file.getVPath().getArea().toString(),
                                             mLiveSiteContext.getCSClient());
            PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);

            FixedLayoutCanvasInfo canvasInfo = new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(),
                                                                         info.getFixedLayoutCanvasPath());
            FixedLayoutCanvas canvas = canvasInfo.getCanvas();

            if(!canvas.getInlineCss())
            {
               StringBuffer attributeValue = new StringBuffer();

               // For example, canvas path "grids/three.xml" gives
               // "iwov-resources/fixed-layout/grids/three.css"; removeEnd strips .xml only when it
               // is the suffix.
               attributeValue.append("iwov-resources")
                  .append("/").append("fixed-layout")
                  .append("/").append(StringUtils.removeEnd(info.getFixedLayoutCanvasPath(), ".xml"))
                  .append(".css");

               uris.add(DependentURI.createFileURI(attributeValue.toString()));
            }
         }
      }
      else
      {
         NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath",
                                "none");
      }

      NodeHelper.setStringEA(file, "TeamSite/LiveSite/IsExternal",
                             Boolean.toString(attributes.isExternal()));

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("encoding DependentURI's");
      }

      //Decodes URI's if they need it
      decodeDependentURIs(page, site);

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("update page associations from DependentURI's\"");
      }

      mLiveSiteContext.getBusinessDependencyService().registerDependency(site, page, file);
   }

    /**
     * A site's alias entries live in default.pagealias directly under the site vpath.
     */
    public void createPageAlias(Page page, Site site, String pageAlias)
   {
       CSVPath pageAliasPath = new CSVPath(site.getVPath() + "/" + "default.pagealias");
       updatePageAlias(page,site, pageAlias, pageAliasPath);

   }

   /**
    * Records pageAlias for the page in the site's alias file. That file is an XML tree of nested
    * node elements whose ids are the alias segments, with a page element at the alias node. An
    * empty alias removes the page's old entry and blanks its PageAlias attribute. Otherwise the
    * node path is found or created and its page element replaced. Any old alias entry of this page
    * elsewhere is then removed, and the PageAlias attribute is set.
    */
   public void updatePageAlias(Page page, Site site, String pageAlias, CSVPath pageAliasPath)
   {

	  CSClient client = mLiveSiteContext.getCSClient();
      // One trailing slash is dropped, so "about/team/" becomes "about/team".
      if(pageAlias.endsWith("/"))
         pageAlias = pageAlias.substring(0, pageAlias.lastIndexOf("/"));

      String [] pageAliasArray = pageAlias.split("/");
      String locale = null;
      boolean isLocaleNeeded = false;
      // With two or more segments, a leading empty segment from a leading slash is dropped. Then a
      // first segment equal to the site locale is removed and remembered for the page element. For
      // example, "/fr/about/team" on a fr site gives [about, team] and locale fr. A single segment
      // is never stripped.
      if(pageAliasArray.length > 1 )
      {
         if(pageAliasArray[0].equals(""))
         {
            pageAliasArray = Arrays.copyOfRange(pageAliasArray, 1, pageAliasArray.length);
         }
         if(pageAliasArray[0].equals(site.getLocale()))
         {
            isLocaleNeeded = true;
            locale = site.getLocale();
            pageAliasArray = Arrays.copyOfRange(pageAliasArray, 1, pageAliasArray.length);
         }
      }

      Document doc = null;
      try
      {
         CSSimpleFile file = (CSSimpleFile)client.getFile(pageAliasPath);
         // && binds tighter than ||, so this branch runs when the alias file exists with kind 1,
         // or whenever pageAlias is empty.
         if(file != null && file.getKind() == 1 || !StringUtils.isNotEmpty(pageAlias))
         {
            String xml = NodeHelper.readFileData(file);
            doc = Dom4jUtils.newDocument(xml);
            if (StringUtils.isEmpty(pageAlias))
            {
               // "clear" the existing page alias
               CSExtendedAttribute pageAliasEAAttribute = new CSExtendedAttribute("TeamSite/LiveSite/PageAlias", "");
               CSSimpleFile pageFile = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(page.getVPath()));
               // Removes this page's old alias entry, found through its current PageAlias
               // attribute, before the file is rewritten and the attribute is blanked.
               elementToBeDeletedAndReturnIfLocaleNeeded(pageFile,site,pageAliasArray,doc);
               // update the page alias file without the current alias
               NodeHelper.writeFileData(file, Dom4jUtils.toString(doc));
               CSExtendedAttribute[] attrs = {pageAliasEAAttribute};
               pageFile.setExtendedAttributes(attrs);
               return;
            }
         }
         else
         {
        	 // When there is no alias file yet, an empty one is created in the site directory and
        	 // filled below.
        	 CSDir siteDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(site.getVPath())));
        	 file = siteDir.createChildSimpleFile("default.pagealias");
        	 doc = Dom4jUtils.newDocument();
         }
         Element childNode = null;
         Element nodes = null;
         // A new document gets a nodes root with the whole chain of alias segments under it.
         if (doc.getRootElement() == null) {
             nodes = doc.addElement("nodes");
             childNode = createPageAliasNodes(nodes,pageAliasArray);
         }
         else {

        	// Builds an XPath to the alias node, quoting each segment with toXPathLiteral. For
        	// example, [about, team] gives nodes/node[@id=A]/node[@id=T], where A and T are the
        	// literals it produces.
        	StringBuffer newXPath = new StringBuffer("nodes");

            for(String id:pageAliasArray)
            {
               if(!"".equals(id))
                  newXPath.append("/").append("node").append("[@").append("id").append("=").append(ReadOnlySiteMapXml.toXPathLiteral(id)).append("]");
            }

            @SuppressWarnings("rawtypes")
            List nodesList = doc.selectNodes("//" + newXPath.toString());

            if (nodesList.size() != 0) {
               childNode = (Element)nodesList.get(0);
            }
            else {
               // When the node is not found, one step at a time is stripped from both the XPath
               // and the alias until an existing ancestor turns up, collecting the stripped
               // segments. For example, with only about present, alias about/team/lead strips
               // lead, then team, finds about, and creates team/lead under it.
               String currentXPath = newXPath.toString();
               String alias = pageAlias;
               String newNodesXPath = alias.substring(alias.lastIndexOf("/") + 1);
               boolean pathFound = false;
               while(!pathFound && currentXPath.lastIndexOf("/") != -1) {
                  currentXPath = currentXPath.substring(0, currentXPath.lastIndexOf("/"));
                  nodesList = doc.selectNodes(currentXPath);
                  if (nodesList.size() != 0) {
                     pathFound = true;
                  }
                  else {
                     alias = alias.substring(0, alias.lastIndexOf("/"));
                     newNodesXPath = alias.substring(alias.lastIndexOf("/") +1 ) + "/" + newNodesXPath;
                  }
               }

               // If even the outermost step matched nothing, the whole segment chain is created
               // under the root.
               nodesList = doc.selectNodes(currentXPath);
               if (nodesList.size() == 0) {
                  childNode = createPageAliasNodes(doc.getRootElement(),pageAliasArray);
               }
               else {
                  childNode = createPageAliasNodes((Element)nodesList.get(0),newNodesXPath.split("/"));
               }
            }
         }

         // replace any existing page element of the alias node
         Element pElement =  childNode.element("page");
         if (pElement != null)
         {
            childNode.remove(pElement);
         }
         Element pageElement = childNode.addElement("page");
         pageElement.addAttribute("name", page.getName());
         // The page element stores the page name and its area-relative path.
         pageElement.addAttribute("path", (new CSVPath(page.getVPath()).getAreaRelativePath()).toString());

         CSSimpleFile pageFile = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(page.getVPath()));
         // Runs after the new page element is in place. The helper returns early when the old
         // alias equals the new segments, so the element just added is not removed.
         if(pageFile.getExtendedAttribute("TeamSite/LiveSite/PageAlias").getValue() != null)
         {
        	 elementToBeDeletedAndReturnIfLocaleNeeded(pageFile,site,pageAliasArray,doc);
         }
         // The locale attribute is written only when a locale prefix was stripped above.
         if(isLocaleNeeded)
         {
            pageElement.addAttribute("locale", locale);
         }
         NodeHelper.writeFileData(file, Dom4jUtils.toString(doc));
         // now set the page alias for the page
         CSExtendedAttribute pageAliasEAAttribute = new CSExtendedAttribute("TeamSite/LiveSite/PageAlias", pageAlias);
         // The attribute keeps pageAlias as passed in, including any locale prefix.
         CSExtendedAttribute[] attrs = {pageAliasEAAttribute};
         pageFile.setExtendedAttributes(attrs);

         mLiveSiteContext.getBusinessDependencyService().registerDependency(site, page, pageFile);

      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to upate page alias", e);
      }
   }



   /**
    * Removes the page's previous alias entry from doc. The old alias comes from the page file's
    * PageAlias attribute, split on /, with a leading empty segment and a site-locale prefix
    * dropped; "/fr/old/path" on a fr site becomes [old, path]. If that equals pageAliasArray,
    * nothing is removed. Otherwise the page element under the old node path is removed together
    * with every ancestor node that held nothing else, stopping below the nodes root.
    */
   @SuppressWarnings("rawtypes")
   public void elementToBeDeletedAndReturnIfLocaleNeeded(CSSimpleFile pageFile, Site site, String [] pageAliasArray, Document doc)
   throws CSException
   {
	  String[] pageAliases = pageFile.getExtendedAttribute("TeamSite/LiveSite/PageAlias").getValue().split("/");
	  if(pageAliases[0].equals("")&& pageAliases.length > 1)
	  {
		  pageAliases = Arrays.copyOfRange(pageAliases, 1, pageAliases.length);
	  }
	  if(site.getLocale()!=null)
	  {
		  if(pageAliases[0].equals(site.getLocale()))
		  {
		      pageAliases = Arrays.copyOfRange(pageAliases, 1, pageAliases.length);
		  }
	  }
	  if(Arrays.equals(pageAliases, pageAliasArray))
	  {
		  return;
	  }
	  else
	  {
		  StringBuffer oldXPath = new StringBuffer("nodes/");
		  for(String id:pageAliases)
		  {
			  oldXPath.append("node").append("[@").append("id").append("=").append(ReadOnlySiteMapXml.toXPathLiteral(id)).append("]/");
		  }
          oldXPath.append("page");
          List existingNodes = null;

         if((existingNodes = doc.selectNodes("//" + oldXPath.toString())).size()!= 0)
         {
        	 Element removeElement = (Element)existingNodes.get(0);
     		 Element parent = removeElement.getParent();
     		 Element elementToBeRemoved = removeElement;
     		    // walk up through ancestors that only contain the removed branch
     		    while(!"nodes".equals(parent.getName()) && parent.elements().size() == 1)
     		    {
     		    	elementToBeRemoved = parent;
     		    	parent = parent.getParent();
     		    }
     		  // For example, with nodes/node a/node b/page, where b holds only the page element
     		  // and a holds only b, node a is removed with everything in it. If a also held
     		  // another node, only b would be removed.
     		  elementToBeRemoved.getParent().remove(elementToBeRemoved);
         }
	  }
   }
   /**
    * Creates a chain of nested node elements under root, one per segment, and returns the deepest.
    * The first segment is always used and later empty ones are skipped, so [about, "", team] gives
    * node about containing node team. nodes must not be empty.
    */
   public Element createPageAliasNodes(Element root, String [] nodes)
   {
      Element newNode = root.addElement("node").addAttribute("id", nodes[0]);

      for(int i = 1; i < nodes.length; i++)
      {
         if(!nodes[i].equals(""))
         {
            Element newChildNode = newNode.addElement("node").addAttribute("id", nodes[i]);
            newNode = newChildNode;
         }
      }

      return newNode;
   }

   /**
    * URL-decodes each dependent URI as UTF-8 and rewrites the page's references for those that
    * change, so "my%20file.jpg" becomes "my file.jpg"; URLDecoder also turns + into a space.
    * Unchanged URIs are left out of the map. A malformed escape throws IllegalArgumentException,
    * which is not caught here.
    */
   protected void decodeDependentURIs(Page page, Site site)
   {
      Set<DependentURI> dependencies = page.getDependantURIs(site);

      Map<String, String> updatedDependenciesMap = new HashMap<String, String>();
      Iterator<DependentURI> it = dependencies.iterator();
      while (it.hasNext())
      {
         DependentURI du = it.next();

         try
         {
            String decodedURI = URLDecoder.decode(du.getURI(), "UTF-8");
            if (decodedURI.compareTo(du.getURI()) != 0)
             {
                if (mLogger.isDebugEnabled())
                {
                   mLogger.debug("decodeDependentURIs: updatedDependenciesMap for " +
                                  du.getURI() + " to " + decodedURI);
                }

                updatedDependenciesMap.put(du.getURI(), decodedURI);
             }
         }
         catch (UnsupportedEncodingException e)
         {
            mLogger.warn("error decoding uri " + du.getURI());
         }
      }

      page.updateReferences(site, updatedDependenciesMap);

   }

   /**
    * Deletes this session's working copy of vPath, so the next cached load reparses the stored
    * file; failures become a BusinessException.
    */
   public void deleteTempPage(String vPath) throws BusinessException
   {
      try
      {
         WorkingDirectory workdir =  WorkingDirectory.getInstance();
         String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();
         workdir.deleteTempPage(sessionID, new CSVPath(vPath));
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to delete page", e);
      }
   }

   /**
    * Rebuilds a query string from the page's parameters, URL-encoding each key and value in UTF-8
    * and ending every pair with &. For example, q="a b" gives "q=a+b&". With no parameters the
    * string is empty. The result is set on the form even after a logged encoding error.
    */
   @SuppressWarnings("rawtypes")
   public void getQueryString(QueryStringForm form) throws BusinessException
   {
      ParameterHash params = getPage(form.getVpath()).getParameters();
      StringBuffer buff = new StringBuffer();
      try
      {
         if (params != null)
         {
            Enumeration e = params.keys();
            while (e.hasMoreElements())
            {
               String key = (String)e.nextElement();
               //encode param for key and value
               String value = (String)params.get(key);

               buff.append(URLEncoder.encode(key, "UTF-8")).append("=");
               buff.append(URLEncoder.encode(value, "UTF-8")).append("&");
            }
         }
      }
      catch (UnsupportedEncodingException e)
      {
         mLogger.error("Failed to build qs", e);
      }
      form.setQueryString(buff.toString());
   }

   /**
    * Parses the form's query string into a new ParameterHash and stores it on the page through
    * setParameters; "q=a+b&x=1" gives q="a b" and x="1". Every pair must contain =, since
    * nameval[1] is read, and only text up to a second = becomes the value. A trailing & is
    * harmless, because split drops trailing empty strings.
    */
   public void setQueryString(QueryStringForm form) throws BusinessException
   {
      ParameterHash parameters = new ParameterHash();
      String qs = form.getQueryString();
      String[] params = qs.split("&");

      try
      {
         for (int cnt = 0; cnt < params.length; cnt++)
         {
            String[] nameval = params[cnt].split("=");
            String key = URLDecoder.decode(nameval[0], "UTF-8");
            String value = URLDecoder.decode(nameval[1], "UTF-8");
            parameters.put(key, value);
         }

         Page p = getPage(form.getVpath());
         setParameters(p, parameters);

      }
      catch (UnsupportedEncodingException e)
      {
         mLogger.error("Failed to decode qs", e);
      }

   }

   /**
    * Applies a template to an existing page. The template is read from its file with noCache
    * against the page's site and stored area-relative. It gets fresh ids keyed by the page name
    * and has its change flags cleared, then is added to the page and passed to writePage. An
    * IOException becomes a BusinessException without its cause.
    */
   public PageTemplate applyTemplateToPage(String pageVPath, String templateVPath)
      throws BusinessException
   {
      PageTemplate template;
      
      synchronized (mLiveSiteContext.getSession())
      {
         Page page = getPage(pageVPath);

         String siteVpath = page.getSiteVPath();

         template = new PageTemplate(
            getTemplate(templateVPath, siteVpath, -1, true, null));

         template.setVPath(new CSVPath(template.getVPath()).getAreaRelativePath().toString());

         template.assignNewUniqueIDs(page.getName());
         template.clearChanged();

         page.putPageTemplate(template);

         try
         {
            writePage(page);
         }
         catch (IOException e)
         {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to apply template.");
         }
      }

      return template;
   }

   /**
    * Sets one template's page-edit visibility and passes the page to writePage; this method takes
    * no session monitor.
    */
   public void setPageTemplateVisibility(String vPath, String templateId,
                                         String visibility) throws BusinessException
   {
      Page page = getPage(vPath);
      PageTemplate t = page.getPageTemplateById(templateId);
      t.setPageEditVisibility(visibility);

      try
      {
         writePage(page);
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to set page template visibility.");
      }
   }

   /**
    * A page can be created at vPath only inside a workarea that is either outside the LiveSite
    * store or in its test branch. The directory must be writable, or NodeHelper.getDir must return
    * null for the node, and the area must have at least one site. A writable directory in an area
    * with no sites gives false.
    */
   public boolean canCreatePage(String vPath) throws BusinessException
   {
      if ((!VPathHelper.getInstance().isInLiveSiteStore(vPath) ||
           VPathHelper.getInstance().isInTestBranch(vPath)) &&
          VPathHelper.getInstance().isInWorkarea(vPath))
      {
         try
         {
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            CSDir dir = NodeHelper.getDir(node);
            if (dir == null || dir.isWritable())
            {
               String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
               BusinessSite bizSite = new BusinessSite(mLiveSiteContext);
               LabelValuePacker lvp = new LabelValuePacker();
               bizSite.getSites(areaVPath, true, true, lvp);
               BeanList sites = (BeanList)lvp.getPackage();

               return (sites.getLength() > 0);
            }
         }
         catch (CSException e)
         {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to check page creation", e);
         }
      }
      return false;

   }

   /**
    * Templates can be created only in a readable and writable directory inside a workarea of the
    * template branch, and only when the store has a regular site.
    */
   public boolean canCreateTemplate(String vPath) throws BusinessException
   {
      try
      {
         if (VPathHelper.getInstance().isInTemplateBranch(vPath) &&
             VPathHelper.getInstance().isInWorkarea(vPath))
         {
            CSNode node =
               mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            CSDir dir = NodeHelper.getDir(node);
            if (dir != null && dir.isReadable() && dir.isWritable())
            {
               BusinessSite businessSite = new BusinessSite(mLiveSiteContext);
               if (businessSite.isRegularSiteAvailable(VPathHelper.getInstance().getStoreName(vPath)))
                  return true; 
            }
         }
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check template creation", e);
      }

      return false;
   }

   /**
    * Returns true as soon as any branch locale is AVAILABLE, which getLocaleAvailability assigns
    * when the site has a rendition in that locale and the page does not.
    */
   public boolean canPageBeLocalized(String vPath)
   {
      for(LocaleAvailability la : getLocaleAvailability(vPath))
      {
         if(la.getType() == LocaleAvailability.TYPE.AVAILABLE)
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Classifies each locale configured on the page's branch. LOCALIZED_PAGE_EXISTS means the page
    * already has a rendition in it, AVAILABLE means only the site file has one, and NO_LOCALE_SITE
    * covers the rest. For example, branch locales fr and de, a site rendition in fr only and no
    * page renditions give fr AVAILABLE and de NO_LOCALE_SITE. The list is empty unless the page is
    * in a suitable workarea, is of the master locale and is localizable.
    */
   public List<LocaleAvailability> getLocaleAvailability(String vPath)
   {
      try
      {
         List<LocaleAvailability> list = new ArrayList<LocaleAvailability>();
         CSClient client = mLiveSiteContext.getCSClient();
         GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(client);

         VPathHelper vph = VPathHelper.getInstance();
         if ((!vph.isInLiveSiteStore(vPath) ||
              vph.isInTestBranch(vPath)) &&
             vph.isInWorkarea(vPath))
         {
            CSVPath pageVPath = new CSVPath(vPath);

            CSSimpleFile pageFile = (CSSimpleFile)client.getFile(pageVPath);
            if (G11NUtilities.isFileOfMasterLocale(client, pageFile) && G11NUtilities.isFileLocalizable(pageFile))
            {
               CSWorkarea area = client.getWorkarea(pageVPath.getArea(), true);
               Set<Locale> pageLocales = new HashSet<Locale>();

               for(CSSimpleFile file : GlobalizationServiceFactory.getInstance(client).getRenditionFiles(pageFile, area))
               {
                  pageLocales.add(g11nHelper.getLocaleOfFile(file));
               }

               Set<Locale> siteLocales = new HashSet<Locale>();

               for(CSSimpleFile file : GlobalizationServiceFactory.getInstance(client).getRenditionFiles((CSSimpleFile)client.getFile(
                  new CSVPath(vph.getSiteFileVPath(vPath))), area))
               {
                  siteLocales.add(g11nHelper.getLocaleOfFile(file));
               }

               Set<Locale> availableLocales =
                  mLiveSiteContext.getBusinessBranchConfig().getBranchLocales(client.getBranch(
                     new CSVPath(vPath).getBranch(), true));

               for(Locale locale : availableLocales)
               {
                  if(pageLocales.contains(locale))
                  {
                     list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS));
                  }
                  else if(siteLocales.contains(locale))
                  {
                     list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.AVAILABLE));
                  }
                  else
                  {
                     list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.NO_LOCALE_SITE));
                  }
               }
            }
         }

         return list;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check page Localization", e);
      }
   }

   /**
    * Maps each locale to the vpath of a rendition of the site file of the page's site, as the
    * globalization service reports them for that workarea. The page's own renditions are not
    * consulted.
    */
   public Map<Locale,CSVPath> getChildPageLocale(String masterPagePath) throws BusinessException
     {
      try
      {
         Map<Locale,CSVPath> p = new HashMap<Locale,CSVPath>();
         String siteFileVpath = VPathHelper.getInstance().getSiteFileVPath(
            VPathHelper.getInstance().getSiteVPath(masterPagePath));

         CSClient client = mLiveSiteContext.getCSClient();
         GlobalizationService g11nHelper = GlobalizationServiceFactory.getInstance(client);

         CSVPath siteFileCSVpath = new CSVPath(siteFileVpath);
         CSWorkarea area = client.getWorkarea(siteFileCSVpath.getArea(), true);

         for(CSSimpleFile file : g11nHelper.getRenditionFiles((CSSimpleFile)client.getFile(
            siteFileCSVpath),area))
         {
            p.put(g11nHelper.getLocaleOfFile(file),file.getVPath());
         }

         return p;
       }
       catch(Exception e)
       {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error loading child sites for master: " +masterPagePath, e);
       }
     }

   /**
    * Picks the directory for a new page. A workarea path in the template branch gives its
    * directory when one resolves, and a path inside a site gives that directory. Anything else
    * falls back to the site vpath.
    */
   public String getNewPageVPath(Site site, String vPath) throws BusinessException
   {
      try
      {
         if (VPathHelper.getInstance().isInTemplateBranch(vPath) &&
             VPathHelper.getInstance().isInWorkarea(vPath))
         {
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            CSDir dir = NodeHelper.getDir(node);
            if (dir != null) return dir.getVPath().toString();
         }
         if (VPathHelper.getInstance().isInSite(vPath))
         {
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            return NodeHelper.getDir(node).getVPath().toString();
         }

         return site.getVPath();
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Can't determine new page vPath: " + vPath, e);
      }
   }

   /**
    * Reads the Private attribute; Boolean.parseBoolean gives false for null or for any text other
    * than true.
    */
   public boolean isPagePrivate(String vPath) throws BusinessException
   {
      try
      {
         CSNode n = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
         String priv = NodeHelper.getStringEA((CSSimpleFile)n, "TeamSite/LiveSite/Private");
         return Boolean.parseBoolean(priv);
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to determine page private", e);
      }
   }

   /**
    * Prefers the PageCollisions attribute that savePage and updatePage write; only when it is
    * absent is the page loaded and asked directly. A missing or unreadable file throws.
    */
   public boolean hasCollisions(String pageVpath) throws BusinessException
   {
      try
      {
         CSSimpleFile file =
            (CSSimpleFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(pageVpath));
         if (null != file && file.isReadable())
         {
            String hasCollisions =
               NodeHelper.getStringEA(file, "TeamSite/LiveSite/PageCollisions");
            if (hasCollisions != null)
            {
               return Boolean.parseBoolean(hasCollisions);
            }
            Page p = getPage(pageVpath);
            return p.hasCollisions();
         }
         else
         {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "file does not exist: " + pageVpath);
         }
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to determine page collisions", e);
      }
   }

   /**
    * Reads the canvas path from the template's attribute, mapping "none" to null; when the
    * attribute is missing, the template XML is parsed for it. Any failure is logged and whatever
    * was read so far is returned. An empty string also becomes null.
    */
   public String getTemplateFixedLayoutCanvasPath(CSSimpleFile templateFile)
   throws CSException
   {
      String canvasPath = null;

      try
      {
         canvasPath =
            NodeHelper.getStringEA(templateFile, "TeamSite/LiveSite/FixedLayoutCanvasPath");
         if (canvasPath != null)
         {
            if ("none".equals(canvasPath))
            {
              canvasPath = null;
            }
         }
         else
         {
            mLogger.warn("Template FixedLayoutCanvasPath EA is missing");

            String pageContents = NodeHelper.readFileData(templateFile);
            Page template = PageConverter.convertXMLToPage(pageContents);
            canvasPath = template.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
          }
      }
      catch (Exception e)
      {
         mLogger.error("Template file is corrupt or unreadable: " + templateFile.getVPath(), e);
      }

      return StringUtils.defaultIfEmpty(canvasPath, null);
   }


   /**
    * Adds each simple file's canvas path to its list item, using an empty string when there is
    * none.
    */
   @Override
      protected FileListItem createFileListItem(CSNode node)
      throws CSException
   {
      FileListItem item = super.createFileListItem(node);
      if (node instanceof CSSimpleFile)
      {
         String canvasPath = getTemplateFixedLayoutCanvasPath((CSSimpleFile)node);
         item.setFixedLayoutCanvasPath(StringUtils.defaultString(canvasPath));
      }

      return item;
      }

   /**
    * Returns the URL prefix of a page-edit request context built for the page's site.
    */
   public String getPageUrlPrefix(Page page)
   {
      Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
      PageEditRequestContext context = new PageEditRequestContext(site);

      return context.getUrlPrefix();
   }

   /**
    * Renders the page's HTML for editing with the page-edit request context of its site, choosing
    * by layout. A fixed layout is transformed against its canvas, after the canvas CSS file is
    * written unless the canvas inlines its CSS. An embedded grid layout uses its own transform.
    * Any other page is rendered freeform with the grid and guideline settings from preferences.
    */
   public String getPageHtml(Page page, Preferences preferences)
   {
      Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
      PageEditRequestContext context = new PageEditRequestContext(site);

      if (page.hasFixedLayout())
      {
         PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();

         CsFixedLayoutCanvasLoader fxLoader =
            new CsFixedLayoutCanvasLoader(page.getSiteVPath(), mLiveSiteContext.getCSClient());
         PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);

         FixedLayoutCanvasInfo canvasInfo = new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(),
                                                                      info.getFixedLayoutCanvasPath());
         FixedLayoutCanvas canvas = canvasInfo.getCanvas();
         try
         {
            if(! canvas.getInlineCss())
            {
               fxLoader.writeCssFile(canvasInfo);
            }
         }
         catch (CSException e)
         {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to write fixed layout css ", e);
         }

         String html = page.transformFixedLayout(canvasInfo, site);

         return PageTokenFactory.renderUsingDefaultFactory(html, context);

      }
      else if(page.hasEmbeddedGridLayout())
      {
         String html = page.transformEmbeddedLayout();

         return PageTokenFactory.renderUsingDefaultFactory(html, context);
      }
      else
      {
         String html =
            page.transformFreestyleLayout(site, preferences.getShowGrid(),
                                          preferences.getGridSize(), preferences.getShowResolutionGuideLines());

         return PageTokenFactory.renderUsingDefaultFactory(html, context);
      }
   }

   /**
    * Concatenates the text of every enabled JavaScript resource of the page and its site, each
    * followed by a newline, with resource paths taken relative to the site's area. A resource that
    * does not resolve to a simple file, including a missing one, throws a RuntimeException.
    */
   public String getMungedJavascript(Page page)
   {
      Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
      List<Resource> resources = Resource.getEnabledResources(site, new PageProperties(page.getProperties()));
      CSClient client = mLiveSiteContext.getCSClient();

      String basePath = VPathHelper.getInstance().getAreaVPath(page.getSiteVPath()) + "/";
      StringBuffer jsBuf = new StringBuffer();

      String fullVPath = null;
      try
      {
         for (Iterator<Resource> i = resources.iterator(); i.hasNext();)
         {
            Resource res = i.next();
            if (res.getIsTypeJavascript())
            {
               fullVPath = basePath + res.getPath();

               Object file = client.getRoot().lookupByVPath(
                  new CSVPath(fullVPath));
               if (file instanceof CSSimpleFile)
               {
                  jsBuf.append(
                     NodeHelper.readFileData((CSSimpleFile)file)).append('\n');
               }
               else
               {
                  throw new RuntimeException(
                     "Expected CSSimpleFile, but got something else for javascript resource: " +
                     file);
               }
            }
         }
      }
      catch (CSException e)
      {
         throw new RuntimeException(
            "Failed to get javascript resource: " + fullVPath, e);
      }

      // Removes every </script>, in any letter case, from the combined text, so "a</SCRIPT>b"
      // becomes "ab".
      return StringUtil.replaceAllIgnoreCase(jsBuf.toString(), "</script>", "");
   }

   /**
    * Loads the page's canvas relative to its site vpath and wraps it with the configured canvas
    * path.
    */
   public FixedLayoutCanvasInfo getFixedLayoutCanvasInfo(Page page)
   {
      PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();

      CsFixedLayoutCanvasLoader fxLoader =
         new CsFixedLayoutCanvasLoader(page.getSiteVPath(), mLiveSiteContext.getCSClient());

      PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);

      return new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(),
                                       info.getFixedLayoutCanvasPath());
   }

   /**
    * Deletes every component whose fixed area id is not among areas, passes the page to writePage,
    * and returns true only when something was deleted. For example, with areas a and b and
    * components in a and c, the one in c is deleted and true is returned. This method takes no
    * session monitor.
    */
   public boolean fixedLayoutPageHasOrphanComponents(Page page, Collection<FixedLayoutArea> areas)
   {
      boolean hasOrphanComponents = false;

      try
      {
         Set<String> areaIds = new HashSet<String>();
         Collection<String> cmpIds = new ArrayList<String>();
         for (Iterator<FixedLayoutArea> i = areas.iterator(); i.hasNext();)
         {
            areaIds.add(i.next().getId());
         }
         for (Iterator<PageComponent> i = page.getComponents().iterator(); i.hasNext();)
         {
            PageComponent cmp = i.next();
            if (!areaIds.contains(cmp.getContainerProperties().getFixedLayoutAreaId()))
            {
               cmpIds.add(cmp.getId());
            }
         }
         if (!cmpIds.isEmpty())
         {
            for (Iterator<String> i = cmpIds.iterator(); i.hasNext();)
            {
               page.deleteComponent(i.next());
            }
            writePage(page);
            hasOrphanComponents = !cmpIds.isEmpty();
         }
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                                     "failed to write page when pruning orphaned " +
                                     "fixed layout components", e);
      }

      return hasOrphanComponents;
   }

   /**
    * Rewrites ids with helper in the page model and, for grid pages, in the layout string, then
    * persists the page. The page is read from its file with noCache using a site derived from its
    * path; the given site is the one used for persisting.
    */
   public void reIdPage(String pageVpath, Site site, ReIdHelper helper)
   {
      Page p = getPage(pageVpath, VPathHelper.getInstance().getSiteVPath(pageVpath), true);

      p.reId(helper);

      if (p.hasEmbeddedGridLayout())
      {
         PageLayoutConfigInfo layoutInfo = p.getProperties().getPageLayoutConfigInfo();

         String newLayout = mLiveSiteContext.getBusinessGridLayout()
            .reIdComponents(layoutInfo.getEmbeddedGridLayout(), helper);

         layoutInfo.setEmbeddedGridLayout(newLayout);
         p.getProperties().setPageLayoutConfigInfo(layoutInfo);
      }
      updatePage(p, site, false);
   }

   /**
    * Same re-id for a template, except that the template is read through the cache, so an existing
    * working copy is the one rewritten.
    */
   public void reIdTemplate(String templateVpath, Site site, ReIdHelper helper)
   {
      Page t = getTemplate(templateVpath, site.getVPath());

      t.reId(helper);

      if (t.hasEmbeddedGridLayout())
      {
         PageLayoutConfigInfo layoutInfo = t.getProperties().getPageLayoutConfigInfo();

         String newLayout = mLiveSiteContext.getBusinessGridLayout()
            .reIdComponents(layoutInfo.getEmbeddedGridLayout(), helper);

         layoutInfo.setEmbeddedGridLayout(newLayout);
         t.getProperties().setPageLayoutConfigInfo(layoutInfo);
      }

      updatePage(t, site, false);
   }

   /**
    * Returns true only if this session has a working copy whose current snapshot is above 0, the
    * same condition undo requires. A fresh copy with no steps gives false.
    */
   public boolean tempPageFileExists(String vPath) throws IOException
  {
    boolean tempPageFileExists = false;
    WorkingDirectory workDir = WorkingDirectory.getInstance();
    CSClient client = mLiveSiteContext.getCSClient();
    CSVPath pageVpath = new CSVPath(vPath);
    
    synchronized (mLiveSiteContext.getSession())
    {
       if (workDir.tempExists(client.getContext().getSessionString(),
          pageVpath))
      {
        TempPage tp = workDir.readTempPage(client, pageVpath, vPath);
        if (tp.getCurSnapshot() > 0)
        {
           tempPageFileExists = true;
        }
      }
    }
    
    return tempPageFileExists;
  }

   /**
    * Duplicates each listed component, then removes the original: on fixed pages it is first taken
    * out of its area slot, then it is deleted from the page. Returns the copies. Unlike
    * duplicateComponents, no action is recorded.
    */
   public List duplicateAndDeleteComponents(String vPath, String ids,
                                            String displayNamePrefix,
                                            String activeAreaId)
         throws BusinessException
   {
      try
      {
         List<PageComponent> allComponents;

         synchronized(mLiveSiteContext.getSession())
         {

            Page page = getPage(vPath);
            StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
            allComponents = new ArrayList<PageComponent>();
            while (componentIdTokens.hasMoreElements())
            {

               String id = componentIdTokens.nextToken();
               PageComponent pcCopy = page.duplicateComponent(id, displayNamePrefix, activeAreaId);
               allComponents.add(pcCopy);
               if (page.hasFixedLayout())
               {
                  PageComponent pcOriginal = page.getComponent(id);
                  page.removeComponentFromArea(pcOriginal.getContainerProperties().getFixedLayoutAreaId(),
                                               pcOriginal.getContainerProperties().
                                                  getFixedLayoutAreaIndex());
               }
               page.deleteComponent(id);
            }

            writePage(page);
         }

         return allComponents;
      }
      catch (IOException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to delete component " + ids, e);
      }
   }

   /**
    * Re-registers the dependencies of all templates in the template branch work areas
    * and removes their legacy DependentURIs attribute.
    */
   public void updateTemplateDependencies()
   throws BusinessException
   {
      try
      {
         mLogger.info("Updating template dependencies");

         CSVPath templateBranch = VPathHelper.getInstance().getTemplateBranch();
         BusinessDependencyService dependencyService = mLiveSiteContext.getBusinessDependencyService();
         String[] depEA = new String[1];
         depEA[0] = "TeamSite/LiveSite/DependentURIs";

         CSWorkarea[] was = mLiveSiteContext.getCSClient().getBranch(templateBranch, true).getWorkareas();
         if(was.length == 0)
         {
            mLogger.info("no Template work areas skipping");
         }
         else
         {
            mLogger.info("processing " + was.length + " Template work areas");
         }

         // Each workarea's .template files, matched by .*\.template, are parsed and locked ones
         // are unlocked. Their dependencies are registered with no site, and the DependentURIs
         // attribute is removed. The page is built directly from the XML, not through getTemplate,
         // so no working copy is involved.
         for(CSWorkarea wa : was)
         {
            CSIterator i = wa.getRootDir().getFiles(4, null, 4, ".*\\.template", 0, Integer.MAX_VALUE, true);

            if(i.getTotalSize() == 0)
            {
               mLogger.info("no templates under " + wa.getVPath());
            }
            else
            {
               mLogger.info("processing " + i.getTotalSize() + " templates under " + wa.getVPath());
            }

            while(i.hasNext())
            {
               CSSimpleFile s = (CSSimpleFile)i.next();

               if(s.isLocked())
               {
                  s.unlock();
               }
               String p = s.getVPath().toString();

               if (mLogger.isInfoEnabled())
               {
                  mLogger.info("processing " + p);
               }

               Page page = PageConverter.convertXMLToPage(NodeHelper.readFileData(s));
               page.setVPath(p);

               dependencyService.registerDependency(null, page, s);

               s.deleteExtendedAttributes(depEA);
            }
         }
      }
      catch (BusinessException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update templates", e);
      }
   }

   /**
    * Returns the snapshot data of this session's working copy as JSON, or null when there is none.
    */
   public String getUndoRedoDataModelJson(String vPath) throws IOException
   {
      synchronized (mLiveSiteContext.getSession())
      {
         WorkingDirectory workDir = WorkingDirectory.getInstance();
         CSClient client = mLiveSiteContext.getCSClient();
         CSVPath pageVpath = new CSVPath(vPath);
         
         if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
         {
            TempPage tp = WorkingDirectory.getInstance().readTempPage(
               mLiveSiteContext.getCSClient(), pageVpath, vPath);

            return JsonUtils.toJson(tp.getSnapshotData());
         }
         
         return null;
      }
   }

   /**
    * Reads the working copy without checking that it exists, and reads its snapshot data after
    * leaving the monitor.
    */
   public Map getUndoRedoDataModel(String vPath) throws IOException
   {
      TempPage tp;
      
      synchronized (mLiveSiteContext.getSession())
      {

         tp = WorkingDirectory.getInstance().readTempPage(mLiveSiteContext.getCSClient(),
                                                          new CSVPath(vPath), vPath);
      }
      
      return tp.getSnapshotData();
   }

   /**
    * Loads the canvas from areaVPath and asks the grid service for its area ids.
    */
   public List<String> getSitepubAreaIds(String fixedLayoutCanvasPath, String areaVPath)
   {
      CsFixedLayoutCanvasLoader fxLoader =
         new CsFixedLayoutCanvasLoader(areaVPath, mLiveSiteContext.getCSClient());

      FixedLayoutCanvas fxCanvas =
         fxLoader.getFixedLayoutCanvas(fixedLayoutCanvasPath);

      return mLiveSiteContext.getBusinessGridLayout().getSitepubAreaIds(fxCanvas);
   }

   /**
    * Converts a fixed layout canvas into a grid layout element, returned as a jsoup element, using
    * the grid configuration of layoutId.
    */
   public org.jsoup.nodes.Element convertFixedLayoutToGridLayout(String layoutId,
                                                                 String areaVPath,
                                                                 String fixedLayoutCanvasPath)
   {
      GridLayoutConfiguration layoutConfiguration =
         Layout.getLayout(layoutId).getGridLayoutConfiguration();

      CsFixedLayoutCanvasLoader fxLoader =
         new CsFixedLayoutCanvasLoader(areaVPath, mLiveSiteContext.getCSClient());

      FixedLayoutCanvas fxCanvas =
         fxLoader.getFixedLayoutCanvas(fixedLayoutCanvasPath);

      return mLiveSiteContext.getBusinessGridLayout()
         .convertFixedLayoutToGridLayout(fxCanvas, layoutConfiguration);
   }

   /**
    * Tidies the layout string of a page just converted from a fixed layout through the service's
    * fixupGridLayout, then persists the page. It takes no monitor, and the editlayout action
    * carries an empty value.
    */
   public UpdateLayoutOperation fixupConvertedFixedToGridLayout(String pageVPath)
   {
      Page page = getPage(pageVPath, true);
      String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVPath);
      Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

      assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

      page.setAction("editlayout", "");

      PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
      PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

      UpdateLayoutOperation info =
         mLiveSiteContext.getBusinessGridLayout().
            fixupGridLayout(existingConfig.getEmbeddedGridLayout());

      //Updated the page with updated model
      PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
      configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
      page.getProperties().setPageLayoutConfigInfo(configToUpdate);

      updatePage(page, site, false);
      
      return info;
   }
   
   /**
    * Adds a component that shows one content item, dcrPath, to a placeholder. The rendering engine
    * defaults to dcr-template and is taken from the first DCR mapping whose category and type
    * match the path, ignoring case. With a displayViewPath the skin wraps that file; otherwise an
    * empty default HTML skin is used. The component gets DCR and Summary properties before
    * addComponentToPlaceHolder runs.
    */
   public AddComponentToPlaceHolderOperation addContentItemToPlaceHolder(String pageVpath, String placeHolderId,
                                                                         boolean fullWidth, String dcrPath,String displayViewPath,
                                                                         Integer index){
      
      Page page = getPage(pageVpath, true);
      AddComponentToPlaceHolderOperation componentInfo;
      
      synchronized (mLiveSiteContext.getSession())
      {
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
            Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

           assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

           String category = VPathHelper.getInstance().getDCRCategory(dcrPath);
           String type = VPathHelper.getInstance().getDCRType(dcrPath);

           List<ComponentMapping> componentList = ComponentMapping.getDCRComponents();
           String renderingEngine = "dcr-template";
           for (@SuppressWarnings("rawtypes") Iterator iterator = componentList.iterator() ;iterator.hasNext();) {
              ComponentMapping component = (ComponentMapping)iterator.next();
              if (component.getType().equals("DCR") && component.getDCRCategory().equalsIgnoreCase(category) && component.getDCRType().equalsIgnoreCase(type)) {
                 renderingEngine = component.getRenderingEngine();
                 break;
              }
            }
            
           Stylesheet stylesheet = null;
           if(null != displayViewPath){
              stylesheet = Stylesheet.createFileWrapperStylesheet(displayViewPath,
                                                                 renderingEngine);
            }else {
               stylesheet = new Stylesheet();
               stylesheet.setSkinName("Default Empty Skin");
               stylesheet.setSkinRenderingEngine("html");
               stylesheet.setXSL(mLiveSiteContext.getMessageResourcesHelper().getMessage("Component.SkinDefaultHTML.SelectPresTemplate"));
            }
            stylesheet.setIsDefault(true);
            List<Stylesheet> stylesheets = new ArrayList<Stylesheet>();
            stylesheets.add(stylesheet);

           DCRProperty dcrProp = new DCRProperty("DCR", "DCR", true, category, type, dcrPath, true);

           new CSVPath(siteVpath).getArea();
           SummaryProperty summaryProp = new SummaryProperty("Summary", "Summary", true,"Summary", "DCR", "", null, null, false);

           List<BaseProperty> props = new ArrayList<BaseProperty>();
           props.add(dcrProp);
           props.add(summaryProp);

           ComponentData compData = ComponentModelBuilder.getInstance().getComponentData(props, null);

           // The component is named after the file without its extension, so a dcrPath ending in
           // "/news/launch.xml" gives "launch"; a name without a dot is kept whole.
           BaseComponent baseComponent =
              new BaseComponent(StringUtils.substringBeforeLast(StringUtils.substringAfterLast(dcrPath,"/"), "."),dcrPath, compData,stylesheets,stylesheet.getSkinName());
           PageComponent pageComponent = new PageComponent(baseComponent);
           pageComponent.setId(UniqueIDGenerator.newStringID10());
           if (null != baseComponent.getDefaultStylesheet())
           {
              pageComponent.setSelectedSkin(baseComponent.getDefaultStylesheet().getSkinName());
           }
           else if (null != baseComponent.getSelectedStylesheet())
           {
              pageComponent.setSelectedSkin(baseComponent.getSelectedStylesheet().getSkinName());
           }
           else
           {
              pageComponent.setSelectedSkin(baseComponent.getSelectedSkin());
           }
           pageComponent.clearChanged();
           page.putPageComponent(pageComponent);
            // The skin is precompiled only for the file-based display-view stylesheet.
            if(null != displayViewPath){
              precompileComponentSkin(pageComponent);
            }
           page.setAction("add", pageComponent.getId());
           componentInfo = addComponentToPlaceHolder(placeHolderId, page, site, pageComponent, index);
      }
        return componentInfo;
   }

   /**
    * Adds a component for the file at path to a placeholder, with File and Summary properties. Its
    * empty default HTML skin takes its XSL from the
    * Component.SkinDefaultHTML.SelectSummaryPresTemplate message. Naming and skin fallback match
    * addContentItemToPlaceHolder.
    */
   public AddComponentToPlaceHolderOperation addResourceToPlaceHolder(String pageVpath, String placeHolderId,
                                                                      boolean fullWidth, String path,
                                                                      String displayViewPath, Integer index){
      
       Page page = getPage(pageVpath, true);
       AddComponentToPlaceHolderOperation componentInfo;
      
      synchronized (mLiveSiteContext.getSession())
      {
         
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

          assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

            Stylesheet stylesheet = new Stylesheet();
            stylesheet.setSkinName("Default Empty Skin");
            stylesheet.setSkinRenderingEngine("html");
            stylesheet.setXSL(mLiveSiteContext.getMessageResourcesHelper().getMessage("Component.SkinDefaultHTML.SelectSummaryPresTemplate"));
            stylesheet.setIsDefault(true);
            List<Stylesheet> stylesheets = new ArrayList<Stylesheet>();
            stylesheets.add(stylesheet);

            FileProperty fileProp = new FileProperty("File", "File", true, path);

           new CSVPath(siteVpath).getArea();
           SummaryProperty summaryProp = new SummaryProperty("Summary", "Summary", true,"Summary", "File", "", null, null, false);

           List<BaseProperty> props = new ArrayList<BaseProperty>();
          props.add(fileProp);
           props.add(summaryProp);

           ComponentData compData = ComponentModelBuilder.getInstance().getComponentData(props, null);

           BaseComponent baseComponent =
              new BaseComponent(StringUtils.substringBeforeLast(StringUtils.substringAfterLast(path,"/"), "."),path, compData,stylesheets,stylesheet.getSkinName());
           PageComponent pageComponent = new PageComponent(baseComponent);
          pageComponent.setId(UniqueIDGenerator.newStringID10());
           if (null != baseComponent.getDefaultStylesheet())
           {
              pageComponent.setSelectedSkin(baseComponent.getDefaultStylesheet().getSkinName());
           }
           else if (null != baseComponent.getSelectedStylesheet())
           {
              pageComponent.setSelectedSkin(baseComponent.getSelectedStylesheet().getSkinName());
           }
           else
           {
              pageComponent.setSelectedSkin(baseComponent.getSelectedSkin());
           }
           pageComponent.clearChanged();
           page.putPageComponent(pageComponent);
           page.setAction("add", pageComponent.getId());
          componentInfo = addComponentToPlaceHolder(placeHolderId, page, site, pageComponent, index);
      }
      
       return componentInfo;
    }

   /**
    * Adds a module's base component to a placeholder and sets a PageModule on the page whose init
    * component id is the new component's id; deleteModuleFromPlaceHolder clears that module again.
    */
   public AddComponentToPlaceHolderOperation addModuleToPlaceHolder(String pageVpath, String placeHolderId,
                                                                    boolean fullWidth, BaseModule baseModule,
                                                                    Integer index)
   {
      Page page = getPage(pageVpath, true);
      AddComponentToPlaceHolderOperation componentInfo;
      
      synchronized (mLiveSiteContext.getSession())
      {

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";
         
         BaseComponent baseComponent = baseModule.getBaseComponent();
         PageComponent pageComponent = new PageComponent(baseComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());

         if (null != baseComponent.getDefaultStylesheet())
         {
            pageComponent.setSelectedSkin(baseComponent.getDefaultStylesheet().getSkinName());
         }
         else if (null != baseComponent.getSelectedStylesheet())
         {
            pageComponent.setSelectedSkin(baseComponent.getSelectedStylesheet().getSkinName());
         }
         else
         {
            pageComponent.setSelectedSkin(baseComponent.getSelectedSkin());
         }
         pageComponent.clearChanged();
         page.putPageComponent(pageComponent);

         page.setAction("add", pageComponent.getId());

         PageModule pageModule = new PageModule(baseModule);
         pageModule.setInitComponentId(pageComponent.getId());
         page.setModule(pageModule);

         componentInfo = addComponentToPlaceHolder(placeHolderId, page, site, pageComponent, index);
      }
      
       return componentInfo;
   }

   /**
    * Adds an end-user form at the top level of the grid. The form is loaded with -1 as its version
    * and then given version. Its base component vpath is set to formVPath and then replaced by the
    * form's own base vpath. Stylesheets come from getFormComponentStylesheets, and a PageEUForm
    * linked to the new component id is stored before the layout is updated and persisted.
    */
   public AddComponentOperation addEUForm(String pageVPath, String formVPath, int index, boolean fullWidth,
                                          int version)
   {
      AddComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);
         BaseEUForm baseEUForm = componentIfc.getBaseEUForm(formVPath, -1);
         baseEUForm.setVersion(version);
         baseEUForm.getBaseComponent().setVPath(formVPath);
         
         Page page = getPage(pageVPath, true);
         
         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVPath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
         
         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         BaseComponent baseComponent = baseEUForm.getBaseComponent();
         baseComponent.setVPath(baseEUForm.getBaseEUFormVpath());
         //set the version in baseEUform
         baseEUForm.setVersion(version);
         Map<String, Stylesheet> mStyleSheets = getFormComponentStylesheets(page,baseComponent);
         baseComponent.setStylesheets(mStyleSheets);
         PageComponent pageComponent = new PageComponent(baseComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         page.putPageComponent(pageComponent);
         //add new PageEuform to the page
         PageEUForm pageEUForm = new PageEUForm(baseEUForm);
         pageEUForm.setInitComponentId(pageComponent.getId());
         page.putPageEUForm(pageEUForm);
         page.setAction("add", pageComponent.getId());

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout().addComponentStackedRoot(existingConfig.getEmbeddedGridLayout(),
                                                                                 layoutConfiguration,
                                                                                 pageComponent.getId(), index,
                                                                                 fullWidth);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);
      }
      
      return info;
   }

   /**
    * Same as the root-level form add, but stacks the component into layoutElementId at index.
    */
   public AddComponentOperation addEUForm(String pageVPath, String formVPath, String layoutElementId,
                                           int index, int version)
   {
      AddComponentOperation info;
      
      synchronized (mLiveSiteContext.getSession())
      {
         BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);
         BaseEUForm baseEUForm = componentIfc.getBaseEUForm(formVPath, -1);
         baseEUForm.setVersion(version);
         baseEUForm.getBaseComponent().setVPath(formVPath);

         Page page = getPage(pageVPath, true);

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVPath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         BaseComponent baseComponent = baseEUForm.getBaseComponent();
         baseComponent.setVPath(baseEUForm.getBaseEUFormVpath());
         //set the version in baseEUform
         baseEUForm.setVersion(version);
         Map<String, Stylesheet> mStyleSheets = getFormComponentStylesheets(page,baseComponent);
         baseComponent.setStylesheets(mStyleSheets);
         PageComponent pageComponent = new PageComponent(baseComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         page.putPageComponent(pageComponent);
         //add new PageEuform to the page
         PageEUForm pageEUForm = new PageEUForm(baseEUForm);
         pageEUForm.setInitComponentId(pageComponent.getId());
         page.putPageEUForm(pageEUForm);
         page.setAction("add", pageComponent.getId());

         PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
         PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), existingConfig);

         GridLayoutConfiguration layoutConfiguration =
            Layout.getLayout(existingConfig.getLayoutId()).getGridLayoutConfiguration();

         info = mLiveSiteContext.getBusinessGridLayout()
            .addComponentStacked(existingConfig.getEmbeddedGridLayout(),
                                 layoutConfiguration,
                                 pageComponent.getId(), layoutElementId, index);

         //Updated the page with updated model
         PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
         configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
         page.getProperties().setPageLayoutConfigInfo(configToUpdate);

         updatePage(page, site, false);
      }
      
      return info;
   }
   
   /**
    * Adds a caller-supplied form to a placeholder. Its component also gets default datum values,
    * keyed by the page name, before it is stored.
    */
   public AddComponentToPlaceHolderOperation addEUFormToPlaceHolder(String pageVpath, String placeHolderId,
                                                                    boolean fullWidth, BaseEUForm baseEndUserForm,
                                                                    Integer index)
   {
      Page page = getPage(pageVpath, true);
      AddComponentToPlaceHolderOperation componentInfo;
      
      synchronized (mLiveSiteContext.getSession())
      {

         String siteVpath = VPathHelper.getInstance().getSiteVPath(pageVpath);
         Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);

         assert page.hasEmbeddedGridLayout() : "Only accepts embedded layout pages";

         BaseComponent baseComponent = baseEndUserForm.getBaseComponent();
         baseComponent.setVPath(baseEndUserForm.getBaseEUFormVpath());
         //fetch page layout to get the destination layout for which skins need to get link.
         Map<String, Stylesheet> mStyleSheets = getFormComponentStylesheets(page,baseComponent);
         baseComponent.setStylesheets(mStyleSheets);
         PageComponent pageComponent = new PageComponent(baseComponent);
         pageComponent.setId(UniqueIDGenerator.newStringID10());
         pageComponent.populateDefaultDatumValues(page.getName());
         page.putPageComponent(pageComponent);
         page.setAction("add", pageComponent.getId());

         PageEUForm pageEUForm = new PageEUForm(baseEndUserForm);
         pageEUForm.setInitComponentId(pageComponent.getId());
         page.putPageEUForm(pageEUForm);

         componentInfo = addComponentToPlaceHolder(placeHolderId, page, site, pageComponent, index);
      }
      
       return componentInfo;
    }

   /**
    * Builds the skins for an end-user form component from the .xsl files under the config staging
    * enduserforms folder. A file counts only if its first node is an element whose
    * RequiredPageLayout equals the page's layout, ignoring case. Its inner elements and text
    * become the XSL. The skin name comes from a <Name> element, or else from the layout's
    * framework name. Each match becomes the default and selected skin, so the last match wins
    * until the loop at the end.
    */
   public Map<String,Stylesheet> getFormComponentStylesheets(Page page,BaseComponent baseComponent)
   {
      // layoutId is used only in the final loop and comes from a PageTemplate wrapped around the
      // page; the file scan compares against pageLayout instead.
      String layoutId = new PageTemplate(page).getPageLayoutConfigInfo().getLayoutId();
      //add all the stylesheets from teamsite folder to Map.
      Map<String, Stylesheet> mStyleSheets = new HashMap<String, Stylesheet>();
      Stylesheet componentStylesheet = new Stylesheet();
      CSDir xslDir = null;
      try
      {
         //fetch the stylesheets/skins folder under enduserforms folder
         xslDir = (CSDir)mLiveSiteContext.getCSClient().getRoot().
            lookupByVPath(VPathHelper.getInstance().getConfigStaging().
               concat("/enduserforms/"));
         CSIterator csIt = xslDir.getFiles(4, null,
                                           4,
                                           "[^\\.]+\\.xsl", 0, -1);
         CSFile file = null;
         Pattern p = Pattern.compile("<Name>(.+?)</Name>(.*)(\\r\\n|\\r|\\n|\"\")");
         Matcher matcher = null;
         String  xslDatas = null;
         String pageType = StringUtils.EMPTY;
         String requiredPageLayout = StringUtils.EMPTY;
         String pageLayout = StringUtils.EMPTY;

         // Layout source: a template uses its own layout; a page uses its own layout when no
         // template is applied, and otherwise the first template's layout.
         if(page.getIsTemplate())
         {
            pageLayout = page.getProperties().getPageLayoutConfigInfo().getLayoutId();
         }
         else
         {
            if(page.getPageTemplates().size() == 0 )
            {
               pageLayout = page.getProperties().getPageLayoutConfigInfo().getLayoutId();
            }
            else
            {
               pageLayout = page.getPageTemplates().get(0).getPageLayoutConfigInfo().getLayoutId();
            }
         }

         while (csIt.hasNext())
         {
            StringBuffer stylesheetText = new StringBuffer();
            componentStylesheet = new Stylesheet();
            // here checking stylesheets for pagetype
            // and updating xsl text with the content from within <stylesheet></stylesheet>
            file = (CSFile)csIt.next();
            xslDatas = NodeHelper.readFileData((CSSimpleFile)mLiveSiteContext.getCSClient().getFile(file.getVPath()));
            try
            {
               Document styleSheetXML = DocumentHelper.parseText(xslDatas);
               Element stylesheetEle = null;

               //Checking whether xsl file contains <stylesheet> tag, if not reading next stylesheet
               if (styleSheetXML.content().isEmpty()) {
                  mLogger.debug(file.getVPath() + " file doesn't contain Stylesheet tag");
                  continue;
               }
               else
               {
                  stylesheetEle = (Element)styleSheetXML.content().get(0);
               }

               String requiredLayout = stylesheetEle.attribute("RequiredPageLayout").getValue();
               if (!requiredLayout.equalsIgnoreCase(pageLayout)){
                  continue;
               } else {
                  pageType = stylesheetEle.attribute("PageType").getValue();
                  requiredPageLayout = stylesheetEle.attribute("RequiredPageLayout").getValue();
               }

               int size = stylesheetEle.content().size();
               // Only element and plain text children are copied, as XML; other node kinds, such
               // as comments, are left out.
               for (int i = 0; i < size; i++)
               {
                  if (stylesheetEle.content().get(i) instanceof DefaultElement)
                  {
                     Element innerElement = (Element)stylesheetEle.content().get(i);
                     stylesheetText = stylesheetText.append(innerElement.asXML());
                  }
                  else
                  {
                     if (stylesheetEle.content().get(i) instanceof DefaultText)
                     {
                        DefaultText text = (DefaultText)stylesheetEle.content().get(i);

                        stylesheetText = stylesheetText.append(text.asXML());
                     }
                  }
               }


            }
            catch (DocumentException e)
            {
               // A parse error in any one file aborts the whole scan with a BusinessException.
               mLogger.debug("Error in reading the stylesheet " + file.getVPath());
               throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                                           "Error while reading the stylesheets/skins for the end user form",
                                           e);
            }

            xslDatas = stylesheetText.toString();

            /*
             * Match the name of the stylesheet from the xsl template, if name exists
             * - then use it as the skin name
             * else if it doesn't contain the skin name,
             * - then use the framework name of the page layout.
             */
            matcher = p.matcher(xslDatas);
            // For example, "<Name>Blue</Name>\n<xsl:template/>" gives the skin name Blue, and the
            // name line is removed, leaving "<xsl:template/>" as the XSL. (.*) stops at the line
            // end, because . does not match line breaks.
            if (matcher.find())
            {
               xslDatas =
                     xslDatas.replaceAll("<Name>(.+?)</Name>(.*)(\\r\\n|\\r|\\n|\"\")", "");
               componentStylesheet.setSkinName(matcher.group(1));
            }
            else // no match is found, take the framework name of the page layout
            {
               componentStylesheet.setSkinName(Layout.getLayout(pageLayout).getFrameworkName());
            }
            
            componentStylesheet.setXSL(xslDatas);
            componentStylesheet.setSkinPageType(pageType);
            componentStylesheet.setSkinRequiredPageLayout(requiredPageLayout);
            componentStylesheet.setSkinRenderingEngine("xsl");
            baseComponent.setDefaultStylesheet(componentStylesheet);
            baseComponent.setSelectedSkin(componentStylesheet.getSkinName());
            mStyleSheets.put(componentStylesheet.getSkinName(), componentStylesheet);
         }
      }
      catch (CSException e)
      {
         throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                                     "Error while getting the stylesheets/skins for the end user form", e);
      }
      // Stylesheets the component already holds whose required layout equals layoutId are keyed by
      // that layout id, not by skin name, and become default and selected. When there are several,
      // the last one iterated wins.
      for (Map.Entry<String,Stylesheet> stylesheet: baseComponent.getStyleSheets().entrySet()) {
         Stylesheet stylesheet1 = stylesheet.getValue();
         String componentAllowedLayoutName = stylesheet1.getSkinRequiredPageLayout();
         if (layoutId.equals(componentAllowedLayoutName)) {
            mStyleSheets.put(componentAllowedLayoutName,stylesheet1);
            baseComponent.setDefaultStylesheet(stylesheet1);
            baseComponent.setSelectedSkin(stylesheet1.getSkinName());
         }
      }
      return mStyleSheets;
   }
   
}
