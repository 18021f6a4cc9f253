package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.analytics.AnalyticsUIConfig;
import com.melvaza.livesite.common.util.UrlUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Show the analytics Url of the current site.
 * 
 */
public class ShowAnalyticsCommand extends FileSystemCommand
{
	// Class level logger.
	protected final Log mLogger = LogFactory.getLog(getClass());

	//
	// Command interface implementation
	//

	/**
	 * The command operates regardless of the operation type.
	 * 
     * @param contextSet The context set to base the operation type from
     * @return The operation type associated in the context set provided
     */
	@Override
	public Object getOperationType(ContextSet contextSet){
		// The command operates regardless of the operation type.
		return null;
	}
	/**
	 * Check to see if this command is allowed against the node provided.
	 * Return a corresponding permission value to indicate if it is allowed,
	 * not allowed or allowed with limited features(disabled).<P>
	 *
	 * @param contextSet The context set to check under
	 * @param node The node to check for access
	 * @return the correspondent permission value
	 * @throws CSException
	 */

	@Override
	public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
	{
		// This command requires server licensing on the current node.
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
		{
			// The licence is checked before anything about the node is looked at.
			return 3; // Not allowed
		}

		try
		{
			int permissionValue = 3; // Not allowed
			// Node must be under a site directory:
			String vPath = node.getVPath().toString();
			CSDir dir = NodeHelper.getDir(node);
			// A node outside a site, or without a readable directory, gets 3, never 2.
			if ((VPathHelper.getInstance().isInSite(vPath))
					&&   ( dir != null )
					&&   ( dir.isReadable() ))
			{
				LiveSiteContext lsContext
						= LiveSiteContext.getInstance(contextSet);
				Site s = lsContext.getBusinessSite().getCurrentSite(vPath);
				// The chosen analytics URL must pass the connection test against the configured
				// response codes. If it fails, the result stays 3, so this check depends on the
				// URL answering at the time.
				boolean valAnalUrl = isValidAnalyticsUrl(s);
				if (valAnalUrl)
				{
					permissionValue = 1; // Allowed
				}
			}

			return permissionValue;
		}
		catch (Exception e)
		{
			throw new CSException(e);
		}
	}

	/**
	 * Simply calls isAllowed(ContextSet, CSNode).
	 * 
	 * @param contextSet The context set to check the command against
	 * @param node The node to check the command access for
	 * @return The corresponding permission value
	 * @throws CSException
	 */
	@Override
	public int isAllowedOnContainer(ContextSet contextSet, CSNode node)
			throws CSException
	{
		return isAllowed(contextSet, node);
	}

	/**
     * @return Required contexts descriptor for this command
     */
	@Override
	public CommandContextDescriptor[] getNeededContexts()
	{
		// Both contexts are required. execute reads the current node and writes its result into
		// ShowAnalyticsContext.
		return new CommandContextDescriptor[]
				{
					new CommandContextDescriptor(CurrentNodeContext.class),
					new CommandContextDescriptor(ShowAnalyticsContext.class)
				};
	}

	/**
	 * See {@link com.melvaza.ui.base.command.Command} for details.
	 *
	 * @param contextSet The context set to execute the command against
	 * @return The <code>CommandForward</code> command forward
	 */
	@Override
	public CommandForward execute(ContextSet contextSet) throws Exception
	{
		// Uses url defined in uiconfig unless the site defines its own.

		CurrentNodeContext cnCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		CSNode node = cnCtx.getCurrentNode();
		String vPath = node.getVPath().toString();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
		// The site is resolved from the vpath the same way as in isAllowed, so the same URL is
		// chosen.
		Site s = lsContext.getBusinessSite().getCurrentSite(vPath);	
		ShowAnalyticsContext anCtx = (ShowAnalyticsContext) contextSet.getContext(ShowAnalyticsContext.class);
		// setAnalyticsURL throws on null. That happens only if the site URL is blank and the
		// uiconfig URL is also null.
		anCtx.setAnalyticsURL(getValidAnalyticsUrl(s));

		return CommandForward.SUCCESS;
	}

	//
	// Helpers
	//

	private boolean isValidAnalyticsUrl(Site s)
	{
		// The accepted HTTP response codes come from the analytics uiconfig.
		List codes = AnalyticsUIConfig.getInstance().getValidHttpResponseCodes();
		String testUrl = getValidAnalyticsUrl(s);

		try
		{
			// Throws exception for invalid URLs.
			return UrlUtils.testHttpUrlConnection(testUrl, codes);
		}
		catch (Exception e)
		{
			// Any failure, malformed URL or connection error alike, counts as invalid. It is
			// logged only at debug level.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("isValidAnalyticsUrl: analytics URL validity check failed",
					e
				);
			}
			return false;
		}
	}

	private String getValidAnalyticsUrl(Site s)
	{
		// The uiconfig URL is the default whenever the site does not supply one.
		String testUrl = AnalyticsUIConfig.getInstance().getUrl();
		String analUrl = s.getAnalyticsUrl();
		// A site URL that is null or only whitespace, for example "   ", falls back to the
		// uiconfig URL. A non-blank site URL is returned untrimmed.
		if ((null != analUrl)
				&& (!analUrl.trim().equals("")))
		{
			testUrl = analUrl;    // Overrides the uiconfig url
		}
		return testUrl;
	}
}
