/*
 * Collects SAX parser and XSLT transformer diagnostics into one list of ValidationError entries,
 * which callers read afterwards through getErrors or toString. Warnings and errors are only
 * recorded. Fatal errors are recorded and then thrown as an INVALID_STATE_ERR DOMException to stop
 * processing.
 */
package com.melvaza.livesite.common.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidationHandler implements ErrorHandler, ErrorListener 
{
    /**
     * Shared by both interfaces, so a parse and a transform through one handler fill a single
     * list; getErrors hands out this same list.
     */
    private List mErrors = new ArrayList();
    
    /* 
     * ErrorHandler Interface Reporting
     * Methods
     */
    public void warning(SAXParseException e) 
    {
        mErrors.add(ValidationError.createWarning(e));
    }
    public void warning(TransformerException e) 
    {
        mErrors.add(ValidationError.createWarning(e));
    }
    public void error(SAXParseException e) 
    {
        mErrors.add(ValidationError.createError(e));
    }
    public void error(TransformerException e) 
    {
        mErrors.add(ValidationError.createError(e));
    }
    public void fatalError(SAXParseException e) throws SAXException 
    {
        mErrors.add(ValidationError.createFatal(e));
        // DOMException is unchecked, so it escapes despite the declared SAXException.
        throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.INVALID_STATE_ERR, 
                e.getMessage());
    }
    public void fatalError(TransformerException e) throws TransformerException 
    {
        Throwable t = e.getCause();
        if(t != null && t instanceof org.w3c.dom.DOMException) {
            org.w3c.dom.DOMException de = (org.w3c.dom.DOMException) t;
            if(de.code == org.w3c.dom.DOMException.INVALID_STATE_ERR) {
                // A cause that is already an INVALID_STATE_ERR DOMException is neither recorded
                // nor rethrown.
                return;
            }
        }
        mErrors.add(ValidationError.createFatal(e));
        throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.INVALID_STATE_ERR, 
                e.getMessage());
    }
    
    /*
     * Error Access Methods
     */
    public List getErrors() { return mErrors; }
    
    /*
     * Extensions of Object
     */
    public String toString() { 
        StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getName()).append("\n");
        // With no entries, the report reads "Valid Document" with no count.
        if(mErrors.size() == 0) { buff.append("Valid Document"); }
        else {
            buff.append("Error Count:").append(mErrors.size()).append("\n");
            for(int cnt=0; cnt<mErrors.size(); cnt++) {
                buff.append(mErrors.get(cnt)).append("\n");
            }
        }
        return buff.toString();
    }
}
