/*
 * Edit command for end-user form files that refuses forms flagged by the IsEstudio extended
 * attribute and otherwise defers to the inherited file-edit logic. Each entry point except execute
 * first checks isLicensedForSitePublisher and returns 3 or CANTHANDLE without it. canHandle
 * accepts only simple files whose vpath VPathHelper classifies as an end-user form, taking the
 * current file from CurrentFileContext when no object is passed. isAllowed returns 2 for flagged
 * forms, and execute repeats the flag check, recording an error in ErrorContext instead of opening
 * the editor.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.launchpad.EditFileCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Command to edit an end-user form
 * 
 */
public class EditEUFormCommand extends EditFileCommand {

  /**
   * Keyed by the runtime class, so a subclass logs under its own name; the debug guards avoid
   * building vpath strings when debug output is off.
   */
  protected final Log mLogger = LogFactory.getLog(this.getClass());

  /**
   * Bundle holding the estudio.euform.edit_disable message key that execute adds on refusal.
   */
  private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

  /**
   * Parameterized constructor
   * 
   * @param cp An object that specifies where this command instance is configured.
   */
  public EditEUFormCommand(CommandParameters cp) {
    super(cp);
  }

  @Override
  public int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
    // Without the license the method returns 3 before any node is read.
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return 3;
    }
    // EStudio end-user forms are not allowed here.
    try {
      // Only simple files whose vpath is an end-user form are inspected for the flag; every other
      // node goes straight to the parent check.
      if (node instanceof CSSimpleFile
          && VPathHelper.getInstance().isEndUserForm(((CSSimpleFile) node).getVPath().toString())) {
        CSExtendedAttribute isEstudioEA = ((CSSimpleFile) node)
            .getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
        // The attribute and its value may both be absent, which means editable; parseBoolean
        // ignores case, so TRUE or True also blocks, while any other text falls through.
        if (null != isEstudioEA && null != isEstudioEA.value
            && Boolean.parseBoolean(isEstudioEA.getValue())) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("canHandle: EStudio EndUser Form: " + node.getVPath());
          }
          return 2;
        }
      }

      return super.isAllowed(contextSet, node);
    } catch (Exception e) {
      // Any failure, including one thrown by the parent check, is logged and answered with 2, the
      // same value as a flagged form.
      mLogger.error(e);
      return 2;
    }

  }

  @Override
  public int isAllowedOnContainer(ContextSet contextSet, Object node) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return 3;
    }
    // The container goes through the parent's single-object isAllowed overload.
    return super.isAllowed(contextSet, node);
  }

  @Override
  public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }
    if (currentObject == null) {
      // A null object means the request concerns the current file, so it is taken from
      // CurrentFileContext.
      CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
      currentObject = cnCtx.getCurrentFile();
    }
    if (mLogger.isDebugEnabled()) {
      String tmp = currentObject == null ? "" : ((CSNode) currentObject).getVPath().toString();
      mLogger.debug("canHandle: checking out: " + tmp);
    }

    // The outcome rests on the vpath classification alone; the IsEstudio flag is left to isAllowed
    // and execute.
    if (currentObject instanceof CSSimpleFile
        && VPathHelper.getInstance().isEndUserForm(((CSSimpleFile) currentObject).getVPath().toString())) {
      CSSimpleFile simpleFile = (CSSimpleFile) currentObject;
      return VPathHelper.getInstance().isEndUserForm(simpleFile.getVPath().toString()) ? CommandForward.SUCCESS
          : Command.CANTHANDLE;
    } else {
      return Command.CANTHANDLE;
    }

  }

  /**
   * 
   * Delegates to the superclass canHandle, using the current file when no object is given.
   * 
   */
  public CommandForward  canHandleContainer(ContextSet contextSet, Object currentObject) {
    if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
      return Command.CANTHANDLE;
    }
    if (currentObject == null) {
      CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
      currentObject = cnCtx.getCurrentFile();
    }

    // No end-user form test is applied here; the parent's canHandle decides on the resolved
    // object.
    return super.canHandle(contextSet, currentObject);

  }

  @Override
  public CommandForward execute(ContextSet contextSet) {
    // Errors go into the shared ErrorContext so the ERROR forward has a message to show.
    ErrorContext errCxt = (ErrorContext) contextSet.getContext(ErrorContext.class);
    // Disable the edit action if its an estudio euform.
    try {
      CurrentFileContext fileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
      CSFile file = fileCtx.getCurrentFile();
      if (file instanceof CSSimpleFile) {
        CSExtendedAttribute isEstudioEA = ((CSSimpleFile) file)
            .getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
        // This test matches only the exact lowercase value true.
        if (null != isEstudioEA && null != isEstudioEA.value
            && isEstudioEA.value.equals("true")) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("execute: EStudio template edit not allowed: " + file.getVPath());
          }
          errCxt.addError("estudio.euform.edit_disable", LS_RESOURCE_BUNDLE, null, null);
          return Command.ERROR;
        }
      }
    }
    catch (CSException e) {
      // A repository failure while reading the attribute aborts the edit with the exception's
      // message instead of reaching the parent.
      mLogger.error("Exception while checking Euform is a EStudio euform.", e);
      errCxt.addError(e.getMessage(), e);
      return Command.ERROR;
    }
    // Reached for non-simple files and for forms without the flag; the parent performs the actual
    // edit.
    return super.execute(contextSet);
  }

}
