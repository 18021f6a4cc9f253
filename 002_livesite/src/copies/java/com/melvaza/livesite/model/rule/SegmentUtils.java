package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds various utility function for segment usage.
 */
public final class SegmentUtils {
    /** XPath of the segment names in the rule output. */
    public static final String RULE_TO_EXECUTE_XPATH = "output/Segments/Segment";

    private static final Log LOGGER = LogFactory.getLog(SegmentUtils.class);
    
    protected SegmentUtils() {
    	// prevent instantiating this class
	}

	/**
     * Executes the given segment rules and extracts segments as output.
     * 
     * @param context The request context holding request and response data.
     * @param segmentsToExecute the list with segments to execute
     * @return Ordered segments with zero being highest priority. If there are no segments found, the default
     * segment is returned.
     */
	public static SortedSet<Segment> executeSegmentRules(final RequestContext context, final List<String> segmentsToExecute) {		
        // wrap the individual segment names into rule execution definitions
        List<RuleExecDef> rulesToExecute = new LinkedList<RuleExecDef>();
        for (String segmentName : segmentsToExecute) {
            rulesToExecute.add(new RuleExecDef(segmentName, true));
        }

        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("For site: '" + context.getSite().getName() + 
        			"', trying to execute following segment rules: " + rulesToExecute);
        }
        
        Element target = DocumentHelper.createElement("response");
        // The rules write their output into target. Only the Segment elements at
        // RULE_TO_EXECUTE_XPATH are read back, in document order.
        context.executeRules(target, rulesToExecute);

		// extract rule output
        List<Element> segmentElements = target.selectNodes(RULE_TO_EXECUTE_XPATH);
		List<String> segmentNames = new LinkedList<String>();
		for (Element segmentElement : segmentElements) {
			segmentNames.add(segmentElement.getTextTrim());
		}		

		// That document order becomes the priority, so the first name found gets 0.
		SortedSet<Segment> segments = buildSegmentsFromNames(context, segmentNames.iterator());

		// if there were no segments found, return default segment, 
		// otherwise return what we have got 
		if (0 == segments.size()) {
	        if (LOGGER.isDebugEnabled()) {
	        	LOGGER.debug("For site: '" + context.getSite().getName() + 
	        			"', there were no segment after rules executed.");
	        }
			
			return getDefaultSegmentSet();
		}

		return segments;
	}

	/**
	 * Builds a sorted set of segments based on the list of segment names. The sorted set represents the
	 * prioritized segments to resolve against.
	 *  
	 * @param context request context
	 * @param segmentNames the list of segments
	 * @return sorted set of segments
	 */
	public static SortedSet<Segment> buildSegmentsFromNames(final RequestContext context,
			final Iterator<String> segmentNames) {

		// initially build sorted set of segments based on given segment names
		// in order to be able to prioritize them correctly
		SortedSet<Segment> segments = new TreeSet<Segment>();

		// The site map is fetched only when there is at least one name.
		if (segmentNames.hasNext()) {
			BaseLiveSiteDal dal = (BaseLiveSiteDal) context.getLiveSiteDal();
			ReadOnlySiteMapXml siteMap = dal.getSiteMap().getReadOnlySiteMap();

			int localPriority = 0;
			while (segmentNames.hasNext()) {
				String segmentName = segmentNames.next();
				SiteSegment siteSegment = siteMap.getSiteSegmentByName(segmentName);
				// An unknown name is an error, not skipped, so one bad name fails the whole call.
				if (null == siteSegment) {
					throw new RuntimeException("Segment not found by name: " + segmentName + " in " + siteMap.getSegments());
				}

				Segment s = siteSegment.getSegment();
				if (null != s) {
					//prioritize segments based on the position in the iterator
					Segment prioritizedSegment = (Segment)siteSegment.getSegment().clone();
					// Each name gets its own number, so a repeated name yields separate entries:
					// for [gold, silver, gold] the priorities are 0, 1 and 2.
					prioritizedSegment.setPriority(localPriority++);
					segments.add(prioritizedSegment);
				} else {
					throw new RuntimeException("Unknown segment " + segmentName);
				}
			}
		}

		// if there were no segments found, return default segment
		if (0 == segments.size()) {
			segments = getDefaultSegmentSet();
		}

		return segments;
	}

	/**
	 * @return sorted set of segments containing just one element - default segment.
	 */
	public static SortedSet<Segment> getDefaultSegmentSet() {
		// Each call returns a new set that callers may change, but it holds the shared DEFAULT
		// instance.
		SortedSet<Segment> segments = new TreeSet<Segment>();
		segments.add(Segment.DEFAULT);
		return segments;
	}
}
