package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.system.RulesFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A rule made of conditions and actions, readable from and writable to XML.
 */
@SuppressWarnings("unchecked")
public class Rule implements Serializable, Comparable, XmlEmittable, XmlParseable, DependantURIHolderIfc {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_DESCRIPTION = "Description";
    public static final String RULE_TYPE_SEGMENT = "segment";
    public static final String RULE_TYPE_CONTENT = "content";
    public static final String CONDITION_TYPE_AND = "AND";
    public static final String CONDITON_TYPE_OR = "OR";

    /** XML fragment element name for serialization. */
    public static final String ELEMENT = "Rule";

    /** Action operator written for segment rules. */
    public static final String SEGMENT_ACTION = "OutputSegmentAdd";

    /**
     * Physical name for rule instance identification, location is implied, must not contain path.
     * Will be unique in site since it is a file name.
     */
    protected String mName = "";

    /** Identifier of the rule; generated when the parsed XML has none. */
    protected String mId = "";

    /** Optional version indicator for the author. Not used by the engine. */
    protected String mVersion = "1";

    /** Optional, description of the rule. Not used by the engine. */
    protected String mDescription = "";

    /** Type of rule: segment rule or content rule. */
    protected String mType = RULE_TYPE_CONTENT;

    /** List of conditions for rule; may be atomic rule expressions. Can be boolean and/or expressions. */
    protected List<String> mIfConditions = new ArrayList<String>();

    /** The conditional operator used by the rule. OR or AND. */
    protected String mIfConditionType = CONDITION_TYPE_AND;

    /** List of actions if the condition is true; can be multiple actions. */
    protected List<String> mIfActions = new ArrayList<String>();

    /** List of actions if the condition is false; can be multiple actions. */
    protected List<String> mElseActions = new ArrayList<String>();

    /** Compare two rule instances by mName; null mNames sort last. */
    public static final NameComparator NAME_COMPARATOR = new NameComparator();

    /**
     * Null names sort after all non-null names, and two null names compare equal. compareTo uses
     * this ordering, so rules sort by name while equals and hashCode use the ID. Sorted sets
     * therefore treat same-named rules with different IDs as duplicates.
     */
    public static class NameComparator implements Comparator {
        public int compare(final Object o1, final Object o2) {
            Rule r1 = (Rule) o1;
            Rule r2 = (Rule) o2;

            if (r1.mName == null) {
                if (r2.mName == null) {
                    return 0;
                }

                return 1;
            }

            if (r2.mName == null) {
                return -1;
            }

            return r1.mName.compareTo(r2.mName);
        }
    }

    public Rule() {
    }

    /**
     * Converts an input stream to a Rule object. The stream is closed afterwards.
     *
     * @param name Physical name (file name) for the rule to load, implies location.
     * @param type Type of the rule.
     * @param in InputStream containing rule
     * @throws IOException On IO errors or unable to parse rule
     */
    public Rule(String name, String type, InputStream in) throws IOException
    {
        // mType must be set before parse, because parse reads actions only for content rules. The
        // stream is closed even when parsing fails.
        try {
            mName = name;
            mType = type;
            Document doc = Dom4jUtils.newDocument(in);
            parse(doc.getRootElement());
        } finally {
            in.close();
        }
    }

    /**
     * Converts an XML string to a Rule object.
     *
     * @param name Physical name for the rule to load, implies location.
     * @param type Type of the rule.
     * @param rule String containing rule XML
     */
    public Rule(String name, String type, String rule) throws IOException {
        // mType is assigned first for the same reason, since parse branches on it.
        mName = name;
        mType = type;
        Document doc = Dom4jUtils.newDocument(rule);
        parse(doc.getRootElement());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDisplayName() {
        return getDisplayName(true);
    }

    public String getDisplayName(boolean isTruncated) {
        return RulesFileType.getRuleFileName(getName(), isTruncated);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public List<String> getIfConditions() {
        return mIfConditions;
    }

    public void setIfConditions(final List<String> conditions) {
        mIfConditions = conditions;
    }

    public List<String> getIfActions() {
        return mIfActions;
    }

    public void setIfActions(final List<String> ifActions) {
        mIfActions = ifActions;
    }

    public List<String> getElseActions() {
        return mElseActions;
    }

    public void setElseActions(final List<String> elseActions) {
        mElseActions = elseActions;
    }

    public String getIfConditionType() {
        return mIfConditionType;
    }

    public void setIfConditionType(final String ifConditionType) {
        mIfConditionType = ifConditionType;
    }

    /**
     * Throws ClassCastException when o is not a Rule.
     */
    public int compareTo(final Object o) {
        return NAME_COMPARATOR.compare(this, o);
    }

    public boolean equals(final Object o) {
        if (!(o instanceof Rule)) {
            return false;
        }

        // Same instance
        if (this == o) {
            return true;
        }

        Rule that = (Rule)o;

        // Rules are equal by ID
        return new EqualsBuilder().append(mId, that.mId).isEquals();
    }

    public int hashCode() {
        // The hash uses only mId, matching equals, and is 0 for a null ID.
        return (mId == null) ? 0 : mId.hashCode();
    }

    public String toString() {
        return (new ToStringBuilder(this).append("mId", mId).append("mName", mName).
                append("mDescription", mDescription)).toString();
    }

    /************** Marshalling **************/

    /**
     * Converts the rule to an XML element.
     * @param elementName String containing the element root name
     * @return Element representing the Rule
     */
    public Element toElement(final String elementName) {
        Element rule =
            DocumentHelper.createElement(elementName);
        rule.addAttribute("Id", mId);
        rule.addAttribute("Version", "1");

        // A null description leaves out the element, but parse expects a Description element to be
        // present.
        if(mDescription != null) {
            rule.addElement(ELEMENT_DESCRIPTION).setText(mDescription);
        }

        Element caseElement = rule.addElement("Case");
        Element ifElement = caseElement.addElement("If");
        ifElement.addAttribute("Operator", mIfConditionType);
        Iterator conditions = mIfConditions.iterator();
        while(conditions.hasNext()) {
            String path = (String)conditions.next();
            Element condition = ifElement.addElement("Condition");
            condition.addAttribute("Operator", "Include");
            condition.addElement("Path").setText(path);
        }

        // Content rules write their stored actions. Every other type gets one fixed action with
        // the SEGMENT_ACTION operator and no Path, so the stored action lists of segment rules are
        // never written.
        if (mType.equals(RULE_TYPE_CONTENT)) {
            // actions for "then"
            if (!mIfActions.isEmpty()) {
                Element thenElement = caseElement.addElement("Then");
                Iterator actions = mIfActions.iterator();
                while(actions.hasNext()) {
                    String path = (String)actions.next();
                    Element action = thenElement.addElement("Action");
                    action.addAttribute("Operator", "Include");
                    action.addElement("Path").setText(path);
                }
            }

            // actions for "else"
            if (!mElseActions.isEmpty()) {
                // Else is a child of the rule root, not of Case, and parse reads it from the same
                // place.
                Element elseElement = rule.addElement("Else");
                Iterator actions = mElseActions.iterator();
                while(actions.hasNext()) {
                    String path = (String)actions.next();
                    Element action = elseElement.addElement("Action");
                    action.addAttribute("Operator", "Include");
                    action.addElement("Path").setText(path);
                }
            }
        } else {
            Element thenElement = caseElement.addElement("Then");
            Element action = thenElement.addElement("Action");
            action.addAttribute("Operator", SEGMENT_ACTION);
        }

        return rule;
    }

    /**
     * Gives this object as an XML element tree. Default uses ELEMENT as the root element name.
     *
     * @return The Element representing the Rule
     */
    public Element toElement() {
        return toElement(ELEMENT);
    }

    /**
     * Fills this Rule object from an XML element tree.
     *
     * @param root The root Element.
     */
    public void parse(final org.dom4j.Element root) {
        // A missing Id attribute gets a newly generated ID. Parsing the same ID-less XML twice
        // therefore gives two rules that are not equal.
        mId = root.attributeValue("Id", UniqueIDGenerator.newStringID36());
        // A missing Version attribute leaves mVersion null.
        mVersion = root.attributeValue("Version");
        // Description, Case and If must all be present, or this chain ends in a
        // NullPointerException.
        mDescription = root.element(ELEMENT_DESCRIPTION).getText();
        mIfConditionType = root.element("Case").element("If").attributeValue("Operator");

        Iterator conditionIterator = root.element("Case").element("If").elementIterator("Condition");
        while(conditionIterator.hasNext()) {
            org.dom4j.Element condition = (org.dom4j.Element)conditionIterator.next();
            // Conditions are appended to the existing list in document order. A Condition without
            // a Path element adds null.
            mIfConditions.add(condition.elementText("Path"));
        }

        // Actions are read only for content rules, which matches what toElement writes for them.
        if (mType.equals(RULE_TYPE_CONTENT)) {
            // actions for "then"
            if (root.element("Case").element("Then") != null) {
                Iterator actionIterator = root.element("Case").element("Then").elementIterator("Action");
                while (actionIterator.hasNext()) {
                    org.dom4j.Element condition = (org.dom4j.Element) actionIterator.next();
                    mIfActions.add(condition.elementText("Path"));
                }
            }

            // actions for "else"
            if (root.element("Else") != null) {
                Iterator actionIterator = root.element("Else").elementIterator("Action");
                while (actionIterator.hasNext()) {
                    org.dom4j.Element condition = (org.dom4j.Element) actionIterator.next();
                    mElseActions.add(condition.elementText("Path"));
                }
            }
        }
    }

    /************** Dependency URIs **************/
    /**
     * Gets the dependant URIs from all conditions and all actions.
     *
     * @return Set of DependentURI where each contains the relative path of the resources.
     */
    public Set<DependentURI> getDependantURIs(final EndUserSite site) {
        // The URIs are collected in a set, so repeated entries collapse according to DependentURI
        // equality.
        Set<DependentURI> depUriSet = new HashSet<DependentURI>();
        Iterator i;

        i = getIfConditions().iterator();
        while(i.hasNext())
        {
            depUriSet.add(DependentURI.createConditionURI(RulesFileType.CONDITION.getRelativeVpath((String) i.next())));
        }

        i = getIfActions().iterator();
        while(i.hasNext())
        {
            depUriSet.add(DependentURI.createActionURI(RulesFileType.ACTION.getRelativeVpath((String) i.next())));
        }

        i = getElseActions().iterator();
        while(i.hasNext())
        {
            depUriSet.add(DependentURI.createActionURI(RulesFileType.ACTION.getRelativeVpath((String) i.next())));
        }

        // This is checked only when assertions are enabled. Without it, a rule with no conditions
        // or actions returns an empty set, or only the priority file for a segment rule.
        assert depUriSet.size() > 0 : "Rule must contain at least 1 action and 1 condition " + mName;

        // segment rules also depend on the global segment priority file
        if (getType().equals(RULE_TYPE_SEGMENT)) {
            depUriSet.add(DependentURI.createFileURI(RulesFileType.SEGMENT.getRelativeVpath(GlobalSegmentPriority.SEGMENT_GLOBAL_PRIORITY_FILE)));
        }

        return depUriSet;
    }

    public boolean updateReferences(final EndUserSite site, final Map<String, String> paths) {
        // Nothing to do
        return false;
    }
}
