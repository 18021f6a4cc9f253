/*
 * Models one comment on a blog entry: its url, author, email, text, creation time and a link to
 * its BlogEntry. toElement extends the parent's element with these values, and the nested
 * comparator sorts comments oldest first by creation date.
 */
package com.melvaza.livesite.model.content;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractModel;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class BlogComment extends AbstractModel {
	private static final long serialVersionUID = 1L;
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * The elementName that holds the email value.
	 */
	public static final String ELEMENT_EMAIL = "Email";
	
	public static final String ELEMENT_URL = "Url";
	
	public static final String ELEMENT_AUTHOR = "Author";
	
	public static final String ELEMENT_COMMENT = "Comment";
	
	public static final String ELEMENT_CREATION_DATE = "CreationDate";
	
	public static final String ATTR_ENTRY_ID = "EntryId";
	
	private String mUrl;
	
	private String mAuthor;
	
	private String mEmail;
	
	private String mComment;
	
	private Date mCreationDate;
	
	/**
	 * Parent entry; when set, toElement records its id as the EntryId attribute.
	 */
	private BlogEntry mEntry;
	
	/**
	 * Stamps the creation time with the current moment, so a fresh comment carries the time it was
	 * built until setCreationDate replaces it.
	 */
	public BlogComment() {
		mCreationDate = new Date();
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public void setAuthor(String author) {
		mAuthor = author;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getComment() {
		return mComment;
	}
	
	public void setComment(String comment) {
		mComment = comment;
	}
	
	public Date getCreationDate() {
		return mCreationDate;
	}
	
	public void setCreationDate(Date date) {
		mCreationDate = date;
	}
	
	public BlogEntry getEntry() {
		return mEntry;
	}
	
	public void setEntry(BlogEntry entry) {
		mEntry = entry;
	}
	
	public Element toElement() {
		return super.toElement();
	}
	
	/**
	 * Null text fields are written as empty elements through defaultString, so the output always
	 * has all four children. The EntryId attribute is added only when an entry is linked, and the
	 * creation date element comes from XmlEmittableUtils.
	 */
	public Element toElement(String elementName) {
		Element element = super.toElement(elementName);
		if (mEntry != null)
			element.addAttribute(ATTR_ENTRY_ID, mEntry.getId());
		element.addElement(ELEMENT_URL).setText(StringUtils.defaultString(mUrl));
		element.addElement(ELEMENT_EMAIL).setText(StringUtils.defaultString(mEmail));
		element.addElement(ELEMENT_AUTHOR).setText(StringUtils.defaultString(mAuthor));
		element.addElement(ELEMENT_COMMENT).setText(StringUtils.defaultString(mComment));
		element.add(XmlEmittableUtils.toElement(ELEMENT_CREATION_DATE, mCreationDate));
		return element;
	}
	
	/**
	 * Comparator that will order the BlogComment's by their CreationDate field.
	 * If either object passed to this is not a BlogComment, a RuntimeException
	 * will be thrown.
	 *
	 */
	public static class CreationDateAscendingComparator implements Comparator {
		/**
		 * Returns a negative value when o1 was created earlier, so sorting yields ascending order;
		 * both comments need a non-null creation date. Anything other than two BlogComments throws
		 * a RuntimeException naming both classes.
		 */
		public int compare(Object o1, Object o2) {
			int ret = -1;
			if (o1 instanceof BlogComment && o2 instanceof BlogComment) {
				BlogComment comment1 = (BlogComment) o1;
				BlogComment comment2 = (BlogComment) o2;
				ret = comment1.getCreationDate().compareTo(comment2.getCreationDate());
			} else {
				throw new RuntimeException("One or more invalid object types found:"
						+ " object1: " + o1.getClass().getName() + ", object2: " + o2.getClass().getName()
						+ ". This comparator only supports BlogComments.");
			}
			return ret;
		}
	}
}
