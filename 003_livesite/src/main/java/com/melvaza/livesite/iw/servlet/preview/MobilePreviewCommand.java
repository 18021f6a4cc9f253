/*
 * Builds a mobile page preview URL by seeding and stores it in the integrated edit/preview context
 * instead of forwarding to it. A request qualifies only when the BooleanContext named mobile
 * carries a flag and the file's vpath is a page. Seeding failures are logged and added to the
 * ErrorContext, yet execute still returns SUCCESS.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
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
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

public class MobilePreviewCommand extends PagePreviewCommand {
	
	private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";
	private static final String MOBILE_BOOLEAN_FLAG = "mobile";
	
	public MobilePreviewCommand(CommandParameters params)
    {
        super(params);
    }
	
	@Override
    protected boolean canHandle(CSFile file)
    {
        return VPathHelper.getInstance().isPage(file.getVPath().toString());
    }
	
	@Override
	public CommandForward canHandle(final ContextSet contextSet, final Object currentObject) {
		// A null flag means the mobile context was not set for this request, and the command
		// declines; any non-null value, true or false, passes on to the parent's check.
		BooleanContext mobileAppContext = (BooleanContext) contextSet.getContext(BooleanContext.class, MOBILE_BOOLEAN_FLAG);		
		if(mobileAppContext.getFlag() == null){
			return CommandForward.CANTHANDLE;
		}else{
			return super.canHandle(contextSet, currentObject);
		}
	}

	@Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
		LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet.getContext(IntegratedEditPreviewContext.class);
		CSVPath vPath = fileContext.getVPath();
		String vpathString = vPath.toString();
		
		// The site is found from the site vpath derived from the file's vpath, then looked up
		// through the business site.
		String siteVPath = VPathHelper.getInstance().getSiteVPath(vpathString);
		Site site = lsContext.getBusinessSite().getSite(siteVPath);
		String url = "";
		try
        {
        	url = SeedDal.getInstance().seed(contextSet,site, vpathString, PreviewModes.PAGE );
        	// Runs only after seeding succeeds, so a failed seed leaves the preview URL unset by
        	// this command.
        	editPreviewCtx.setPreviewURL(url);
        } 
        catch (Exception ex)
        {
            mLogger.error("Failed to build seed", ex);
         	ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
         	errorContext.addError("livesite.preview.error.exception", LS_RESOURCE_BUNDLE, null, ex);
        }
		// SUCCESS is returned even when seeding failed, so callers learn of the failure only
		// through the ErrorContext or the missing preview URL.
		return CommandForward.SUCCESS;
		
    }
	
	@Override
	public CommandContextDescriptor[] getNeededContexts() {
    	// Adds the mobile BooleanContext to the parent's needed contexts so that canHandle can
    	// read its flag.
    	CommandContextDescriptor[] ccd = new CommandContextDescriptor[] {
    			new CommandContextDescriptor(BooleanContext.class,MOBILE_BOOLEAN_FLAG)
    	};
    	return CommandManager.concatenate(super.getNeededContexts(), ccd);
    }

}
