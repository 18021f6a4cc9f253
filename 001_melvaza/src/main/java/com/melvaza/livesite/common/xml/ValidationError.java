/*
 * Holds one parse or transform problem as plain values: line, column, system and public id,
 * message, and a severity of warning, error or fatal. The static factory methods fix the severity,
 * and the matching constructor copies whatever the exception type offers, leaving the rest at
 * their defaults. Results are read back through accessors, toString for logs or toXML for an Error
 * element.
 */
package com.melvaza.livesite.common.xml;

import freemarker.core.ParseException;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXParseException;

public class ValidationError 
{
    //constants ---------------------------------------------------------------------------------- 
    private static final int    WARNING    = 0;
    /**
     * Severity codes stored in mType; getTypeString maps 0, 1 and 2 back to their names.
     */
    private static final int    ERROR      = 1;
    private static final int    FATAL      = 2;
    
    //members ------------------------------------------------------------------------------------
    private int    mColumn   = 0;
    /**
     * Defaults kept when an exception carries no location: 0 for line and column and "" for the
     * ids.
     */
    private int    mLine     = 0;
    private String mSystemID = "";
    private String mPublicID = "";
    private String mMessage  = "";
    private int    mType     = ERROR;
    
    /**
     * Constructor
     */
    protected ValidationError(SAXParseException e, int type)
    {
        // SAXParseException can return null ids and -1 for an unknown line or column; these are
        // stored as given, and toXML turns null ids into empty text.
        mColumn = e.getColumnNumber();
        mLine   = e.getLineNumber();
        mSystemID = e.getSystemId();
        mPublicID = e.getPublicId();
        mMessage = e.getMessage();
        mType = type;
    }    
    
    /**
     * FreeMarker template parse errors supply no system or public id here, so both stay as empty
     * strings.
     */
    protected ValidationError(ParseException e, int type)
    {
      mColumn = e.getColumnNumber();
      mLine   = e.getLineNumber();
      mMessage = e.getMessage();
      mType = type;
    }   

    /**
     * Constructor
     */
    protected ValidationError(TransformerException e, int type)
    {
        // With a locator, the location and the bare message come from it. Without one, line and
        // column stay 0 and the message comes from getMessageAndLocation, which folds any location
        // text the exception has into the string.
        SourceLocator sl = e.getLocator();
        if (sl != null)
        {
            mColumn = sl.getColumnNumber();
            mLine   = sl.getLineNumber();
            mSystemID = sl.getSystemId();
            mPublicID = sl.getPublicId();
            mMessage = e.getMessage();
        }
        else
        {
            //this is a fallback
            mMessage = e.getMessageAndLocation();
        }
        mType = type;
    }
    
    //accessors -----------------------------------------------------------------------------------   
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
    
    /**
     * The message associated with the parse error
     */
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
        switch (mType)
        {
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            case FATAL:
                return "FATAL";
        }
        // Reached only for a code other than 0, 1 or 2, and returns the number as text, e.g. 5
        // gives "5".
        return String.valueOf(mType);
    }
    
    /**
     * String representation of this class in plain text format
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(getClass().getName()).append("\n");
        buff.append("mColumn[" +mColumn+ "]\n");
        buff.append("mLine[" +mLine+ "]\n");
        buff.append("mSystemID[" +mSystemID+ "]\n");
        buff.append("mPublicID[" +mPublicID+ "]\n");
        buff.append("mType[" +getTypeString()+ "]\n");
        buff.append("mMessage[" +mMessage+ "]\n");
        return buff.toString();
    }
    
    /**
     * String representation of this class as an xml document
     */
    public String toXML()
    {
        // Builds a detached element and serializes just that element, e.g. an Error element with
        // Column="4" Line="12" Type="ERROR" and child elements SystemID, PublicID and mMessage.
        // Null values become empty text.
        Element root = DocumentHelper.createElement("Error");
        root.addAttribute("Column", java.lang.Integer.toString(mColumn));
        root.addAttribute("Line",   java.lang.Integer.toString(mLine));
        root.addAttribute("Type",   getTypeString());
        root.addElement("SystemID").addText(mSystemID != null ? mSystemID : "");
        root.addElement("PublicID").addText(mPublicID != null ? mPublicID : "");
        root.addElement("mMessage").addText(mMessage  != null ? mMessage  : "");
        return root.asXML();
    }
    
    /**
     * Each factory fixes the severity. Warnings can be built only from SAX and transformer
     * exceptions, while errors and fatals also accept a FreeMarker ParseException.
     */
    public static ValidationError createWarning(SAXParseException e)
    {
        return new ValidationError(e,WARNING);
    }
    
    public static ValidationError createWarning(TransformerException e)
    {
        return new ValidationError(e,WARNING);
    }
    
    public static ValidationError createError(SAXParseException e)
    {
        return new ValidationError(e,ERROR);
    }
    
    public static ValidationError createError(ParseException e)
    {
        return new ValidationError(e,ERROR);
    }    
    
    public static ValidationError createError(TransformerException e)
    {
        return new ValidationError(e,ERROR);
    }
    
    public static ValidationError createFatal(SAXParseException e)
    {
        return new ValidationError(e,FATAL);
    }
    
    public static ValidationError createFatal(ParseException e)
    {
        return new ValidationError(e,FATAL);
    }    
    
    public static ValidationError createFatal(TransformerException e)
    {
        return new ValidationError(e,FATAL);
    }
}
