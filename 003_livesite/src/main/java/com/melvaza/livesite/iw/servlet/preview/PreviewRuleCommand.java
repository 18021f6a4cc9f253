/*
 * A preview command for rule files. canHandle accepts a file whose vpath VPathHelper classifies as
 * a rule file. canHandleContainer accepts a rules directory, or a node inside one, before
 * deferring to the superclass. execute sends the request to the visual_preview forward when the
 * injection mode id is "none" and to SUCCESS otherwise.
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

public class PreviewRuleCommand extends PreviewCommand
{
    public static final CommandForward VISUAL_PREVIEW = new CommandForward("visual_preview");

    protected boolean canHandle(CSFile file)
    {
        return VPathHelper.getInstance().isRuleFile(file.getVPath().toString());
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        final BlobulationContext blobulationContext = (BlobulationContext) contextSet.getContext(BlobulationContext.class);
        final InjectionConfig.Mode injectionMode = blobulationContext.getInjectionMode();
        boolean isInjectionModeNone = false;


        // A null injection mode counts as not "none", so it leads to SUCCESS.
        if (injectionMode != null && injectionMode.getId().equals("none"))
            isInjectionModeNone = true;

        if (isInjectionModeNone) {
           return VISUAL_PREVIEW;
        }
		return CommandForward.SUCCESS;
    }

    @Override
    public CommandForward canHandleContainer(ContextSet contextSet, Object o) {
        CSNode node = getNodeForIsAllowed(contextSet, o);
        if (node != null) {
            String vpath = node.getVPath().toString();
            // Either the static rules-directory test or the instance in-rules-dir test is enough.
            // A null node skips both and goes straight to the superclass.
            if (VPathHelper.isRulesDirectory(vpath) || VPathHelper.getInstance().isInRulesDir(vpath)) {
                return Command.SUCCESS;
            }
        }

        return super.canHandleContainer(contextSet, o);
     }

}
