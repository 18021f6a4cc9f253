/*
 * Mirrors the action preview command for condition files: canHandle accepts condition file paths,
 * and execute returns VISUAL_PREVIEW when the injection mode id is "none" and SUCCESS otherwise,
 * including when no mode is set. canHandleContainer accepts the conditions directory and nodes
 * inside it directly and defers to the base in-site check for everything else.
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

public class PreviewConditionCommand extends PreviewCommand {
	/**
	 * Forward used for the no-injection case in place of SUCCESS.
	 */
	public static final CommandForward VISUAL_PREVIEW = new CommandForward(
			"visual_preview");

	@Override
	protected boolean canHandle(CSFile file) {
		return VPathHelper.getInstance().isConditionFile(
				file.getVPath().toString());
	}

	public CommandForward execute(ContextSet contextSet) throws Exception {
		BlobulationContext blobulationContext = (BlobulationContext) contextSet
				.getContext(BlobulationContext.class);
		InjectionConfig.Mode injectionMode = blobulationContext
				.getInjectionMode();
		boolean isInjectionModeNone = false;
		if (injectionMode != null
				&& injectionMode.getId().equals(INJECTIONMODE_NONE)) {
			isInjectionModeNone = true;
		}
		if (isInjectionModeNone) {
			return VISUAL_PREVIEW;
		} else {
			return CommandForward.SUCCESS;
		}
	}

	@Override
	public CommandForward canHandleContainer(ContextSet contextSet,
			Object currentObject) {

		CSNode node = getNodeForIsAllowed(contextSet, currentObject);
		if (node != null) {
			String vpath = node.getVPath().toString();

			// we're good in this case
			if (VPathHelper.isConditionsDirectory(vpath)
					|| VPathHelper.getInstance().isInConditionsDir(vpath)) {
				return Command.SUCCESS;
			}
		}
		return super.canHandleContainer(contextSet, currentObject);
	}

}
