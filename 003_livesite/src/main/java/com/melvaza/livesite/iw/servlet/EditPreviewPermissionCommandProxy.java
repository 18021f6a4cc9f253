/*
 * Fills IntegratedEditPreviewContext with what the edit preview needs: whether another user holds
 * the current file's lock, the edit permission state, and in preview mode the menu layout.
 * isAllowed returns 1 unconditionally and doPermissionCheckOnExecute returns false, so execute
 * runs without a permission gate of its own. A failure while reading lock data marks the context
 * unsuccessful through handleException yet still returns SUCCESS, skipping the permission and menu
 * steps.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.ui.MenuList;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.CurrentUserContext;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.vpreview.BlobulationContext;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EditPreviewPermissionCommandProxy extends AbstractCommand {
  @Override
  public int isAllowed(ContextSet contextSet, Object currentObject) {
    return 1;
  }

  public boolean doPermissionCheckOnExecute(ContextSet contextSet) {
    // no permission check on execute
    return false;
  }

  public CommandForward execute(ContextSet contextSet) {
    IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
        .getContext(IntegratedEditPreviewContext.class);
    CurrentFileContext fileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
    CSFile currentFile = fileCtx.getCurrentFile();

    CurrentUserContext userCtx = (CurrentUserContext) contextSet.getContext(CurrentUserContext.class);
    String currentUserName = null;
    try {
      // Lock ownership matters only for writable, locked files; names are compared ignoring case,
      // so the current user's own lock is not flagged.
      if (currentFile.isWritable() && currentFile.isLocked()) {
        currentUserName = userCtx.getUserName();
        if (!currentUserName.equalsIgnoreCase(currentFile.getLockOwner().getName())) {
          editPreviewCtx.setLockedByOther(true);
        }
      }
    } catch (Exception e) {
      // The context is marked failed while SUCCESS is still returned to the caller.
      handleException(contextSet);
      return Command.SUCCESS;
    }

    // Templates use the template edit permission, everything else the page edit permission.
    String editCommandId = editPreviewCtx.getIsTemplate() ? "iw.livesite.ccpro.edit_template"
        : "iw.livesite.ccpro.edit_page";
    // The permission state is looked up by MenuList for whichever command id was chosen above.
    editPreviewCtx
        .setEditPermission(MenuList.getTeamsitePermissionState(editCommandId, contextSet));

    // The menu layout is built only for non-templates in preview mode, and the mode string must be
    // exactly preview.
    if (StringUtils.isNotBlank(editPreviewCtx.getPreviewEditMode())
        && editPreviewCtx.getPreviewEditMode().equals("preview")
        && !editPreviewCtx.getIsTemplate()) {

      WhichUIContext whichUICtx = (WhichUIContext) contextSet.getContext(WhichUIContext.class);
      // A ccpro value in WhichUIContext picks the ccpro action list; any other value, including
      // null, picks the ccstd list.
      String actionList = "ccpro".equals(whichUICtx.getWhichUI()) ? "iw.livesite.ccpro.preview.action-list"
          : "iw.livesite.ccstd.preview.action-list";
      // Both lists are passed empty.
      editPreviewCtx.setPreviewMenuLayout(MenuList.getJsonLayoutDataModel(contextSet, actionList,
          new ArrayList<String>(), new ArrayList<String>()));
    }

    return Command.SUCCESS;
  }

  protected void handleException(ContextSet contextSet) {
    IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
        .getContext(IntegratedEditPreviewContext.class);
    editPreviewCtx.setSuccess(false);

  }

  @Override
  public CommandContextDescriptor[] getNeededContexts() {
    // Includes every context that execute and handleException read, so they are available when
    // execute runs.
    return new CommandContextDescriptor[] {
        new CommandContextDescriptor(CurrentNodeContext.class),
        new CommandContextDescriptor(CurrentUserContext.class),
        new CommandContextDescriptor(BlobulationContext.class),
        new CommandContextDescriptor(CurrentFileContext.class),
        new CommandContextDescriptor(IntegratedEditPreviewContext.class),
        new CommandContextDescriptor(WhichUIContext.class),

    };
  }
}
