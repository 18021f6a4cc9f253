/*
 * Extends Content with a blog name and a set of BlogComment objects, nesting each comment's own
 * element under a Comments child when written as XML.
 */
package com.melvaza.livesite.model.content;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class BlogEntry extends Content {

	private static final long serialVersionUID = 1L;
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * The attribute that stores the BlogEntry's blog's name
	 */
	public static final String ATTR_BLOG_NAME = "BlogName";
	
	/**
	 * The Element that stores all BlogComments for this BlogEntry. 
	 */
	public static final String ELEMENT_COMMENTS = "Comments";
	
	private String mBlogName;
	
	/**
	 * Must be set before toElement, which iterates it without a null check; every element is
	 * expected to be a BlogComment.
	 */
	private Set mComments;
	
	public BlogEntry() {
	}
	
	public String getBlogName() {
		return mBlogName;
	}
	
	public void setBlogName(String name) {
		mBlogName = name;
	}
	
	public Set getComments() {
		return mComments;
	}
	
	public void setComments(Set comments) {
		mComments = comments;
	}
	
	public Element toElement() {
		return super.toElement();
	}
	
	/**
	 * Builds on the Content element, adds the BlogName attribute, then writes one child per
	 * comment in the set's iteration order.
	 */
	public Element toElement(String elementName) {
		Element base = super.toElement(elementName);
		
		base.addAttribute(ATTR_BLOG_NAME, mBlogName);
		
		Element commentsElement = base.addElement(ELEMENT_COMMENTS);
		for (Iterator commentIter = mComments.iterator(); commentIter.hasNext(); ) {
			commentsElement.add(((BlogComment) commentIter.next()).toElement());
		}
		
		return base;
	}
}
