/*
 * Preview command for segment files. canHandle accepts a file only when its vpath is a segment
 * file. canHandleContainer also accepts a segments directory, or any node inside one, before
 * leaving the decision to the parent class. execute chooses its forward from the blobulation
 * context's injection mode alone.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.vpreview.BlobulationContext;
import com.melvaza.ui.vpreview.InjectionConfig;

public class PreviewSegmentCommand extends PreviewCommand {
    
    /**
     * Forward returned only when the injection mode id is exactly "none". The match is
     * case-sensitive, so "NONE", any other id, or no mode at all yields SUCCESS.
     */
    public static final CommandForward VISUAL_PREVIEW = new CommandForward("visual_preview");

    @Override
    protected boolean canHandle(CSFile file) {
        return VPathHelper.getInstance().isSegmentFile(file.getVPath().toString());
    }

    public CommandForward execute(ContextSet contextSet) throws Exception {
    	BlobulationContext blobulationContext = (BlobulationContext) contextSet.getContext(BlobulationContext.class);
    	// A null mode counts as not-none, so the command falls through to SUCCESS.
    	InjectionConfig.Mode injectionMode = blobulationContext.getInjectionMode();
		boolean isInjectionModeNone = false;
        if (injectionMode != null) {
            String injectionId = injectionMode.getId();
            if (injectionId.equals("none")) {
            	isInjectionModeNone = true;
            }
        }
		if(isInjectionModeNone)
		{
			return VISUAL_PREVIEW;
		}else
		{
			return CommandForward.SUCCESS;
		}
        
        
    }
    
    @Override
    public CommandForward canHandleContainer(
            ContextSet ctx,
            Object target) {
        // A null node skips the segment checks and hands the decision to the parent class.
        final CSNode node = getNodeForIsAllowed(ctx, target);

        if (null != node) {
            final String vPath = node.getVPath().toString();

            // Are we dealing with a 'segments' directory or something inside one?
            if (VPathHelper.isSegmentsDirectory(vPath) || VPathHelper.getInstance().isInSegmentsDir(vPath)) {
                return Command.SUCCESS;
            }
        }

        return super.canHandleContainer(ctx, target);
    }

}
