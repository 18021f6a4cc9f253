/*
 * Represents a rule made of If conditions joined by an operator, plus Then and Else actions, and
 * converts it to and from a dom4j XML tree. The stream and string constructors set the name and
 * type before calling parse, because parse reads mType to decide whether actions are loaded.
 * toElement writes the same Case/If/Then layout back, with the Else block placed beside Case
 * rather than inside it. Equality and hashing use only the id, while ordering uses the name
 * through NameComparator, and getDependantURIs turns every condition and action name into a
 * DependentURI.
 */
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

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Rule implements Serializable, Comparable, XmlEmittable, XmlParseable, DependantURIHolderIfc {

	private static final long	serialVersionUID		= 1L;
	public static final String	ELEMENT_DESCRIPTION		= "Description";

	public static final String	RULE_TYPE_SEGMENT		= "segment";
	public static final String	RULE_TYPE_CONTENT		= "content";
	public static final String	CONDITION_TYPE_AND		= "AND";
	public static final String	CONDITON_TYPE_OR		= "OR";

	public static final String	ELEMENT					= "Rule";
	public static final String	SEGMENT_ACTION			= "OutputSegmentAdd";
	
	public static final String CLOUD_SEGMENT = "CLOUD";

	/**
	 * Rule fields start with non-null defaults; mType defaults to content, so a rule built with
	 * the default constructor emits and parses Then and Else actions unless setType changes it.
	 */
	protected String			mName					= "";
	protected String			mId						= "";
	protected String			mVersion				= "1";
	protected String			mDescription			= "";
	protected String			mType					= RULE_TYPE_CONTENT;
	/**
	 * The three lists start empty, and parse appends to them rather than replacing them, so
	 * calling parse twice on one rule doubles its conditions and actions.
	 */
	protected List<String>		mIfConditions			= new ArrayList<String>();
	protected String			mIfConditionType		= CONDITION_TYPE_AND;
	protected List<String>		mIfActions				= new ArrayList<String>();
	protected List<String>		mElseActions			= new ArrayList<String>();
	/**
	 * mResolveUrl and mAccountId only affect output when the If operator is CLOUD, where toElement
	 * joins them with each condition into a Path.
	 */
	protected String mResolveUrl;
	protected long mAuditId;
	protected long mAccountId;

	/**
	 * Orders rules by name, with null names after all non-null names; two null names compare as
	 * equal.
	 */
	public static class NameComparator implements Comparator {

		/** {@inheritDoc} */
		public int compare(Object o1, Object o2) {
			Rule r1 = (Rule) o1;
			Rule r2 = (Rule) o2;
			// For example, comparing a rule named null with one named "a" returns 1, so the
			// null-named rule sorts last.
			if (r1.mName == null) {
				if (r2.mName == null) {
					return 0;
				}
				return 1;
			} else {
				if (r2.mName == null) {
					return -1;
				}
				// String.compareTo is case-sensitive, so "B" sorts before "a".
				return r1.mName.compareTo(r2.mName);
			}
		}
	}

	public static final NameComparator	NAME_COMPARATOR			= new NameComparator();

	/**
	 * Default Ctor.
	 */
	public Rule() {
	}

	/**
	 * Ctor.
	 * 
	 * @param name
	 * @param type
	 * @param in
	 * @throws IOException
	 */
	public Rule(final String name, final String type, final InputStream in) throws IOException {
		// The stream is closed in finally even when parsing throws; name and type are assigned
		// before parse because parse reads mType.
		try {
			mName = name;
			mType = type;
			parse(Dom4jUtils.newDocument(in).getRootElement());
		} finally {
			in.close();
		}
	}

	/**
	 * Ctor.
	 * 
	 * @param name
	 * @param type
	 * @param strRule
	 * @throws IOException
	 */
	public Rule(final String name, final String type, final String strRule) throws IOException {
		mName = name;
		mType = type;
		// Same as the stream constructor, but reads the rule from an XML string, so there is
		// nothing to close.
		parse(Dom4jUtils.newDocument(strRule).getRootElement());
	}

	/**
	 * Get the unique id of this rule.
	 * 
	 * @return Returns the unique id of this rule.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 
	 * @param id
	 */
	public void setId(final String id) {
		mId = id;
	}

	/**
	 * Retrieve the name of this rule.
	 * 
	 * @return Returns the name of this rule.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Retrieve the display name of this rule.
	 * 
	 * @return Returns the display name of this rule.
	 */
	public String getDisplayName() {
		return getDisplayName(true);
	}

	public String getDisplayName(boolean filenameOnly) {
		return RulesFileType.getRuleFileName(getName(), filenameOnly);
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * Retrieve the description of this rule.
	 * 
	 * @return Returns the description.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Retrieve the type of this rule.
	 * 
	 * @return Returns the type.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Set the type of this rule.
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.mType = type;
	}

	/**
	 * @return the mIfConditions
	 */
	public List<String> getIfConditions() {
		return mIfConditions;
	}

	/**
	 * @param conditions the mIfConditions to set
	 */
	public void setIfConditions(List<String> conditions) {
		this.mIfConditions = conditions;
	}

	/**
	 * @return the mIfActions
	 */
	public List<String> getIfActions() {
		return mIfActions;
	}

	/**
	 * @param ifActions the mIfActions to set
	 */
	public void setIfActions(List<String> ifActions) {
		this.mIfActions = ifActions;
	}

	/**
	 * @return the mElseActions
	 */
	public List<String> getElseActions() {
		return mElseActions;
	}

	/**
	 * @param elseActions the mElseActions to set
	 */
	public void setElseActions(List<String> elseActions) {
		this.mElseActions = elseActions;
	}

	/**
	 * @return the mIfConditionType
	 */
	public String getIfConditionType() {
		return mIfConditionType;
	}

	/**
	 * @param ifConditionType the mIfConditionType to set
	 */
	public void setIfConditionType(String ifConditionType) {
		this.mIfConditionType = ifConditionType;
	}

	public String getResolveUrl() {
		return mResolveUrl;
	}
	
	public void setResolveUrl(String resolveUrl) {
		this.mResolveUrl = resolveUrl;
	}	
	
	public long getAuditId() {
		return this.mAuditId;
	}
	
	public void setAuditId(long auditId) {
		this.mAuditId = auditId;
	}
	
	public long getAccountId() {
		return this.mAccountId;
	}
	
	public void setAccountId(long accountId) {
		this.mAccountId = accountId;
	}	

	/** {@inheritDoc} */
	public int compareTo(Object o) {
		// Delegates to NameComparator, which casts its argument to Rule, so comparing with a
		// non-Rule throws ClassCastException.
		return NAME_COMPARATOR.compare(this, o);
	}

	/** {@inheritDoc} */
	public boolean equals(Object o) {
		if (!(o instanceof Rule)) {
			return false;
		} else if (this == o) {
			return true;
		} else {
			Rule that = (Rule) o;
			// Only the id is compared: two rules with the same id but different names, conditions
			// or actions are equal, and two rules whose ids are both null are equal too.
			return new EqualsBuilder().append(mId, that.mId).isEquals();
		}
	}

	/** {@inheritDoc} */
	public int hashCode() {
		// Matches equals by hashing only the id; a null id hashes to 0.
		return mId == null ? 0 : mId.hashCode();
	}

	/** {@inheritDoc} */
	public String toString() {
		return new ToStringBuilder(this).append("mId", mId).append("mName", mName).append("mDescription",
				mDescription).toString();
	}

	/** {@inheritDoc} */
	public Element toElement(final String elementName) {
	    // Builds Rule with Id and a fixed Version of "1" (mVersion is not written), an optional
	    // Description, then Case/If holding one Condition per entry of mIfConditions.
	    final Element rule = DocumentHelper.createElement(elementName);
	    rule.addAttribute("Id", mId);
	    rule.addAttribute("Version", "1");
	    // A null description omits the element; an empty string still writes an empty Description
	    // element.
	    if (mDescription != null) {
	        rule.addElement(ELEMENT_DESCRIPTION).setText(mDescription);
	    }
	    final Element caseElement = rule.addElement("Case");
	    final Element ifElement = caseElement.addElement("If");
	    ifElement.addAttribute("Operator", mIfConditionType);
	    // mIfConditionType may be null here, since parse sets it from an
	    // attribute that may be missing.
	    if (CLOUD_SEGMENT.equals(mIfConditionType)) {
	        for (final String audienceid : mIfConditions) {
	            final Element conditionElement = ifElement.addElement("Condition");
	            conditionElement.addAttribute("Operator", "Optimost");
	            conditionElement.addElement("Path").setText(mResolveUrl + "/" + mAccountId + "/" + audienceid);
	        }
	    } else {
	    	for (final String condition : mIfConditions) {
	    		final Element conditionElement = ifElement.addElement("Condition");
	    		conditionElement.addAttribute("Operator", "Include");
	    		conditionElement.addElement("Path").setText(condition);
	    	}
	    }
	    // Content rules write a Then block only when there are If actions and an Else block, as a
	    // child of Rule, only when there are Else actions. Every other type writes a single
	    // Then/Action with operator OutputSegmentAdd and no Path, ignoring both action lists.
	    if (mType.equals(RULE_TYPE_CONTENT)) {
	        if (!mIfActions.isEmpty()) {
	            final Element thenElement = caseElement.addElement("Then");
	            for (final String action : mIfActions) {
	                final Element actionElement = thenElement.addElement("Action");
	                actionElement.addAttribute("Operator", "Include");
	                actionElement.addElement("Path").setText(action);
	            }
	        }
	        if (!mElseActions.isEmpty()) {
	            final Element elseElement = rule.addElement("Else");
	            for (final String action : mElseActions) {
	                final Element actionElement = elseElement.addElement("Action");
	                actionElement.addAttribute("Operator", "Include");
	                actionElement.addElement("Path").setText(action);
	            }
	        }
	    } else {
	        final Element thenElement = caseElement.addElement("Then");
	        final Element actionElement = thenElement.addElement("Action");
	        actionElement.addAttribute("Operator", SEGMENT_ACTION);
	    }

	    return rule;
	}

	/** {@inheritDoc} */
	public Element toElement() {
		return toElement(ELEMENT);
	}

	/** {@inheritDoc} */
	public void parse(final Element root) {
		// When the Id attribute is missing a freshly generated id is used, so parsing the same
		// id-less XML twice yields two rules that are not equal.
		mId = root.attributeValue("Id", UniqueIDGenerator.newStringID36());
		// mVersion becomes null if the Version attribute is absent.
		mVersion = root.attributeValue("Version");

		/* description */
		final Element descElement = root.element(ELEMENT_DESCRIPTION);
		// Without a Description element the current description, "" by default, is kept.
		if (descElement != null) {
			mDescription = descElement.getText();
		}
		// Case and If must be present; if either is missing the chained element call throws
		// NullPointerException.
		mIfConditionType = root.element("Case").element("If").attributeValue("Operator");
		final Iterator conditionIterator = root.element("Case").element("If").elementIterator("Condition");
		while (conditionIterator.hasNext()) {
			final Element condition = (Element) conditionIterator.next();
			mIfConditions.add(condition.elementText("Path"));
		}
		// Only content rules read actions, mirroring toElement, which writes a fixed segment
		// action for other types instead of stored paths.
		if (mType.equals(RULE_TYPE_CONTENT)) {
			if (root.element("Case").element("Then") != null) {
				final Iterator thenActionIterator = root.element("Case").element("Then").elementIterator("Action");
				while (thenActionIterator.hasNext()) {
					final Element action = (Element) thenActionIterator.next();
					mIfActions.add(action.elementText("Path"));
				}
			}
			if (root.element("Else") != null) {
				final Iterator elseActionIterator = root.element("Else").elementIterator("Action");
				while (elseActionIterator.hasNext()) {
					final Element action = (Element) elseActionIterator.next();
					mElseActions.add(action.elementText("Path"));
				}
			}
		}
	}

	/** {@inheritDoc} */
	public Set<DependentURI> getDependantURIs(final EndUserSite site) {
		// Condition names map to condition URIs and both If and Else action names map to action
		// URIs, each via the matching RulesFileType relative vpath.
		final Set<DependentURI> depUriSet = new HashSet<DependentURI>();

		for (final Iterator conditionIterator = getIfConditions().iterator(); conditionIterator.hasNext();) {
			final String conditionName = (String) conditionIterator.next();
			depUriSet.add(DependentURI.createConditionURI(RulesFileType.CONDITION.getRelativeVpath(conditionName)));
		}

		for (final Iterator actionIterator = getIfActions().iterator(); actionIterator.hasNext();) {
			final String actionName = (String) actionIterator.next();
			depUriSet.add(DependentURI.createActionURI(RulesFileType.ACTION.getRelativeVpath(actionName)));
		}

		for (final Iterator elseActionIterator = getElseActions().iterator(); elseActionIterator.hasNext();) {
			final String elseActionName = (String) elseActionIterator.next();
			depUriSet.add(DependentURI.createActionURI(RulesFileType.ACTION.getRelativeVpath(elseActionName)));
		}

		// Only checked when assertions are enabled; it passes as soon as at least one condition or
		// action produced an entry.
		assert (depUriSet.size() > 0):"Rule must contain at least 1 action and 1 condition "+mName;

		// Segment rules additionally depend on the global segment priority file, resolved as a
		// segment-relative path.
		if (getType().equals(Rule.RULE_TYPE_SEGMENT)) {
			depUriSet.add(DependentURI.createFileURI(RulesFileType.SEGMENT.getRelativeVpath(GlobalSegmentPriority.SEGMENT_GLOBAL_PRIORITY_FILE)));
		}

		return depUriSet;
	}

	/** {@inheritDoc} */
	public boolean updateReferences(final EndUserSite site, final Map<String, String> paths) {
		// References are never rewritten here; the result is always false.
		return false;
	}
}
