package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.ClassUtils;

import org.dom4j.Element;

public abstract class AbstractNamedModel
	extends AbstractModel implements NamedModel, Comparable, Optionable {
	private static final long serialVersionUID = 1L;
	
	/** Model name. */
	protected String mName;
	
	/** Construct a new named model. */
	public AbstractNamedModel() { super(); }
	
	/**
	 * Construct a new named model with given name.
	 * 
	 * @param name
	 *            Name to set.
	 */
	public AbstractNamedModel(String name) { mName = name; }
	
	/**
	 * @return Option view of this named model.
	 */
	@Override public Option asOption() { return(new Option(mName, mId)); }

	/**
	 * @return Model name.
	 */
	@Override public String getName() { return(mName); }
	
	/**
	 * Set model name.
	 * 
	 * @param pName
	 *            Name to set.
	 */
	public void setName(String pName) { mName = pName; }
	
	/**
	 * For debugging.
	 */
	@Override public String toString() {
		// Prints a null id as "null" and a null name as empty, e.g. "Page{12:Home}" or
		// "Page{null:}".
		return(new StringBuffer()
	      .append(ClassUtils.getBaseName(getClass()))
	      .append("{")
	      .append((mId == null ? "null" : mId))
	      .append(":")
	      .append((mName == null ? "" : mName))
	      .append("}").toString());
	}
	
	/**
	 * To make the class sortable by name/id.
	 * mName overrides mId in sort order. Two named models with
	 * null or empty names are compared by their mId.
	 * A null or empty name is considered less than any
	 * non-null and non-empty name. A null mId is considered
	 * less than any non-null mId.
	 * Java's [sane] compareTo rules apply otherwise.
	 * 
	 * @param o Object to compare to.
	 * @return compare result.
	 * @throws ClassCastException if o is not a NamedModel.
	 */
	@Override
	public int compareTo( Object o )
		throws ClassCastException
	{
		int ret = 0;
		// Throws ClassCastException for anything that is not a NamedModel, as declared.
		NamedModel that = (NamedModel)o;
		String thatname = that.getName();
		String thisname = getName();
		// A name of only whitespace counts as empty; trim is used only for this test, and
		// non-empty names are compared untrimmed.
		if ((thisname == null || "".equals(thisname.trim()))
			&& (thatname == null || "".equals(thatname.trim())))
		{
			// both null or empty, compare mId
			String thisId = getId();
			String thatId = that.getId();
			if (thisId != null)
			{
				// thiskey != null and thatkey = null means thiskey is greater
				ret = (thatId == null) ? 1 : thisId.compareTo(thatId);
			}
			else if (thatId != null)
			{
				// thiskey = null and thatkey != null
				ret = -1;
			}
		}
		else if (thisname == null || "".equals(thisname.trim())) {
			// thisname null or empty, means thatname is
			// non-null and non-empty since the case
			// of both being null or empty was ruled
			// out above. in this case, consider thisname
			// less than thatname.
			ret = -1;
		}
		else if (thatname == null  || "".equals(thatname.trim())) {
			// thatname is null or empty, thisname is not
			// null or empty (rules out previous two cases.)
			// in this case, consider thisname greater
			// than thatname
			ret = 1;
		}
		else {
			// Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			ret = thisname.compareTo(thatname);
		}
		return(ret);
	}
	
	@Override
	public int hashCode() { 
		// Uses the parent hash only, so models with the same id hash alike whatever their names.
		return(super.hashCode());
	}
	
	@Override
	public Element toElement() {
		// The base method goes through toElement(String), which adds the Name.
		return(super.toElement());
	}
	
	@Override
	public Element toElement(final String elementName) {
		Element element = super.toElement(elementName);
		element.addElement("Name").addText(mName);
		return(element);
	}
	
	@Override
	public void parse(Element base) {
		super.parse(base);
		// valueOf yields an empty string when Name is missing, so mName is not null after parse.
		setName(base.valueOf("Name"));
	}
}
