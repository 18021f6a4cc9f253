/*
 * Builds preview page objects from a request context and its Seed for the preview servlet.
 * getPreviewPage switches on the seed's mode and hands the work to one loader per mode. Most
 * loaders look up a file by the seed's vpath through the seed's CSClient, read its XML and pass it
 * to PageConverter. The edit and palette loaders read a working copy through WorkingDirectory
 * instead and copy any OptimostContext from it onto the request. Component, page-component and
 * end-user-form modes build a Page around a single component and give it a layout config
 * themselves. The singleton's only state is its logger, and loaders wrap failures in a
 * RuntimeException.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.embeddedlayout.AddComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseComponentConverter;
import com.melvaza.livesite.model.page.BaseEUForm;
import com.melvaza.livesite.model.page.BaseEUFormConverter;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.page.PageEUForm;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PreRenderedPage;
import com.melvaza.livesite.model.page.PrerenderingContext;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.model.page.Stylesheet;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.util.NodeHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods to deliver <code>PreviewPage</code>s to a caller.
 */

public final class PageBuilder {

    /**
     * Created eagerly when the class loads; with the private constructor below, this is the only
     * instance getInstance can return.
     */
    private static final PageBuilder INSTANCE = new PageBuilder();
    private final Log mLogger = LogFactory.getLog (getClass());

    private PageBuilder() {
	}

	static public PageBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * Decides which mode was requested and calls the appropriate method to
	 * process the request.
	 *
	 * @param oContext the context
	 * @return A PreviewPage lazy-built from a combination of page & request
	 *         metadata
	 */
	public PreviewPage getPreviewPage(final PreviewRequestContext oContext) {
		// The seed alone selects the loader; a mode not listed here falls to the default branch
		// and fails the request.
		final Seed seed = oContext.getSeed();
		switch (seed.getMode()) {
			case PAGE:
				return getPage(oContext, seed);
			case PAGE_EDIT:
				// PAGE_EDIT passes noCache as true, so the palette is built from the stored file
				// rather than from the working-directory copy used by PAGE_TEMPLATE_EDIT_PALETTE.
				return getPalettePage(oContext, seed, true);
			case HTML_GENERATION:
				// The cast requires the caller to pass a PrerenderingContext in this mode, or a
				// ClassCastException is thrown here. It also makes overload resolution pick the
				// getPage variant that returns a PreRenderedPage.
				return getPage((PrerenderingContext) oContext, seed);
			case TEMPLATE:
				return getTemplate(oContext, seed);
			case TEMPLATE_EDIT:
				return getPaletteTemplate(oContext, seed);
			case COMPONENT:
				return getComponent(oContext, seed);
			case  PAGE_TEMPLATE_EDIT_PREVIEW:
            	// PAGE_TEMPLATE_EDIT_PREVIEW and KALEIDOSCOPE share getEditPage, so a change there
            	// affects both modes.
            	return getEditPage(oContext, seed);
            case  PAGE_TEMPLATE_EDIT_PALETTE:
            	return getPalettePage(oContext, seed);
            case  COMPONENT_EDIT:
            	return getComponentPalettePage(oContext, seed);
            case PAGE_TEMPLATE:
            	return getPageTemplate(oContext, seed);
            case PAGE_COMPONENT:
            	return getPageComponent(oContext, seed);
            case INTERMEDIATE_NAVIGATION:
                return getIntermediatePage(oContext, seed);
            case KALEIDOSCOPE:
            	return getEditPage(oContext, seed);
            case EUFORM:
                return getEUFormPreview(oContext, seed);
			default:
				// Includes the mode in the message so an unmapped enum value is identifiable from
				// the stack trace.
				throw new RuntimeException("Unknown preview Mode "
						+ seed.getMode());
		}
	}

	/**
	 * Get a PreviewPage from CS
	 *
	 * @param oContext the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getPage(PreviewRequestContext oContext, Seed oSeed) {

		// The seed's vpath is the full path of the page file itself.
		final CSVPath  sPagePath = new CSVPath(oSeed.getVPath());

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting page: " + sPagePath);
			}

			// Anything at the path that is not a CSSimpleFile fails the cast and is reported by
			// the catch below with the path.
			final CSSimpleFile oFile =
					(CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

			// Always reads the current content; unlike getTemplate, a version on the seed is
			// ignored.
			return PageConverter.convertXMLToPreviewPage(oContext, NodeHelper.readFileData( oFile ), sPagePath.toString());
		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access page (CS): "
					+ sPagePath.toString(), oExp);
		}
	}

	
	/**
	 * Same lookup as the PreviewPage variant, but the XML goes to the prerendering converter for
	 * HTML generation.
	 */
	protected PreRenderedPage getPage(PrerenderingContext oContext, Seed oSeed) {

        final CSVPath  sPagePath = new CSVPath(oSeed.getVPath());

        try {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Getting page: " + sPagePath);
            }

            final CSSimpleFile oFile =
                    (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

            return PageConverter.convertXMLToPreRenderedPage(oContext, NodeHelper.readFileData( oFile ), sPagePath.toString());
        }
        catch (Exception oExp) {
            throw new RuntimeException("Unable to access page (CS): "
                    + sPagePath.toString(), oExp);
        }
    }
	
	
	/**
     * Get a PreviewPage from CS
     *
     * @param request the context
     * @return the PreviewPage object which is a wrapped form of a standard
     *         LiveSite page suitable for rendering in preview mode
     */
    protected PreviewPage getIntermediatePage(PreviewRequestContext request, Seed oSeed) {

        // Declared outside the try so the catch can name it. It is still null if getSite or the
        // path building throws, and the message then ends in "null".
        CSVPath  sPagePath = null;

        try {
        	EndUserSite euSite = request.getSite();
        	// The path is built from the site and page name, not from the seed's vpath; for
        	// example, site path "/s" and page name "home" give "/s/home.page".
        	sPagePath  = new CSVPath( euSite.getPath() + "/" +
				request.getPageName() + ".page" );
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Getting intermediate page: " + sPagePath);
            }

            final CSSimpleFile oFile =
                    (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

            return PageConverter.convertXMLToPreviewPage(request, NodeHelper.readFileData( oFile ), sPagePath.toString());
        }
        catch (Exception oExp) {
            throw new RuntimeException("Unable to access page (CS): "
                    + sPagePath, oExp);
        }
    }

	/**
	 * Get a PreviewPage from CS made to look like a template
	 *
	 * @param request the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getTemplate(PreviewRequestContext request, Seed oSeed) {

		final CSVPath  sPagePath = new CSVPath(oSeed.getVPath());

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting template: " + sPagePath);
			}
			final CSSimpleFile oFile = (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

			String xmlString = null;
			// A version of -1 means the current content; any other value reads that stored
			// revision of the file.
			if (oSeed.getVersion() == -1) {
			    xmlString = NodeHelper.readFileData( oFile);
			} else {
			    xmlString = NodeHelper.readFileData( oFile, oSeed.getVersion() );
			}
			return PageConverter.convertXMLToPreviewPage(request,
					xmlString, sPagePath.toString());

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access template (CS): "
					+ sPagePath.toString(), oExp);
		}
	}

	/**
	 * Get a PreviewPage with a single component from CS
	 *
	 * @param request the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getComponent(PreviewRequestContext request, Seed oSeed) {

		final CSVPath sPagePath = new CSVPath(oSeed.getVPath());

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting component: " + sPagePath);
			}
			final CSSimpleFile oFile = (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

			String xmlString = null;
			if (oSeed.getVersion() == -1) {
			    xmlString = NodeHelper.readFileData( oFile);
			} else {
			    xmlString = NodeHelper.readFileData( oFile, oSeed.getVersion() );
			}
			// The file holds a single component definition, not a page, so it is wrapped in a Page
			// below.
			BaseComponent bc = BaseComponentConverter.convertXMLToBaseComponent(xmlString);

			// The wrapper page takes the site's vpath, then is given the component's own vpath as
			// its path.
			Page oPage = new Page(bc, oSeed.getSite().getVPath());
			oPage.setVPath(oSeed.getVPath());
			// Pairs the default page type's id with that type's non-fixed layout id, because a
			// bare component carries no page layout config.
			final PageType pt = PageType.getDefault();
			final PageLayoutConfigInfo plci = new PageLayoutConfigInfo(pt.getId(),pt.getNonFixedLayout().getId());
			oPage.getProperties().setPageLayoutConfigInfo(plci);
			PreviewPage oPPage = new PreviewPage(oPage, request);
			return oPPage;

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access component (CS): "
					+ sPagePath.toString(), oExp);
		}
	}


	/**
	 * Get an edit page from CS
	 *
	 * @param request the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getEditPage(PreviewRequestContext request, Seed oSeed) {

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting edit page: " + oSeed.getVPath());
			}
			// Reads the working copy of the page for this vpath within the site, not the stored
			// file.
			final TempPage tp = WorkingDirectory.getInstance().readTempPage(oSeed.getCSClient(), new CSVPath(oSeed.getVPath()), oSeed.getSite().getVPath());
            final OptimostContext oc = tp.getOptimostContext();
			// The request's Optimost context is replaced only when the working copy has one;
			// otherwise any existing one is kept.
			if (oc!=null) {
				request.setOptimostContext(oc);
			}
			return PageConverter.convertXMLToPreviewPage(request, tp.getPageXML(), oSeed.getVPath());

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access template (CS): "
					+ oSeed.getVPath(), oExp);
		}
	}

	/**
	 * Get a palette page from CS
	 *
	 * @param request the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getPalettePage(PreviewRequestContext request, Seed oSeed) {
		return getPalettePage(request, oSeed, false);
	}
	
	/**
	 * noCache true reads the stored file's current content directly; false reads the
	 * working-directory copy and picks up its Optimost context.
	 */
	protected PreviewPage getPalettePage(PreviewRequestContext request, Seed oSeed, boolean noCache) {

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting edit page: " + oSeed.getVPath());
			}
			
			final CSVPath pagePath = new CSVPath(oSeed.getVPath());
			String pageXml = null;
			if (noCache) {
				// call without cache
				final CSSimpleFile oFile = (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(pagePath);
				pageXml = NodeHelper.readFileData(oFile);
			}
			else {
				final TempPage tp = WorkingDirectory.getInstance().readTempPage(oSeed.getCSClient(), pagePath, oSeed.getSite().getVPath());
				final OptimostContext oc = tp.getOptimostContext();
				if (oc!=null) {
					request.setOptimostContext(oc);
				}
				pageXml = tp.getPageXML();
			}
			
			// Uses the empty-page converter, where getEditPage uses convertXMLToPreviewPage on the
			// same kind of XML.
			return PageConverter.convertXMLToEmptyPreviewPage(request, pageXml, pagePath.toString());
		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access template (CS): "
					+ oSeed.getVPath(), oExp);
		}
	}

	/**
	 * Get a PreviewPage from CS made to look like a template with no update XML
	 *
	 * @param request the context
	 * @return the PreviewPage object which is a wrapped form of a standard
	 *         LiveSite page suitable for rendering in preview mode
	 */
	protected PreviewPage getPaletteTemplate(PreviewRequestContext request, Seed oSeed) {

		// Reads like getTemplate, including the -1 version rule, but converts with the empty-page
		// converter.
		final CSVPath  sPagePath = new CSVPath(oSeed.getVPath());

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting template: " + sPagePath);
			}
			final CSSimpleFile oFile = (CSSimpleFile) oSeed.getCSClient().getRoot().lookupByVPath(sPagePath);

			String xmlString = null;
			if (oSeed.getVersion() == -1) {
			    xmlString = NodeHelper.readFileData( oFile);
			} else {
			    xmlString = NodeHelper.readFileData( oFile, oSeed.getVersion() );
			}

			return PageConverter.convertXMLToEmptyPreviewPage(request,
					xmlString, sPagePath.toString());

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access template (CS): "
					+ sPagePath.toString(), oExp);
		}
	}


	/**
	 * Same working-copy read as getEditPage; only the converter differs.
	 */
	protected PreviewPage getComponentPalettePage(PreviewRequestContext request, Seed oSeed) {
		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting edit page: " + oSeed.getVPath());
			}
			final TempPage tp = WorkingDirectory.getInstance().readTempPage(oSeed.getCSClient(), new CSVPath(oSeed.getVPath()), oSeed.getSite().getVPath());
            final OptimostContext oc = tp.getOptimostContext();
			if (oc!=null) {
				request.setOptimostContext(oc);
			}
			return PageConverter.convertXMLToEmptyPreviewPage(request, tp.getPageXML(), oSeed.getVPath());

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access template (CS): "
					+ oSeed.getVPath(), oExp);
		}
	}

	/**
	 * Peel out a pageComponent from a page
	 */
	protected PreviewPage getPageComponent(PreviewRequestContext oContext,
			Seed oSeed) {
		// Uses the private overload, which parses a plain Page with no request context.
		Page oPage = getPage(oSeed.getVPath(), oSeed.getCSClient());
		final PageComponent oPc = oPage.getComponent( oSeed.getComponentId() );
		// The component gets the site's path, while the wrapper page below gets the site's vpath;
		// the two accessors are used deliberately side by side.
		oPc.setSiteVPath(oSeed.getSite().getPath());
		final Page oPageComp = new Page( oPc, oSeed.getSite().getVPath() );
		final PageType pt = PageType.getDefault();
		// Same default page type and non-fixed layout pairing as getComponent.
		final PageLayoutConfigInfo plci = new PageLayoutConfigInfo(pt.getId(),pt.getNonFixedLayout().getId());
		oPageComp.getProperties().setPageLayoutConfigInfo(plci);
		return new PreviewPage( oPageComp, oContext );
	}

	protected PreviewPage getPageTemplate(PreviewRequestContext oContext,
			Seed oSeed) {
		Page p = getPage(oSeed.getVPath(), oSeed.getCSClient());
		// Extracts the template named by the seed from the parsed page and wraps it as its own
		// Page.
		return new PreviewPage(new Page(p.getPageTemplateFromVpath(oSeed.getTemplate())), oContext);
	}


	/**
	 * Get a Page from CS
	 *
	 * @param sVpath the vpath of the page file
	 * @return the Page parsed from the file
	 */
	private Page getPage(String sVpath, CSClient oCSClient) {

		final CSVPath  sPagePath = new CSVPath(sVpath);

		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Getting page: " + sPagePath);
			}

			// Looks the file up with getFile on the client instead of through the root as the
			// other loaders do.
			final CSSimpleFile oFile = (CSSimpleFile) oCSClient.getFile(sPagePath);

			return PageConverter.convertXMLToPage( NodeHelper.readFileData( oFile));

		}
		catch (Exception oExp) {
			throw new RuntimeException("Unable to access page (CS): "
					+ sPagePath.toString(), oExp);
		}
	}
	
	/**
	 * Builds a throwaway page holding only the form's component so the form can be previewed
	 * without a page file.
	 */
	protected PreviewPage getEUFormPreview(PreviewRequestContext oContext, Seed oSeed) {
		final CSVPath euformPath = new CSVPath(oSeed.getVPath());
		String layoutId = null;
		String pageTypeId = null;
		try{
		    if (mLogger.isDebugEnabled()) {
		        mLogger.debug("Getting euform file: " + euformPath);
		    }
			final CSSimpleFile oFile = (CSSimpleFile)oSeed.getCSClient().getRoot().lookupByVPath(euformPath);
			// The form name is the file name up to its first dot, e.g. "contact.form" gives
			// "contact". A name with no dot makes indexOf return -1, substring throws, and the
			// catch wraps it.
			String formName = oFile.getName().substring(0, oFile.getName().indexOf("."));
			LiveSiteContext lsContext = LiveSiteContext.getInstance(oSeed.getCSClient());
			String xmlString = NodeHelper.readFileData(oFile);
			final BaseEUForm baseEUForm = BaseEUFormConverter.convertXMLToBaseEUForm(xmlString);
			final Site site = oSeed.getSite();
			final PageProperties pageProps = new PageProperties();
			// No separator is added, so "contact" becomes the title "contactpreview".
			pageProps.setTitle(formName + "preview");
			Map<String, String[]> requestParamMap = oSeed.getRequestParameterMap();
			// Only the first value of each request parameter is used; when absent, the layout
			// defaults to "embedded-layout" and the page type to "html5".
			layoutId = requestParamMap.get("paramLayoutId")!=null? requestParamMap.get("paramLayoutId")[0] : "embedded-layout";
			pageTypeId = requestParamMap.get("paramPageTypeId")!=null? requestParamMap.get("paramPageTypeId")[0] : "html5";
			if (mLogger.isDebugEnabled()) {
			    mLogger.debug("layoutId:" + layoutId);
			    mLogger.debug("pageTypeId:" + pageTypeId);
			}
			pageProps.setPageLayoutConfigInfo(new PageLayoutConfigInfo(pageTypeId, layoutId));
			final Page page = new Page(formName, false, pageProps);
			final BaseComponent baseComponent = baseEUForm.getBaseComponent();
			baseComponent.setVPath(baseEUForm.getBaseEUFormVpath());
			// The file's revision number is narrowed to int.
			baseEUForm.setVersion((int)oFile.getRevisionNumber());
			// Stylesheets are resolved against the new page and component, so the page properties
			// must be set before this call.
			Map<String, Stylesheet> mStyleSheets = lsContext.getBusinessPage().getFormComponentStylesheets( page, baseComponent);
			baseComponent.setStylesheets(mStyleSheets);
			PageComponent pageComponent = new PageComponent( baseComponent );
			// A fresh 10-character id per preview, so each preview's component id differs from the
			// last.
			pageComponent.setId( UniqueIDGenerator.newStringID10() );
			// A cache time of zero for this preview component.
			pageComponent.getContainerProperties().setCacheTime( new Long( 0 ) );
			page.putPageComponent( pageComponent );
			final PageEUForm pageEUForm = new PageEUForm(baseEUForm);
			// Ties the form to the component created above by its id.
			pageEUForm.setInitComponentId( pageComponent.getId() );
			pageEUForm.setFormName(formName);
			pageEUForm.setFormScope(baseEUForm.getFormScope());
			page.putPageEUForm(pageEUForm);
			// Records an "add" action for the new component's id on the page.
			page.setAction( "add", pageComponent.getId() );
			// now add the component to the layout so it gets rendered on the preview page
			final PageLayoutConfigInfo existingConfig = page.getProperties().getPageLayoutConfigInfo();
			// Runs before the layout id is read from existingConfig, so whatever it adjusts is in
			// place for the layout lookup below.
			PageLayoutConfigInfo.calcLayoutConfigInfo( site.getPageLayoutConfigInfo(), existingConfig );
			final GridLayoutConfiguration gridLayoutConfiguration = 
			        Layout.getLayout( existingConfig.getLayoutId() ).getGridLayoutConfiguration();
			// Puts the component at position 0 of the root stack in the chosen layout's grid
			// configuration; the returned operation carries the updated grid stored on the page
			// below.
			final AddComponentOperation info = lsContext.getBusinessGridLayout()
			        .addComponentStackedRoot("", gridLayoutConfiguration, pageComponent.getId(), 0,true);
			final PageLayoutConfigInfo configToUpdate = page.getProperties().getPageLayoutConfigInfo();
			// Turns on the UI framework and stores the updated embedded grid, then sets the config
			// back on the page properties.
			configToUpdate.setIncludeUIFramework(true);
			configToUpdate.setEmbeddedGridLayout(info.getUpdatedLayout());
			page.getProperties().setPageLayoutConfigInfo(configToUpdate);
			PreviewPage oPPage = new PreviewPage(page, oContext);
			return oPPage;
		} catch (Exception exp) {
			// Unlike the other loaders, the message does not include the form's path; the cause is
			// kept.
			throw new RuntimeException("Unable to preview the end user form:", exp);
		}
	}
}
