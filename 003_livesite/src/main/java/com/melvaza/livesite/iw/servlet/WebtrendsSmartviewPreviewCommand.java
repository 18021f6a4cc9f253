/*
 * Decides whether an analytics page preview can be offered for a node and, when run, builds
 * everything that preview needs in a shared context. isAllowed accepts only page vpaths and then
 * defers to isAllowedOnContainer. That method checks the license, enabled flag, node, vpath, site
 * context, containing site and readability before choosing a value by node type and the site's
 * analytics profile. execute validates the global config, resolves the site and page, rejects
 * multi-file selections and asks the seed service for a preview URL. It then fills the context
 * with paths, link prefix, config values, the site profile, the site domain, the current user's
 * stored credentials and a 30-day date range.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.webtrends.WebtrendsConfig;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebtrendsSmartviewPreviewCommand extends FileSystemCommand {
    /** Log */
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    /**
     * Message keys for a missing site or page, and for a selection of more than one file.
     */
    public static final String NOPAGE_ERROR = "livesite.webtrends_smartview.error.nopage";    
    public static final String MULTIPAGE_ERROR = "livesite.webtrends_smartview.error.multipage";

    public Object getOperationType(ContextSet contextSet) {
        return null;
    }
    
    /**
     * A non-page vpath gets 3 at once; a page vpath gets whatever isAllowedOnContainer decides, so
     * both entry points share one set of checks.
     */
    public int isAllowed(ContextSet contextSet, CSNode node) throws CSException 
    {
        if( !TeamSiteLicenseUtils.isLicensedForSitePublisher() )        
            return 3;
        
        VPathHelper vphelper = VPathHelper.getInstance();
        if (vphelper.isPage(node.getVPath().toString())) {
            return isAllowedOnContainer(contextSet,node);            
        }             

        return 3;    
    }
    
    /**
     * The license check repeats the one in isAllowed because this method can also be reached
     * without going through isAllowed.
     */
    public int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
        
        if( !TeamSiteLicenseUtils.isLicensedForSitePublisher() )        
            return 3;
                
        if (!WebtrendsConfig.getInstance().isEnabled()) {
            mLogger.debug("Integration disabled -- never allowed");            
            return 3;            
        }
        
        // The node and its vpath are checked for null before the vpath is turned into a string
        // below.
        if(node==null) {        
            mLogger.debug("No node found -- never allowed");
            return 3;
        }
        if (node.getVPath()==null) {
            mLogger.debug("No vpath found in context -- never allowed");
            return 3;            
        }
        
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        if (lsContext==null) {
            // no context-- stop now
            mLogger.debug("No LiveSite Context found -- never allowed");
            return 3;
        }

        // Stays null for a vpath outside every site, which is then handled like a missing site.
        Site site = null; 

        try  {                          
            if (VPathHelper.getInstance().isInSite(node.getVPath().toString())) {
                site = lsContext.getBusinessSite().getCurrentSite(node.getVPath().toString());                
                mLogger.debug("Checking isallowedoncontainer D");
            }
        } catch (Exception e) {
            mLogger.warn("Exception getting site: " + e.getClass() + ": " + e.getMessage(), e);
            return 3;
        }
        if (site == null) {
            mLogger.debug("No site found: never allowed");
            return 3;
        }
        // The guard skips building the strings and the extra vpath calls when debug logging is
        // off.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Found site " + site.getName() + " for vpath " + node.getVPath().toString());
            if (node.getVPath().getAreaRelativePath()==null) {
                mLogger.debug("Area relative vpath is null");
            } else {
                mLogger.debug("Area relative vpath is " + node.getVPath().getAreaRelativePath().toString());                
            }
        }
        // Fetched here but used only in the node-type branches below, and it may be null.
        WebtrendsAnalyticsSite analytics = site.getAnalytics();

        mLogger.debug("Site and Profile -- allowed");
        
        // An unreadable node gets 3, whatever its type.
        if(!node.isReadable()) {
            mLogger.debug("Node is not readable -- never allowed");
            return 3;
        }
        
        // CCSTD FIle Operation
        if (isNodeOfType(node, new Class[]{CSFile.class} )                 
                && VPathHelper.getInstance().isPage(node.getVPath().toString())) {
            
            mLogger.debug("CCSTD File and Page -- Is Allowed");
            
            // For a file that is a page, the result is 3 when the site has an analytics object
            // with an empty profile id and 1 otherwise, including when there is no analytics
            // object at all.
            if (analytics != null && analytics.getProfileId().equals("")) {
                return 3;            
            } else {
                return 1;                
            }               
        }
        
        // PRO File Browser Operation
        if (isNodeOfType(node , new Class[] {CSDir.class, CSArea.class} )) {
            
            mLogger.debug("CCPRO File Browser -- Is Allowed");
            
            // Directories and areas use the same profile test but answer 2 instead of 3 for an
            // empty profile id, and 1 otherwise.
            if (analytics != null && analytics.getProfileId().equals("")) {
                return 2;          
            } else {                
                return 1;                
            }    
        }
        
        // Any other node type, such as a file that is not a page, ends here with 3.
        mLogger.debug("Integration enabled but no profile -- not allowed");                
        return 3;              
    }
    
    /**
     * Declares the current node and analytics display contexts; execute also fetches the current
     * file context and the site context itself.
     */
    public CommandContextDescriptor[] getNeededContexts() 
    {        
        return new CommandContextDescriptor[] {
                new CommandContextDescriptor(CurrentNodeContext.class),
                new CommandContextDescriptor(ShowAnalyticsContext.class)
        };
    }

    public CommandForward execute(ContextSet contextSet) throws Exception 
    {
        WebtrendsConfig cfg = WebtrendsConfig.getInstance();
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
        
        // Check Webtrends config (0 = valid)
        if (cfg.isValid() != WebtrendsConfig.VALID) {
            // Uses the same key mapping as the site reports command but has no no-reports case, so
            // that code falls through to the generic invalid-config key.
            int code = cfg.isValid();
            switch (code) {            
            case WebtrendsConfig.INVALID_SERVERURL:
                errorCtx.addErrorMessage("livesite.webtrends_sitereports.error.invalidserverurl", "com.melvaza.livesite.common", null);
                break;
            case WebtrendsConfig.INVALID_REPORTID:
                errorCtx.addErrorMessage("livesite.webtrends_sitereports.error.invalidreportid", "com.melvaza.livesite.common", null);
                break; 
            case WebtrendsConfig.INVALID_HOSTED:
                errorCtx.addErrorMessage("livesite.webtrends_sitereports.error.invalidhosted", "com.melvaza.livesite.common", null);
                break;                 
            default:
                errorCtx.addErrorMessage("livesite.webtrends_sitereports.error.invalidconfig", "com.melvaza.livesite.common", null );
                break;
            }
            return Command.ERROR;            
        }        
        
        // Est. Smartview preview
        CurrentNodeContext cnCtx = (CurrentNodeContext) contextSet.getContext(CurrentNodeContext.class);
        CSNode node = cnCtx.getCurrentNode();        
        String vPath = node.getVPath().toString();
        // The area-relative path, with the first prefix removed, becomes the page path stored in
        // the report context.
        String relPath = node.getVPath().getAreaRelativePath().toString(); // sites/cars/xml/landing.stf
        // replaceFirst removes the first occurrence of the text wherever it appears, not only at
        // the start.
        relPath = relPath.replaceFirst("sites/", ""); // cars/xml/landing.stf

        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        // Both variables hold the same object: s keeps the full Site type for the seed call and
        // the default host, and site is used for the null and analytics checks.
        Site s = lsContext.getBusinessSite().getCurrentSite(vPath);            
        EndUserSite site = s;
        if (site == null) {
            // no site found
            mLogger.warn("SmartView preview in a context with no site");
            errorCtx.addErrorMessage(NOPAGE_ERROR, "com.melvaza.livesite.common", null);
            return Command.ERROR;
        }
        
        // Filling Context
        WebtrendsContext wtCtx = 
            (WebtrendsContext) contextSet.getContext(WebtrendsContext.class, true);
        VPathHelper vhelper = VPathHelper.getInstance();
        // The selected vpath must itself be a page; otherwise the no-page message is reused.
        if (!vhelper.isPage(vPath)) {
            // no page selected
            mLogger.warn("SmartView preview -- no page selected. vpath: " + vPath);
            errorCtx.addErrorMessage(NOPAGE_ERROR, "com.melvaza.livesite.common", null);
            return Command.ERROR;
        }
        
        CurrentFileContext fileCtx = 
            (CurrentFileContext)contextSet.getContext(CurrentFileContext.class, true);
        // More than one selected vpath is rejected; a null array or a single entry passes.
        CSVPath[] paths = fileCtx.getVPaths();
        if (paths!=null && paths.length>1) {
            // too many files selected
            mLogger.warn("SmartView preview -- too many files (" + paths.length +") selected.");
            errorCtx.addErrorMessage(MULTIPAGE_ERROR, "com.melvaza.livesite.common", null);
            return CommandForward.ERROR;            
        }

        String previewurl = "";        
        String linkPrefix = "";
        // Generating uri for preview
        try {
            // The seed service returns the preview URL for the site and page in page mode. Any
            // failure is logged and reported as a preview exception with the cause attached, and
            // the command stops.
            previewurl = SeedDal.getInstance().seed(contextSet, s, vPath, PreviewModes.PAGE);
        } catch (Exception e) {
                mLogger.error("Failed to build seed", e);

                ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.preview.error.exception", "com.melvaza.livesite.common",
                        null, e);

                return CommandForward.ERROR;
        }
        // The first argument is a regular expression, so '.' matches any character, and the first
        // match becomes '/'; a URL ending in "page.seed" gives one ending in "page/".
        linkPrefix = previewurl.replaceFirst(".seed", "/");
        wtCtx.setPreviewUrl(previewurl);       
        wtCtx.setPagePath(relPath);
        wtCtx.setLinkPrefix(linkPrefix);            
        wtCtx.setAccountId(cfg.getAccountId());
        wtCtx.setTemplateId(cfg.getTemplateId());       
        wtCtx.setHosted(cfg.getHosted());        
        // Here the profile id comes from the site's analytics object, unlike the site reports
        // command, which takes it from the global config; without analytics the profile id is not
        // set.
        if (site.getAnalytics() != null) {
            wtCtx.setProfileId(site.getAnalytics().getProfileId());
        }
        // substring(0,1) needs at least one character, so the default host must be non-empty; a
        // leading dot is removed, so ".host" becomes "host".
        String hostname = s.getDefaultHost(); 

        // strip a leading '.' from the default host
        if (hostname.substring(0,1).equals(".")) {
            mLogger.debug("Trimming . from hostname: " + hostname + " for LST-5857 workaround");
            hostname = hostname.substring(1);
        }
        
        // Falls back to "sites/" when no runtime prefix is configured; the domain is then the
        // scheme, host and prefix joined with slashes.
        String sitePrefix = null == cfg.getRuntimeSitePrefix() ? "sites/" : cfg.getRuntimeSitePrefix();
        wtCtx.setSiteDomain("http://" + hostname + "/" + sitePrefix); 
        CSUser user = lsContext.getCSClient().getCurrentUser();        
        // Each property lookup asks for one name, so element 0 holds its value; the user's stored
        // analytics sign-in name and password are copied into the context.
        String[] properties = new String[] { "analyticssso_username" };    
        String[] passproperties = new String[] { "analyticssso_password" };            
        wtCtx.setUsername(user.getProperties(properties)[0].getValue());
        wtCtx.setPassword(user.getProperties(passproperties)[0].getValue());
        
        // report covers the last 30 days
        Calendar today = GregorianCalendar.getInstance();
        // The format is year, ".m", month, ".d", day with no zero padding; MONTH is zero-based,
        // hence the +1, so the first month gives "m1".
        String endDate = 
            String.valueOf(today.get(GregorianCalendar.YEAR)) +
            ".m" + String.valueOf(today.get(GregorianCalendar.MONTH) + 1) +
            ".d" + String.valueOf(today.get(GregorianCalendar.DAY_OF_MONTH)); 
        Calendar start = GregorianCalendar.getInstance();
        // Adding a negative day count rolls the month and year back as needed, so the start can
        // fall in an earlier month or year.
        start.add(GregorianCalendar.DAY_OF_MONTH, -30);
        String startDate = 
            String.valueOf(start.get(GregorianCalendar.YEAR)) +
            ".m" + String.valueOf(start.get(GregorianCalendar.MONTH) + 1) +
            ".d" + String.valueOf(start.get(GregorianCalendar.DAY_OF_MONTH));
        wtCtx.setReportStartDate(startDate);
        wtCtx.setReportEndDate(endDate);
        // Copies the logger's debug state into the report context.
        wtCtx.setDebug(mLogger.isDebugEnabled());
        return CommandForward.SUCCESS;
    }
}
