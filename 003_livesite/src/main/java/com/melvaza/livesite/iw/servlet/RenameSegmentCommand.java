package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * When the user performs a rename on an container under the /segments directory (e.g
 * livesite/us.qat.1/segments/B) this command is executed and prompts the
 * user to confirm the rename.
 */
public class RenameSegmentCommand extends RenameCommand
{
	private static final Log LOGGER = LogFactory.getLog(RenameSegmentCommand.class);

	private static final CommandForward RENAME_CONFIRMATION
			= new CommandForward("rename_confirmation");

	public RenameSegmentCommand(CommandParameters commandParameters) {
		super(commandParameters);
	}

	protected CommandForward canHandlePath(String vpath)
	{
		// Only vpaths that VPathHelper reports as under segments are claimed. Anything else gets
		// CANTHANDLE.
		return VPathHelper.isSegmentsPath(vpath)
				? CommandForward.SUCCESS
				: CommandForward.CANTHANDLE;
	}

	/**
	 * This command prompts the user for a confirmation if renaming
	 * right below segments/. Makes sure you don't rename "segments" itself.
	 *
	 */
	public CommandForward execute( final ContextSet contextSet) throws Exception
	{
		MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
		ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
		CurrentNodeContext nodeCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
		CSNode node = nodeCtx.getCurrentNode();

		String path = node.getVPath().toString();
		// See if the node is an exact match segment path.
		if (VPathHelper.isSegmentsDirectory(path))
		{
			// Renaming the segments directory itself is refused with ERROR before confirmation is
			// asked for.
			errorContext.addError(msgs.getMessage(
							"FileSystem.Rename.NotAllowed", new Object[]{node.getVPath().getAreaRelativePath().toString()}), null);
			return CommandForward.ERROR;
		}

		// Else base the rename from the path we are on.
		BooleanContext confirmationContext = (BooleanContext) contextSet.getContext(BooleanContext.class, "confirmation");
		// An undefined flag counts as false. Only an explicit true confirmation proceeds to the
		// rename and the priority save.
		if (!confirmationContext.isDefined() || confirmationContext.isFalse())
		{
			return RENAME_CONFIRMATION;
		}

		// At this point we can do the rename.
		CommandForward forward = super.execute(contextSet);

		// If we've successfully renamed a segment then update the GSP
		if(!forward.equals(CommandForward.ERROR))
		{
			try
			{
				// Global segment priority is read and stored per area, taken from the renamed
				// node's vpath.
				String area = node.getVPath().getArea().toString();

				LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
				BusinessRules br = lsContext.getBusinessRules();
	
				// The area's current global segment priority is read and saved straight back. This
				// runs only when the rename did not return ERROR.
				br.saveGlobalSegmentPriority(area, br.getGlobalSegmentPriority(area));
			}
			catch (Exception e)
			{
				//Treat this as a non-recoverable error
				LOGGER.error("failed to update gsp", e);
				// A failure here turns an already completed rename into ERROR. Nothing in this
				// method undoes the rename.
				forward = CommandForward.ERROR;
			}
		}

		return forward;
	}
}
