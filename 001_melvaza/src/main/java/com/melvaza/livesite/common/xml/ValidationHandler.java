/*
 * Collects problems reported by a SAX parser, an XSLT transformer or a FreeMarker parse into one
 * list, mostly as ValidationError objects of the matching severity. Warnings and errors are only
 * recorded so processing can go on, while the fatal handlers record and then throw to stop the
 * run. Callers read the results afterwards through getErrors or toString.
 */
package com.melvaza.livesite.common.xml;

import freemarker.core.ParseException;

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
     * Raw list holding ValidationError objects plus any Exception passed to error(Exception), so
     * readers must not assume a single element type.
     */
    private List mErrors = new ArrayList();
    
    public ValidationHandler()
    {
    }
    
    //ErrorHandler interface ----------------------------------------------------------------------
    
    /**
     * Receive notification of a warning.
     */
    public void warning(SAXParseException e)
    {
        mErrors.add(ValidationError.createWarning(e));
    }
    
    /**
     * Receive notification of a warning.
     */
    public void warning(TransformerException e)
    {
        mErrors.add(ValidationError.createWarning(e));
    }
    
    /**
     * Receive notification of an error. 
     */
    public void error(SAXParseException e)
    {
        mErrors.add(ValidationError.createError(e));
    }
    
    /**
     * Receive notification of an error. 
     */    
    public void error(ParseException e)
    {
        mErrors.add(ValidationError.createError(e));
    }
    
    /**
     * Receive notification of an error. 
     */
    public void error(TransformerException e)
    {
        mErrors.add(ValidationError.createError(e));
    }
    
    /**
     * Stores the exception object itself, not a ValidationError. The more specific overloads are
     * chosen at compile time when the argument's static type is a SAX, FreeMarker or transformer
     * exception.
     */
    public void error(Exception e)
    {
        mErrors.add(e);
    }    
    
    /**
     * Receive notification of a fatal error.  
     */
    public void fatalError(SAXParseException e) throws SAXException
    {
        mErrors.add(ValidationError.createFatal(e));
        // DOMException is unchecked, so it leaves the parser even though the declared SAXException
        // is not used. INVALID_STATE_ERR is the code the transformer fatalError below checks for.
        throw new DOMException(DOMException.INVALID_STATE_ERR,e.getMessage());
    }
    
    /**
     * Receive notification of a fatal error.  
     */
    public void fatalError(ParseException e) throws ParseException
    {
        mErrors.add(ValidationError.createFatal(e));
        // Rethrows the original so the caller receives FreeMarker's own exception after it has
        // been recorded.
        throw e;
    }
    
    /**
     * Receive notification of a fatal error.  
     */
    public void fatalError(TransformerException e) throws TransformerException
    {
        // A cause that is a DOMException with INVALID_STATE_ERR matches what these handlers throw.
        // A fatal report wrapping it returns without being recorded or thrown again, so one
        // failure is not stored twice.
        Throwable t = e.getCause();
        if (t != null && t instanceof DOMException)
        {
            DOMException de = (DOMException)t;
            if (de.code == DOMException.INVALID_STATE_ERR)
            {
                return;
            }
        }
        mErrors.add(ValidationError.createFatal(e));
        throw new DOMException(DOMException.INVALID_STATE_ERR,e.getMessage());
    }
        
    //interface ----------------------------------------------------------------------------------- 
    public List getErrors()
    {
        // Returns the live list, so later reports appear in it and any change made by the caller
        // affects this handler.
        return mErrors;
    }

    //Object -------------------------------------------------------------------------------------- 
    /**
     * String representation of this class
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(getClass().getName()).append("\n");
        
        // An empty list prints "Valid Document"; otherwise the output gives the count and then
        // each entry's own toString on its own line.
        if (mErrors.size() == 0)
        {
            buff.append("Valid Document");
        }
        else
        {
            buff.append("Error Count:").append(mErrors.size()).append("\n");
            for (int cnt=0;cnt<mErrors.size();cnt++)
            {
                buff.append(mErrors.get(cnt)).append("\n");
            }
        }        
        return buff.toString();
    }
}
