/*
 * Implements a UI command that turns one LiveSite site into a master site for globalization.
 * isAllowed gates the command on a Site Publisher license and on the node being a writable
 * directory in a sites directory, outside the LiveSite store, on a branch with globalization
 * enabled. execute resolves the selected nodes, or the site holding the current directory when
 * nothing is selected, to exactly one Site and refuses sites that already carry a locale. On the
 * first pass it stores the site name and the branch master locale as request attributes and
 * returns a confirmation prompt. Only when the CONFIRMATION boolean context holds a non-false
 * value does it run ConvertToMasterSiteTask synchronously; getNeededContexts declares the contexts
 * execute reads.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.tasks.ConvertToMasterSiteTask;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentDirectoryContext;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConvertSiteToMaster extends SiteActionCommand {
    /** Message key used when more than one site is selected. */
    private static final String MORE_THAN_ONE_SITE = "livesite.convert.to.master.error.one.site";

    /** Message key used when no site is selected or current. */
    private static final String MUST_PICK_ONE_SITE = "livesite.convert.to.master.error.no.site";

    /** Message key used when the site is already a master site. */
    private static final String MASTER_SITE = "livesite.convert.to.master.error.master";

    /** Message key used when the site is a locale-specific site. */
    private static final String LOCALE_SITE = "livesite.convert.to.master.error.localized";

    /** Message key used when conversion to master fails. */
    private static final String CONVERT_FAIL = "livesite.convert.to.master.error";

    /**
     * Name of the BooleanContext that carries the user's answer to the prompt; execute and
     * getNeededContexts both use it, so they must change together.
     */
    public static final String CONFIRMATION = "confirmation";

    /**
     * Returned on the unconfirmed pass, after the titleKeyParameters and messageKeyParameters
     * request attributes have been set.
     */
    private static final CommandForward CONFIRM_PROMPT = new CommandForward("confirm_prompt");

    /**
    * Construct conversion command
    * @param parameters command parameters
    */
    public ConvertSiteToMaster(CommandParameters parameters) {
        super(parameters);
    }

    /**
     * Override isAllowed method since current node will not be a site directory.
     * {@inheritDoc}
     */
    @Override
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
        // requires a Site Publisher license
        if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
            // Without the license the method stops here, before any context or branch lookup.
            return 3;
        }

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            // The same path string feeds the sites-directory check, the store check and the branch
            // lookup.
            String vPath = node.getVPath().toString();
            CSDir dir = NodeHelper.getDir(node);
            // The && chain short-circuits, so a null dir never reaches isWritable and the branch
            // lookup for the globalization setting runs last; the result is 1 only when all five
            // checks hold, otherwise 2.
            return (dir != null // is a directory?
            && VPathHelper.getInstance().isInSitesDir(vPath) // is in a sites directory?
            && !VPathHelper.getInstance().isInLiveSiteStore(vPath) // is not in the LiveSite store?
            && dir.isWritable() // writable?
            && lsContext.getBusinessBranchConfig().isGlobalizationEnabled(
                lsContext.getCSClient().getBranch(new CSVPath(vPath).getBranch(), true))) // globalization enabled on the branch?
            ? 1
            : 2;
        } catch (Exception e) {
            // Any failure in the checks, including the branch lookup, is rethrown wrapped as the
            // CSException this method declares.
            throw new CSException(e);
        }
    }

    /**
     * Override default execute command to accept site locations from current directory.
     * {@inheritDoc}
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception {
        // Fetched before the try block so the catch-all handler can still report CONVERT_FAIL.
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            CSClient client = lsContext.getCSClient();

            CSNodeContext nodeCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);

            // An empty selection means the user is inside a site's folder rather than on the site
            // node itself.
            CSNode[] nodes = nodeCtx.getNodes();
            if (nodes.length == 0) {
                CurrentDirectoryContext currentDirCtx = (CurrentDirectoryContext) contextSet
                    .getContext(CurrentDirectoryContext.class);
                CSDir dir = currentDirCtx.getCurrentDirectory();
                // check containing folder since ordinary site resolution won't resolve
                if (dir == null
                    || !VPathHelper.getInstance().isInSitesDir(dir.getVPath().getParentPath().toString())) {
                    // Reported when there is no current directory or its parent path is not in a
                    // sites directory.
                    errorCtx.addInfoMessage(MUST_PICK_ONE_SITE, "com.melvaza.livesite.common", null);
                    return Command.ERROR;
                }
                // hack node to be the site location
                nodes = new CSNode[] { client.getRoot().lookupByVPath(
                    new CSVPath(VPathHelper.getInstance().getSiteVPath(dir.getVPath().toString()))) };
            }

            // Collecting Sites in a set, which relies on Site's equality, makes several nodes from
            // the same site count as one selection.
            BusinessSite bs = lsContext.getBusinessSite();
            // check each site once
            Set<Site> sites = new HashSet<Site>();
            for (CSNode n : nodes) {
                sites.add(bs.getSite(n.getVPath().toString()));
            }

            // Example: nodes from two different sites give a set of size 2 and stop here; three
            // files of one site give size 1 and continue.
            if (sites.size() > 1) {
                errorCtx.addInfoMessage(MORE_THAN_ONE_SITE, "com.melvaza.livesite.common", null);
                return Command.ERROR;
            }

            // The set holds exactly one element here, since an empty selection was replaced by one
            // node and larger sets have returned.
            Site s = sites.iterator().next();
            // A non-empty locale means the site already belongs to a localized set; default.site
            // in the site folder decides which message is shown, and conversion is refused either
            // way.
            if (StringUtils.isNotEmpty(s.getLocale())) {
                if (G11NUtilities.isFileOfMasterLocale(client,
                    (CSSimpleFile) client.getFile(new CSVPath(s.getVPath()).concat("default.site")))) {
                    errorCtx.addInfoMessage(MASTER_SITE, "com.melvaza.livesite.common", null);
                } else {
                    errorCtx.addInfoMessage(LOCALE_SITE, "com.melvaza.livesite.common", null);
                }
                return Command.ERROR;
            }
            
            BooleanContext confirmationContext = (BooleanContext)contextSet.getContext(BooleanContext.class, CONFIRMATION);
            // An undefined or false context means the user has not confirmed yet, so this request
            // only prepares the prompt.
            boolean confirmed = confirmationContext.isDefined() && !confirmationContext.isFalse();
            if(!confirmed){
            	 LocaleContext displayLocaleCtx = (LocaleContext) contextSet.getContext(LocaleContext.class);
                 // The master locale comes from the site's own branch and is shown in the user's
                 // display locale from LocaleContext.
                 Locale master = lsContext.getBusinessBranchConfig().getMasterLocale(
                     lsContext.getCSClient().getBranch(new CSVPath(s.getVPath()).getBranch(), true));

                 //Put site name as a parameter.
                 String[] titleKeyParameters = new String[] {s.getName()};
                 // Both attribute arrays feed the prompt text: the title gets the site name, the
                 // message gets the site name and the master locale name.
                 lsContext.getScope().getRequestScope().setAttribute(null, "titleKeyParameters", titleKeyParameters);
                 
                 String[] messageKeyParameters = new String[] {s.getName(), master.getDisplayName(displayLocaleCtx.getLocale())};
                 lsContext.getScope().getRequestScope().setAttribute(null, "messageKeyParameters", messageKeyParameters);

            	 return CONFIRM_PROMPT;
            }
           //Run the conversion task synchronously
           ConvertToMasterSiteTask.synchCall(lsContext, s.getVPath());
        } catch (Throwable e) {
            // Any Throwable, including errors from the task or context lookups, is logged with its
            // stack trace and shown to the user only as the generic CONVERT_FAIL message.
            mLogger.error("failed convert", e);
            errorCtx.addInfoMessage(CONVERT_FAIL, "com.melvaza.livesite.common", null);
            return Command.ERROR;
        }
        // Reached only after the confirmed conversion task has returned without throwing.
        return Command.SUCCESS;
    }

    /**
     * Override default context descriptors.
     * {@inheritDoc}
     */
    @Override
    public CommandContextDescriptor[] getNeededContexts() {
        // Lists every context execute reads, including the named CONFIRMATION boolean.
        return new CommandContextDescriptor[] { new CommandContextDescriptor(CSNodeContext.class),
            new CommandContextDescriptor(CurrentDirectoryContext.class), new CommandContextDescriptor(LocaleContext.class),
            new CommandContextDescriptor(BooleanContext.class, CONFIRMATION)};
    }
}
