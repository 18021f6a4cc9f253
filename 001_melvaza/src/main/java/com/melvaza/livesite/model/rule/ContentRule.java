package com.melvaza.livesite.model.rule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Element;

/**
 * Data object for LiveSite Rules.
 */

public class ContentRule extends Rule {

	/**
	 * Data object for a content rule. It adds a branch to the base rule and writes it into the
	 * rule XML as a trailing Branch element.
	 */
	private static final long		serialVersionUID	= 1L;

    private String                  mBranch            = null;

    /**
     * Ctor.
     */
    public ContentRule() {
    }

    /**
     * Ctor.
     * 
     * @param id The id.
     * @param name The name.
     * @param description The description.
     * @param siteIds the site IDs to which the rule is assigned
     * @param branch The branch.
     */
    public ContentRule(String id, String name, String description, List siteIds, String branch) {
        setId(id);
    	setName(name);
    	setDescription(description);
    	this.mBranch = branch;
    }

    /**
     * Ctor.
     * 
     * @param id The id.
     * @param name The name.
     * @param description The description.
     * @param branch The branch.
     */
    public ContentRule(String id, String name, String description, String branch) {
    	setId(id);
    	setName(name);
    	setDescription(description);
    	this.mBranch = branch;
    }
    
    public ContentRule(String id) {
    	setId(id);
    }
    
    public String getBranch() {
		return mBranch;
	}

	/**
     * Set the branch of this rule.
     * 
     * @param branch the branch.
     */
    public void setBranch(String  branch) {
        this.mBranch = branch;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new ToStringBuilder(this).
            appendSuper(super.toString()).
            append("mBranch", mBranch).
            toString();
    }

    /** {@inheritDoc} */
    @Override
	public Element toElement() {
        // The base method calls toElement(ELEMENT) through dynamic dispatch, so the override below
        // still runs and the Branch element is included.
        return super.toElement();
    }
    
    /** {@inheritDoc} */
    @Override
	public Element toElement(String elementName) {
        Element ruleElement = super.toElement(elementName);
        // Branch is added after all of the base class's children, so it is always the last child
        // of the rule element.
        Element branchElement = ruleElement.addElement("Branch");
        // A null branch is written as empty text, so the Branch element is always present.
        branchElement.addText(StringUtils.defaultString(this.mBranch));
        return ruleElement;
    }
}
