package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

/**
 * This command is used to preview component
 */
public class ComponentPreviewCommand extends PreviewCommand{
         
    /**
     * Only files whose vpath VPathHelper classifies as a component are handled by this command.
     */
    @Override
    protected boolean canHandle(CSFile file) {
      return VPathHelper.getInstance().isComponent(file.getVPath().toString());
    }
	
    /**
     * When no site is available, this returns 2 without consulting the superclass. Any exception
     * from either check is logged and also mapped to 2, so none reaches the caller.
     */
    public int isAllowed(ContextSet set, CSNode node) throws CSException{
    	try {
	   		if(!CommandUtils.siteAvailable(set, node)){
	       		return 2;
	       	}else {
	    		return super.isAllowed(set,node);
	    	}
    	} catch (Exception e) {
            mLogger.error(e);
            return 2;
        }
    }
    
    /**
     * Applies the same rule to containers: no available site or any exception gives 2, and
     * otherwise the superclass decides.
     */
    protected int isAllowedOnContainer(ContextSet set, CSNode node) throws CSException{
    	try {
    		if(!CommandUtils.siteAvailable(set, node)){
        		return 2;
        	}else {
        		return super.isAllowedOnContainer(set,node);
        	}
    	} catch (Exception e) {
            mLogger.error(e);
            return 2;
        }
    }
    
    
    /**
     * This Execution method creates the Preview URL for the component and forwards the user to it
     * 
     * @param contextSet
     * @return forward to the preview URL of the component
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        String vpath = fileContext.getVPath().toString();
        Site site = getSite(lsContext,vpath);
        // the preview URL
        String url = "";
        // If seeding fails, the error is logged and reported, and no forward to the preview URL is
        // built.
        try
        {
            url = SeedDal.getInstance().seed(contextSet, site, vpath, PreviewModes.COMPONENT);
        } 
        catch (Exception ex)
        {
            mLogger.error("Failed to build seed", ex);
            ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
            errorContext.addError("livesite.preview.error.exception", "com.melvaza.livesite.common", null, ex);
            return CommandForward.ERROR;
        }
    	return new CommandForward(null, url, null, true, false);
   }
}
