package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;

import java.io.Serializable;

import org.w3c.dom.Element;

/** 
 * Model of The PageType < output > < doctype /> element.
 */
public class DocType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The name of the root document node. */
    private String mDocumentRoot;

    /** the system id. */
    private String mSystem;

    /** the public id. */
    private String mPublic;

    /**
     * Construct the DocType for the page type output.
     * 
     * @param dom The source DOM
     * @param e Element config for a specific page type output
     */
    public DocType(DOMWrapper dom, Element e) {
        mDocumentRoot = dom.getNodeValue(e, "document-root");
        mSystem = dom.getNodeValue(e, "doctype-system");
        mPublic = dom.getNodeValue(e, "doctype-public");

    }

    /**
     * Clone constructor.
     * 
     * @param dt the bean to clone
     */
    public DocType(DocType dt) {

        // Only immutable strings are shared, so the copy is independent of the source.
        mDocumentRoot = dt.mDocumentRoot;
        mSystem = dt.mSystem;
        mPublic = dt.mPublic;
    }

    /**
     * Gets the document root.
     * 
     * @return the document root
     */
    public String getDocumentRoot() {
        return mDocumentRoot;
    }

    /**
     * Gets the system id.
     * 
     * @return the system id.
     */
    public String getSystem() {
        return mSystem;
    }

    /**
     * Gets the public id.
     * 
     * @return the public id.
     */
    public String getPublic() {
        return mPublic;
    }

    /**
     * Utility to print to String.
     * 
     * @return the DOCTYPE declaration.
     */
    public String toString() {

        StringBuffer buff = new StringBuffer();
        // Always the PUBLIC form; root "html", public "p" and system "s" give <!DOCTYPE html
        // PUBLIC "p" "s">, and an unset field prints as null.
        buff.append("<!DOCTYPE ").append(mDocumentRoot).append(" PUBLIC ");
        buff.append("\"").append(mPublic).append("\" ");
        buff.append("\"").append(mSystem).append("\">");
        return buff.toString();
    }
}
