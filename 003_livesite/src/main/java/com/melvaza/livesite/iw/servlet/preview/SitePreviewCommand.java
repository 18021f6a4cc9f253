/*
 * Previews a LiveSite site, or its sitemap file, by resolving the site's start page, validating it
 * and seeding a preview URL for it. execute runs its checks in order: the start page is set, it is
 * not flagged as eStudio content, it exists, and it has no overlapping components. It then seeds
 * through SeedDal, optionally for a segment named by the request's "segment" parameter. In preview
 * edit mode, with an injection mode other than none, the URL and page vpath are stored in the
 * edit-preview context and the current node and file are repointed to the page; otherwise a
 * forward carrying the URL is returned. handleException turns failures into either a flagged
 * SUCCESS or an ERROR, depending on the mode.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.vpreview.BlobulationContext;
import com.melvaza.ui.vpreview.InjectionConfig;

import org.apache.commons.lang3.StringUtils;

public class SitePreviewCommand extends PreviewCommand {

	/**
	 * Name of the command parameter read once at construction. Its value is the fallback whenever
	 * the context carries no edit mode.
	 */
	protected static final String PREVIEW_EDIT_PARAM = "previewEditMode";
	protected static final String SITE_INJECTIONMODE_NONE = "none";
	protected static final String PREVIEW = "preview";
	
	/**
	 * Fallback mode used by both execute and handleException when the context's mode is blank.
	 */
	private String mPreviewEditMode = null;
	
    public SitePreviewCommand(CommandParameters params){
        mPreviewEditMode = params.getParameter(PREVIEW_EDIT_PARAM);
    }
		
    @Override
    protected boolean canHandle(CSFile file) {
        // Accepts both the site file and the sitemap file, so previewing either one starts from
        // the same site's start page.
        return VPathHelper.getInstance().isSiteFile(file.getVPath().toString())
            || VPathHelper.getInstance().isSiteMapFile(file.getVPath().toString());
    }

    public CommandForward execute(ContextSet contextSet) throws Exception {
        final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        final CurrentNodeContext currentNodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        final CurrentFileContext currentFileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
        final CSClientContext csContext = (CSClientContext) contextSet.getContext(CSClientContext.class);
        final IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
            .getContext(IntegratedEditPreviewContext.class);
        final BlobulationContext blobulationContext = (BlobulationContext) contextSet.getContext(BlobulationContext.class);

        final CSVPath fileVPath = currentNodeCtx.getVPath();
        // Reduces the selected file's vpath to its site vpath, so the site lookup below works
        // whether a site file or a sitemap file was chosen.
        final String siteVpath = VPathHelper.getInstance().getSiteVPath(fileVPath.toString());

        final Site site = lsContext.getBusinessSite().getSite(siteVpath);
        String url;

        // An unset or empty start page returns ERROR directly rather than through handleException,
        // so this case yields ERROR even in preview mode.
        if (null == site.getStartPage() || "".equals(site.getStartPage())) {
            mLogger.warn("Unable to preview site with no start page: " + site.getName());
            ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
            errorContext.addError("livesite.preview.error.no_start_page", "com.melvaza.livesite.common", null, null);
            return CommandForward.ERROR;
        } else {
            // The page vpath is the site vpath, then "/", the start page name and ".page". For
            // example, start page "home" gives <siteVpath>/home.page.
            final String pageVpath = VPathHelper.getInstance().getSiteVPath(site.getVPath()) + "/" + site.getStartPage() + ".page";
            // Before any further processing, validate against estudio content.
            CSNode pageNode = csContext.getCSClient().getFile(new CSVPath(pageVpath));
            // kind 1: simple file
            if (pageNode != null && pageNode.getKind() == 1) {
                // A page whose attribute parses as true blocks preview. A missing attribute or
                // value lets it proceed, and so does a node that was not found.
                final CSExtendedAttribute isEstudioEA = ((CSSimpleFile) pageNode)
                    .getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
                if ( isEstudioEA != null && isEstudioEA.value != null &&
                			Boolean.parseBoolean(isEstudioEA.getValue())) {
                    ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                    errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                    errorContext.addError("estudio.page.edit_disable", "com.melvaza.livesite.common", null, null);
                    return handleException(contextSet);
                }
            }
            final BusinessPage bizPage = lsContext.getBusinessPage();
            // The existence check runs after the eStudio check, which runs only when the file
            // lookup returned a simple file.
            if (!bizPage.pageExists(pageVpath)) {
                mLogger.warn("Unable to preview site with no start page: " + site.getName());
                final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.preview.error.missing_start_page", "com.melvaza.livesite.common", null, null);
                return handleException(contextSet);
            }
            // Overlapping components add two errors: a generic one, and one that names the start
            // page as its argument.
            if (bizPage.hasCollisions(pageVpath)) {
                mLogger.warn("Unable to preview start page with overlapping components: " + site.getStartPage());
                final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.preview.error.start_page_overlap", "com.melvaza.livesite.common", null, null);
                errorContext.addError("livesite.preview.error.page_overlap", "com.melvaza.livesite.common",
                    new Object[] { site.getStartPage() }, null);
                return handleException(contextSet);
            }

            try {
                // check for segment query parameter
                final String segmentPath = lsContext.getScope().getRequestScope()
                    .getParameter(null, "segment");

                // With a segment parameter, the seed includes the resolved segment. Both branches
                // seed in PAGE mode.
                if (segmentPath != null) {
                    final Segment segment = lsContext.getBusinessRules().getSegment(segmentPath);
                    url = SeedDal.getInstance().seed(contextSet, site, pageVpath, segment, PreviewModes.PAGE);
                } else {
                    url = SeedDal.getInstance().seed(contextSet, site, pageVpath, PreviewModes.PAGE);
                }
            } catch (Exception e) {
                mLogger.error("Failed to build seed", e);
                final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.preview.error.exception", "com.melvaza.livesite.common", null, e);
                return handleException(contextSet);
            }

            // The mode comes from the edit-preview context; if it is blank, it falls back to the
            // constructor parameter below.
            String mode = editPreviewCtx.getPreviewEditMode();
            final InjectionConfig.Mode injectionMode = blobulationContext.getInjectionMode();
            boolean isInjectionModeNone = false;
            if (injectionMode != null) {
                final String injectionId = injectionMode.getId();
                // This comparison ignores case and tolerates a null id, so "NONE" also counts as
                // none here.
                if (injectionId != null && injectionId.equalsIgnoreCase(SITE_INJECTIONMODE_NONE)) {
                    isInjectionModeNone = true;
                }
            }
            if (StringUtils.isBlank(mode)) {
                mode = mPreviewEditMode;
            }
            // In-place preview needs both conditions: mode "preview" in any case, and an injection
            // mode other than none. For example, mode "Preview" with injection id "none" takes the
            // else branch.
            if (PREVIEW.equalsIgnoreCase(mode) && !isInjectionModeNone) {
                editPreviewCtx.setPreviewURL(url);
                editPreviewCtx.setVpath(pageVpath);

                // Repointing both the current node and the current file at the start page makes
                // later steps act on the page rather than on the site file.
                final CSVPath csVpath = new CSVPath(pageVpath);
                currentNodeCtx.setVPath(csVpath);
                currentFileCtx.setVPath(csVpath);

                return CommandForward.SUCCESS;

            } else {
                // Any other mode, or injection mode none, returns a forward built from the seeded
                // URL.
                return new CommandForward(null, url, null, true, false);
            }
        }
    }

    /**
     * In preview mode, failure is carried by setSuccess(false) and the forward is still SUCCESS.
     * Otherwise it is ERROR. A blank context mode falls back to the constructor parameter.
     */
    private CommandForward handleException(ContextSet contextSet) {

        final IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
            .getContext(IntegratedEditPreviewContext.class);

        String mode = editPreviewCtx.getPreviewEditMode();
        if (StringUtils.isBlank(mode)) {
            mode = mPreviewEditMode;
        }
        // A mode that is still null after the fallback counts as non-preview and yields ERROR.
        if (mode != null && mode.equalsIgnoreCase(PREVIEW)) {
            editPreviewCtx.setSuccess(false);
            return CommandForward.SUCCESS;
        } else {
            return CommandForward.ERROR;
        }
    }
    
    @Override
    public CommandContextDescriptor[] getNeededContexts(){
        // Adds the edit-preview context to the parent's required contexts, because execute and
        // handleException both read it.
        CommandContextDescriptor ccd[] = {
            new CommandContextDescriptor(IntegratedEditPreviewContext.class)
        };
        CommandContextDescriptor superC[] = super.getNeededContexts();
        return CommandManager.concatenate(superC, ccd);
    }
}
