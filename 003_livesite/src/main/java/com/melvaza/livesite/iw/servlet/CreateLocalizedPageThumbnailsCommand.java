package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.formspub.teamsite.CreateLocalizedFilesCommand;
import com.melvaza.ui.teamsite.g11n.ResultsContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * After the base localization runs, this copies each master page's .png thumbnail beside every
 * localized page and links it to that page as its "Thumbnail" association.
 */
public class CreateLocalizedPageThumbnailsCommand extends CreateLocalizedFilesCommand {
    
    protected static final String ERROR_GENERAL = "livesite.localize.error";
    protected final Log mLogger = LogFactory.getLog(getClass());

    /* (non-Javadoc)
     * @see com.melvaza.ui.base.command.Command#execute(com.melvaza.ui.base.context.ContextSet)
     */
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception {
        // Fetched before the try block so the catch block can report through it.
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);
        try {
            // call super to handle most of operation
            // find thumbnail for selected page & localize
            // if no thumbnail, do nothing...
            CommandForward result = super.execute(contextSet);
            // Continue only if no prompt is pending
            if (!result.getName().equals("prompt_for_locales")) {
                // The success data lists the vpaths that super.execute recorded as localized.
                ResultsContext resultsCtx = (ResultsContext) contextSet.getContext(ResultsContext.class, true);
                CSVPath[]localizedPages = resultsCtx.getSuccessData();
                VPathHelper vph = VPathHelper.getInstance();

                for (CSVPath localizedPage : localizedPages) {
                    String localizedPageVPath = localizedPage.toString();
                    try {
                    // if not in site or not page skip
                    if (!vph.isInSite(localizedPageVPath) || !vph.isPage(localizedPageVPath)) {
                        // Anything outside a site, or anything that is not a page, gets no
                        // thumbnail.
                        continue;
                    }
                    LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
                    CSClient client = lsContext.getCSClient();
                    CSFile file = client.getFile(localizedPage);
                    // check that it's a simple file, not a directory
                    if (file.getKind() == 1) {
                        // Only simple files (kind 1) carry the G11N/Locale extended attribute read
                        // here.
                        String locale = ((CSSimpleFile) file).getExtendedAttribute("G11N/Locale").getValue();
                        // Element 1 of the area-relative path split on "/" is taken as the
                        // localized site name. For example, "sites/home_fr/index.page" gives
                        // "home_fr".
                        String localizedSiteName = (localizedPage.getAreaRelativePath().toString().split("/"))[1];
                        // Every "_" + locale is removed. For example, "home_fr" with locale "fr"
                        // becomes "home".
                        String masterSiteName = localizedSiteName.replace("_" + locale, "");
                        // Only a segment bounded by slashes is swapped, so a page name containing
                        // the site name stays unchanged.
                        String masterPageVPath = localizedPage.toString().replace("/" + localizedSiteName + "/", "/" + masterSiteName + "/");
                        // The thumbnail shares the page's path with the last extension replaced.
                        // For example, ".../index.page" becomes ".../index.png". A path with no
                        // '.' throws here and this page's thumbnail is skipped with a logged error.
                        String masterThumbnailVPath = masterPageVPath.substring(0, masterPageVPath.lastIndexOf('.')).concat(".png");
                        CSFile thumbnailFile = client.getFile(new CSVPath(masterThumbnailVPath));
                        // check that we were able to get file & that it's not directory
                        if (thumbnailFile != null && thumbnailFile.getKind() == 1) {
                            // 1. localize
                            // 2. set HI Object Type Association
                            String localizedThumbnailVPath = localizedPageVPath.substring(0, localizedPageVPath.lastIndexOf('.')).concat(".png");
                            ((CSSimpleFile) thumbnailFile).copy(new CSVPath(localizedThumbnailVPath), true);
                            // The copy is fetched again to get a handle for the association call.
                            CSFile localizedThumbnailFile = client.getFile(new CSVPath(localizedThumbnailVPath));
                            client.getFile(localizedPage).createParentAssociations(new CSAssociatable[] { localizedThumbnailFile }, "Thumbnail", false);
                        }
                    }
                    } catch (Exception e) {
                        mLogger.error("Failed to create thumbnail for " + localizedPageVPath, e);
                    }
                }
            }
            // The base result is returned unchanged, including a pending locale prompt.
            return result;
        } catch (Exception e) {
            // Failures here include those from super.execute. All are logged and shown as one
            // general info message.
            mLogger.error("Failed to execute", e);
            errorCtx
                    .addInfoMessage(ERROR_GENERAL, "com.melvaza.livesite.common",
                            null);
            return CommandForward.ERROR;
        }
    }
}
