/*
 * Edit command for site pages that layers extra refusals and a file lock over the inherited
 * file-edit logic. canHandle accepts a file whose vpath VPathHelper classifies as a page, while
 * canHandleContainer refuses every container. isAllowed runs the parent check and, when it yields
 * 1, returns 2 for simple files flagged by the IsEstudio attribute or in a site under migration,
 * and otherwise returns the authorization manager's result for iw.cmd.livesite.edit.page. execute
 * repeats the permission, flag and migration checks, locks an unlocked page, passes the
 * openInWindow setting to IntegratedEditPreviewContext and then calls the parent. Most other
 * overrides only wrap the parent call with debug logging.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.auth.CSAuthorizationManager;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.ListDescriptionContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The command logic for editing a LiveSite page.
 */
public class EditPageCommand extends EditFileCommand {
  /**
   * Name under which the BooleanContext is requested in getNeededContexts.
   */
  public static final String DIALOG_MODE_PREFIX = "dialog_mode";

  /**
   * Bundle for the EStudio and migration error keys that execute adds.
   */
  private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

  protected final Log mLogger = LogFactory.getLog(this.getClass());

  /**
   * Value of the configured openInWindow parameter; null leaves the preview window setting
   * untouched in execute.
   */
  private String mOpenInWindow = null;

  /**
   * Parameterised constructor
   * 
   * @param params An object that specifies where this command instance is configured.
   */
  public EditPageCommand(CommandParameters params) {
    super(params);

    // Read once in the constructor, so every execute of this configured instance uses the same
    // value.
    mOpenInWindow = params.getParameter("openInWindow");
  }

  @Override
  public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return 3;
    }
    // Resolved up front only for the debug messages below.
    String vpath = CommandUtils.objectVpath(node);

    // The extra checks run only when the parent returns 1; any other parent result is returned
    // unchanged.
    int result = super.isAllowed(contextSet, node);

    // now check this command's auth things on the object
    if (result == 1) {
      CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
      if (node instanceof CSSimpleFile) {
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("isAllowed: page: " + vpath + " is true, checking Page Edit is EStudio page.");
        }
        CSExtendedAttribute isEstudioEA = ((CSSimpleFile) node)
            .getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
        // A missing attribute or value means the page is editable; parseBoolean accepts true in
        // any letter case.
        if (null != isEstudioEA && null != isEstudioEA.value
            && Boolean.parseBoolean(isEstudioEA.getValue())) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("isAllowed: page: " + vpath + " is a EStudio page, not allowed to edit from CCPro.");
          }
          return 2;
        }

        // Check page is in migration and disable the edit page option.
        if (CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath())) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("isAllowed: page: " + vpath + " is in migration, not allowed to edit.");
          }
          // Migration uses the same refusal value 2 as the flag, so callers cannot tell the two
          // cases apart.
          return 2;
        }
      }

      if (mLogger.isDebugEnabled()) {
        mLogger.debug("isAllowed: page: " + vpath + " is true, checking Page Edit permission.");
      }
      // Once the page passes the flag and migration checks, the parent's 1 is replaced, so the
      // method returns exactly what the authorization manager reports for the page permission.
      result = com.melvaza.ui.teamsite.auth.CSAuthorizationManager.instance().isPermitted(
          "iw.cmd.livesite.edit.page", contextSet, node);
      if (result != 1) {
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("isAllowed: no permission to edit page: " + vpath);
        }
      }
    }
    return result;
  }

  /**
   * Delegate to superclass that removes any objects that are not acceptable for processing with
   * this command.
   */
  @Override
  public int isAllowedOnContainer(ContextSet contextSet, CSNode container, ListDescriptionContext childList)
      throws CSException {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return 3;
    }
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowedOnContainer node: " + CommandUtils.objectVpath(container));
    }
    // The parent decides on the container and its child list; this override adds only the license
    // gate and logging.
    int result = super.isAllowedOnContainer(contextSet, container, childList);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowedOnContainer result: " + CommandUtils.isAllowedConstantName(result));
    }
    return result;
  }

  /**
   * Delegate to superclass that removes any objects that are not acceptable for processing with
   * this command.
   */
  @Override
  public int isAllowedOnContainer(ContextSet contextSet, CSNode container) throws CSException {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return 3;
    }
    int result;
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowedOnContainer node: " + CommandUtils.objectVpath(container));
    }
    // Same pattern as the child-list overload, without a list.
    result = super.isAllowedOnContainer(contextSet, container);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowedOnContainer result: " + CommandUtils.isAllowedConstantName(result));
    }
    return result;
  }

  /**
   * This command never handles containers.
   */
  public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("canHandleContainer node: " + CommandUtils.objectVpath(currentObject));
    }
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }

    // Fixed at CANTHANDLE even when licensed; only the debug message depends on the input.
    CommandForward canHandle = CANTHANDLE;
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("canHandleContainer result: " + canHandle);
    }

    return canHandle;
  }

  /**
   * Validates whether or not the command should handle the given object. This is where we check
   * whether the object being used to determine if this command should be illustrated is a page
   */
  @Override
  public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }

    CommandForward result = CANTHANDLE;

    try {
      // Picks the object to test: the current file when none is given, the first element of an
      // array, otherwise the object itself; an empty array throws here and the catch leaves
      // CANTHANDLE.
      Object objForPermCheck = null;
      if (currentObject == null) {
        CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
        objForPermCheck = cnCtx.getCurrentFile();
      } else if (currentObject instanceof Object[]) {
        objForPermCheck = ((Object[]) currentObject)[0];
      } else {
        objForPermCheck = currentObject;
      }
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("canHandle node: " + CommandUtils.objectVpath(objForPermCheck));
      }

      // Objects that are not files keep CANTHANDLE; a file yields SUCCESS only when VPathHelper
      // classifies its vpath as a page.
      if (objForPermCheck instanceof CSFile) {
        result = VPathHelper.getInstance().isPage(((CSFile) objForPermCheck).getVPath().toString()) ? CommandForward.SUCCESS
            : CANTHANDLE;
      }

    } catch (Exception e) {
      // Errors are logged and the default CANTHANDLE is returned instead of being rethrown.
      mLogger.error(e);

    }

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("canHandle result: " + result);
    }
    return result;

  }

  @Override
  public CommandForward doIsPermittedCheck(ContextSet contextSet, String permOID, CSNode linkable,
      ErrorContext errorCtx) {
    // This and the next two overloads pass straight through to the parent and only log its result.
    CommandForward result = super.doIsPermittedCheck(contextSet, permOID, linkable, errorCtx);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("doIsPermittedCheck results: " + result);
    }
    return result;
  }

  @Override
  public FileSystemCommand.IsPermittedCheckResults doIsPermittedCheck(ContextSet contextSet, String permOID,
      CSNodeContext nodeCtx) {
    FileSystemCommand.IsPermittedCheckResults results = super.doIsPermittedCheck(contextSet, permOID, nodeCtx);

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("doIsPermittedCheck results: " + results);
    }
    return results;
  }

  @Override
  public CommandForward doIsPermittedCheck(ContextSet contextSet, String permOID,
      CurrentNodeContext nodeCtx, ErrorContext errorCtx) {
    CommandForward result = super.doIsPermittedCheck(contextSet, permOID, nodeCtx, errorCtx);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("doIsPermittedCheck results: " + result);
    }
    return result;
  }

  @Override
  public int isAllowed(ContextSet contextSet, Object objectForEntry) {
    // Unlike the CSNode overload, this Object overload applies no license gate and none of the
    // page-specific checks.
    int result = super.isAllowed(contextSet, objectForEntry);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowed results: " + CommandUtils.isAllowedConstantName(result));

    }

    return result;

  }

  @Override
  public int isAllowedOnContainer(ContextSet contextSet, Object objectForEntry) {

    int result = super.isAllowedOnContainer(contextSet, objectForEntry);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowedOnContainer results: " + CommandUtils.isAllowedConstantName(result));
    }

    return result;
  }

  /**
   * Adds the dialog mode flag and the integrated edit preview context to the contexts needed by
   * the parent class.
   */
  @Override
  public CommandContextDescriptor[] getNeededContexts() {
    // add 2 context requests onto the list of default requests from the
    // parent class.

    CommandContextDescriptor ccd[] = new CommandContextDescriptor[] {
        new CommandContextDescriptor(BooleanContext.class, DIALOG_MODE_PREFIX),
        new CommandContextDescriptor(IntegratedEditPreviewContext.class), };

    // Combines the parent's descriptors with the two added here, so the inherited contexts are
    // still supplied.
    return CommandManager.concatenate(super.getNeededContexts(), ccd);
  }

  /**
   * Checks the page edit permission, rejects EStudio pages and pages in migration, locks the page
   * and passes on to the parent class.
   */
  @Override
  public CommandForward execute(ContextSet contextSet) {
    ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
    CurrentFileContext fileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
    CSFile file = fileCtx.getCurrentFile();

    // The page permission is checked again at execute time, independent of isAllowed, so a direct
    // invocation without it is refused.
    int result = CSAuthorizationManager.instance().isPermitted("iw.cmd.livesite.edit.page", contextSet,
        fileCtx.getCurrentFile());

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("isAllowed NEW result: " + CommandUtils.isAllowedConstantName(result));
    }
    if (result != 1) {
      // The refusal is logged at info level and the vpath fills the message argument.
      mLogger.info("Error: Not authorized to modify file: " + file.getVPath().toString());
      errorCtx.addErrorMessage("common.not_authorized_to_modify.error.msg", "com.melvaza.ui.teamsite.filesys",
          new Object[] {
              file.getVPath().toString()
      });
      return CommandForward.ERROR;
    }

    // File level lock is applied while editing a page
    try {
      // check and disable the edit page option for estudio pages
      if (file instanceof CSSimpleFile) {
        CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
        CSExtendedAttribute isEstudioEA = ((CSSimpleFile) file)
            .getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
        // Same flag rule as isAllowed; here the refusal carries the estudio.page.edit_disable
        // message.
        if (null != isEstudioEA && null != isEstudioEA.value
            && Boolean.parseBoolean(isEstudioEA.getValue())) {
          errorCtx.addError("estudio.page.edit_disable", LS_RESOURCE_BUNDLE, null, null);
          return Command.ERROR;
        }

        if (CommandUtils.checkSiteinMigration(ctx.getCSClient(), file.getVPath())) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("execute: edit page: " + file.getVPath() + " is in migration, not allowed to edit.");
          }
          errorCtx.addError("estudio.page.in_migration", LS_RESOURCE_BUNDLE, null, null);
          return Command.ERROR;
        }
      }
      // Lock the page only if it is not locked yet; an existing lock is not an error.
      if (!file.isLocked()) {
        // The lock carries the comment editing; a page that is already locked, by anyone, is left
        // as it is.
        file.lock("editing");
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("File is locked while Page Edit");
        }
      }
    } catch (Exception e) {
      // Any exception in the flag, migration or lock steps is logged and swallowed, so the edit
      // still continues to the parent.
      mLogger.error("Exception while page locking operation.", e);
    }

    if (mOpenInWindow != null) {
      IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet
          .getContext(IntegratedEditPreviewContext.class);

      // IntegratedEditPreviewContext is present because getNeededContexts requests it.
      editPreviewCtx.setPopwindow(mOpenInWindow);
    }
    return super.execute(contextSet);
  }

}
