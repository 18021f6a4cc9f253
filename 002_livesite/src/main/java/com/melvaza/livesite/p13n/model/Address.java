/*
 * Holds one postal address with a primary flag and a type, and writes it as a dom4j element.
 * toElement(String) starts from the element the parent class builds and appends the primary
 * attribute, the type's own element and six text children. Null strings are written as empty text
 * through defaultString, so every child element is present even when the address is only partly
 * filled. The company field is stored and exposed but is not written to XML.
 */
package com.melvaza.livesite.p13n.model;

import com.melvaza.livesite.model.AbstractModel;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Address extends AbstractModel
{
    // ------------------------------ FIELDS ------------------------------

    private static final long serialVersionUID = 1L;

    /**
     * Emitted as the Primary attribute, as the text true or false.
     */
    private boolean mPrimary;
    private String mCompany;
    private String mAddressLine1;
    private String mAddressLine2;
    private String mCity;
    private String mState;
    private String mCountry;
    private String mPostalCode;
    /**
     * Must be non-null before toElement is called, since its element is added without a check.
     */
    private AddressType mType;

    // --------------------- GETTER / SETTER METHODS ---------------------

    public boolean isPrimary()
    {
        return mPrimary;
    }

    public void setPrimary(boolean primary)
    {
        mPrimary = primary;
    }

    public String getCompany()
    {
        return mCompany;
    }

    public void setCompany(String company)
    {
        mCompany = company;
    }

    public String getAddressLine1()
    {
        return mAddressLine1;
    }

    public void setAddressLine1(String addressLine1)
    {
        mAddressLine1 = addressLine1;
    }

    public String getAddressLine2()
    {
        return mAddressLine2;
    }

    public void setAddressLine2(String addressLine2)
    {
        mAddressLine2 = addressLine2;
    }

    public String getCity()
    {
        return mCity;
    }

    public void setCity(String pCity)
    {
        mCity = pCity;
    }

    public String getState()
    {
        return mState;
    }

    public void setState(String pState)
    {
        mState = pState;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public String getPostalCode()
    {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode)
    {
        mPostalCode = postalCode;
    }

    public AddressType getType()
    {
        return mType;
    }

    public void setType(AddressType type)
    {
        mType = type;
    }

    // ------------------------ INTERFACE METHODS ------------------------


    // --------------------- Interface XmlEmittable ---------------------

    @Override
    public Element toElement()
    {
        // Defers to the parent's no-argument form, so the parent decides the element name used
        // here.
        return super.toElement();
    }

    @Override
    public Element toElement(String elementName)
    {
        Element address = super.toElement(elementName);
        // Boolean.toString gives a lowercase value, for example Primary="true".
        address.addAttribute("Primary", Boolean.toString(isPrimary()));
        // The type contributes its own element, built by its toElement.
        address.add(getType().toElement());
        // A null line becomes an empty AddressLine1 element rather than a missing one, which keeps
        // the element layout fixed for readers.
        address.addElement("AddressLine1").addText(StringUtils.defaultString(getAddressLine1()));
        address.addElement("AddressLine2").addText(StringUtils.defaultString(getAddressLine2()));
        address.addElement("City").addText(StringUtils.defaultString(getCity()));
        address.addElement("State").addText(StringUtils.defaultString(getState()));
        address.addElement("Country").addText(StringUtils.defaultString(getCountry()));
        address.addElement("PostalCode").addText(StringUtils.defaultString(getPostalCode()));

        return address;
    }

}
