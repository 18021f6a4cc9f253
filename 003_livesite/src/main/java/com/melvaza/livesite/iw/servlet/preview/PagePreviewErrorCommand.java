/*
 * Keeps the page matching, permission checks and needed contexts of the page preview command, but
 * replaces execute with an unconditional overlap failure: it logs a warning for the current page,
 * records the overlapping-components error and returns ERROR. It runs neither the collision check
 * nor seeding, and it bypasses handleException, so an integrated "preview" request also receives
 * ERROR.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

public class PagePreviewErrorCommand extends PagePreviewCommand
    {
        public PagePreviewErrorCommand(CommandParameters params)
            {
                super(params);
            }

        public CommandForward execute(ContextSet contextSet) throws Exception
            {
                CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class); 
                CSVPath pageVPath = fileContext.getVPath();
                
                mLogger.warn("Unable to preview page with overlapping components: " + pageVPath.toString());

                ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.preview.error.overlap", "com.melvaza.livesite.common", null, null);
                return CommandForward.ERROR;
            }
    }
