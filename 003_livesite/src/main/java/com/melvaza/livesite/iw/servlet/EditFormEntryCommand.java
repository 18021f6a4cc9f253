/*
 * Edit command for form-entry data records that hands the actual editing to the inherited
 * data-capture edit once its own checks pass. canHandle answers SUCCESS for any object when the
 * site-publisher license is present, and isAllowed returns 1 unconditionally, so the real gating
 * happens in execute. execute needs a valid TSTAssetContext, resolves the record file through the
 * current CSClient, and refuses when another user holds the lock.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.formspub.TSTAsset;
import com.melvaza.ui.formspub.TSTAssetContext;
import com.melvaza.ui.formspub.datacapture.EditDCRCommand;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class EditFormEntryCommand extends EditDCRCommand {
  /**
   * Bundle for the missing-entry message; the datacapture bundle below supplies the lock message.
   */
  private static final String RESOURCE_BUNDLE = "com.melvaza.livesite.common";

  private static final String TST_RESOURCE_BUNDLE = "com.melvaza.ui.formspub.datacapture";

  @Override
  public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }
    return Command.SUCCESS;
  }

  /**
   * Container requests get the license check and then the parent's canHandle, not the
   * unconditional SUCCESS of canHandle above.
   */
  public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }
    return super.canHandle(contextSet, currentObject);
  }

  public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
    return 1;
  }

  @Override
  public CommandForward execute(ContextSet contextSet) throws Exception {
    // Fetched with the extra true argument; a null or invalid context leads to the
    // form_entry_not_found error.
    TSTAssetContext tstAssetCtx = (TSTAssetContext) contextSet.getContext(TSTAssetContext.class, true);
    ErrorContext errCxt = (ErrorContext) contextSet.getContext(ErrorContext.class);
    if (tstAssetCtx != null && tstAssetCtx.isValid()) {
      TSTAsset tstAsset = tstAssetCtx.getTSTAsset();
      CSClientContext csCtx = (CSClientContext) contextSet.findContext(CSClientContext.class);
      CSClient client = csCtx.getCSClient();
      // The record file is resolved through the request's client; a lock held by the current user
      // still lets the edit proceed, and only another owner's lock is refused.
      CSSimpleFile dcrFile = tstAsset.getDCRFile(client);
      // check if the file is locked by another user
      if (dcrFile.isLocked() && !dcrFile.getLockOwner().equals(client.getCurrentUser())) {
        errCxt.addError("datacapture.unable_to_edit_file.error.msg", TST_RESOURCE_BUNDLE, null, null);
        return CommandForward.ERROR;
      }
      // The parent edit runs only after both the asset and the lock checks pass.
      return super.execute(contextSet);
    } else {
      errCxt.addError("form_entry_not_found.error.msg", RESOURCE_BUNDLE, null, null);
      return CommandForward.ERROR;
    }
  }
}
