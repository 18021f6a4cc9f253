/*
 * Enables a localize command on master-locale pages and on site directories, and runs it in two
 * branches chosen by whether locales have been selected yet. With no locales, execute expands the
 * selection into qualifying pages, records them as successes and fills a locale-to-message map
 * that disables some locales. With locales, it creates localized renditions for each qualifying
 * page and records a success or failure per returned path. getPages does the expansion for both
 * branches: pages are checked one by one, and site directories are searched with a query.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.LocalizeBaseCommand;
import com.melvaza.ui.teamsite.g11n.ResultsContext;
import com.melvaza.ui.teamsite.g11n.TranslationContext;
import com.melvaza.ui.teamsite.g11n.TranslationMessageContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateLocalizedPagesCommand extends LocalizeBaseCommand {
    
    /**
     * Shown for any exception that reaches the catch in execute, through the info message bundle
     * "com.melvaza.livesite.common".
     */
    protected static final String ERROR_GENERAL = "livesite.localize.error";
    /**
     * Recorded as a failure, with the master locale, for a page whose file fails the localizable
     * check in the locale branch.
     */
    protected static final String LOCALE_ERROR_NON_LOCALIZABLE =
            "livesite.localize.file.error.nonlocalizable";
    /**
     * Shown when the selection yields no pages and no failure was recorded.
     */
    protected static final String LOCALE_ERROR_NO_LOCALIZABLE_ASSETS =
    		"livesite.localize.file.error.no.localizable";
    
    /**
     * Unlike the keys above, this carries the bundle name as a prefix, because it is stored in the
     * locale message map with no separate bundle argument; it is used for locales whose
     * availability type is NO_LOCALE_SITE.
     */
    protected static final String ERROR_CLIENT_SIDE_NO_SITE =
    		"com.melvaza.livesite.common.livesite.localize.no.site";
    /**
     * Used only when the selection is a single path that yields exactly one page and that page
     * already has a rendition in the locale.
     */
    protected static final String ERROR_CLIENT_SIDE_RENDITION_EXISTS =
    		"com.melvaza.livesite.common.livesite.localize.rendition.exists"; 
    
    /**
     * Created per instance from the runtime class, so a subclass logs under its own name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /* (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#canHandle(com.melvaza.ui.base.context.ContextSet, java.lang.Object)
     */
    public CommandForward canHandle(ContextSet contextSet, Object currentObject) {
        // Stays CANTHANDLE if nothing matches or if any exception is thrown below.
        CommandForward canHandle = CommandForward.CANTHANDLE;
        try {
            VPathHelper vph = VPathHelper.getInstance();
            // When no object is passed, the selection is read from the current file context
            // instead.
            if (currentObject == null) {
                CurrentFileContext cnCtx =
                        (CurrentFileContext) contextSet.getContext(
                                CurrentFileContext.class, true);
                currentObject = cnCtx.getCurrentFile();
            }
            // For an array selection one matching node is enough; the cast throws if the array is
            // not a CSNode array, and the catch then leaves CANTHANDLE.
            if (currentObject instanceof Object[]) {
                CSNode[] nodes = (CSNode[]) currentObject;
                for (CSNode node : nodes) {
                    // A simple file must be a page, while a directory only has to lie inside a
                    // site.
                    String vpath = node.getVPath().toString();
                    // page
                    if ((node instanceof CSSimpleFile)
                            && vph.isPage(vpath)
                            )
                    {
                        canHandle = CommandForward.SUCCESS;
                        break;
                    }
                    if ((node instanceof CSDir)
                            && vph.isInSite(vpath))
                    {
                        // site
                        canHandle = CommandForward.SUCCESS;
                        break;
                    }
                }
            }
            else {
                // A single object that is not a CSNode fails this cast, and a null current file
                // fails the call; both are caught below and give CANTHANDLE.
                String vpath = ((CSNode) currentObject).getVPath().toString();
                // page
                if ((currentObject instanceof CSSimpleFile)
                        && vph.isPage(vpath))
                {
                    canHandle = CommandForward.SUCCESS;
                }
                // if site - not needed if condition above matches
                else if ((currentObject instanceof CSDir)
                        && vph.isInSite(vpath))
                {
                    canHandle = CommandForward.SUCCESS;
                }
            }
        }
        catch (Exception e) {
            // The error is logged and swallowed, so a failed check hides the command instead of
            // propagating.
            mLogger.error("Failed to check", e);
        }
        return canHandle;
    }

    /* (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#canHandleContainer(com.melvaza.ui.base.context.ContextSet, java.lang.Object)
     */
    public CommandForward canHandleContainer(ContextSet contextSet, Object currentObject) {
        // Containers are judged by the same rule as single selections.
        return canHandle(contextSet, currentObject);
    }
    
    /* (non-Javadoc)
     * @see com.melvaza.ui.teamsite.filesys.FileSystemCommand#isAllowed(com.melvaza.ui.base.context.ContextSet, com.melvaza.cssdk.filesys.CSNode)
     */
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
        // Checks run in a fixed order: license and branch globalization give 3, site migration
        // gives 2, a non-master page gives 3, a qualifying page or master site gives 1, and
        // anything else gives 2.
        try {
            VPathHelper vph = VPathHelper.getInstance();
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            CSClient client = lsContext.getCSClient();

            // check if licensed and globalization is enabled on the branch
            if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()
                    || !lsContext.getBusinessBranchConfig()
                    .isGlobalizationEnabled(client.getBranch(node.getVPath()
                            .getBranch(), true)))
            {
                // The branch is looked up from the node's own vpath, so globalization is checked
                // per branch of the selected node.
                return 3;
            }
            
            // Migration is checked before any page or site rule, so a migrating site gives 2 even
            // for a master page.
            if (CommandUtils.checkSiteinMigration(client, node.getVPath())) {
           		return 2;
           	}
                        
            // a page that is not of the master locale can't be localized
            String vpath = node.getVPath().toString();
            // Kind 1 is treated as a simple file here, since the file fetched again by vpath is
            // cast to CSSimpleFile.
            if ((node.getKind() == 1)
                    && vph.isPage(vpath)
                    // check that file is master
                    && !G11NUtilities.isFileOfMasterLocale(client, (CSSimpleFile) client.getFile(node.getVPath())))
            {
                return 3;
            }

            // if page matches rules to be localized, then allowed
            if (((node.getKind() == 1)
                    && vph.isPage(vpath)
                    // check whether not localized & master
                    && lsContext.getBusinessPage().canPageBeLocalized(vpath))

                    // site...but only if master
                    || ((node.getKind() == 2)
                            && vph.isInSite(vpath)
                            // check whether master site
                            && lsContext.getBusinessSite().isMasterSite(vpath)))
            {
                // A page qualifies through canPageBeLocalized; a kind-2 node qualifies only if it
                // is in a site and that site is the master site.
                return 1;
            }
        }
        catch (Exception e) {
            // Any exception, including a failed cast or a CSException, ends with 3 rather than
            // being thrown to the caller.
            mLogger.error("Failed to check", e);
            // something's not right. Don't allow
            return 3;
        }
        // For example, a kind-1 file that is not a page, or a directory outside any site, falls
        // through to 2.
        return 2;
    }

    /**
     * Delegates to isAllowed for the container node.
     * 
     * @param contextSet
     * @param containerNodeData
     * @return
     */
    public int isAllowedOnContainer(ContextSet contextSet, CSNode containerNodeData)
            throws com.melvaza.cssdk.common.CSException
    {
        // Containers get the same answer as single nodes.
        return isAllowed(contextSet, containerNodeData);
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#execute(com.melvaza.ui.base.context.ContextSet)
     */
    public CommandForward execute(ContextSet contextSet) throws Exception {
        // Fetched before the try block so the catch can report into it.
        ErrorContext errCtx =
                (ErrorContext) contextSet.getContext(ErrorContext.class);
        try {
            // All business objects and the client come from one LiveSiteContext for this request.
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            BusinessBranchConfig bbc = lsContext.getBusinessBranchConfig();
            BusinessSite bs = lsContext.getBusinessSite();
            BusinessPage bp = lsContext.getBusinessPage();
            CSClient client = lsContext.getCSClient();
            VPathHelper vph = VPathHelper.getInstance();
            GlobalizationHelper g11nhelper = GlobalizationHelper.getInstance(client);
            TranslationContext selectedLocaleCtx =
                    (TranslationContext) contextSet
                            .getContext(TranslationContext.class);
            VPathContext filesCtx =
                    (VPathContext) contextSet.getContext(VPathContext.class);
            ResultsContext resultsCtx =
                (ResultsContext) contextSet.getContext(ResultsContext.class,
                                                       true);
            CSVPath[] files = filesCtx.getVPaths();
            
            // The master locale comes from the branch of the first selected path and is used for
            // every file; an empty selection throws here and ends in the catch with ERROR.
            Locale master = bbc.getMasterLocale(lsContext.getCSClient()
                    .getBranch(files[0].getBranch(), true));

            // if locales selected
            if (!selectedLocaleCtx.getTranslationLocales().isEmpty()) {
                // perform localize
                List<Locale> locales = selectedLocaleCtx.getTranslationLocales();
                // Maps each resulting vpath to a message key; an empty string marks success.
                Map<String, String> results = new HashMap<String, String>();
                // Passes a null results context so getPages records nothing in this branch.
                for (CSVPath vp : getPages(files, null, master, client, vph, bs, bp)){
                	// The first page found in a migrating site ends the whole command with ERROR;
                	// renditions already created for earlier pages stay, but their entries in
                	// results are never copied into the results context.
                	if (CommandUtils.checkSiteinMigration(client, vp)) {
                    	if (mLogger.isDebugEnabled()) {
                    		mLogger.debug("Site is in migration. Operation Localize on "+vp+"  not allowed");
                    	}
                    	errCtx.addError("estudio.page.in_migration", "com.melvaza.livesite.common", null,null);
                    	return Command.ERROR;
                    }
                    String vpath = vp.toString();
                    // The page is fetched again by vpath and cast to CSSimpleFile.
                    CSSimpleFile f = (CSSimpleFile) client.getFile(new CSVPath(vp));
                    // check file is localizable
                    if (G11NUtilities.isFileLocalizable(f)) {
                        // putAll overwrites any key already present, so a path returned for two
                        // pages keeps the later entry.
                        results.putAll(bp.createLocalizedPages(vpath, locales));
                    }
                    else {
                        // if not localizable then mark as failure
                        resultsCtx.addFailureResult(new TUserMessage(LOCALE_ERROR_NON_LOCALIZABLE,
                                "com.melvaza.livesite.common"), vpath, master);
                    }
                }
                // For example, an entry mapped to "" becomes a success, while an entry mapped to a
                // non-empty key becomes a failure that uses that key as its message and the locale
                // of the file at that path.
                for(String vp : results.keySet()) {
                	if (results.get(vp).length() == 0) {
                		resultsCtx.addSuccessResult(new CSVPath(vp));
                	}
                	else {
                		resultsCtx.addFailureResult(new TUserMessage(results.get(vp), 
	                		"com.melvaza.livesite.common"), vp, 
	        				g11nhelper.getLocaleOfFile((CSSimpleFile) client.getFile(new CSVPath(vp))));
                	}
                }
            }

            // if no locales selected, i.e. no locales checked on popup or popup not used...
            else {
                // The disabled-locale messages are handed to the popup through the context
                // registered as "disabledLocales".
                TranslationMessageContext disabledLocaleCtx =
                        (TranslationMessageContext) contextSet.getContext(
                                TranslationMessageContext.class,
                                "disabledLocales");

                // Maps a locale to the message key that disables it; a later page overwrites an
                // earlier entry for the same locale.
                Map<Locale, String> locales = new HashMap<Locale, String>();

                // Here the results context is passed, so each selected page or site is recorded as
                // a success and every other item as a failure.
                List<CSVPath> pages = getPages(files, resultsCtx, master, client, vph, bs, bp);
                int numPages = pages.size();

                // don't show popup if no pages and no failures were recorded
                if (numPages == 0 && resultsCtx.getFailureData().isEmpty()) {
                    // For example, a site with no qualifying pages is recorded only as a success,
                    // so failures stay empty and this message is shown; a selected non-page file
                    // records a failure, so the popup still opens with zero pages.
                    errCtx.addInfoMessage(LOCALE_ERROR_NO_LOCALIZABLE_ASSETS, "com.melvaza.livesite.common",null);
                    return CommandForward.ERROR;
                }

                    // existing renditions are disabled only when a single page is selected
                    boolean filterRenditionLocales = (
                    		files.length == 1 && numPages == 1
                    		);
                    
                    // filterRenditionLocales holds only for one selected path that yields one
                    // page, for example a single page, or a site directory containing exactly one
                    // qualifying page.
                    for (CSVPath vpath : pages) {
                    	// Each expanded page is added as a success; a directly selected page
                    	// already got an entry from getPages.
                    	resultsCtx.addSuccessResult(vpath);
                    	List<LocaleAvailability> renditions = bp.getLocaleAvailability(vpath.toString());
                    	for (LocaleAvailability la : renditions) {
                    		// disable if no site
                    		if (la.getType().equals(LocaleAvailability.TYPE.NO_LOCALE_SITE)) {
                    			// A locale with no locale site is disabled whether or not
                    			// renditions are being filtered.
                    			locales.put(la.getLocale(), ERROR_CLIENT_SIDE_NO_SITE);
                    		}
                    		else if (filterRenditionLocales && la.getType().equals(LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS)) {
                        		// if rendition already exists, then add error message
                        		locales.put(la.getLocale(), ERROR_CLIENT_SIDE_RENDITION_EXISTS);
                            }
                    	}
                    }

                    // The map may be empty, in which case no locale carries a message.
                    disabledLocaleCtx.setLocaleMessages(locales);
            }
            // Both branches end here with SUCCESS unless an earlier return or exception
            // intervened.
            return (CommandForward.SUCCESS);
        }
        catch (Exception e) {
            // this is to catch the remaining exceptions thrown by Business
            // Layer
            mLogger.error("Failed to execute", e);
            // Only a general info message is added; the exception detail goes to the log.
            errCtx
                    .addInfoMessage(ERROR_GENERAL, "com.melvaza.livesite.common",
                            null);
            return CommandForward.ERROR;
        }
    }

    /**
     * Get list of pages to be localized which are of the master locale and match rules for localization.
     * 
     * @param files
     * @param resultsCtx may be null, in which case no results are recorded
     * @return
     */
    protected List<CSVPath> getPages(CSVPath[] files, ResultsContext resultsCtx, Locale master, CSClient client, VPathHelper vph, BusinessSite bs, BusinessPage bp) throws CSException, BranchConfigException, GlobalizationException {
    	// Pages are collected in the order of the selection, then in the order the directory query
    	// returns them.
    	List<CSVPath> pages = new ArrayList<CSVPath>();
    	for (CSVPath vpath : files) {
			// If getFile returns null, neither instanceof test below matches and the path falls
			// into the failure branch.
			CSFile file = client.getFile(vpath);
			String path = vpath.toString();
            // if site or page
			if ((file instanceof CSSimpleFile) && vph.isPage(path)) {
				// The selected page is recorded as a success before the master, localizable and
				// rule checks, so it stays recorded even when it is not added to the list.
				if (resultsCtx != null) {
					resultsCtx.addSuccessResult(vpath);
				}
                // include page only if of master locale
                if (G11NUtilities.isFileOfMasterLocale(client, (CSSimpleFile) file)
                		            // and if file is localizable
                					&& G11NUtilities.isFileLocalizable((CSSimpleFile) file)
                					            // and if page can be localized
                					&& bp.canPageBeLocalized(path)
                					)
                {
                    pages.add(vpath);
                }
			}
			else if (file instanceof CSDir && vph.isInSite(path)) {
				if (resultsCtx != null) {
					resultsCtx.addSuccessResult(vpath);
				}
                CSDir dir = (CSDir) file;

                // The query is built from the master locale by BusinessSite, and each page it
                // returns is still checked against canPageBeLocalized.
                CSQuery localizablePageQuery = bs.getPageLocalizationQuery(master);
                CSIterator i = dir.getFiles(localizablePageQuery.toString(), 0, -1, true);

                while (i.hasNext()) {
                    // Each iterator item is cast to CSFile to read its vpath.
                    CSVPath p = ((CSFile) i.next()).getVPath();
                    // only add pages that qualify per rule engine
                    if (bp.canPageBeLocalized(p.toString())) {
                        pages.add(p);
                    }
                }
			}
			else if (resultsCtx != null) {
				// A path that is neither a page nor a site directory is recorded as a failure with
				// an empty message key and the master locale.
				resultsCtx.addFailureResult(new TUserMessage("", "com.melvaza.livesite.common"), vpath.toString(), master);
			}
		}
    	// May be empty; execute then decides between the no-assets message and the popup.
    	return pages;
    }

}
