/*
 * A preview command for content-store files whose isECTracker extended attribute is true, keeping
 * them from normal preview and editing. Both permission checks first require a Site Publisher
 * license. isAllowed returns 2 for tracker files also marked IsEstudio and otherwise defers to the
 * superclass. execute reads the attribute again on the current node and, when it is true, records
 * an error and lets handleException choose the forward. The edit mode comes from the
 * IntegratedEditPreviewContext, falling back to the request parameter captured at construction.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewECTrackerCommand extends PreviewCommand {

	protected final Log mLogger = LogFactory.getLog(getClass());
	protected static final String PREVIEW_EDIT_PARAM = "previewEditMode";
	/**
	 * Set once from the constructor parameters and used only when the context's edit mode is
	 * blank.
	 */
	private String mPreviewEditMode = null;

	public PreviewECTrackerCommand(CommandParameters params) {

		mPreviewEditMode = params.getParameter(PREVIEW_EDIT_PARAM);
	}

	/**
	 * Returns true only for a simple file whose isECTracker value parses as true, with the case
	 * ignored. A missing or empty attribute, or a CSException while reading it, gives false.
	 */
	protected boolean canHandle(CSFile file) {

		if (file instanceof CSSimpleFile) {

			CSSimpleFile csSimpleFile = (CSSimpleFile) file;
			try {
				CSExtendedAttribute isECTracker = csSimpleFile.getExtendedAttribute("isECTracker");
				if (null != isECTracker && StringUtils.isNotEmpty(isECTracker.getValue())){
					if(Boolean.parseBoolean(isECTracker.getValue())){
						return Boolean.TRUE;
					}
				}
			} catch (CSException e) {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Tracker files need both attributes to parse as true to get 2 here. Any exception, including
	 * one from the superclass check, is logged and also yields 2.
	 */
	@Override
	public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {

		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return 3;
		}

		try {
			if (node instanceof CSSimpleFile ) {

				CSSimpleFile csSimpleFile = (CSSimpleFile) node;
				CSExtendedAttribute isECTracker = csSimpleFile.getExtendedAttribute("isECTracker");

				if (null != isECTracker && StringUtils.isNotEmpty(isECTracker.getValue())){
					if(Boolean.parseBoolean(isECTracker.getValue())){

						CSExtendedAttribute isEstudioEA = csSimpleFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");

						if (isEstudioEA != null && StringUtils.isNotEmpty(isEstudioEA.value) && Boolean.parseBoolean(isEstudioEA.getValue())){

							if (mLogger.isDebugEnabled()) {
								mLogger.debug("canHandle: EC tracker Json : " + node.getVPath());
							}
							return 2;
						}

					}
				}

			}

			return super.isAllowed(contextSet, node);

		} catch (Exception e) {
			mLogger.error("Exception : PreviewECTrackerCommand:isAllowed()" , e);
			return 2;
		}
	}

	public int isAllowedOnContainer(ContextSet contextSet, Object node) {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return 3;
		}

		return super.isAllowed(contextSet, node);
	}

	public CommandForward execute(ContextSet contextSet) throws Exception {

		LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

		IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
				.getContext(IntegratedEditPreviewContext.class);

		String mode = editPreviewCtx.getPreviewEditMode();

		// A null, empty or whitespace-only mode from the context falls back to the constructor
		// parameter.
		if (mode == null || mode.trim().length() == 0) {
			mode = mPreviewEditMode;
		}

		// The cast requires the current node to be a simple file.
		CSSimpleFile csFile = (CSSimpleFile) lsContext.getCSClient().getFile(fileContext.getVPath());
		CSExtendedAttribute isECTracker = csFile.getExtendedAttribute("isECTracker");

		// Only null is checked here. An empty value parses as false, so it still reaches SUCCESS.
		if (null != isECTracker && null != isECTracker.getValue()){

			if(Boolean.parseBoolean(isECTracker.getValue())){
				errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
				errorContext.addError("estudio.trackerjson.edit_disable", "com.melvaza.livesite.common", null, null);
				return handleException(editPreviewCtx, mode);
			}
		}

		return CommandForward.SUCCESS;
	}

	private CommandForward handleException(IntegratedEditPreviewContext editPreviewCtx, String mode) {

		//We could receive any string in the parameter mode, so we must only process it if it equals the only valid value for this option (preview)
		if (StringUtils.isNotEmpty(mode) && StringUtils.equalsIgnoreCase(mode, "preview")) {
			editPreviewCtx.setSuccess(Boolean.FALSE);
			return CommandForward.SUCCESS;
		} else {
			return CommandForward.ERROR;
		}
	}

	/**
	 * Adds the IntegratedEditPreviewContext to the superclass's contexts so that execute can fetch
	 * it.
	 */
	@Override
	public CommandContextDescriptor[] getNeededContexts() {

		CommandContextDescriptor[] ccd = new CommandContextDescriptor[]{
				new CommandContextDescriptor(IntegratedEditPreviewContext.class)
		};
		return CommandManager.concatenate(super.getNeededContexts(), ccd);
	}
}
