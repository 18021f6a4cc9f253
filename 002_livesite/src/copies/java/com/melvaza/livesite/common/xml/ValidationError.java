/*
 * Records one diagnostic from parsing or compiling a stylesheet: its line, column, system and
 * public IDs, message and severity. Instances come from the static create methods, which pair a
 * SAXParseException or TransformerException with WARNING, ERROR or FATAL. An instance can be
 * rendered as text by toString or as an Error XML element by toXML.
 */
package com.melvaza.livesite.common.xml;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXParseException;

public class ValidationError 
{
    /**
     * Severity codes stored in mType; isWarning, isError, isFatal and getTypeString all compare
     * against them.
     */
    private static final int WARNING = 0;
    private static final int ERROR   = 1;
    private static final int FATAL   = 2;

    private int    mColumn   = 0;
    private int    mLine     = 0;
    private String mSystemID = "";
    private String mPublicID = "";
    private String mMessage  = "";
    /**
     * These defaults remain when a TransformerException has no locator: line and column stay 0 and
     * both IDs stay empty.
     */
    private int    mType     = ERROR;
    
    protected ValidationError(SAXParseException e, int type)
    {
        mColumn   = e.getColumnNumber();
        mLine     = e.getLineNumber();
        // SAX returns null for IDs it does not know, so these fields can be null; toXML
        // substitutes empty text for them.
        mSystemID = e.getSystemId();
        mPublicID = e.getPublicId();
        mMessage  = e.getMessage();
        mType     = type;
    }

    protected ValidationError(TransformerException e, int type)
    {
        SourceLocator sl = e.getLocator();
        if(sl != null)
        {
            mColumn   = sl.getColumnNumber();
            mLine     = sl.getLineNumber();
            mSystemID = sl.getSystemId();
            mPublicID = sl.getPublicId();
            mMessage  = e.getMessage();
        }
        else
        {
        	// Without a locator there are no location fields to fill, so getMessageAndLocation
        	// folds whatever location is known into the message.
        	mMessage = e.getMessageAndLocation();
        }
        mType     = type;
    }

    public int getColumn() 
    {
        return mColumn;
    }

    public int getLine() 
    {
        return mLine;
    }

    public String getSystemID() 
    {
        return mSystemID;
    }

    public String getPublicId() 
    {
        return mPublicID;
    }

    public String getMessage() 
    {
        return mMessage;
    }

    public boolean isWarning()
    {
        return mType == WARNING;
    }
    
    public boolean isError()
    {
    	return mType == ERROR;
    }
    
    public boolean isFatal()
    {
        return mType == FATAL;
    }
    
    public String getTypeString()
    {
        switch(mType)
        {
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            case FATAL:
                return "FATAL";
        }
        
        // Reached only for a code other than the three constants, which the protected constructors
        // let a subclass pass; the number itself is returned.
        return String.valueOf(mType);
    }

    public String toString() 
    {
        StringBuffer buff = new StringBuffer();
        
        buff.append(getClass().getName()).append("\n");
        buff.append("mColumn["+mColumn+"]\n");
        buff.append("mLine["+mLine+"]\n");
        buff.append("mSystemID["+mSystemID+"]\n");
        buff.append("mPublicID["+mPublicID+"]\n");
        buff.append("mType["+getTypeString()+"]\n");
        buff.append("mMessage["+mMessage+"]\n");

        return buff.toString();
    }

    public String toXML() 
    {
        Element root = DocumentHelper.createElement("Error");

        root.addAttribute("Column", Integer.toString(mColumn));
        root.addAttribute("Line",   Integer.toString(mLine));
        root.addAttribute("Type",   getTypeString());

        root.addElement("SystemID").addText(mSystemID != null ? mSystemID : "");
        root.addElement("PublicID").addText(mPublicID != null ? mPublicID : "");
        root.addElement("mMessage") .addText(mMessage  != null ? mMessage  : "");
        
        return root.asXML();
    }

    public static ValidationError createWarning(SAXParseException e)
    {
        return new ValidationError(e, WARNING);
    }

    public static ValidationError createWarning(TransformerException e)
    {
        return new ValidationError(e, WARNING);
    }

    public static ValidationError createError(SAXParseException e)
    {
        return new ValidationError(e, ERROR);
    }

    public static ValidationError createError(TransformerException e)
    {
        return new ValidationError(e, ERROR);
    }

    public static ValidationError createFatal(SAXParseException e)
    {
        return new ValidationError(e, FATAL);
    }

    public static ValidationError createFatal(TransformerException e)
    {
        return new ValidationError(e, FATAL);
    }
}
