package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

// Segments, events and rules access command superclass
public class SegmentsActionCommand extends FileSystemCommand
{

	protected static final String READ_ONLY_PARAM = "Read.Only";
	protected static final String NO_FILES_SELECTED
			= "livesite.site.action.error.no.select"; // NOT TRANSLATABLE



	/**
	 * Returns 1 (allowed), 2 (disabled) or 3 (not allowed). The licence check runs first, so an
	 * unlicensed install gets 3 without the node being examined.
	 */
	protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException
	{
		// Stays 3 when rules are disabled in the global config, so the command is not allowed
		// rather than disabled.
		int permissionValue = 3; // Not allowed

		if (!TeamSiteLicenseUtils.isLicensedForTargeting())
		{
			return 3;	// Not allowed
		}

		try
		{
			// Holes are not allowed. Query support will not perform commands on
			// holes, so this command should be disabled.
			if (node instanceof CSHole)
			{
				return 2;	// Disabled
			}
			// Node must be in a readable and writable workarea directory:
			LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
			ApplicationConfig appConfig = lsContext.getApplicationConfig();
			if (appConfig.getGlobalConfig().isRulesEnabled())
			{
				String vPath = node.getVPath().toString();
				CSDir dir = NodeHelper.getDir(node);
				// All four conditions must hold for 1. A node outside a workarea, or with no
				// directory, or an unreadable or unwritable one, yields 2.
				if ( (VPathHelper.getInstance().isInWorkarea(vPath))
						&& ( dir != null )
						&& ( dir.isReadable() )
						&& ( dir.isWritable() ) )
				{
					// now update the bits since everything is valid:
					permissionValue = 1;	// Allowed
				}
				else
				{
					permissionValue = 2;	// Disabled
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, including the config lookups, is rethrown wrapped as CSException, the
			// only checked type this signature allows.
			throw new CSException(e);
		}

		return permissionValue;
	}

	protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException
	{
		// Containers are judged by exactly the same rules as files.
		return isAllowed(contextSet, node);
	}

	//
	// Command interface implementation
	//

	public CommandForward execute(ContextSet contextSet) throws Exception
	{
		// Does no work of its own; it only returns SUCCESS.
		return CommandForward.SUCCESS;
	}

	public CommandContextDescriptor[] getNeededContexts()
	{
		return new CommandContextDescriptor[]
				{
					new CommandContextDescriptor(CSNodeContext.class)
				};
	}

	public Object getOperationType(ContextSet contextSet)
	{
		return null;
	}
}
