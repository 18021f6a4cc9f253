/*
 * Collects the sites that reference the current segment file and publishes them as request
 * attributes for the next view. execute reads the segment vpath from the current-file context and
 * asks the business rules for a map from site name to site vpath within the segment's area. When
 * that map is empty it queues an error; otherwise it stores the site pairs and the segment path.
 * Any exception along the way is logged, reported through the error context and turns the forward
 * into ERROR.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class PreviewSegmentInSiteCommand extends PreviewCommand {

    /**
     * Request attribute holding JSON built from a list of [siteName, siteVPath] pairs. The
     * segment's own vpath goes under SEGMENT_ATTRIBUTE_NAME.
     */
    public static final String SITES_ATTRIBUTE_NAME = "segment.sites";
    public static final String SEGMENT_ATTRIBUTE_NAME = "segment";

    @Override
    protected boolean canHandle(CSFile file) {
        return VPathHelper.getInstance().isSegmentFile(file.getVPath().toString());
    }

    public CommandForward execute(ContextSet contextSet) throws Exception {
        CommandForward forward = CommandForward.SUCCESS;

        try {
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            final CurrentFileContext currentFileCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class);
            final CSVPath segment = currentFileCtx.getVPath();
            final BusinessRules br = lsContext.getBusinessRules();

            // Keys are site names, and because the map is sorted the pairs below come out in key
            // order. For example, sites "b" and "a" give a list holding a's pair first, then b's.
            final SortedMap<String, CSVPath> m = br.getSitesForSegment(segment.getArea(), segment);

            // With no sites, an error message is queued, the forward becomes ERROR and nothing is
            // written to the request.
            if (m.isEmpty()) {
                final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
                errorContext.addError("livesite.segment.preview_in_site.no.sites", "com.melvaza.livesite.common", null, null);
                forward = CommandForward.ERROR;
            } else {
                final List<String[]> siteList = new ArrayList<String[]>();

                for (final String siteName : m.keySet()) {
                    siteList.add(new String[] { siteName, m.get(siteName).toString() });
                }

                // add the sites and path as a request attribute
                lsContext.setRequestAttribute(SITES_ATTRIBUTE_NAME, JsonUtils.toJson(siteList));
                lsContext.setRequestAttribute(SEGMENT_ATTRIBUTE_NAME, segment.toString());
            }
            
        } catch(Exception e) {
            // A failure at any step, including a context lookup or the rules call, reports a
            // generic error rather than the no-sites one.
            final ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);
            errorContext.addError("livesite.segment.preview_in_site.error", "com.melvaza.livesite.common", null, null);
            mLogger.error("failed to retrieve sites for segment ", e);
            forward = CommandForward.ERROR;
        }

        return forward;
        
    }

}
