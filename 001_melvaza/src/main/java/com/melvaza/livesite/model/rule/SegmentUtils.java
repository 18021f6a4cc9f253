/*
 * Runs the segment rules for a request and turns the segments they output into a sorted set.
 * executeSegmentRules takes the site map's prioritized segments that are both targeted and
 * enabled, reorders them by the global priority list when any has priority -1, executes them into
 * a response element and reads back the names under output/Segments/Segment.
 * buildSegmentsFromNames looks each name up in the site map, clones its Segment and numbers the
 * clones in output order, so the TreeSet keeps that order. When no segment results, the set
 * holding only Segment.DEFAULT is returned.
 */
package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public final class SegmentUtils {

    /**
     * Evaluated relative to the response element that executeRules writes into.
     */
    public static final String RULE_TO_EXECUTE_XPATH = "output/Segments/Segment";
    private static final Log   LOGGER                = LogFactory.getLog(SegmentUtils.class);

    /**
     * Only static methods are used; the constructor does nothing.
     */
    protected SegmentUtils() {
        // do nothing.
    }

    /**
     * Execute the segment rules.
     * 
     * @param context
     * @param targetSegments
     * @return
     */
    public static SortedSet<Segment> executeSegmentRules(RequestContext context, List<String> targetSegments) {

        // construct a list of segment names to be executed respecting segment priority.
        List<RuleExecDef> rulesToExecute = new LinkedList<RuleExecDef>();

        ReadOnlySiteMapXml readOnlySiteMap = context.getLiveSiteDal().getSiteMap().getReadOnlySiteMap();
        List<SiteSegment> prioritizedSegments = readOnlySiteMap.getPrioritizedSegments();
        List<String> segmentsToExecute = new ArrayList<String>();
        int noPriorityCount = 0;
        List<String> filteredSegments = new ArrayList<String>();
        // A segment is kept only when its name is in targetSegments and its site segment is
        // enabled; the site map's prioritized order is preserved.
        for (SiteSegment siteSegment : prioritizedSegments) {
            if (targetSegments.contains(siteSegment.getSegment().getName())) {
                if (siteSegment.isEnabled()) {
                    filteredSegments.add(siteSegment.getSegment().getName());
                    if (siteSegment.getPriority() == -1) {
                        noPriorityCount++;
                    }
                }
            }
        }
        // If even one kept segment has priority -1, the whole order comes from the global priority
        // list, and kept names missing from it are dropped; for filtered [A, B] and a global list
        // [B, C] only B runs.
        if (noPriorityCount > 0) {
            BaseLiveSiteDal liveSiteDal = (BaseLiveSiteDal)context.getLiveSiteDal();
            GlobalSegmentPriority globalSegmentPriority = liveSiteDal.getSegmentPriority();
            List<String> segmentPriority = globalSegmentPriority.getSegments();
            for (String segment : segmentPriority) {
                if (filteredSegments.contains(segment)) {
                    segmentsToExecute.add(segment);
                }
            }
        } else {
            // The filtered list is used as is, in site map order.
            segmentsToExecute = filteredSegments;
        }

        for (String segmentName : segmentsToExecute) {
            rulesToExecute.add(new RuleExecDef(segmentName, true));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("For site: '" + context.getSite().getName()
                    + "', trying to execute following segment rules: " + rulesToExecute);
        }

        final Element target = DocumentHelper.createElement("response");
        // Rule execution writes its output into target, which is then queried for segment names.
        context.executeRules(target, rulesToExecute);
        final List<Node> segmentElements = target.selectNodes(RULE_TO_EXECUTE_XPATH);
        final List<String> segmentNames = new LinkedList<String>();
        for (Node node : segmentElements) {
            final Element segmentElement = (Element)node;
            // Each matched element's trimmed text is treated as a segment name; order follows the
            // document.
            segmentNames.add(segmentElement.getTextTrim());
        }

        final SortedSet<Segment> segments = buildSegmentsFromNames(context, segmentNames.iterator());

        if (0 == segments.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("For site: '" + context.getSite().getName()
                        + "', there were no segment after rules executed.");
            }
            return getDefaultSegmentSet();
        } else {
            return segments;
        }
    }

    /**
     * Build segments set from the names specified by {@code segmentNames}.
     * 
     * @param context the request context
     * @param segmentNames an iterator which returns segment names.
     * @return an ordered set (by Segment.priority, then Rule.name) of segments.
     */
    public static SortedSet<Segment> buildSegmentsFromNames(RequestContext context, Iterator<String> segmentNames) {
        // TreeSet ordering uses Segment.compareTo, which compares priority first and then name.
        SortedSet<Segment> segments = new TreeSet<Segment>();
        if (segmentNames.hasNext()) {
            BaseLiveSiteDal dal = (BaseLiveSiteDal)context.getLiveSiteDal();
            ReadOnlySiteMapXml siteMap = dal.getSiteMap().getReadOnlySiteMap();
            int localPriority = 0;
            while (segmentNames.hasNext()) {
                String segmentName = segmentNames.next();
                // A name missing from the site map aborts the whole build with a RuntimeException
                // listing the known segments.
                SiteSegment siteSegment = siteMap.getSiteSegmentByName(segmentName);
                if (null == siteSegment) {
                    throw new RuntimeException("Segment not found by name: " + segmentName + " in " + siteMap.getSegments());
                } else {
                    Segment segment = siteSegment.getSegment();
                    if (null == segment) {
                        throw new RuntimeException("Unknown segment " + segmentName);
                    } else {
                        // Cloning keeps the site map's segment unchanged while its copy gets a
                        // position-based priority; names [X, Y, Z] become priorities 0, 1 and 2,
                        // so the set order matches the output order. A name returned twice yields
                        // two clones with different priorities, so both stay in the set.
                        Segment prioritizedSegment = (Segment)siteSegment.getSegment().clone();
                        prioritizedSegment.setPriority(localPriority++);
                        segments.add(prioritizedSegment);
                    }
                }
            }
        }
        // Covers both an empty iterator and a run that added nothing.
        if (0 == segments.size()) {
            segments = getDefaultSegmentSet();
        }

        return segments;
    }

    /**
     * Returns Ordered segment set containing the default segment.
     * 
     * @return the default site segment.
     */
    public static SortedSet<Segment> getDefaultSegmentSet() {
        // A new set is built on each call, but it holds the shared Segment.DEFAULT instance.
        SortedSet<Segment> segments = new TreeSet<Segment>();
        segments.add(Segment.DEFAULT);
        return segments;
    }
}
