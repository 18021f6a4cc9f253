/*
 * Previews a template file by seeding a TEMPLATE-mode preview URL for it, and hides the command
 * where it cannot apply. isAllowed and isAllowedOnContainer return 2 for nodes outside an
 * available site or on any exception, and isAllowed also does so for files flagged as eStudio;
 * otherwise both defer to the parent. execute resolves the edit mode, rejects templates with
 * overlapping components or a true eStudio flag, and seeds the URL through SeedDal. It then either
 * stores the URL in the edit-preview context or returns a forward carrying it. handleException
 * picks between a flagged SUCCESS and ERROR based on the mode.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.vpreview.BlobulationContext;
import com.melvaza.ui.vpreview.InjectionConfig;

public class TemplatePreviewCommand extends PreviewCommand
{
	protected static final String PREVIEW_EDIT_PARAM = "previewEditMode";
	protected static final String TEMPLATE_INJECTIONMODE_NONE = "none";
	
	/**
	 * Fallback edit mode taken from the command parameters and used when the context's mode is
	 * null or whitespace.
	 */
	private String mPreviewEditMode = null;
	
	public TemplatePreviewCommand(CommandParameters params){
    		mPreviewEditMode = params.getParameter(PREVIEW_EDIT_PARAM);
    }
		
	@Override
	protected boolean canHandle(CSFile file)
	{
		return VPathHelper.getInstance().isTemplate(file.getVPath().toString());
	}

	/**
	 * Returns 2 (invisible) for eStudio files and when used outside of a LiveSite site
	 */
	@Override
	public int isAllowed(ContextSet ctx, CSNode target) throws CSException
	{
		try
		{
			// Only simple files are checked for the eStudio attribute; other nodes go straight to
			// the site check.
			if (target instanceof CSSimpleFile) {
				final CSExtendedAttribute isEstudioEA = ((CSSimpleFile)target).getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
	            if ( isEstudioEA != null && isEstudioEA.value != null &&
	                		Boolean.parseBoolean(isEstudioEA.value)){
	                return 2;            		        
	            }
			}
			if (!CommandUtils.siteAvailable(ctx, target))
			{
				return 2;
			}
			return super.isAllowed(ctx, target);
		}
		catch (Exception e)
		{
			// Any failure, including the attribute read or the site check, is logged and hides the
			// command instead of propagating.
			mLogger.error(e);
			return 2;
		}
	}

	/**
	 * Returns 2 (invisible) when used outside of a LiveSite site
	 */
	@Override
	protected int isAllowedOnContainer(ContextSet ctx, CSNode target) throws CSException
	{
		try
		{
			if (!CommandUtils.siteAvailable(ctx, target))
			{
				return 2;
			}
			return super.isAllowedOnContainer(ctx, target);
		}
		catch (Exception e)
		{
			mLogger.error(e);
			return 2;
		}
	}

	public CommandForward execute(ContextSet contextSet)  throws Exception
	{
	    final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		final CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
        final IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet.getContext(IntegratedEditPreviewContext.class);
        final BlobulationContext blobulationContext = (BlobulationContext) contextSet.getContext(BlobulationContext.class);

		String vpath = fileContext.getVPath().toString();
		String mode = editPreviewCtx.getPreviewEditMode();
		
		final InjectionConfig.Mode injectionMode = blobulationContext.getInjectionMode();
		boolean isInjectionModeNone = false;
        if (injectionMode != null) {
            String injectionId = injectionMode.getId();
            // The match is case-sensitive, so only the exact id "none" disables in-place preview.
            if (injectionId.equals(TEMPLATE_INJECTIONMODE_NONE)) {
                isInjectionModeNone = true;
            }
        }
        
		// A null or whitespace-only mode falls back to the constructor parameter. The resolved
		// value is then passed to every handleException call below.
		if(null == mode || mode.trim().length() == 0){
			mode = mPreviewEditMode;
		}

		//check colliding components
		CSSimpleFile csFile = (CSSimpleFile)lsContext.getCSClient().getFile(fileContext.getVPath());
		CSExtendedAttribute eaIsEstudio = csFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
		// The collision check runs only when there is no eStudio attribute. When the attribute is
		// present, only a true value blocks preview, so an attribute set to false skips both
		// checks and goes straight to seeding.
		if (eaIsEstudio == null) {
			final BusinessPage bizPage = lsContext.getBusinessPage();
			if(bizPage.hasCollisions(vpath.toString()))
			{
				mLogger.warn("Unable to preview page with overlapping components: " + vpath.toString());
				final ErrorContext ec = (ErrorContext)contextSet.getContext(ErrorContext.class);
				ec.addError("template.preview.error.overlap", "com.melvaza.livesite.common", null, null);
				return handleException(editPreviewCtx, mode);			
			}
		} else if (eaIsEstudio.value != null &&
		    				Boolean.parseBoolean(eaIsEstudio.getValue())) {
		    final ErrorContext ecs = (ErrorContext)contextSet.getContext(ErrorContext.class);
		    ecs.addError("estudio.template.edit_disable", "com.melvaza.livesite.common", null, null);
            return handleException(editPreviewCtx, mode);
		}
		
		// The site passed to SeedDal is looked up from the template's vpath through the parent's
		// getSite.
		Site site = getSite(lsContext, vpath);
		String url = "";
		
		try
		{		
		    url = SeedDal.getInstance().seed(contextSet, site, vpath, PreviewModes.TEMPLATE);
		}
		catch (Exception e)
		{
			mLogger.error("Failed to build seed",e);
		    final ErrorContext ex = (ErrorContext) contextSet.getContext(ErrorContext.class);
		    ex.addError("livesite.preview.error.exception", "com.melvaza.livesite.common", null, e);
	        return handleException(editPreviewCtx, mode);	
		}

		// Here the URL and vpath are stored without repointing the current node, so the template
		// stays the current file.
		if(mode != null && mode.equalsIgnoreCase("preview") && !isInjectionModeNone){
		    editPreviewCtx.setPreviewURL(url);
		    editPreviewCtx.setVpath(vpath);
		    return CommandForward.SUCCESS;
		}
		else{
			return new CommandForward(null, url, null, true, false);
		}
	}
	
	private CommandForward handleException(IntegratedEditPreviewContext editPreviewCtx, String mode){

		// The mode arrives already resolved, so null here means neither the context nor the
		// constructor supplied one, and the result is ERROR.
		if(mode != null && mode.equalsIgnoreCase("preview")){
			editPreviewCtx.setSuccess(false);
			return CommandForward.SUCCESS;
		}else{
			return CommandForward.ERROR;
		}
	}
	@Override
	public CommandContextDescriptor[] getNeededContexts(){
        // Declares the edit-preview context as needed on top of the parent's contexts, because
        // execute reads it on every path.
        CommandContextDescriptor ccd[] = {
                new CommandContextDescriptor(IntegratedEditPreviewContext.class)
        };
        CommandContextDescriptor superC[] = super.getNeededContexts();
        return CommandManager.concatenate(superC, ccd);
    }
}
