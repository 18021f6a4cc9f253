package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

/**
 * This preview command is used to handle end user forms
 */
public class EUFormPreviewCommand extends PreviewCommand
{

    protected static final String PREVIEW_EDIT_PARAM = "previewEditMode";
       
    /**
     * Initialize the preview command with the mode
     * @param params
     */
    public EUFormPreviewCommand(CommandParameters params)
    {
        // This value comes from the command parameters and is the fallback when the edit-preview
        // context carries no mode.
        this.mPreviewEditMode = params.getParameter(PREVIEW_EDIT_PARAM);
    }
    
    @Override
    protected boolean canHandle(CSFile file)
    {
        return VPathHelper.getInstance().isEndUserForm(file.getVPath().toString());
    }
    
    private String mPreviewEditMode = null;

    public int isAllowed(ContextSet set, CSNode node) throws CSException
    {
        try
        {
            // Only simple files that are end user forms are checked for the eStudio flag. Every
            // other node goes straight to the superclass.
            if (node instanceof CSSimpleFile && VPathHelper.getInstance().isEndUserForm(((CSSimpleFile) node).getVPath().toString()))
            {
                CSExtendedAttribute isEstudioEA = ((CSSimpleFile) node).getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
                // The flag counts only when the attribute exists and its value parses as true,
                // ignoring case. Any other value lets the superclass decide.
                if (isEstudioEA != null && isEstudioEA.value != null && Boolean.parseBoolean(isEstudioEA.value))
                {
                    return 2;
                }
            }
            return super.isAllowed(set, node);
            
        } catch (Exception e)
        {
            // Any exception, including one from reading the attribute, is logged and mapped to 2.
            mLogger.error(e);
            return 2;
        }
    }

    @Override
    protected int isAllowedOnContainer(ContextSet set, CSNode node) throws CSException
    {
        // Containers always get 2, whatever they contain.
        return 2;
    }

    /**
     * This Execution method rejects end user forms flagged as eStudio forms
     * 
     * @param contextSet
     * @return success, or the result of the error handling for eStudio forms
     */
	public CommandForward execute(ContextSet contextSet) throws Exception
    {
        // extract page related info from contextSet
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        ErrorContext ectx = (ErrorContext) contextSet.getContext(ErrorContext.class);

        IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet.getContext(IntegratedEditPreviewContext.class);
        String mode = editPreviewCtx.getPreviewEditMode();
        if (mode == null || mode.trim().length() == 0)
        {
            mode = mPreviewEditMode;
        }
        
        CSSimpleFile csFile = (CSSimpleFile) lsContext.getCSClient().getFile(fileContext.getVPath());
        CSExtendedAttribute eaIsEstudio = csFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
        // A flagged form records a localized error and goes to error handling. An unflagged form
        // returns SUCCESS and does nothing more.
        if (eaIsEstudio.value != null && Boolean.parseBoolean(eaIsEstudio.getValue()))
        {
            ectx = (ErrorContext) contextSet.getContext(ErrorContext.class);
            ectx.addError("estudio.euform.edit_disable", "com.melvaza.livesite.common", null, null);
            return handleException(editPreviewCtx, mode);
        }
        return CommandForward.SUCCESS;
    }

    /**
     * The mode is the one execute read from the context, with its fallback to the constructor parameter.
     * In preview mode the failure is reported through setSuccess(false) while the forward stays
     * SUCCESS. Any other mode, including none, gives ERROR.
     */
    private CommandForward handleException(IntegratedEditPreviewContext editPreviewCtx, String mode)
    {
        if (mode != null && mode.equalsIgnoreCase("preview")) {
            editPreviewCtx.setSuccess(false);
            return CommandForward.SUCCESS;
        }
        return CommandForward.ERROR;
    }
    
    /**
     * Adds IntegratedEditPreviewContext to the parent's needs because execute reads it.
     */
    public CommandContextDescriptor[] getNeededContexts() {
    	CommandContextDescriptor[] ccd = new CommandContextDescriptor[] {
    			new CommandContextDescriptor(IntegratedEditPreviewContext.class)
    	};
    	return CommandManager.concatenate(super.getNeededContexts(), ccd);
    }
}
