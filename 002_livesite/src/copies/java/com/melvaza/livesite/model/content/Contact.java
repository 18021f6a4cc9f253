package com.melvaza.livesite.model.content;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Generic class for modelling a contact.
 */
public class Contact extends ContentPropertyModel {
    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	private static final long serialVersionUID = 1;

    //-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------

    /**
     * The contact first name
     */
    private String mFirstName = null;
    
    /**
     * The contact last name
     */
    private String mLastName = null;
 
    /**
     * The contact telephone number.
     */
    private String mPhone = null;

    /**
     * The contact email
     */
    private String mEmail = null;

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------

    /**
     * Set the contact's first name
     * @param pFirstName the contact's first name
     */
    public void setFirstName( String pFirstName ) 
    { 
        mFirstName = pFirstName; 
    }

    /**
     * Get the contact's first name
     * @return the contact's first name
     */
    public String getFirstName() 
    { 
        return mFirstName; 
    }

    /**
     * Set the contact's last name
     * @param pLastName the contact's last name
     */
    public void setLastName( String pLastName ) 
    { 
        mLastName = pLastName; 
    }

    /**
     * Get the contact's last name
     * @return the contact's last name
     */
    public String getLastName() 
    { 
        return mLastName; 
    }

    /**
     * Set the contact's telephone (work) number
     * @param pPhone the contact's telephone
     */
    public void setPhone( String pPhone ) 
    { 
        // Stored as given; no number format is checked.
        mPhone = pPhone; 
    }

    /**
     * Get the contact's telephone (work) number
     * @return the contact's telephone
     */
    public String getPhone() 
    { 
        return mPhone; 
    }

    /**
     * Set the contact's email address
     * @param pEmail the contact's email
     */
    public void setEmail( String pEmail ) 
    { 
        // Stored as given; the address is not validated.
        mEmail = pEmail; 
    }

    /**
     * Get the contact's email address
     * @return the contact's email address
     */
    public String getEmail() 
    { 
        return mEmail; 
    }

    public Element toElement() {
    	Element base = super.toElement();
    	return base;
    }
    
    public Element toElement(String elementName) {
    	// Child order is FirstName, LastName, Email, Phone. Null fields become empty elements, so
    	// readers always find each child.
    	Element contact = super.toElement(elementName);
    	contact.addElement("FirstName").setText(StringUtils.defaultString(mFirstName));
    	contact.addElement("LastName").setText(StringUtils.defaultString(mLastName));
    	contact.addElement("Email").setText(StringUtils.defaultString(mEmail));
    	contact.addElement("Phone").setText(StringUtils.defaultString(mPhone));
    	return contact;
    }
}
