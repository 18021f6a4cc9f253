package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.ClassUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p/>
 * Base model object identified by an id.
 *
 */
public abstract class AbstractModel
    implements Model, Serializable {
  /**
   * SUID for Serializable
   */
  private static final long serialVersionUID = 1L;

  /**
   * The id is null until it is set or parsed. While it is null, equals and hashCode fall back to
   * object identity.
   */
  protected String mId;

  /**
   * @return Returns the id.
   */
  public String getId() {
    return mId;
  }

  /**
   * @param pId The id to set.
   */
  public void setId(final String pId) {
    mId = pId;
  }

  public Element toElement() {
    return toElement(ClassUtils.getBaseName(getClass()));
  }

  public Element toElement(String elementName) {
    Element el = DocumentHelper.createElement(elementName);
    // A null id is written as an empty attribute, so parse reads it back as an empty string, not
    // null.
    el.addAttribute("Id", StringUtils.defaultString(mId));
    el.addAttribute("Class", getClass().getName());
    return el;
  }

  public boolean equals(final Object o) {
    // without an id, only the same instance is equal
    return (o instanceof AbstractModel &&
        (mId != null ? StringUtils.equals(mId, ((AbstractModel) o).mId) : this == o));
  }

  /**
   * This matches equals: equal ids give equal hashes, and without an id the identity hash is used.
   */
  public int hashCode() {
    return (mId == null ? super.hashCode() : mId.hashCode());
  }

  public String toString() {
    return new ToStringBuilder(this).
        append("id", mId).
        toString();
  }

  public void parse(final Element el) {
    // Only the Id attribute is read here. Subclasses extend this to read their own fields.
    setId(el.attributeValue("Id"));
  }

}
