/*
 * Edit command that accepts only paths VPathHelper classifies as condition files; everything else
 * about editing comes from the targeting edit base class.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;

public class EditConditionsCommand extends BaseTargetingEditCommand
{
    public EditConditionsCommand(CommandParameters cp)
    {
  	  	super(cp);
    }
    
    protected CommandForward canHandle(String vpath)
    {
    	return VPathHelper.getInstance().isConditionFile(vpath) ? CommandForward.SUCCESS : Command.CANTHANDLE;
    }
}
