/*
 * Edit command that accepts only paths VPathHelper classifies as rule files, and leaves the
 * editing itself to BaseTargetingEditCommand.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;

/**
 * 
 * Command to edit rule files. 
 *
 */
public class EditRuleCommand extends BaseTargetingEditCommand
{
    /**
     * @param cp
     */
    public EditRuleCommand(CommandParameters cp)
    {
        super(cp);
    }

    protected CommandForward canHandle(String vpath) 
    {
        // Any other path gets CANTHANDLE, so this command is declined for it.
        return VPathHelper.getInstance().isRuleFile(vpath) ? CommandForward.SUCCESS : Command.CANTHANDLE;
    }
}
