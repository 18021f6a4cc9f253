/*
 * Reads and writes rule, segment, conditions and action files in the content store, turning their
 * XML into model objects and back through dom4j. Each insert refuses an existing file, creates the
 * parent folder, locks the new file, writes the serialized document and then records dependencies
 * and an association version; each update locks and overwrites the file in place. A segment
 * priority file in each area's segment rules folder keeps an ordered list of segment entries:
 * reading it can prune missing files and append new ones, and saving it pushes that order into
 * every site map of the work area. Verbalization listing and validation build sentences from XML
 * definitions through a builder bound to a locale. A batch method re-saves every conditions,
 * actions, rule and segment file under a root so their dependencies are written in the current
 * form.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.rule.GlobalSegmentPriority;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationBuilder;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationConfig;
import com.melvaza.livesite.rules.verbalizer.json.VerbalizationSelector;
import com.melvaza.livesite.rules.verbalizer.json.state.Action;
import com.melvaza.livesite.rules.verbalizer.json.state.Conditions;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.ChainedRoot;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.FileExtensionFilter;
import com.melvaza.livesite.util.filter.RuleFileFilter;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.livesite.web.util.MessageBean;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Business Methods used for working with Rules and Segments. Loads, saves and updates the files of a
 * {@link Rule} or {@link Segment}, as well as their conditions and actions.
 */
public class BusinessRules extends BaseBusiness
{

    /** Constant EA_LABEL_TEXT **/
    protected static final String EA_LABEL_TEXT = "TeamSite/LiveSite/Rules/Label/Text";

    /** Constant EA_LABEL_KEY **/
    protected static final String EA_LABEL_KEY = "TeamSite/LiveSite/Rules/Label/Key";

    /** Constant EA_BUNDLE **/
    protected static final String EA_BUNDLE = "TeamSite/LiveSite/Rules/Bundle";

    /** Constant EA_CATEGORY_KEY **/
    protected static final String EA_CATEGORY_KEY = "TeamSite/LiveSite/Rules/Category/Key";

    /** Constant EA_CATEGORY_TEXT **/
    protected static final String EA_CATEGORY_TEXT = "TeamSite/LiveSite/Rules/Category/Text";

    /** Constant VERB_FILTER **/
    protected static final NodeFilter VERB_FILTER = new FileExtensionFilter(".xml");

    /**
     * Instantiates a new Business Rules.
     *
     * @param the
     *            {@link LiveSiteContextService}
     */
    public BusinessRules(LiveSiteContextService liveSiteContext) {
        super(liveSiteContext);
    }

    /**
     * Gets the Rule for a given VPATH.
     *
     * @param the
     *            given VPATH
     */
    public Rule getRule(String currentVpath) throws BusinessException {
        try {
            // The lookup result is cast straight to a simple file, so the vpath must name an
            // existing file rather than a folder.
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(currentVpath));
            // Both the type and the name follow from one test: a segment file path gives type
            // "segment" and a segment name, while any other path gives "content" and a rule name.
            String type = VPathHelper.getInstance().isSegmentFile(currentVpath) ? "segment" : "content";
            String name = VPathHelper.getInstance().isSegmentFile(currentVpath) ? VPathHelper.getInstance().getSegmentName(currentVpath) : VPathHelper.getInstance().getRuleName(
                    currentVpath);
            // The Rule parses its content from the file's input stream; the caller receives the
            // parsed object, not the file.
            return new Rule(name, type, file.getInputStream(true));
        } catch (IOException e) {
            // Stream and store failures are reported the same way, as an unspecified-error
            // BusinessException that carries the vpath.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get rule " + currentVpath, e);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get rule " + currentVpath, e);
        }
    }

    /**
     * Inserts a rule at a given VPATH. Fails if a file already exists at the rule's VPATH.
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Rule}
     * @param the
     *            given importing flag
     */
    public void insertRule(String currentworkarea, Rule rule, boolean isImport) throws BusinessException {
        try {
            // The composite operation name is set on the context before any store work, and the
            // same name is set by updateRule and getDescription.
            mLiveSiteContext.setCompositeOperation("iw.livesite.edit.content_rule");
            CSClient client = mLiveSiteContext.getCSClient();

            // compose destination vpath
            String suffix = rule.getType().equals("content") ? RulesFileType.RULE.FILE_SUFFIX : RulesFileType.SEGMENT.FILE_SUFFIX;

            // The destination is the given folder plus the rule name plus a suffix: type "content"
            // takes the rule suffix and any other type takes the segment suffix, so a content rule
            // named "Promo" lands at currentworkarea/Promo plus the rule suffix. A file found
            // there stops the insert with DUPLICATE_RECORD unless its kind is 3, in which case the
            // insert goes ahead.
            CSVPath rulePath = new CSVPath(currentworkarea).concat(rule.getName() + suffix);

            // look up any existing file at the destination
            final CSFile file = (CSFile) client.getRoot().lookupByVPath(rulePath);

            // check doesn't exist
            if (file != null && file.getKind() != 3)
                throw new BusinessException(BusinessErrors.DUPLICATE_RECORD, "rule all ready exits " + rule.getName());

            // Only a fresh insert gets a newly generated ID; an import keeps the ID the incoming
            // rule already carries.
            if (!isImport)
                rule.setId(UniqueIDGenerator.newStringID36());

            // create the folder if it doesn't exist
            CSDir rootDir = NodeHelper.createDir(client, rulePath.getParentPath());
            // createDir yields the parent folder, creating it when absent, and the new simple file
            // is created as its child under the destination name.
            CSSimpleFile ruleFile = rootDir.createChildSimpleFile(rulePath.getName());

            // The new file is locked with the reason "create" before its content and attributes
            // are written.
            if (!ruleFile.isLocked()) ruleFile.lock("create");

            // The rule's element is wrapped in a new dom4j document and serialized as the whole
            // file body, and the rule's ID is then also stored as an extended attribute on the
            // file.
            NodeHelper.writeFileData(ruleFile, Dom4jUtils.toString(DocumentHelper.createDocument(rule.toElement())));
            NodeHelper.setStringEA(ruleFile, "TeamSite/LiveSite/Id", rule.getId());

            // The cloud segment attributes are written only when the rule has a non-empty resolve
            // URL; the segment ID comes from the first if-condition, so such a rule needs at least
            // one if-condition or List.get(0) throws before the attributes are complete.
            if (rule.getResolveUrl() != null && !rule.getResolveUrl().isEmpty()) {

                NodeHelper.setStringEA(ruleFile, "TeamSite/Metadata/CloudSegment", "Optimost");
                NodeHelper.setStringEA(ruleFile, "TeamSite/Metadata/CloudSegmentId", rule.getIfConditions().get(0));
                NodeHelper.setStringEA(ruleFile, "TeamSite/Metadata/CloudSegmentAuditId", String.valueOf(rule.getAuditId()));

            }
            // register the dependencies
            mLiveSiteContext.getBusinessDependencyService().registerDependency(rule.getDependantURIs(null), ruleFile);

            // update the global segment priority
            if (!isImport && rule.getType().equals("segment")) {
                // The work area path is cut down to its area, so the priority file read and saved
                // is the one for the whole area. Reading it with both checks on appends the newly
                // created segment at the end: stored [a, b] plus new file c gives [a, b, c].
                currentworkarea = new CSVPath(currentworkarea).getArea().toString();
                saveGlobalSegmentPriority(currentworkarea, getGlobalSegmentPriority(currentworkarea));
            }
            // The association version is set last, after the content, ID attribute and
            // dependencies are in place.
            AssociationVersion associationVersion = AssociationVersion.getInstance();
            associationVersion.setAssociationVersion(ruleFile);

        } catch (CSException e) {
            // Store failures are wrapped with the folder and rule name; the duplicate
            // BusinessException above is not caught here and reaches the caller unchanged.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to insert rule " + currentworkarea + " " + rule.getName(), e);
        }

    }

    /**
     * Updates the rule at a given VPATH.
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Rule}
     */
    public void updateRule(String vpath, Rule rule) throws BusinessException {
        try {
            mLiveSiteContext.setCompositeOperation("iw.livesite.edit.content_rule");
            CSClient client = mLiveSiteContext.getCSClient();
            // As in getRule, the vpath must name an existing simple file or the cast and calls
            // below fail.
            final CSSimpleFile ruleFile = (CSSimpleFile) client.getRoot().lookupByVPath(new CSVPath(vpath));

            // The file is locked for "edit" only when not already locked, so an update inside an
            // existing lock keeps that lock.
            if (!ruleFile.isLocked()) ruleFile.lock("edit");

            // The whole file body is replaced by the newly serialized rule and the ID attribute is
            // rewritten; unlike insertRule, no priority file or cloud attributes are touched.
            NodeHelper.writeFileData(ruleFile, Dom4jUtils.toString(DocumentHelper.createDocument(rule.toElement())));
            NodeHelper.setStringEA(ruleFile, "TeamSite/LiveSite/Id", rule.getId());
            // register the dependencies
            mLiveSiteContext.getBusinessDependencyService().registerDependency(rule.getDependantURIs(null), ruleFile);

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update rule " + vpath, e);
        }

    }

    /**
     * Gets a list of segments at a given Area VPATH
     *
     * @param the
     *            given Area VPATH
     */
    public List<Segment> getSegments(String areaPath) throws BusinessException {
        try {
            // The segment rules folder is derived from the area path by the SEGMENT file type.
            String rulesPath = RulesFileType.SEGMENT.getPath(areaPath);
            CSNode rulesDir = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(rulesPath));
            // A missing folder returns an empty, modifiable list instead of an error.
            if (rulesDir != null) {
                NodeFilter filter = new RuleFileFilter(RulesFileType.SEGMENT);
                // The filter picks the segment files under the folder, and the result list is
                // sized to that count.
                final CSNode[] matchingNodes = filter.findMatchingNodes(rulesDir);
                List<Segment> segments = new ArrayList<Segment>(matchingNodes.length);
                for (CSNode node : matchingNodes) {
                    CSSimpleFile file = (CSSimpleFile) node;
                    // Each segment is named with getRuleName on its vpath and parsed from the
                    // file's stream.
                    Segment segment = new Segment(VPathHelper.getInstance().getRuleName(file.getVPath().toString()), file.getInputStream(true));
                    segments.add(segment);
                }
                return segments;
            } else
                return new ArrayList<Segment>();

        } catch (Exception e) {
            // Every exception, including a failed cast, is wrapped with the area path.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load segments for area: " + areaPath, e);
        }
    }

    /**
     * Gets the segment specified by the name
     *
     * @param the
     *            given segmentName
     * @param the
     *            given Area VPATH
     * 
     * @return {@link Segment}
     */
    public Segment getSegmentByRuleName(String ruleName, String areaPath) {
        try {
            // loadSegment returns null for an absent file, and this method turns that null into an
            // exception.
            Segment segment = loadSegment(ruleName, areaPath);
            if (segment != null) {
                return segment;
            } else {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "No such segment: " + ruleName + " in area: " + areaPath);
            }
        } catch (BusinessException e) {
            // The "No such segment" exception thrown above is passed on as is, so it is not
            // wrapped inside the generic load failure below.
            throw e;
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to load segment: " + ruleName + " in area: " + areaPath, e);
        }
    }

    /**
     * Gets the segment stored at the given VPATH
     *
     * @param the
     *            complete Vpath of the ".Segment" file
     */
    public Segment getSegment(String segmentPath) {
        try {
            // getFile returns the node at the full path, which is cast to a simple file; a missing
            // or non-file node ends in the wrapped exception below.
            final CSNode ruleFile = mLiveSiteContext.getCSClient().getFile(new CSVPath(segmentPath));
            // Here the name comes from getSegmentName, since the caller gives the complete segment
            // vpath.
            Segment segment = new Segment(VPathHelper.getInstance().getSegmentName(segmentPath), ((CSSimpleFile) ruleFile).getInputStream(true));
            return segment;
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to load segment", e);
        }
    }

    /**
     * Gets the segment specified by the name, or null if there is no such segment file
     *
     * @param the
     *            given segmentName
     * @param the
     *            given Area VPATH
     * 
     * @return {@link Segment}
     */
    protected Segment loadSegment(String ruleName, String areaPath) throws CSException, IOException {
        // The path is built by joining the area, a slash and the segment's relative vpath from the
        // SEGMENT file type.
        String vpath = areaPath + "/" + RulesFileType.SEGMENT.getRelativeVpath(ruleName);
        final CSNode ruleFile = mLiveSiteContext.getCSClient().getFile(new CSVPath(vpath));
        // A node that is not a simple file is treated the same as no file and gives null.
        if (ruleFile != null && ruleFile instanceof CSSimpleFile) {
            Segment segment = new Segment(ruleName, ((CSSimpleFile) ruleFile).getInputStream(true));
            return segment;
        }
        return null;
    }


    /**
     * Update segment details for site map elements
     *
     * @param the
     *            segment details discovered from site map
     * @param the
     *            given Area VPATH
     */
    public void loadSegmentsForSiteMap(Map<String, SiteSegment> siteSegmentsFromSiteMap, String areaPath) {

        // The loop sits inside one try, so the first failure stops all remaining segments and is
        // reported as one exception.
        try {
            for (SiteSegment siteSegment : siteSegmentsFromSiteMap.values()) {
                // The segment objects held by the site map entries are updated in place, so the
                // caller's map sees the disk data after the call.
                Segment segmentFromSiteMap = siteSegment.getSegment();
                String ruleName = segmentFromSiteMap.getName();
                Segment segmentFromDisk = loadSegment(ruleName, areaPath);
                if (segmentFromDisk != null) {
                    // We have the segment info on disk.  Update the object coming in from the site map.
                    segmentFromSiteMap.apply(segmentFromDisk);
                } else {
                    // A site map entry with no matching file is only logged and left unchanged.
                    mLogger.warn("Site Map contains an invalid segment: " + ruleName + " in area: " + areaPath);
                }
            }
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error loading segments in area: " + areaPath, e);
        }
    }

    /**
     * Finds the sites that a given segment impacts
     * Are passed an area and segment
     *
     * @param area
     *            the given Area VPATH
     * @param segment
     *            the given {@link Segment} path
     */
    public SortedMap<String, CSVPath> getSitesForSegment(CSVPath area, CSVPath segment) {
        try {
            // A TreeMap keeps the result sorted by site name.
            SortedMap<String, CSVPath> m = new TreeMap<String, CSVPath>();
            // The segment path must name an existing simple file.
            final CSSimpleFile segmentFile = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(segment);

            VPathHelper vph = VPathHelper.getInstance();

            // The segment's child associations of the given type are the files that depend on it.
            CSAssociation[] dependancies = segmentFile.getChildAssociations("Sitepub.Deployable", false, false);
            for (CSAssociation association : dependancies) {
                CSVPath path = ((CSNode) association.getChild()).getVPath();
                // Only site map children count; each one's area-relative path is rebased onto the
                // given area, and the site file is "default.site" in the same folder. A child at
                // sites/shop/ in another area maps to area/sites/shop/default.site.
                if (vph.isSiteMapFile(path.toString())) {
                    path = area.concat(path.getAreaRelativePath().toString());
                    CSVPath siteVpath = path.getParentPath().concat("default.site");
                    // Entries are keyed by site name, so several site maps in one site collapse
                    // into a single entry.
                    m.put(vph.getSiteName(siteVpath.toString()), siteVpath);
                }
            }

            return m;

        } catch (Exception e) {
            // Any failure, including a missing segment file, is wrapped with a generic message.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get sitemap vpaths", e);
        }

    }

    /**
     * Gets the Description for a given VPATH.
     *
     * @param the
     *            given VPATH
     */
    public String getDescription(String vpath) throws BusinessException {
        try {

            // The composite operation name is set here as well, although the method only reads.
            mLiveSiteContext.setCompositeOperation("iw.livesite.edit.content_rule");
            CSClient client = mLiveSiteContext.getCSClient();
            final CSSimpleFile file = (CSSimpleFile) client.getRoot().lookupByVPath(new CSVPath(vpath));
            final Document doc = Dom4jUtils.newDocument(file.getInputStream(true));
            Element description = doc.getRootElement().element("Description");
            String desc = null;
            // The trimmed text of the root's Description child is used when present and non-blank.
            if (description != null && description.getTextTrim().length() > 0) {
                desc = description.getTextTrim();
            } else {
                // Otherwise the name taken from the vpath stands in for the description.
                desc = VPathHelper.getInstance().getName(vpath);
            }
            return desc;
        } catch (CSException e) {
            // Only store exceptions are wrapped here.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get description " + vpath, e);
        }
    }

    /**
     * Gets the global priority list of the Segment files in this workarea's rules folder.
     *
     * @param the
     *            given areaPath
     * 
     * @return {@link List<String>}
     */
    public List<String> getGlobalSegmentPriority(String currentworkarea) throws BusinessException {
        // The public form turns on both pruning of missing entries and adding of new segment
        // files.
        return getGlobalSegmentPriority(currentworkarea, true, true);
    }

    /**
     * Gets the priority file for Content Rule Segments
     *
     * @param the
     *            given areaPath
     * @param the
     *            checkDelete flag
     * @param the
     *            checkAdd flag
     * 
     * @return {@link List<String>}
     */
    protected List<String> getGlobalSegmentPriority(String currentworkarea, boolean checkDelete, boolean checkAdd) throws BusinessException {
        try {
            CSClient client = mLiveSiteContext.getCSClient();
            String rulesPath = RulesFileType.SEGMENT.getPath(currentworkarea);
            // When the segment rules folder is absent, the result is Collections.emptyList(),
            // which cannot be modified.
            final CSNode rulesDir = client.getRoot().lookupByVPath(new CSVPath(rulesPath));
            if (rulesDir != null) {
                // The priority file is optional; without it the list starts empty, and with
                // checkAdd on it is filled in the order the filter returns files.
                CSSimpleFile file = (CSSimpleFile) client.getRoot().lookupByVPath(new CSVPath(rulesPath).concat("segment.priority"));
                GlobalSegmentPriority gsp = new GlobalSegmentPriority();
                if (file != null) {
                    Document doc = Dom4jUtils.newDocument(file.getInputStream(true));
                    gsp.parse(doc.getRootElement());
                }
                CSRoot root = client.getRoot();
                if (checkDelete) {
                    // drop entries whose segment file no longer exists
                    Iterator<String> i = gsp.getSegments().iterator();
                    // Each entry is resolved as the rules folder plus a slash plus the entry, and
                    // is kept only when a node exists there whose kind is not 3. Entries [a, gone]
                    // with gone deleted become [a].
                    while (i.hasNext()) {
                        String s = i.next();
                        String segVpath = RulesFileType.SEGMENT.getPath(currentworkarea) + "/" + s;
                        CSNode node = root.lookupByVPath(new CSVPath(segVpath));
                        if (node != null && node.getKind() != 3) {
                            continue;
                        }
                        i.remove();
                    }
                }
                if (checkAdd) {
                    NodeFilter filter = new RuleFileFilter(RulesFileType.SEGMENT);
                    final CSNode[] matchingNodes = filter.findMatchingNodes(rulesDir);
                    for (CSNode node : matchingNodes) {
                        // Only nodes of kind 1 are added; each entry is the vpath with the rules
                        // folder and its slash removed, so rules/promo/x.segment gives
                        // promo/x.segment.
                        if (node.getKind() == 1) {
                            String rootVpath = RulesFileType.SEGMENT.getPath(currentworkarea);
                            String segment = node.getVPath().toString().substring(rootVpath.length() + 1);
                            // New entries are appended at the end, so the stored order stays first
                            // and duplicates are not added.
                            if (!gsp.contains(segment))
                                gsp.add(segment);
                        }
                    }
                }
                return gsp.getSegments();
            } else {
                return Collections.emptyList();
            }
        } catch (CSException e) {
            // Store failures are wrapped with the work area path.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get priority file " + currentworkarea, e);
        }
    }

    /**
     * Saves the priority file of Content Rule Segments
     *
     * @param the
     *            given areaPath
     * @param 
     *            given list of Segments
     */
    public void saveGlobalSegmentPriority(String currentworkarea, List<String> segments) {
        try {
            String rulesPath = RulesFileType.SEGMENT.getPath(currentworkarea);
            CSClient client = mLiveSiteContext.getCSClient();
            // createDir makes sure the rules folder exists, so a priority can be saved for an area
            // that has none yet.
            final CSDir rulesDir = NodeHelper.createDir(client, new CSVPath(rulesPath));

            // An existing priority file is reused; otherwise a new one is created in the folder.
            CSSimpleFile file = (CSSimpleFile) client.getRoot().lookupByVPath(new CSVPath(rulesPath).concat("segment.priority"));
            if (file == null) {
                file = rulesDir.createChildSimpleFile("segment.priority");
            }

            GlobalSegmentPriority gsp = new GlobalSegmentPriority(segments);

            // The whole file is replaced by the serialized list, in the order the caller gave.
            NodeHelper.writeFileData(file, Dom4jUtils.toString(DocumentHelper.createDocument(gsp.toElement())));

            // now, we need to re-order any site maps
            BusinessSiteMap sitemap = mLiveSiteContext.getBusinessSiteMap();
            // After the file is written, every site map in the work area is reordered to match.
            List<SiteMapXml> siteMapXmls = sitemap.getSiteMapsInWorkArea(currentworkarea);

            for (SiteMapXml siteMapXml : siteMapXmls) {
                List<SiteSegment> siteSegments = sitemap.getAllSegments(siteMapXml);

                // mark the priority on each segment
                for (int priority = 0; priority < segments.size(); priority++) {
                    for (SiteSegment siteSegment : siteSegments) {
                        // The priority number is the entry's index in the list: for [b, a], each
                        // site segment named b gets 0 and each named a gets 1. Site segments with
                        // no matching entry keep the priority they had.
                        if (segments.get(priority).equals(siteSegment.getSegment().getName())) {
                            siteSegment.setPriority(priority);
                        }
                    }
                }

                // prioritize!
                sitemap.prioritizeSegments(siteMapXml.getVPath(), siteSegments);
            }
        } catch (CSException e) {
            // Store failures are wrapped with the same message as a failed read.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get priority file " + currentworkarea, e);
        }
    }

    /**
     * Merges list of Content Rule Segments with the existing Segments priority file
     *
     * @param the
     *            given areaPath
     * @param 
     *            given list of Segments
     */
    public void mergeSegmentPriorities(String currentworkarea, List<String> segments) {
        // The stored list is read without pruning or adding, so only the file's own entries are
        // merged.
        List<String> orig = getGlobalSegmentPriority(currentworkarea, false, false);
        if (orig.isEmpty()) {
            // With nothing stored, the given list is saved as it stands.
            orig = segments;
        } else {
            // Otherwise missing entries are appended after the stored order: stored [a, b] with
            // given [b, c] gives [a, b, c].
            for (String path : segments) {
                if (!orig.contains(path)) {
                    orig.add(path);
                }
            }
        }
        // Saving also reorders every site map in the work area.
        saveGlobalSegmentPriority(currentworkarea, orig);
    }

    /**
     * Lists the Verbalization categories
     *
     * @param the
     *            path of the directory where the Verbalizations reside
     * 
     * @return {@link JsonResponse}
     */
    protected JsonResponse getVerbalizationCategories(String subdir) throws CSException {
        List<VerbalizationSelector> sentences = new ArrayList<VerbalizationSelector>();
        // The response is created around the still-empty list, and entries are added to that same
        // list object afterwards.
        JsonResponse jsonObject = new JsonResponse("verbalizations", sentences);
        VerbalizationConfig config = getVerbalizationConfig();
        // The chained root from the configuration is what lists definitions under the subfolder.
        ChainedRoot root = config.getChain();

        // Only children whose names end in ".xml" are listed, as set by VERB_FILTER.
        Set<String> nodePaths = root.listChildren(subdir, VERB_FILTER, mLiveSiteContext.getCSClient());

        // One builder, using the locale of the message resources, serves every definition in the
        // loop.
        VerbalizationBuilder builder = new VerbalizationBuilder(config, mLiveSiteContext.getCSClient(), mLiveSiteContext.getMessageResourcesHelper().getLocale());

        for (String nodePath : nodePaths) {
            // Each definition has its own try, so one bad file adds a warning and the rest still
            // load.
            try {
                VerbalizationSelector sentence = new VerbalizationSelector();
                Verbalization verb = builder.getVerbalization(nodePath);
                // The selector takes the verbalization's path as its ID, plus its label and
                // category for display.
                sentence.setId(verb.getPath());
                sentence.setLabel(verb.getLabel());
                sentence.setCategoryLabel(verb.getCategory());
                sentences.add(sentence);
            } catch (Exception e) {
                mLogger.error("Error loading verbalization " + nodePath, e);
                // The warning names the failing path under a message key, and the full error goes
                // to the log.
                MessageBean message = new MessageBean("ContentRule.Error.Verbalization", nodePath);
                jsonObject.addWarningMessageKeys(message);
            }
        }
        return jsonObject;

    }

    /**
     * Gets the Verbalization configuration
     *
     * @return {@link VerbalizationConfig}
     */
    protected VerbalizationConfig getVerbalizationConfig() {
        // Every builder here is given the configuration from VerbalizationConfig.getInstance().
        return VerbalizationConfig.getInstance();
    }

    /**
     * Gets list of Conditions
     *
     * @return {@link JsonResponse}
     */
    public JsonResponse getConditionCategories() throws BusinessException {
        try {
            // Conditions are listed from the "conditions" subfolder of the chained root.
            return getVerbalizationCategories("conditions");
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error listing conditions", e);
        }

    }

    /**
     * Gets list of Actions
     *
     * @return {@link JsonResponse}
     */
    public JsonResponse getActionCategories() throws BusinessException {
        try {
            // Actions are listed from the "actions" subfolder.
            return getVerbalizationCategories("actions");
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error listing conditions", e);
        }

    }

    /**
     * Gets a Verbalization for a given VPATH and Locale
     *
     * @param the
     *            given VPATH
     * @param the
     *            Locale params
     * 
     * @return {@link Verbalization}
     */
    public Verbalization getVerbalization(String currentVpath, Locale locale) throws BusinessException {
        try {
            // The builder uses the caller's locale instead of the message resources locale.
            VerbalizationBuilder builder = new VerbalizationBuilder(VerbalizationConfig.getInstance(), mLiveSiteContext.getCSClient(), locale);

            // The definition is built without validation, so an invalid one is still returned.
            return builder.getVerbalizationWithoutValidation(currentVpath);
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get rule " + currentVpath, e);
        }
    }

    /**
     * Gets the Conditions for a given VPATH
     *
     * @param the
     *            given VPATH
     * 
     * @return {@link Conditions}
     */
    public Conditions getConditions(String currentVpath) throws BusinessException {
        try {
            // The vpath must name an existing simple file; the name comes from getConditionsName.
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(new CSVPath(currentVpath));
            String name = VPathHelper.getInstance().getConditionsName(currentVpath);
            return new Conditions(name, file.getInputStream(true));
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get conditions " + currentVpath, e);
        }
    }

    /**
     * Gets an Action for a given VPATH
     *
     * @param the
     *            given VPATH
     * 
     * @return {@link Action}
     */
    public Action getAction(String currentVpath) throws BusinessException {
        try {
            // The same pattern as getConditions, with the name from getActionName.
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(new CSVPath(currentVpath));
            String name = VPathHelper.getInstance().getActionName(currentVpath);
            return new Action(name, file.getInputStream(true));
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get action " + currentVpath, e);
        }
    }

    /**
     * Inserts Conditions at a given VPATH. Fails if a file already exists at the Conditions' VPATH.
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Conditions}
     */
    public void insertConditons(String currentVpath, Conditions conditions) throws BusinessException {
        try {
            // The destination is the given folder plus the conditions name plus the CONDITION
            // suffix.
            CSVPath conditionsPath = new CSVPath(currentVpath).concat(conditions.getName() + RulesFileType.CONDITION.FILE_SUFFIX);

            CSClient client = mLiveSiteContext.getCSClient();

            // look up any existing file at the destination
            final CSFile file = (CSFile) client.getRoot().lookupByVPath(conditionsPath);

            // check doesn't exist
            if (file != null && file.getKind() != 3)
                throw new BusinessException(BusinessErrors.DUPLICATE_RECORD, "conditions all ready exits " + conditions.getName());

            // create the folder if it doesn't exist
            final CSDir rootDir = NodeHelper.createDir(client, conditionsPath.getParentPath());
            // After the duplicate check, which lets a kind 3 node through, the parent folder is
            // created if needed and the file is made inside it.
            final CSSimpleFile conditionsFile = rootDir.createChildSimpleFile(conditionsPath.getName());

            // The new file is locked with "create" before anything is written.
            if (!conditionsFile.isLocked()) conditionsFile.lock("create");

            // The document is taken once and used both for the file body and for computing
            // dependencies, so they agree.
            final Document doc = conditions.getDocument();
            NodeHelper.writeFileData(conditionsFile, Dom4jUtils.toString(doc));
            AssociationVersion associationVersion = AssociationVersion.getInstance();
            // Here the association version is set before dependencies are registered, the reverse
            // of insertRule.
            associationVersion.setAssociationVersion(conditionsFile);

            // register dependencies
            mLiveSiteContext.getBusinessDependencyService().registerDependency(Conditions.getDependantURIs(doc), conditionsFile);

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save conditions " + currentVpath, e);
        }
    }

    /**
     * Updates Conditions at a given VPATH
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Conditions}
     */
    public void updateConditions(String currentVpath, Conditions conditions) throws BusinessException {
        try {
            // The vpath must name an existing simple file; it is locked for "edit" only when not
            // already locked.
            final CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(currentVpath));
            if (!file.isLocked()) file.lock("edit");
            final Document doc = conditions.getDocument();
            // The body is replaced and dependencies are registered again from the same document.
            NodeHelper.writeFileData(file, Dom4jUtils.toString(doc));

            // register dependencies
            mLiveSiteContext.getBusinessDependencyService().registerDependency(Conditions.getDependantURIs(doc), file);
        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save conditions " + currentVpath, e);
        }
    }

    /**
     * Inserts an Action at a given VPATH. Fails if a file already exists at the Action's VPATH.
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Action}
     */
    public void insertAction(String currentVpath, Action state) throws BusinessException {
        try {
            // The destination is the given folder plus the action name plus the ACTION suffix,
            // checked for an existing file as in insertConditons.
            CSVPath actionPath = new CSVPath(currentVpath).concat(state.getName() + RulesFileType.ACTION.FILE_SUFFIX);

            CSClient client = mLiveSiteContext.getCSClient();

            // look up any existing file at the destination
            final CSFile file = (CSFile) client.getRoot().lookupByVPath(actionPath);

            // check doesn't exist
            if (file != null && file.getKind() != 3)
                throw new BusinessException(BusinessErrors.DUPLICATE_RECORD, "action all ready exits " + state.getName());

            // create the folder if it doesn't exist
            final CSDir rootDir = NodeHelper.createDir(client, actionPath.getParentPath());
            // The parent folder is created if needed before the child file is made.
            final CSSimpleFile actionFile = rootDir.createChildSimpleFile(actionPath.getName());

            // The new file is locked with "create", then written and given an association version.
            if (!actionFile.isLocked()) actionFile.lock("create");

            final Document doc = state.getDocument();
            NodeHelper.writeFileData(actionFile, Dom4jUtils.toString(doc));
            AssociationVersion associationVersion = AssociationVersion.getInstance();
            associationVersion.setAssociationVersion(actionFile);

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save action " + currentVpath, e);
        }
    }

    /**
     * Updates an Action at a given VPATH
     *
     * @param the
     *            given VPATH
     * @param the
     *            given {@link Action}
     */
    public void updateAction(String currentVpath, Action state) throws BusinessException {
        try {
            // The vpath must name an existing simple file, locked for "edit" only when not already
            // locked.
            final CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(currentVpath));
            if (!file.isLocked()) file.lock("edit");
            final Document doc = state.getDocument();
            // The file body is replaced with the action's document.
            NodeHelper.writeFileData(file, Dom4jUtils.toString(doc));

        } catch (CSException e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save action " + currentVpath, e);
        }
    }

    /**
     * Validates a given list of Verbalizations
     *
     * @param the
     *            given list of VPATHs
     * 
     * @return {@link List<Verbalization>}
     */
    public List<Verbalization> validateVerbalizations(String[] vpaths) throws BusinessException {
        try {
            List<Verbalization> invalidVerbalizations = new ArrayList<Verbalization>();

            // One builder using the message resources locale validates every path.
            VerbalizationBuilder builder = new VerbalizationBuilder(VerbalizationConfig.getInstance(), mLiveSiteContext.getCSClient(), mLiveSiteContext
                    .getMessageResourcesHelper().getLocale());
            for (int i = 0; i < vpaths.length; i++) {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vpaths[i]));
                // Only nodes of kind 1 are validated; paths of any other kind are skipped and
                // never reported.
                if (node.getKind() == 1) {
                    Verbalization verbalization = builder.getValidatedVerbalization(vpaths[i]);
                    // Only invalid results are collected, so an empty list means every checked
                    // path was valid or none was checked.
                    if (!verbalization.isValid()) {
                        invalidVerbalizations.add(verbalization);
                    }
                }
            }
            return invalidVerbalizations;
        } catch (Exception e) {
            // Any failure stops the whole run and is wrapped with a generic message.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to validate vpaths", e);
        }
    }

    /**
     * Gets a {@link VerbalizationBuilder}
     *
     * @return {@link VerbalizationBuilder}
     */
    public VerbalizationBuilder getVerbalizationBuilder() {
        // A new builder is made on each call with the current message resources locale.
        return new VerbalizationBuilder(VerbalizationConfig.getInstance(), mLiveSiteContext.getCSClient(), mLiveSiteContext.getMessageResourcesHelper().getLocale());

    }

    /**
     * Removes the old format dependencies and updates the Rule Asset dependencies
     *
     * @param the
     *            {@link CSDir} file system root
     * 
     */
    public void updateRuleAssetDependencies(CSDir root) throws BusinessException {
        try {
            VPathHelper vph = VPathHelper.getInstance();
            String vpath = root.getVPath().toString();
            // This extended attribute is removed from each file once the file has been re-saved.
            String[] depEA = new String[] { "TeamSite/LiveSite/DependentURIs" };

            // Conditions Asset
            String cd = vph.getRulesEngineConditionsDirVPath(vpath);
            // Folders are processed in order: conditions, actions, rules, then segments; a missing
            // folder is logged and skipped.
            final CSDir conditionsDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(cd));
            // The builder uses the JVM default locale and is attached to each conditions and
            // action object before it is re-saved.
            VerbalizationBuilder vb = new VerbalizationBuilder(VerbalizationConfig.getInstance(), mLiveSiteContext.getCSClient(), Locale.getDefault());
            AssociationVersion associationVersion = AssociationVersion.getInstance();
            if (conditionsDir == null) {
                mLogger.info("no conditions skipping " + cd);
            } else {
                // Only files whose names match ".*\.conditions" are returned.
                final CSIterator i = conditionsDir.getFiles(4, null, 4, ".*\\.conditions", 0,
                        Integer.MAX_VALUE, true);

                // The total size is used only for logging.
                if (i.getTotalSize() == 0)
                    mLogger.info("no conditions under folder " + cd);
                else
                    mLogger.info("processing " + i.getTotalSize() + " conditions under " + cd);

                while (i.hasNext()) {
                    CSSimpleFile s = null;
                    try {
                        s = (CSSimpleFile) i.next();
                        // The file is unlocked first; updateConditions then locks it again with
                        // "edit", so each processed file ends up locked under that reason.
                        if (s.isLocked()) s.unlock();
                        String p = s.getVPath().toString();
                        if (mLogger.isInfoEnabled()) mLogger.info("processing " + p);
                        Conditions c = getConditions(p);
                        c.setVerbBuilder(vb);
                        // Re-saving rewrites the body and registers dependencies in the current
                        // form; the old attribute is deleted only after that succeeds.
                        updateConditions(p, c);
                        s.deleteExtendedAttributes(depEA);
                        associationVersion.setAssociationVersion(s);
                    } catch (Exception ce) {
                        // A failure on one file is logged and the loop moves on to the next.
                        mLogger.error("Rules Asset - Failed file : " + s.getVPath() + ", ", ce);
                    }
                }
            }

            // Actions Asset
            String ad = vph.getRulesEngineActionsDirVPath(vpath);
            final CSDir actionsDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(ad));
            if (actionsDir == null) {
                mLogger.info("no actions skipping " + ad);
            } else {
                // Same pass for files matching ".*\.actions", re-saved through updateAction.
                final CSIterator i = actionsDir.getFiles(4, null, 4, ".*\\.actions", 0, Integer.MAX_VALUE,
                        true);

                if (i.getTotalSize() == 0)
                    mLogger.info("no actions under folder " + ad);
                else
                    mLogger.info("processing " + i.getTotalSize() + " actions under " + ad);

                while (i.hasNext()) {
                    CSSimpleFile s = null;
                    try {
                        s = (CSSimpleFile) i.next();
                        // After the unlock, updateAction locks the file again with "edit" before
                        // writing.
                        if (s.isLocked()) s.unlock();
                        String p = s.getVPath().toString();
                        if (mLogger.isInfoEnabled()) mLogger.info("processing " + p);
                        Action a = getAction(p);
                        a.setVerbBuilder(vb);
                        updateAction(p, a);
                        s.deleteExtendedAttributes(depEA);
                        associationVersion.setAssociationVersion(s);
                    } catch (Exception ce) {
                        mLogger.error("Rules Asset - Failed file : " + s.getVPath() + ", ", ce);
                    }
                }
            }

            // Rules Asset
            String rd = vph.getRulesEngineRulesDirVPath(vpath);

            final CSDir rulesDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(rd));
            if (rulesDir == null) {
                mLogger.info("no rules skipping " + rd);
            } else {
                // Rule files match ".*\.rule"; each is loaded and re-saved through getRule and
                // updateRule.
                final CSIterator i = rulesDir.getFiles(4, null, 4, ".*\\.rule", 0, Integer.MAX_VALUE, true);

                if (i.getTotalSize() == 0)
                    mLogger.info("no rules under folder " + rd);
                else
                    mLogger.info("processing " + i.getTotalSize() + " rules under " + rd);

                while (i.hasNext()) {
                    CSSimpleFile s = null;
                    try {
                        s = (CSSimpleFile) i.next();
                        if (s.isLocked()) s.unlock();
                        String p = s.getVPath().toString();
                        if (mLogger.isInfoEnabled()) mLogger.info("processing " + p);
                        // updateRule writes the rule's dependencies again, and getRule sets the
                        // type from the path.
                        updateRule(p, getRule(p));
                        s.deleteExtendedAttributes(depEA);
                        associationVersion.setAssociationVersion(s);
                    } catch (Exception ce) {
                        mLogger.error("Rules Asset - Failed file : " + s.getVPath() + ", ", ce);
                    }
                }
            }

            // Segment Rules Asset
            String sd = vph.getRulesEngineSegmentRulesDirVPath(vpath);

            final CSDir segmentsDir = (CSDir) mLiveSiteContext.getCSClient().getFile(new CSVPath(sd));
            if (segmentsDir == null) {
                mLogger.info("no segments skipping " + sd);
            } else {
                // Segment files match ".*\.segment" and go through the same rule load and save
                // path, where getRule sees a segment path.
                final CSIterator i = segmentsDir.getFiles(4, null, 4, ".*\\.segment", 0, Integer.MAX_VALUE,
                        true);

                if (i.getTotalSize() == 0)
                    mLogger.info("no segments under folder " + sd);
                else
                    mLogger.info("processing " + i.getTotalSize() + " segments under " + sd);

                while (i.hasNext()) {
                    CSSimpleFile s = null;
                    try {
                        s = (CSSimpleFile) i.next();
                        if (s.isLocked()) s.unlock();
                        String p = s.getVPath().toString();
                        if (mLogger.isInfoEnabled()) mLogger.info("processing " + p);
                        // No priority file is changed by this pass, since updateRule never touches
                        // it.
                        updateRule(p, getRule(p));
                        s.deleteExtendedAttributes(depEA);
                        associationVersion.setAssociationVersion(s);
                    } catch (Exception ce) {
                        mLogger.error("Rules Asset - Failed file : " + s.getVPath() + ", ", ce);
                    }
                }
            }

        } catch (BusinessException e) {
            // A BusinessException from the folder lookups passes through unchanged; any other
            // exception is wrapped with the root path.
            throw e;
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to update targeting dependencies " + root.getVPath(), e);
        }

    }

}
