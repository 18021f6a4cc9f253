package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.CsMultiBranchFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds page-type lists for page creation. Each entry is a map with "id", "label" and "layouts";
 * each layout map has "id" and "label", and fixed-layout entries also carry the canvas "path".
 */
public class BusinessPageTypes extends BaseBusiness
{
	private static final String MSG_LAYOUT_DEFAULT = "Site.Layout.Default";
	private static final String MSG_LAYOUT_FREESTYLE = "Site.Layout.Freestyle";
	
	private static final String ID            = "id";
	private static final String LABEL         = "label";
	private static final String CANVAS_PATH   = "path";
	private static final String AREA_PATH     = "areaVPath";
	
	public BusinessPageTypes(LiveSiteContextService liveSiteContext)
	{
		super(liveSiteContext);
	}
	
	/**
	 * Filters shared by buildSiteDefaultPageType and buildPageTypes. By default everything is
	 * included. A null canvas path means every canvas the loader finds is listed, not just one.
	 */
	private class BuildPageTypesConfig
	{
		private boolean  mIncludeNonFixedLayoutPageTypes = true;
		private boolean  mIncludeFixedLayouts            = true;
		private String   mAllowedFixedLayoutCanvasPath   = null;
		
		protected BuildPageTypesConfig()
		{
		}

		public boolean includeNonFixedLayoutPageTypes()
		{
			return mIncludeNonFixedLayoutPageTypes;
		}

		public void setIncludeNonFixedLayoutPageTypes(
				boolean includeNonFixedLayoutPageTypes)
		{
			mIncludeNonFixedLayoutPageTypes = includeNonFixedLayoutPageTypes;
		}

		public boolean includeFixedLayouts()
		{
			return mIncludeFixedLayouts;
		}

		public void setIncludeFixedLayouts(boolean includeFixedLayouts)
		{
			mIncludeFixedLayouts = includeFixedLayouts;
		}
		
		public String getAllowedFixedLayoutCanvasPath()
		{
			return mAllowedFixedLayoutCanvasPath;
		}

		public void setAllowedFixedLayoutCanvasPath(
				String allowedFixedLayoutCanvasPath)
		{
			mAllowedFixedLayoutCanvasPath = allowedFixedLayoutCanvasPath;
		}
	}

	/**
	 * Get page types for the specified siteVpath.
	 * 
	 * @param siteVPath
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getPageTypes(String siteVPath)
	{
		List<Map> pageTypes = new ArrayList<Map>();
		try 
		{
			// With false, canvases come only from the site's own loader, and no site default entry
			// is added.
			buildPageTypes(pageTypes,new BuildPageTypesConfig(),siteVPath,false);
		}
		catch (CSException e) 
		{
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Error reading fixed-layout configurations.",e);
		}
		
		return pageTypes;
	}
	
	/**
	 * Get page types available for the specified site, starting with the
	 * "site default" entry.
	 * 
	 * @param site
	 * @param isTemplate
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getPageTypes(Site site, boolean isTemplate)
	{
		List<Map> pageTypes = new ArrayList<Map>();
		try 
		{
			BuildPageTypesConfig config = new BuildPageTypesConfig();

			// Added before buildPageTypes, so the site default entry is always first in the list.
			buildSiteDefaultPageType(pageTypes,config,site);
			// isTemplate selects the all-areas loader, so templates can list canvases from every
			// available site's area.
			buildPageTypes(pageTypes,config,site.getVPath(),isTemplate);
		}
		catch (CSException e) 
		{
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Error reading fixed-layout configurations.",e);
		}
		
		return pageTypes;
	}
	
	/**
	 * Get page types available for the specified site and page.
	 * The returned list will be filtered based on the resolved layout
	 * configuration.  That is, if the page uses a fixed layout, only page
	 * types that support fixed-layout and the page's canvas will be returned;
	 * otherwise fixed layouts are excluded and the "Site Default" entry is
	 * placed at the start.
	 *  
	 * @param site
	 * @param pageProperties
	 * @param isTemplate
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getPageTypes(Site site, PageProperties pageProperties, boolean isTemplate)
	{
		List<Map> pageTypes = new ArrayList<Map>();
		try 
		{
			BuildPageTypesConfig config = new BuildPageTypesConfig();

			// get the page "determined" layout config.  This will account for site defaults
			// for page types & specific layouts and any data accounted for in the page's
			// layout info that may be a more specific override to those site defaults.
			PageLayoutConfigInfo siteInfo = site.getPageLayoutConfigInfo();
			PageLayoutConfigInfo pageInfo = pageProperties.getPageLayoutConfigInfo();
			// The return value is not used; the lines below read pageInfo as the resolved
			// settings.
			PageLayoutConfigInfo.calcLayoutConfigInfo(siteInfo, pageInfo); //<-- determine the "real" settings
			
			PageLayoutConfig pageLayoutConfig = new PageLayoutConfig(pageInfo,new CsFixedLayoutCanvasLoader(site.getVPath(), mLiveSiteContext.getCSClient()));

			// lock down the deal-with page types and specific fixed-layout canvas based on
			// site/page layout info values
			if (pageLayoutConfig.getLayout().isFixedLayout())
			{
				// A fixed-layout page is offered only page types containing "fixed-layout", and
				// only its own canvas.
				config.setIncludeNonFixedLayoutPageTypes(false);
				config.setAllowedFixedLayoutCanvasPath(pageInfo.getFixedLayoutCanvasPath());
			}
			else
			{
				// A non-fixed page is offered no fixed-layout canvases at all.
				config.setIncludeFixedLayouts(false);
				// only include the site default page type/layout entry if the resolved
				// layout config is not the built-in "fixed-layout"
				if (!pageLayoutConfig.getLayout().isFixedLayout())
				{
					// Added before buildPageTypes, so it stays first in the list.
					buildSiteDefaultPageType(pageTypes,config,site);
				}
			}

			buildPageTypes(pageTypes,config,site.getVPath(),isTemplate);
		}
		catch (CSException e) 
		{
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Error reading fixed-layout configurations.",e);
		}
		
		return pageTypes;
	}
	
	/**
	 * Build the "site default" page type config entry for the specified site
	 * 
	 * @param pageTypes
	 * @param config
	 * @param site
	 * @throws CSException
	 */
	@SuppressWarnings("rawtypes")
	private void buildSiteDefaultPageType(List<Map> pageTypes, BuildPageTypesConfig config, Site site) throws CSException
	{
		MessageResourcesHelper msgs = mLiveSiteContext.getMessageResourcesHelper();
		
		PageLayoutConfigInfo pageLayoutConfigInfo = site.getPageLayoutConfigInfo();
		// The entry reflects the site's configured page type and layout, not the page's.
		PageType pageType = PageType.getPageType(pageLayoutConfigInfo.getPageTypeId());
		String label = msgs.defaultMessage(pageType.getName(),pageType.getNameKey());
		List<Map> layouts = new ArrayList<Map>();
		Layout layout = pageType.getLayout(pageLayoutConfigInfo.getLayoutId());
		// For a fixed layout, the entry needs fixed layouts allowed and a loadable canvas. A
		// CSException here is only logged at info, leaving layouts empty.
		if (layout.isFixedLayout())
		{
			if (config.includeFixedLayouts())
			{
				CsFixedLayoutCanvasLoader fxLoader = 
					new CsFixedLayoutCanvasLoader(site.getVPath(), mLiveSiteContext.getCSClient());
				try 
				{
					FixedLayoutCanvasInfo fxInfo = fxLoader.getFixedLayoutCanvasInfo(pageLayoutConfigInfo.getFixedLayoutCanvasPath());
					Map<String, String> lInfo = new HashMap<String, String>();
					layouts.add(lInfo);
					//look at the label, need to have a canvas label in order to display it, TODO
					lInfo.put("id","fixed-layout");
					lInfo.put("label",msgs.getMessage(MSG_LAYOUT_DEFAULT,fxInfo.getCanvas().getName()));
					lInfo.put("path",fxInfo.getCanvasPath());
				}
				catch (CSException e)
				{
					if (mLogger.isInfoEnabled())
					{
						mLogger.info("site::" + site.getVPath() + " error::" + e.getMessage());
					}
				}
			}
		}
		else
		{
			Map<String, String> lInfo = new HashMap<String, String>();
			layouts.add(lInfo);
			// For a non-fixed layout, the outer label names the layout, replacing the page type
			// name set above.
			label =  msgs.getMessage(MSG_LAYOUT_FREESTYLE) + " - " 
				+ msgs.defaultMessage(layout.getName(),layout.getNameKey());
			//look at the label, need to have a canvas label in order to display it, TODO
			lInfo.put("id","-ls-pt-lo-def-");
			lInfo.put("label",msgs.getMessage(MSG_LAYOUT_DEFAULT,label));
		}
		
		// Empty only when the fixed-layout canvas was excluded or failed to load; then no site
		// default entry is added.
		if (layouts.size() > 0)
		{
			Map<String, Object> pInfo = new HashMap<String, Object>();
			// The page type id is the same marker the non-fixed layout entry uses as its layout
			// id.
			pInfo.put("id", "-ls-pt-lo-def-");
			pInfo.put("label",msgs.getMessage(MSG_LAYOUT_DEFAULT,label));
			pInfo.put("layouts",layouts);

			pageTypes.add(pInfo);
		}
	}
	
	/**
	 * Build up the available page types/layouts info for the specified site
	 * based on the configured options.  This builds the pageTypes object to
	 * be sent back to the client to determine a set of eligible page types
	 * and layouts.
	 * 
	 * @param pageTypes
	 * @param config
	 * @param siteVpath
	 * @param allAreas - true to get canvases for layout canvas search for all areas
	 *                   false to get canvases for layout canvas search for the siteVPath
	 * @throws CSException
	 */
	@SuppressWarnings("rawtypes")
	private void buildPageTypes(List<Map> pageTypes, BuildPageTypesConfig config, String siteVpath, boolean allAreas) throws CSException
	{
		MessageResourcesHelper msgs = mLiveSiteContext.getMessageResourcesHelper();
		CsFixedLayoutCanvasLoader fxLoader = null;
		// With allAreas, one multi-branch loader is built once and shared by all fixed layouts.
		// Otherwise a site loader is created for each fixed layout below.
		if (allAreas)
		{
			fxLoader = getAllAreasCanvasLoader();
		}

		// process the available page types for the site into the config object
		for (Iterator iter = PageType.getPageTypes().iterator(); iter.hasNext();) 
		{
			PageType pageType = (PageType) iter.next();
			
			// A page type is added even when all its layouts are filtered out, leaving an empty
			// "layouts" list.
			if (config.includeNonFixedLayoutPageTypes() || pageType.containsLayout("fixed-layout"))
			{
				Map<String, Object> pInfo = new HashMap<String, Object>();
				pageTypes.add(pInfo);
				// add the page type details
				pInfo.put(ID, pageType.getId());
				pInfo.put(LABEL, msgs.defaultMessage(pageType.getName(),pageType.getNameKey()));
				
				// process the page type configured layouts info
				List<Map> layouts = new ArrayList<Map>();
				pInfo.put("layouts", layouts);
				
				for (Iterator iterator = pageType.getLayouts().iterator(); iterator.hasNext();) 
				{
					Layout layout = (Layout) iterator.next();
					
					// Embedded grid layouts are never offered for page creation.
					if (!layout.isEmbeddedGridLayout()) // remove the nested layout from page creation panel
					{
						if (layout.isFixedLayout())
						{
							if (config.includeFixedLayouts())
							{
								if (!allAreas)
								{
									fxLoader = 
										new CsFixedLayoutCanvasLoader(siteVpath, mLiveSiteContext.getCSClient());
								}
								
								// A single allowed canvas is looked up directly. A CSException
								// from it propagates, and the public getPageTypes methods rethrow
								// it as BusinessException.
								if (null != config.getAllowedFixedLayoutCanvasPath())
								{
									addFixedLayoutCanvasInfo(layouts,fxLoader.getFixedLayoutCanvasInfo(config.getAllowedFixedLayoutCanvasPath()));
								}
								else
								{
									List fxLayouts = fxLoader.getFixedLayoutCanvasesInfo();
									for (Iterator fxIter = fxLayouts.iterator(); fxIter.hasNext();) 
									{
										FixedLayoutCanvasInfo fxInfo = (FixedLayoutCanvasInfo) fxIter.next();
										addFixedLayoutCanvasInfo(layouts,fxInfo);
									}
								}
							}
						}
						else
						{
							if (config.includeNonFixedLayoutPageTypes())
							{
								// Non-fixed layouts keep their own id; the label is the freestyle
								// message, " - ", then the layout name.
								String label = msgs.getMessage(MSG_LAYOUT_FREESTYLE) + " - " 
									+ msgs.defaultMessage(layout.getName(),layout.getNameKey());
								
								Map lInfo = new HashMap();
								layouts.add(lInfo);
								lInfo.put(ID,layout.getId());
								lInfo.put(LABEL,label);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * One loader per distinct area among the available "livesite" sites. The set drops areas
	 * shared by several sites, so 3 sites in 2 areas give 2 loaders.
	 */
	protected CsMultiBranchFixedLayoutCanvasLoader getAllAreasCanvasLoader()
	{
		BusinessSite bizSite = mLiveSiteContext.getBusinessSite();
		BeanList allSites = bizSite.getAvailableSites("livesite");
		Set<String> areaVPaths = new HashSet<String>();
		for(Iterator it=allSites.iterator(); it.hasNext();)
		{
			LabelValueBean lvBean = (LabelValueBean) it.next();
			areaVPaths.add(VPathHelper.getInstance().getAreaVPath(lvBean.getValue()));
		}
		
		List<CsFixedLayoutCanvasLoader> loaders = new ArrayList<CsFixedLayoutCanvasLoader>(allSites.getLength());
		for (String areaVpath : areaVPaths)
		{
			loaders.add(new CsFixedLayoutCanvasLoader(areaVpath, mLiveSiteContext.getCSClient()));
		}
		
		return new CsMultiBranchFixedLayoutCanvasLoader(loaders);
	}
	
	// if the canvas does not belong to current site, change current site to the one that contains the canvas. 
	public String fixTemplatePreviewSiteVpath(String siteVpath, String relativeCanvasPath)
	{
		String siteArea = VPathHelper.getInstance().getAreaVPath(siteVpath);
		CsMultiBranchFixedLayoutCanvasLoader loader = getAllAreasCanvasLoader();
		String canvasArea = loader.getAreaPath(relativeCanvasPath);
		// When the canvas is already in the site's area, siteVpath is returned unchanged.
		if (!siteArea.equals(canvasArea))
		{
			// change site context
			LabelValuePacker lvp = new LabelValuePacker();
			// The first site found in the canvas's area becomes the returned site path.
			mLiveSiteContext.getBusinessSite().getSites(canvasArea,false,true,lvp);
			BeanList sites = (BeanList) lvp.getPackage(); // expect 1 label-value entry for the specified site
			siteVpath = ((LabelValueBean) sites.get(0)).getValue();
		}
		return siteVpath;
	}
	
	
	/**
	 * Method for Template Preview site change.
	 * When checkGlobaly is false, only validates that the canvas path
	 * exists in the site's area.
	 * 
	 * @param siteVpath
	 * @param relativeCanvasPath
	 * @param checkGlobaly
	 * @return
	 */
	public String fixTemplatePreviewSiteVpath(String siteVpath
			, String relativeCanvasPath, boolean checkGlobaly)
	{
		// Only the global check can switch sites. Otherwise siteVpath comes back unchanged, or a
		// BusinessException with code 30002 is thrown.
		if (checkGlobaly)
			return fixTemplatePreviewSiteVpath(siteVpath, relativeCanvasPath);
		
		String siteArea = VPathHelper.getInstance().getAreaVPath(siteVpath);
		CsFixedLayoutCanvasLoader fixedLayoutLoader = 
			new CsFixedLayoutCanvasLoader(siteArea, mLiveSiteContext.getCSClient());
		if(!fixedLayoutLoader.validCanvasPath(relativeCanvasPath))
			throw new BusinessException(30002,"File not Found or locked");
		return siteVpath;
	}
	
	
	@SuppressWarnings("rawtypes")
	private void addFixedLayoutCanvasInfo(List<Map> layouts, FixedLayoutCanvasInfo fxInfo)
	{
		// Unlike the site default entry, the label is the bare canvas name, and the entry also
		// carries the canvas's areaVPath.
		Map<String, String> lInfo = 
			new HashMap<String, String>();
		layouts.add(lInfo);
		//look at the label, need to have a canvas label in order to display it, TODO
		lInfo.put(ID,"fixed-layout");
		lInfo.put(LABEL,fxInfo.getCanvas().getName());
		lInfo.put(CANVAS_PATH,fxInfo.getCanvasPath());
		// include the areaVPath for the canvas for page create
		lInfo.put(AREA_PATH, fxInfo.getAreaVPath());
	}
	
	/**
	 * Does nothing when the fixed-layout directory already exists. Any failure, including the
	 * existence check, is rethrown as BusinessException.
	 */
	public void insertFixedLayoutFolder(String areaVPath) throws BusinessException
	{
		try
		{
			String flDirVPath = VPathHelper.getInstance().getFixedLayoutsDirVPath(areaVPath);
			if (!NodeHelper.fileExists(flDirVPath, mLiveSiteContext.getCSClient()))
			{
				CSWorkarea area = mLiveSiteContext.getCSClient().getWorkarea(new CSVPath(areaVPath), false);
				NodeHelper.createDir(area,new CSAreaRelativePath("iw/config/fixed-layout"));
			}
		}
		catch(Exception e)
		{
			throw (new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Unable to create fixed area layout folder " + areaVPath, e));
		}
	}
}
