/*
 * Previews a single page: execute reads the preview mode and the injection mode from the request
 * contexts, rejects pages that cannot be previewed, builds a preview URL through SeedDal, and then
 * either stores that URL in the integrated edit-preview context or forwards to it. Every rejection
 * goes through handleException, which chooses between an ERROR forward and a SUCCESS forward
 * flagged as failed. isAllowed narrows the base permission check by refusing pages whose IsEstudio
 * extended attribute is true. getNeededContexts adds the edit-preview and task contexts that
 * execute reads.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.iw.servlet.CommandUtils;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.workflow.task.TaskContext;
import com.melvaza.ui.va.teamsite.VAUtil;
import com.melvaza.ui.vpreview.BlobulationContext;
import com.melvaza.ui.vpreview.InjectionConfig;

public class PagePreviewCommand extends PreviewCommand
    {
        /**
         * Request parameter whose value serves as the preview mode when the edit-preview context
         * supplies none.
         */
        protected static final String PREVIEW_EDIT_PARAM = "previewEditMode";
        /**
         * Read once from the command parameters and null when absent, so a request with no mode in
         * either place takes the regular preview path in both execute and handleException.
         */
        private String mPreviewEditMode = null;
    
        public PagePreviewCommand(CommandParameters params)
            {
                mPreviewEditMode = params.getParameter(PREVIEW_EDIT_PARAM);
            }
        /**
         * Accepts only paths that VPathHelper classifies as pages; the base canHandle calls this
         * for each CSFile it receives.
         */
        protected boolean canHandle(CSFile file)
            {
                return VPathHelper.getInstance().isPage(file.getVPath().toString());
            }

        public CommandForward execute(ContextSet contextSet) throws Exception
            {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
                CurrentNodeContext fileContext = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
                IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet.getContext(IntegratedEditPreviewContext.class);
                BlobulationContext blobulationContext = (BlobulationContext) contextSet.getContext(BlobulationContext.class);
                TaskContext taskCtx = (TaskContext) contextSet.getContext(TaskContext.class);
                // This page path is reused for the file lookup, the collision check, the site
                // lookup and seeding.
                CSVPath pageVPath = fileContext.getVPath();
                /**
                 * Get what kind preview isrequested
                 * "preview" or No query parameter sent
                 */
                String mode = editPreviewCtx.getPreviewEditMode();
                InjectionConfig.Mode injectionMode = blobulationContext.getInjectionMode();
                boolean isInjectionModeNone = false;
                // The mode counts as none only when it is set and its id equals "none"; a null
                // mode still allows integrated preview, while a none mode later sends even a
                // "preview" request to the regular forward.
                if(injectionMode != null && injectionMode.getId().equals(INJECTIONMODE_NONE)){
                	isInjectionModeNone = true;
                }
                /**
                 * If No query parameter is passed which meansnot an integrated perview,
                 * "previewEditMode" parameter will be null here.
                 */
                if (mode == null || mode.trim().length() == 0)
                {
                    // Example: a context mode of "  " with a parameter of "preview" gives
                    // "preview"; if both are absent, mode stays null and the regular preview path
                    // is chosen at the end.
                    mode = mPreviewEditMode;
                }
                
               
                // pages with overlapping components can't be previewed,
                // and neither can EStudio pages
                CSSimpleFile csFile = (CSSimpleFile) lsContext.getCSClient().getFile(pageVPath);
                
                // get the current task from the context
                CSTask task = null;
                // The task is taken only from a context that exists and is valid; otherwise task
                // stays null and the request is not treated as a Visual Annotate review.
                if (null != taskCtx && taskCtx.isValid())
                    {
                        task = taskCtx.getTask();
                    }
                // Find out if the task is a Visual annotate task
                boolean isVAReview = false;
                if (null != task)
                    {
                        isVAReview = VAUtil.isVisualAnnotateTask(task);
                    }
                // Check if the page is an eStudio page only if the task is not a VA task
                CSExtendedAttribute eaIsEstudio = csFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
                // With no IsEstudio attribute, the page is checked for overlapping components.
                // With the attribute and no VA review, only a value of true blocks the preview.
                // During a VA review the attribute skips both checks, and an attribute such as
                // "false" outside a review also skips the collision check.
                if (null == eaIsEstudio)
                    {
                        // page is not an eStudio page
                        BusinessPage bizPage = lsContext.getBusinessPage();
                        // The overlap check runs on the page path, and a hit records the overlap
                        // error key before the shared error handling decides the forward.
                        if (bizPage.hasCollisions(pageVPath.toString())) 
                            {
                                mLogger.warn("Unable to preview page with overlapping components: " + pageVPath.toString());
                                ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                                errorContext.addError("livesite.preview.error.overlap", "com.melvaza.livesite.common", null, null);
                                return handleException(contextSet);
                            }
                    }
                else if (!isVAReview)
                    {
                        // page is an eStudio page
                        if (null != eaIsEstudio.value && Boolean.parseBoolean(eaIsEstudio.value))
                            {
                                ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                                errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                                errorContext.addError("estudio.page.edit_disable","com.melvaza.livesite.common",null,null);
                                return handleException(contextSet);
                            }
                    }

                /**
                 * Get the site to determine page preview modes, and potentially rewrite Vpaths
                 */
                String sitePath = VPathHelper.getInstance().getSiteVPath(pageVPath.toString());
                // a site in a staging area or edition directory must have been submitted to be previewed
                if ( (VPathHelper.getInstance().isInStaging(sitePath) ||
                      VPathHelper.getInstance().isInEdition(sitePath)) &&
                      !lsContext.getBusinessSite().siteExists(sitePath))
                    {
                        // Reached only for a site path in a staging area or an edition that the
                        // business site layer does not report as existing; sites elsewhere skip
                        // this check.
                        mLogger.warn("Unable to preview staging page because site is not submitted: " + pageVPath.toString());
                        ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                        errorContext.addError("livesite.preview.error.no.staging.site", "com.melvaza.livesite.common", null, null);
                        return handleException(contextSet);
                    }
                
                // The site is resolved from the page's own site path, not from the preview
                // preference that the base getSite consults.
                Site site = lsContext.getBusinessSite().getSite(sitePath);
                String url = "";
                // Any exception from seeding is logged and turned into the generic preview error,
                // so url is used only after a successful seed.
                try
                {
                    url = SeedDal.getInstance().seed(contextSet, site, pageVPath.toString(), PreviewModes.PAGE);
                }
                catch (Exception e)
                {
                    mLogger.error("Failed to build seed" , e);
                    ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                    errorContext.addError("livesite.preview.error.exception", "com.melvaza.livesite.common", null, e);
                    return handleException(contextSet);
                }
                
                //if mode = "preview" it means we are doing an integrated preview
                if (mode != null && mode.equalsIgnoreCase("preview") && !isInjectionModeNone)
                 {
                     // Integrated preview: the URL and page path go into the edit-preview context
                     // instead of a redirect forward; this needs mode "preview" in any letter case
                     // and an injection mode other than none.
                     editPreviewCtx.setPreviewURL(url);
                     editPreviewCtx.setVpath(pageVPath.toString());
                     return CommandForward.SUCCESS;
                 }                
                
                /**
                * No query parameter is passed, which means that we just regular preview
                */
                return new CommandForward(null, url, null, true, false);
            }

        /**
         * The mode is read from the context, with the same parameter fallback as in execute.
         * An integrated preview gets SUCCESS with success set to false; every other request gets
         * ERROR.
         */
        private CommandForward handleException(ContextSet contextSet){
            IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) contextSet.getContext(IntegratedEditPreviewContext.class);
            String mode = editPreviewCtx.getPreviewEditMode();
            if (mode == null || mode.trim().length() == 0)
            {
                mode = mPreviewEditMode;
            }
            // Unlike the success path in execute, this ignores the injection mode, so a failed
            // "preview" request still returns SUCCESS with success set to false even when the
            // injection mode is none.
            if(mode != null && mode.equalsIgnoreCase("preview")){
                editPreviewCtx.setSuccess(false);
                return CommandForward.SUCCESS;
            }else{
                return CommandForward.ERROR;
            }
        }

        @Override
        public CommandContextDescriptor[] getNeededContexts()
            {
                final CommandContextDescriptor[] ccd =
                    new CommandContextDescriptor[] { new CommandContextDescriptor(IntegratedEditPreviewContext.class), 
                                                    new CommandContextDescriptor(TaskContext.class)};
                // The two added descriptors are appended to the base list of current node, current
                // user, blobulation and current file contexts, so the command declares six in
                // total.
                return CommandManager.concatenate(super.getNeededContexts(), ccd);
            }
      
        public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
            {
                String vpath = CommandUtils.objectVpath(node);
                // Base codes are 1 for allowed, 2 for not allowed and 3 for not a simple file;
                // only an allowed simple file is examined further.
                int result = super.isAllowed(contextSet, node);

                // disallow preview of an eStudio page
                if (1 == result && (node instanceof CSSimpleFile))
                    {
                        if (mLogger.isDebugEnabled())
                            {
                                mLogger.debug("isAllowed: page: " + vpath + " is true, checking Page preview is EStudio page.");
                            }

                        CSExtendedAttribute isEstudioEA = ((CSSimpleFile) node).getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
                        // Example: a base result of 1 with an IsEstudio value of "true" gives 2,
                        // while a missing attribute, a null value or "false" keeps 1. Unlike
                        // execute, this check does not consider a Visual Annotate task.
                        if (null != isEstudioEA && null != isEstudioEA.value && Boolean.parseBoolean(isEstudioEA.value) )
                            {
                                if (mLogger.isDebugEnabled())
                                    {
                                        mLogger.debug("isAllowed: page: " + vpath + " is a EStudio page, not allowed to preview from CCPro.");
                                    }
                                return 2;
                            }
                    }

                return result;
            }
    }
