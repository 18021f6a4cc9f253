package com.melvaza.livesite.model.content;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractModel;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Represents a user comment on a {@link BlogEntry} but
 * is not {@link Content}.
 *
 */
public class BlogComment extends AbstractModel {

    private static final long serialVersionUID = 1L;

	/**
	 * An instance log
	 */
	protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * The name of the element that holds the current
     * email address for the author of the comment.
     */
    public static final String ELEMENT_EMAIL="Email";

    /**
     * The name of the element used to store the
     * URL of the comment.
     */
    public static final String ELEMENT_URL="Url";

    /**
     * The element that is used to carry the name
     * of the author of the comment.
     */
    public static final String ELEMENT_AUTHOR="Author";

    /**
     * The element that is used to store the text
     * content of the comment.
     */
    public static final String ELEMENT_COMMENT="Comment";

    /**
     * The {@link java.util.Date Date} of creation
     * for the associated comment.
     */
    public static final String ELEMENT_CREATION_DATE="CreationDate";

    /**
     * An attribute that should be applied to the
     * comment element to store the identifier for
     * its associated entry.
     */
    public static final String ATTR_ENTRY_ID="EntryId";

    /**
     * The URL associated with the comment.
     */
    private String mUrl;

    /**
     * The <code>author</code> is the self-attributed name
     * of the comment author.
     */
    private String mAuthor;

    /**
     * The optionally provided email address to use when
     * attributing the comment to a particular user.
     */
    private String mEmail;

    /**
     * The comment to be added to the entry.
     */
    private String mComment;

    /**
     * The date of creation of the comment
     */
    private Date mCreationDate;

    /**
     * The entry to which this comment applies.
     */
    private BlogEntry mEntry;

    /**
     * Constructs an empty comment with the current
     * date as its creation date.
     */
    public BlogComment() {
        super();
        this.mCreationDate = new Date();
    }

    /**
     * Returns the current URL.
     * @return The {@link String} URL of the comment.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Sets the current URL.
     * @param url The new URL for the comment.
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * Returns the current author.
     * @return A {@link String} representing the
     * name of the comment author.
     */
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Sets the current author.
     * @param author The new {@link String} for
     * the name of the comment author.
     */
    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    /**
     * Returns the current author's email as a {@link String}
     * representation of an Internet address.
     * @return A {@link String} representing the email
     * address of the comment author.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Sets the new author's email address as a
     * proper Internet email address.
     * @param email The new {@link String} for the
     * email address of the comment author.
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * Returns the current comment text.
     * @return A {@link String} representing the
     * current text of the comment.
     */
    public String getComment() {
        return mComment;
    }

    /**
     * Sets the current comment text.
     * @param comment The desired {@link String}
     * content of the comment.
     */
    public void setComment(String comment) {
        this.mComment = comment;
    }

    /**
     * Returns the {@link Date} of creation of the comment.
     * @return A {@link Date} object representing the
     * creation date for the comment.
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Sets the {@link Date date} of creation for the current comment.
     * @param date The new creation date to associate
     * with the comment.
     */
    public void setCreationDate(Date date) {
        this.mCreationDate = date;
    }

    /**
     * Returns a currently associated {@link BlogEntry entry}
     * or <code>null</code> if no entry is currently associated
     * with this comment.
     * @return A {@link BlogEntry entry} object or
     * <code>null</code>.
     */
    public BlogEntry getEntry() {
        return mEntry;
    }

    /**
     * Replaces any existing associated {@link BlogEntry entry}
     * with the newly provided object.
     * @param entry The new {@link BlogEntry entry} that is
     * to be associated with this comment.
     */
    public void setEntry(BlogEntry entry) {
        this.mEntry = entry;
    }

    /**
     * Transforms the contents of this object into an XML
     * {@link Element} hierarchy.
     * @return An {@link Element} containing a fully formed
     * hierarchy of this comment object.
     */
    public Element toElement() {
        return super.toElement();
    }

    /**
     * Transforms the contents of this object into an XML
     * {@link Element} hierarchy with the entry ID as an
     * attribute when an entry is associated.
     * @return An {@link Element} containing a fully formed
     * hierarchy of this comment object.
     */
    public Element toElement(String elementName) {
        Element e = super.toElement(elementName);

        if (null != mEntry) {
            e.addAttribute(ATTR_ENTRY_ID, mEntry.getId());
        }

        // Null protected properties
        e.addElement(ELEMENT_URL).setText(StringUtils.defaultString(mUrl));
        e.addElement(ELEMENT_EMAIL).setText(StringUtils.defaultString(mEmail));
        e.addElement(ELEMENT_AUTHOR).setText(StringUtils.defaultString(mAuthor));
        e.addElement(ELEMENT_COMMENT).setText(StringUtils.defaultString(mComment));
        e.add(XmlEmittableUtils.toElement(ELEMENT_CREATION_DATE, mCreationDate));

        return e;
    }

    public static class CreationDateAscendingComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            int ret = -1;
            if ((o1 instanceof BlogComment) && (o2 instanceof BlogComment)) {
                BlogComment c1, c2;
                c1 = (BlogComment)o1;
                c2 = (BlogComment)o2;
                ret = c1.getCreationDate().compareTo(c2.getCreationDate());
            } else {
                throw new RuntimeException(
                        "One or more invalid object types found: object1: " + o1.getClass().getName() +
                                ", object2: " + o2.getClass().getName() + ". This comparator only supports BlogComments.");
            }
            return ret;
        }
    }

}
