/*
 * Holds first name, last name, phone and email for a Content item and adds them as child elements
 * to the XML built by its parent class; Author extends it, so author entries in Content serialize
 * the same way.
 */
package com.melvaza.livesite.model.content;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * A base class for {@link Content} properties that includes
 * first name, last name, phone and email fields.
 * 
 *
 */
public class Contact extends ContentPropertyModel {

    private static final long serialVersionUID = 1L;
	
	private String mFirstName = null;
	private String mLastName = null;
	private String mPhone = null;
	private String mEmail = null;
	
	public void setFirstName(String pFirstName) {
		this.mFirstName = pFirstName;
	}
	
	public String getFirstName() {
		return mFirstName;
	}

	public void setLastName(String pLastName) {
		this.mLastName = pLastName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setPhone(String pPhone) {
		this.mPhone = pPhone;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setEmail(String pEmail) {
		this.mEmail = pEmail;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public Element toElement() {
		return super.toElement();
	}

	/**
	 * Each field becomes a child element in the order FirstName, LastName, Email, Phone, and a
	 * null field gives an empty element rather than being omitted.
	 */
	public Element toElement(String elementName) {
		Element contact = super.toElement(elementName);

		contact.addElement("FirstName").setText(StringUtils.defaultString(mFirstName));
		contact.addElement("LastName").setText(StringUtils.defaultString(mLastName));
		contact.addElement("Email").setText(StringUtils.defaultString(mEmail));
		contact.addElement("Phone").setText(StringUtils.defaultString(mPhone));

		return contact;
	}
}
