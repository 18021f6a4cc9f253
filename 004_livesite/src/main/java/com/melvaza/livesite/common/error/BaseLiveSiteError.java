/*
 * Holds an error record: a message list, an optional Throwable, a creation timestamp and the stack
 * frames as a list of strings. It converts that record to and from a dom4j element. Constructors
 * that take a Throwable, and setThrowable, copy its frames into the string list through
 * populateStackTrace. toElement writes Timestamp, Messages and an Exception element built by
 * XmlEmittableUtils. parse reads the same shape back, but only when the element's Class attribute
 * names this exact runtime class. It rebuilds the Throwable reflectively from the recorded class
 * name and first message.
 */
package com.melvaza.livesite.common.error;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Default implementation of the LiveSiteError interface.
 */
public class BaseLiveSiteError implements LiveSiteError{

    protected final Log mLogger = LogFactory.getLog( this.getClass() );

    // XML element name constants

    public static final String ELEMENT_ERROR = "Error";
    public static final String ELEMENT_TIMESTAMP = "Timestamp";
    public static final String ELEMENT_MESSAGES = "Messages";
    public static final String ELEMENT_MESSAGE = "Message";
    public static final String ELEMENT_EXCEPTION = "Exception";
    // param types for reflective Throwable construction.
    protected static final Class[] THROWABLE_CTOR_PARAM_TYPES = new Class[] { String.class };

    // instance fields

    private List mMessages;
    private Throwable mThrowable;
    private Date mTimestamp;
    /**
     * Holds stack frames as text. populateStackTrace replaces it as a whole, while parse appends
     * to it.
     */
    private List mStackTrace;

    /**
     * Sets the timestamp to the moment of creation and starts both lists empty. The other
     * constructors call this one first, so those lists are non-null after construction.
     */
    public BaseLiveSiteError(){
        mMessages = new ArrayList();
        mTimestamp = new Date();
        mStackTrace = new ArrayList();
    }

    public BaseLiveSiteError( String pMessage ){

        this();

        mMessages.add( pMessage );
    }

    public BaseLiveSiteError( String pMessage, Throwable pThrowable ){

        this();

        mMessages.add( pMessage );

        mThrowable = pThrowable;

        populateStackTrace();
    }

    /**
     * getLocalizedMessage may return null. The null is kept in the list, and toElement writes it
     * as empty text.
     */
    public BaseLiveSiteError( Throwable pThrowable ){

        this();

        mMessages.add( pThrowable.getLocalizedMessage() );

        mThrowable = pThrowable;

        populateStackTrace();
    }

    public List getMessages(){
        return mMessages;
    }

    /**
     * Add a message to this error.
     * 
     * @param pMessage
     */
    public void addMessage( String pMessage ){
        mMessages.add( pMessage );
    }

    /**
     * The given list becomes the message list as is, so later changes the caller makes to it show
     * up here.
     */
    public void setMessages( List pMsgs ){
        mMessages = pMsgs;
    }

    public Throwable getThrowable(){
        return mThrowable;
    }

    /**
     * The Throwable must be non-null because populateStackTrace reads its frames immediately.
     */
    public void setThrowable( Throwable pThrowable ){
        mThrowable = pThrowable;
        populateStackTrace();
    }

    /**
     * Rebuilds the list from scratch with one toString line per frame, such as
     * "com.x.Foo.bar(Foo.java:42)". It is final so that calls from the constructors cannot be
     * redirected by a subclass.
     */
    protected final void populateStackTrace(){

        List tmp = new ArrayList();
        StackTraceElement[] elements = mThrowable.getStackTrace();

        if ( elements != null ){

            for ( int i = 0, count = elements.length; i < count; i++ ){
                tmp.add( elements[i].toString() );
            }
        }

        // The new list is assigned only after it is complete, so the field never holds a partly
        // filled list.
        mStackTrace = tmp;
    }

    public Date getTimestamp(){
        return mTimestamp;
    }

    public void setTimestamp( Date pTimestamp ){
        mTimestamp = pTimestamp;
    }

    public Element toElement(){
        return toElement( ELEMENT_ERROR );
    }

    public Element toElement( String pElementName ){

        Element error = DocumentHelper.createElement( pElementName );
        // Records the runtime class; parse compares it to refuse XML written by a different class.
        error.addAttribute( "Class", getClass().getName() );

        // timestamp
        error.addElement( ELEMENT_TIMESTAMP ).setText( Long.toString( mTimestamp.getTime() ) );

        // error messages
        Element msgs = error.addElement( ELEMENT_MESSAGES );

        // Null messages become empty text, so every message keeps its own element and its position
        // in the list.
        for ( Iterator i = mMessages.iterator(); i.hasNext(); ){
            Object msg = i.next();
            msgs.addElement( ELEMENT_MESSAGE ).setText( msg == null ? "" : msg.toString() );
        }

        // optional throwable
        if ( mThrowable != null ){

            // The shape of the Exception element comes from XmlEmittableUtils. The block below
            // looks for its StackTrace child.
            Element exception = XmlEmittableUtils.toElement( ELEMENT_EXCEPTION, mThrowable );
            error.add( exception );

            // if throwable does not have stack trace elements and we have a
            // non-empty explicit list of stack trace msg strings, add them.

            if ( ( mThrowable.getStackTrace().length == 0 ) && ( mStackTrace.size() > 0 ) ){

                // The saved frame strings are added only when the Throwable itself has no frames,
                // so frames are never written twice.
                Element stackTrace = exception.element( "StackTrace" );

                for ( Iterator i = mStackTrace.iterator(); i.hasNext(); ){
                    stackTrace.addElement( ELEMENT_MESSAGE ).setText( i.next().toString() );
                }
            }
        }

        return error;
    }

    public void parse( Element pBase ){

        // ensure that this object self-parses and no derived classes (without
        // internal (parse) support) for this XML content

        String clazz = pBase.attributeValue( "Class" );

        // The match is exact. A subclass instance rejects XML written by the base class, and the
        // reverse also holds; a missing or different name throws at the else branch.
        if ( ( null != clazz ) && ( getClass().getName().equals( clazz ) ) ){

            // timestamp
            mTimestamp = new Date( Long.parseLong( pBase.valueOf( ELEMENT_TIMESTAMP ) ) );

            // error messages

            List msgNodes = pBase.selectNodes( ELEMENT_MESSAGES + "/" + ELEMENT_MESSAGE );

            // Messages are appended rather than replaced, so messages given at construction stay
            // in front of the parsed ones.
            if ( null != msgNodes ){

                for ( Iterator i = msgNodes.iterator(); i.hasNext(); ){
                    mMessages.add( ( (Element)i.next() ).getText() );
                }

            }

            // optional exception
            Element exception = pBase.element( ELEMENT_EXCEPTION );

            // The Exception element is optional. A missing element or a blank Class attribute
            // leaves mThrowable as it was.
            if ( exception != null ){

                String exceptionClass = exception.attributeValue( "Class" );

                if ( ( exceptionClass != null ) && ( !"".equals( exceptionClass.trim() ) ) ){

                    // The class is checked before reflection, so only Throwable subclasses are
                    // instantiated from XML, and they need a single String constructor.
                    if ( !isThrowableClass( exceptionClass ) ){
                        throw new IllegalArgumentException( "Invalid exception 'Class' attribute: " + exceptionClass +
                                ", cannot parse object from XML." );
                    }

                    // reflectively instantiate
                    mThrowable = (Throwable)ClassUtils.newInstance( exceptionClass, THROWABLE_CTOR_PARAM_TYPES, new Object[] { exception
                            .valueOf( ELEMENT_MESSAGE ) } );

                    // stack trace

                    for ( Iterator i = exception.selectNodes( "StackTrace/" + ELEMENT_MESSAGE ).iterator(); i.hasNext(); ){
                        // Frame strings from the XML are appended after any frames already held.
                        mStackTrace.add( ( (Element)i.next() ).getText() );
                    }

                }

            }

        }
        else{
            throw new IllegalArgumentException( "Invalid 'Class' attribute: " + clazz + ", cannot parse object from XML." );
        }

    }

    /**
     * Loads the named class without initializing it, trying the thread context loader and then
     * this class's own loader. It returns the answer from the first loader that finds the class,
     * or false if neither does. "java.io.IOException" gives true and "java.lang.String" gives
     * false.
     */
    private static boolean isThrowableClass( String pClassName ){

        ClassLoader[] loaders = new ClassLoader[] { Thread.currentThread().getContextClassLoader(),
                BaseLiveSiteError.class.getClassLoader() };

        for ( int i = 0; i < loaders.length; i++ ){
            if ( loaders[i] != null ){
                try{
                    return Throwable.class.isAssignableFrom( Class.forName( pClassName, false, loaders[i] ) );
                }
                catch ( ClassNotFoundException e ){
                    // try the next class loader
                }
            }
        }

        return false;
    }

    public List getStackTrace(){
        return mStackTrace;
    }

    public void setStackTrace( List pMessages ){
        mStackTrace = pMessages;
    }

}
