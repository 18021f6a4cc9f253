/*
 * Page preview command for mobile that accepts every file in its file check and, when the
 * installation has no mobile license, answers the availability check with 3 before the page
 * preview rules are consulted.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobilePagePreviewCommand extends PagePreviewCommand
{

	private boolean onlyNonMobile=false;
	protected static final Log LOGGER = LogFactory.getLog(MobilePagePreviewCommand.class);
	
	/**
	 * Accepts every file, so this override adds no file-type filter of its own.
	 */
	protected boolean canHandle(CSFile file) {
		return true;
	}

	public MobilePagePreviewCommand(CommandParameters params)
	{
		super(params);
	}
	
	public int isAllowed(ContextSet set, CSNode node) throws CSException{
		// The license test runs first, so without a mobile license the parent's isAllowed is never
		// called.
		if(!TeamSiteLicenseUtils.isLicensedForMobile()){
			return 3;
		}else{
			int isAllowed = super.isAllowed(set, node);
			return isAllowed;
		}
	}
}
