/*
 * Offers link validation only on readable directories that lie inside a site and outside the
 * LiveSite store, and only with the SitePublisher license; everything else comes from
 * SiteActionCommand.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

/**
 * The Class ValidateLinksCommand.
 */
public class ValidateLinksCommand extends SiteActionCommand { 
	
	/**
	 * Instantiates a new validate links command.
	 * 
	 * @param params
	 *            the params
	 */
	public ValidateLinksCommand(CommandParameters params) {
	        super(params);
	    }
	    
	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.melvaza.livesite.iw.servlet.SiteActionCommand#isAllowed()
	     */
	    @Override
	    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
	        
	        // Without the license every node gets 3, before any path checks run.
	        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
	            return 3;
	        }
	        
	        try {
	        	String vPath = node.getVPath().toString();
	        	// A null result from NodeHelper.getDir gives 2 like any other failed condition,
	        	// and any exception from these lookups is rethrown wrapped in CSException.
	        	CSDir dir = NodeHelper.getDir(node);
                // only readable site directories outside the LiveSite store can be validated
                int ret = dir != null
                        && VPathHelper.getInstance().isInSite(vPath)
                        && !VPathHelper.getInstance().isInLiveSiteStore(vPath)
                        && dir.isReadable() ? 1 : 2;
                return ret;
            } catch (Exception e) {
                throw new CSException(e);
            }
        }
        
	}
