package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.ClassUtils;

import org.dom4j.Element;

/**
 * <p/>
 * Base class representation of config model objects.
 *
 */
public abstract class AbstractNamedModel
    extends AbstractModel
    implements NamedModel, Comparable, Optionable {
  /**
   * SUID for Serializable
   */
  private static final long serialVersionUID = 1L;

  /**
   * Name of model object
   */
  protected String mName;

  /**
   * Default constructor
   */
  public AbstractNamedModel() {
    super();
  }

  /**
   * Constructor with name passed in
   *
   * @param pName name of object
   */
  public AbstractNamedModel(final String pName) {
    super();
    mName = pName;
  }

  /**
   * @return Option representation of this element
   */
  public Option asOption() {
    return new Option(mName, mId);
  }

  /**
   * Gets name of model object
   *
   * @return Returns the name.
   */
  public String getName() {
    return mName;
  }

  /**
   * Sets name of model object
   *
   * @param pName The name to set.
   */
  public void setName(final String pName) {
    mName = pName;
  }

  public String toString() {
    return new StringBuffer().
        append(ClassUtils.getBaseName(getClass())).
        append("{").
        append(mId == null ? "null" : mId).
        append(":").
        append(mName == null ? "" : mName).
        append("}").
        toString();
  }

  /**
   * {@inheritDoc}
   */
  public int compareTo(final Object o)
      throws ClassCastException {
    // Blank names (null or whitespace only) sort before non-blank ones, so "" vs "a" gives -1. Two
    // non-blank names compare as strings. Two blank names fall back to the ids, with a null id
    // first. An argument that is not a NamedModel throws ClassCastException.
    int ret = 0;
    final NamedModel that = (NamedModel) o;
    final String thatname = that.getName();
    final String thisname = this.getName();
    if ((thisname == null || ("".equals(thisname.trim())))
        && (thatname == null || ("".equals(thatname.trim())))) {
      // if both names are blank, compare by ID.
      final String thisId = this.getId();
      final String thatId = that.getId();
      if (thisId != null) {
        ret = thatId == null ? 1 : thisId.compareTo(thatId);
      } else {
        if (thatId == null) {
          ret = 0;
        } else {
          ret = -1;
        }
      }
    } else if (thisname == null || "".equals(thisname.trim())) {
      ret = -1;
    } else if (thatname == null || "".equals(thatname.trim())) {
      ret = 1;
    } else {
      ret = thisname.compareTo(thatname);
    }
    return ret;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.model.AbstractModel#hashCode()
   */
  public int hashCode() {
    // The id-based or identity hash is used as is, so it stays consistent with the inherited equals.
    return super.hashCode();
  }

  /**
   * @see com.melvaza.livesite.model.Model#toElement()
   */
  public Element toElement() {
    // The base method goes through toElement(String), which adds the Name.
    return super.toElement();
  }

  /**
   * @see com.melvaza.livesite.model.Model#toElement()
   */
  public Element toElement(String elementName) {
    final Element el = super.toElement(elementName);
    el.addElement("Name").addText(mName);
    return el;
  }

  /**
   * @see com.melvaza.livesite.model.Model#parse(org.dom4j.Element)
   */
  public void parse(final Element el) {
    super.parse(el);
    // valueOf gives empty text when there is no Name child, so the name is never null after parse.
    setName(el.valueOf("Name"));
  }
}
