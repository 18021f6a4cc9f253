package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.w3c.dom.Element;

/**
 * Model of The < output > element in the PageType.
 */
public class Output implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The method used on compile. */
    private String mMethod;

    /** The content type of the output stream. */
    private String mContentType;

    /** the document type model */
    private DocType mDocType;

    /** whether to omit xml declaration */
    private boolean mOmitXmlDeclaration = true;

    /**
     * Construct the page type output.
     * 
     * @param dom The source DOM
     * @param e document element
     */
    public Output(DOMWrapper dom, Element e) {
        mMethod = dom.getNodeValue(e, "method");
        mContentType = dom.getNodeValue(e, "content-type");
        // The field default is always overwritten here by the configured value.
        mOmitXmlDeclaration = dom.getNodeBooleanValue(e, "omit-xml-declaration");

        // When the doctype element is missing or has no child nodes mDocType stays null, so
        // getDocType may return null.
        Element docType = (Element) dom.selectSingleNode(e, "doctype");

        if (docType != null && docType.hasChildNodes()) {
            mDocType = new DocType(dom, docType);
        }
    }

    /**
     * Clone constructor.
     * 
     * @param o output bean to clone
     */
    public Output(Output o) {
        mMethod = o.mMethod;
        mContentType = o.mContentType;

        // The doctype is copied too, so the clone gets its own DocType.
        if (o.mDocType != null) {
            mDocType = new DocType(o.mDocType);
        }
        mOmitXmlDeclaration = o.mOmitXmlDeclaration;
    }

    /**
     * Gets the content type.
     * 
     * @return the content type
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Gets the document type.
     * 
     * @return DocType handling.
     */
    public DocType getDocType() {
        return mDocType;
    }

    /**
     * gets the transformation method.
     * 
     * @return transformation method
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Gets whether to omit xml declaration.
     *
     * @return whether to omit xml declaration
     */
    public boolean getOmitXmlDeclaration() {
    	return mOmitXmlDeclaration;
    }
    
    /**
     * Utility to print to String.
     * 
     * @return string displaying the output config.
     */
    public String toString() {
        return new ToStringBuilder(this).append("mMethod", mMethod).append("mContentType",
            mContentType).append("mDocType", mDocType).append("mOmitXmlDeclaration",
            		mOmitXmlDeclaration).toString();
    }
}
