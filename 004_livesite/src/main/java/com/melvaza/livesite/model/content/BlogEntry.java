package com.melvaza.livesite.model.content;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * A {@link Content} object that represents a simple
 * representation of a blog entry in LiveSite.
 *
 */
public class BlogEntry extends Content {

    private static final long serialVersionUID = 1L;

	/**
	 * An instance log
	 */
	protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * The attribute holding the descriptive name of the blog
     * to which this entry was written.
     */
    public static final String ATTR_BLOG_NAME="BlogName";

    /**
     * The element to use when making children of type
     * {@link BlogComment}.
     */
    public static final String ELEMENT_COMMENTS="Comments";

    /**
     * The name of the blog that this entry belongs to.
     */
    private String mBlogName;

    /**
     * A set of {@link BlogComment} objects associated
     * with this entry.
     */
    private Set mComments;

    /**
     * Simple default constructor.
     */
    public BlogEntry() {
        super();
    }

    /**
     * Returns the name displayed for this blog.
     * @return An instance of {@link String} representing
     * the {@link #setBlogName(String) display name} of
     * this blog entry.
     */
    public String getBlogName() {
        return mBlogName;
    }

    /**
     * Sets the name to be displayed to the user for this blog.
     * @param name A new {@link String} object representing
     * the blog name.
     */
    public void setBlogName(String name) {
        this.mBlogName = name;
    }

    /**
     * Returns a {@link Set} of {@link BlogComment} objects.
     * @return A {@link Set} object or <code>null</code>.
     */
    public Set getComments() {
        return mComments;
    }

    /**
     * Replaces all comments associated with this entry with
     * the set passed in.
     * @param comments The new {@link Set} of {@link BlogComment} 
     * instances.
     */
    public void setComments(Set comments) {
        this.mComments = comments;
    }

    /**
     * Generates basically the same {@link Element} as
     * {@link Content#toElement()}. See
     * {@link #toElement(String)} for details.
     * @return The {@link Element element} generated
     * to represent this {@link BlogEntry entry}.
     */
    public Element toElement() {
        return super.toElement();
    }

    /**
     * Extends the simple {@link Element} representation
     * of a content object to add the blog name as an
     * attribute in addition to dumping all relevant
     * blog comments.
     * @return The {@link Element element} generated
     * to represent this {@link BlogEntry entry}.
     */
    public Element toElement(String elementName) {
        Element base = super.toElement(elementName);
        base.addAttribute(ATTR_BLOG_NAME, mBlogName);

        Element commentsElement = base.addElement(ELEMENT_COMMENTS);

        if (null != mComments) {
            Iterator i = mComments.iterator();
            while (i.hasNext()) {
                commentsElement.add(((BlogComment)i.next()).toElement());
            }
        }

        return base;
    }
}
