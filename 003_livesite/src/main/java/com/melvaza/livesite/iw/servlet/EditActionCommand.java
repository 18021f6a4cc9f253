/*
 * Edit command that accepts only paths VPathHelper classifies as action files; everything else
 * about editing comes from the targeting edit base class.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;

public class EditActionCommand extends BaseTargetingEditCommand
{
      public EditActionCommand(CommandParameters cp)
      {
    	  super(cp);
      }

      protected CommandForward canHandle(String vpath)
      {
        return VPathHelper.getInstance().isActionFile(vpath) ? CommandForward.SUCCESS : Command.CANTHANDLE;
      }
}
