/*
 * Base model with a string id that is written to and read from a dom4j element as Id and Class
 * attributes; the id also drives equality and hashing.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.ClassUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractModel implements Model, Serializable {
	private static final long serialVersionUID = 1L;
	
	protected String mId;

	@Override
	public String getId() {
		return (mId);
	}

	public void setId(String pId) {
		mId = pId;
	}	

	@Override
	public Element toElement() {
		return(toElement(ClassUtils.getBaseName(getClass())));
	}
	
	@Override
	public Element toElement(final String elementName) {
		Element element = DocumentHelper.createElement(elementName);
		// A null id is written as an empty Id, which parse reads back as an empty string, not
		// null.
		element.addAttribute("Id", StringUtils.defaultString(mId));
		element.addAttribute("Class", getClass().getName());
		return(element);
	}	

	/**
	 * With an id, any AbstractModel subclass that has the same id is equal; without one, only the
	 * same instance is.
	 */
	public boolean equals(Object o){
		return(o instanceof AbstractModel && (
			mId != null ? StringUtils.equals(mId, ((AbstractModel)o).mId) :
				this == o));
    }
	
	public int hashCode(){
        return((mId == null) ? super.hashCode() : mId.hashCode());
    }

	public String toString() {
	  return new ToStringBuilder(this).append("id", mId).toString();
	}

	@Override
	public void parse(Element base) {
		setId(base.attributeValue("Id"));
	}	
}
