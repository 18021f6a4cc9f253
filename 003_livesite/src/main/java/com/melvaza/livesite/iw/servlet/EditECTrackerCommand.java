package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edit launch for .trackermap files flagged isECTracker, gated on a Site Publisher license.
 */
public class EditECTrackerCommand extends EditFileCommand {
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Constructor
	 * 
	 * @param cp
	 *            command parameters
	 */
	public EditECTrackerCommand(CommandParameters cp) {
		super(cp);
	}

	/**
	 * Indicates whether this command is allowed to run on the current node (launch point).
	 * 
	 * @param contextSet
	 *            context set
	 * @param node
	 *            current node
	 * 
	 * @return the allowed code
	 */
	public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
		// Unlicensed systems get 3 before any attribute is read.
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return 3;
		}
		CSExtendedAttribute isECTracker;

		try {
			if (node instanceof CSSimpleFile) {
				CSSimpleFile csSimpleFile = (CSSimpleFile) node;
				isECTracker = csSimpleFile.getExtendedAttribute("isECTracker");
				// eStudio tracker files are allowed directly
				if (null != isECTracker && null != isECTracker.getValue()
						&& Boolean.parseBoolean(isECTracker.getValue())) {
					// Reached only when isECTracker parses as true. Boolean.parseBoolean ignores
					// case, so "TRUE" also counts.
					CSExtendedAttribute isEstudioEA = csSimpleFile
							.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
					if ((isEstudioEA != null) && (isEstudioEA.value != null)
							&& Boolean.parseBoolean(isEstudioEA.getValue())) {
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("canHandle: Tracker Json File: " + node.getVPath());
						}
						// A tracker file also flagged IsEstudio true returns 2 at once, skipping
						// the parent check.
						return 2;
					}
				}
			}
			// Every other node, including non-simple files, gets the parent's result.
			return super.isAllowed(contextSet, node);
		} catch (Exception e) {
			mLogger.error("EditECTrackerCommand:isAllowed()", e);
			// Any exception also yields 2, the same code as the eStudio tracker case.
			return 2;
		}
	}

	/**
	 * Indicates whether this command is allowed to run on the current container (launch point). This command is not
	 * allowed to run if the system is not licensed for TeamSite Site Publisher.
	 * 
	 * @param contextSet
	 *            context set
	 * @param node
	 *            current node
	 * 
	 * @return the allowed code
	 */
	@Override
	public int isAllowedOnContainer(ContextSet contextSet, Object node) {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return 3;
		}
		// When licensed, the parent's isAllowed result is returned.
		return super.isAllowed(contextSet, node);
	}

	/**
	 * Indicates whether this command can handle the current node (launch point). This command runs only on .trackermap
	 * files marked as EC tracker files. This command is not allowed to run if the system is not licensed for TeamSite
	 * Site Publisher.
	 * 
	 * @param contextSet
	 *            context set
	 * @param currentObject
	 *            current node
	 * 
	 * @return CommandForward.SUCCESS, Command.CANTHANDLE or Command.ERROR
	 * 
	 */
	public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return Command.CANTHANDLE;
		}
		if (currentObject == null) {
			CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
			currentObject = cnCtx.getCurrentFile();
		}

		if (mLogger.isDebugEnabled()) {
			String tmp = currentObject == null ? "" : ((CSNode) currentObject).getVPath().toString();
			mLogger.debug("canHandle: checking out: " + tmp);
		}

		// Only paths ending in ".trackermap" are considered, and the suffix match is
		// case-sensitive.
		if ((currentObject instanceof CSSimpleFile)
				&& ((CSSimpleFile) currentObject).getVPath().toString().endsWith(".trackermap")) {
			// currentObject file instanceof CSSimpleFile
			CSSimpleFile simpleFile = (CSSimpleFile) currentObject;
			CSExtendedAttribute isECTracker = null;
			try {
				isECTracker = simpleFile.getExtendedAttribute("isECTracker");
			} catch (CSException e) {
				// A failure reading the attribute returns ERROR rather than CANTHANDLE.
				return Command.ERROR;
			}

			// The flag must parse as true; a missing attribute or any other value gives
			// CANTHANDLE.
			return (null != isECTracker && null != isECTracker.getValue()) && Boolean.parseBoolean(isECTracker.getValue()) ? 
					CommandForward.SUCCESS : Command.CANTHANDLE;
		}
		return Command.CANTHANDLE;
	}

	/**
	 * Indicates whether this command can handle the current container (launch point). Delegates to the parent class's
	 * canHandle. This command is not allowed to run if the system is not licensed for TeamSite Site Publisher.
	 * 
	 * @param contextSet
	 *            context set
	 * @param currentObject
	 *            current container
	 * 
	 * @return the parent's result or Command.CANTHANDLE
	 * 
	 */
	public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return Command.CANTHANDLE;
		}
		// With no container passed, the current file is handed to the parent instead.
		if (currentObject == null) {
			CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
			currentObject = cnCtx.getCurrentFile();
		}
		return super.canHandle(contextSet, currentObject);
	}

	/**
	 * Checks the eStudio attribute of the current file before delegating to the parent edit.
	 */
	@SuppressWarnings("unused")
	@Override
	public CommandForward execute(ContextSet contextSet) {
		ErrorContext errCxt = (ErrorContext) contextSet.getContext(ErrorContext.class);
		CSFile file;

		try {
			CurrentFileContext fileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
			file = fileCtx.getCurrentFile();
			if (file instanceof CSSimpleFile) {
				CSExtendedAttribute isEstudioEA = ((CSSimpleFile) file).getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
				// StringUtils.isNotEmpty rejects a null or empty value before it is parsed.
				if (isEstudioEA != null && StringUtils.isNotEmpty(isEstudioEA.value) && Boolean.parseBoolean(isEstudioEA.value)) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("execute: EC tracker file edit not allowed: " + file.getVPath());
					}
					errCxt.addError("estudio.trackerjson.edit_disable", "com.melvaza.livesite.common", null, null);
					return Command.ERROR;

				}
			}
		} catch (CSException e) {
			mLogger.error("Exception while checking tracker Json File.", e);
			// The exception's own message is used as the error text.
			errCxt.addError(e.getMessage(), e);
			return Command.ERROR;
		}
		// Non-simple files, and files that don't pass the eStudio check, go straight to the parent
		// edit.
		return super.execute(contextSet);
	}
}
