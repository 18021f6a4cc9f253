/*
 * Edit command that accepts only paths VPathHelper classifies as segment files, and leaves the
 * editing itself to BaseTargetingEditCommand.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;

/**
 * 
 * Command to edit segment files. 
 *
 */
public class EditSegmentCommand extends BaseTargetingEditCommand
{
    /**
     * @param cp
     */
    public EditSegmentCommand(CommandParameters cp)
    {
        super(cp);
    }

    protected CommandForward canHandle(String vpath) 
    {
        // Segment files get SUCCESS and every other path gets CANTHANDLE.
        return VPathHelper.getInstance().isSegmentFile(vpath) ? CommandForward.SUCCESS : Command.CANTHANDLE;
    }

}
