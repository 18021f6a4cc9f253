/*
 * Holds the output settings of a configuration element: method, content type, the
 * omit-xml-declaration flag and an optional doctype. The DOM constructor reads these through
 * DOMWrapper. The copy constructor builds its own DocType instead of sharing the source's.
 */
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.w3c.dom.Element;

public class Output implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String mMethod;
    private String mContentType;
    private DocType mDocType;
    /**
     * Both constructors assign this field, so the initial true is always overwritten.
     */
    private boolean mOmitXmlDeclaration = true;
    
    public Output(DOMWrapper dom, Element e) {
        mMethod = dom.getNodeValue( e, "method");
        mContentType = dom.getNodeValue( e, "content-type");
        mOmitXmlDeclaration = dom.getNodeBooleanValue( e, "omit-xml-declaration");
        
        Element docType = (Element) dom.selectSingleNode( e, "doctype");
        // A doctype element with no child nodes is treated as absent, so getDocType returns null
        // in that case as well.
        if( docType != null && docType.hasChildNodes() ) {
            mDocType = new DocType( dom, docType);
        }
    }
    
    public Output( Output o) {
        mMethod = o.mMethod;
        mContentType = o.mContentType;
        if( o.mDocType != null) {
            // A null doctype stays null in the copy.
            mDocType = new DocType(o.mDocType);
        }
        mOmitXmlDeclaration = o.mOmitXmlDeclaration;
    }
    
    
    public String getContentType() {
        return mContentType;
    }
    
    public DocType getDocType() {
        return mDocType;
    }
    
    public String getMethod() {
        return mMethod;
    }
    
    public boolean getOmitXmlDeclaration() {
        return mOmitXmlDeclaration;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
      return new ToStringBuilder(this).append("mMethod", mMethod).append("mContentType", mContentType).append("mDocType", mDocType).append("mOmitXmlDeclaration", mOmitXmlDeclaration).toString();
    }
    
}
