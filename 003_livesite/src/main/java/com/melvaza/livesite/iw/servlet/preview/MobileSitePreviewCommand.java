/*
 * Site preview command for mobile whose file check accepts a file whose vpath is either a site
 * file or a sitemap file; all other behaviour comes from SitePreviewCommand.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileSitePreviewCommand extends SitePreviewCommand
{
	
	protected static final Log LOGGER = LogFactory.getLog(MobileSitePreviewCommand.class);
	
	public MobileSitePreviewCommand(CommandParameters params)
	{
		super(params);
	}
	
	protected boolean canHandle(CSFile file) {
		// Passing either of the two vpath tests is enough.
		boolean isSite = VPathHelper.getInstance().isSiteFile(file.getVPath().toString()) || VPathHelper.getInstance().isSiteMapFile(file.getVPath().toString());
	    return isSite;
    }
	
}
