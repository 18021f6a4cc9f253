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
 * Default Error element. This is the base class for the Error class that
 * provides encapsulated error data.
 */
public class BaseLiveSiteError implements LiveSiteError {
    /**
     * Reference to the log object.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Error element name.
     */
    public static final String ELEMENT_ERROR = "Error";

    /**
     * Error child element holds the timestamp.
     */
    public static final String ELEMENT_TIMESTAMP = "Timestamp";

    /**
     * Messages element name.
     */
    public static final String ELEMENT_MESSAGES = "Messages";

    /**
     * Message element name.
     */
    public static final String ELEMENT_MESSAGE = "Message";

    /**
     * Exception element name.
     */
    public static final String ELEMENT_EXCEPTION = "Exception";

    /**
     * Error messages.
     */
    private List mMessages;

    /**
     * Holds any exception that caused this error.
     */
    private Throwable mThrowable;

    /**
     * The exact time that the error occured.
     */
    private Date mTimestamp;

    /**
     * Constructor parameter types used to re-create the exception when parsing.
     */
    protected static final Class[] THROWABLE_CTOR_PARAM_TYPES = {String.class};

    /**
     * Default constructor, creates an empty string list and sets the timestamp to now.
     */
    public BaseLiveSiteError() {
        mMessages = new ArrayList();
        mTimestamp = new Date();
    }

    /**
     * Initialization ctor, creates an empty list and sets messages[0] to the parameter passed in, sets the timestamp to now.
     * @param message to add to messages.
     */
    public BaseLiveSiteError(String message) {
        // this() must run first because it creates the list the message is added to.
        this();

        mMessages.add(message);
    }

    /**
     * Initialization Ctor, creates an empty list,  sets messages[0] to the parameter passed in and sets the timestamp to now.
     * @param message to add to messages.
     * @param throwable the exception that caused this error.
     */
    public BaseLiveSiteError(String message, Throwable throwable) {
        this();

        mMessages.add(message);
        mThrowable = throwable;
        // populateStackTrace reads mThrowable's frames, so throwable must not be null here.
        populateStackTrace();
    }

    /**
     * Initialization Ctor, creates an empty list,  sets messages[0] to the localized message in the exception passed in and sets the timestamp to now.
     * @param throwable the exception that caused this error.
     */
    public BaseLiveSiteError(Throwable throwable) {
        this();

        // throwable must not be null. Its localized message may be null and is stored as is.
        mMessages.add(throwable.getLocalizedMessage());
        mThrowable = throwable;
        populateStackTrace();
    }


    /**
     * @see com.melvaza.livesite.common.error.LiveSiteError#getMessages()
     */
    public List getMessages() {
        return mMessages;
    }

    /**
     * Add a message to the list.
     * @param message the message to add.
     */
    public void addMessage(String message) {
        mMessages.add(message);
    }

    /**
     * @see com.melvaza.livesite.common.error.LiveSiteError#setMessages(java.util.List)
     */
    public void setMessages(List msgs)
    {
      // The list is kept as given, and later addMessage and parse calls add to it. A null list
      // makes them and toElement throw.
      mMessages = msgs;
    }

    /**
     * @see com.melvaza.livesite.common.error.LiveSiteError#getThrowable()
     */
    public Throwable getThrowable() {
        return mThrowable;
    }

    /**
     * @see com.melvaza.livesite.common.error.LiveSiteError#setThrowable(java.lang.Throwable)
     */
    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
        // This also needs a non-null throwable, since the frames are copied right away.
        populateStackTrace();
    }

    /**
     * This is initialized before any constructor body runs, so getStackTrace returns an empty
     * list, not null, for errors built without a throwable.
     */
    private List mStackTrace = new ArrayList();

    /**
     * Sets the stack trace info as string lines
     */
    protected final void populateStackTrace()
    {
        // Builds a fresh list and then swaps it in, so a list passed to setStackTrace or returned
        // earlier is replaced, not changed.
        List tmp = new ArrayList();
        StackTraceElement[] elements = mThrowable.getStackTrace();
        if (elements!=null)
        {
            for (int j = 0, count = elements.length; j < count; j++)
            {
                tmp.add(elements[j].toString());
            }
        }
        mStackTrace = tmp;
    }

    /**
     * @return the timestamp
     */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * Parameter timestamp parameter to set.
     * @param timestamp the timestamp to set.
     */
    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     */
    public Element toElement() {
        return toElement(BaseLiveSiteError.ELEMENT_ERROR);
    }

    /**
     * @see com.melvaza.livesite.common.error.LiveSiteError#toElement(java.lang.String)
     */
    public Element toElement(String elementName) {
        Element error = DocumentHelper.createElement(elementName);
        error.addAttribute("Class",
                this.getClass().getName());

        //  Store the exact millisecond value so that parse can restore it.
        error.addElement(ELEMENT_TIMESTAMP).setText(Long.toString(mTimestamp.getTime()));

        Element msgs = error.addElement(ELEMENT_MESSAGES);
        Iterator i = mMessages.iterator();
        while (i.hasNext()) {
            // Each message is written with toString. A null entry is written as empty text.
            Object msg = i.next();
            msgs.addElement(ELEMENT_MESSAGE).setText(msg == null ? "" : msg.toString());
        }

        if (mThrowable != null) {
            Element exception = XmlEmittableUtils.toElement(ELEMENT_EXCEPTION, mThrowable);
            error.add(exception);
            // The saved frame strings are written only when the throwable itself reports no
            // frames. The exception element must then have a StackTrace child, or the null element
            // makes this throw.
            if (mThrowable.getStackTrace().length==0 && mStackTrace.size()>0)
            {
                Element stackTrace = exception.element("StackTrace");
                Iterator i2 = mStackTrace.iterator();
                while (i2.hasNext()) {
                    stackTrace.addElement(ELEMENT_MESSAGE).setText(i2.next().toString());
                }
            }
        }

        return error;
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#parse(org.dom4j.Element)
     */
    public void parse(Element base) {
        String clazz = base.attributeValue("Class");

        // The Class attribute must name this exact runtime class, so XML written by a subclass is
        // rejected by the base class and the other way round. A missing or non-numeric Timestamp
        // then throws NumberFormatException.
        if ((null != clazz) && (getClass().getName().equals(clazz))) {
            //  Just read in the exact date since that's what is converted to a string..  see the toElement method above
            mTimestamp = new Date(Long.parseLong(base.valueOf(ELEMENT_TIMESTAMP)));

            List msgNodes = base.selectNodes(ELEMENT_MESSAGES + "/" + ELEMENT_MESSAGE);

            if (null != msgNodes) {
                Iterator i = msgNodes.iterator();

                while (i.hasNext()) {
                    // Parsed messages are appended to the current list, so parsing into an error
                    // that already has messages, or parsing twice, keeps the old ones too.
                    mMessages.add(((Element) i.next()).getText());
                }
            }

            Element exception = base.element(ELEMENT_EXCEPTION);
            if (exception != null) {
                String exceptionClass = exception.attributeValue("Class");
                if (exceptionClass != null && !"".equals(exceptionClass.trim())) {
                    // The exception class must have a constructor taking one String, which gets
                    // the text of the Message child. A blank or missing Class attribute leaves
                    // mThrowable unset.
                    mThrowable = (Throwable) ClassUtils.newInstance(exceptionClass, THROWABLE_CTOR_PARAM_TYPES, new Object[]{exception.valueOf(ELEMENT_MESSAGE)});
                    List exStackTrace = exception.selectNodes("StackTrace/Message");
                    Iterator i3 = exStackTrace.iterator();
                    while (i3.hasNext()) {
                        // Frame strings are appended to the current stack trace list, like the
                        // messages above.
                        mStackTrace.add(((Element) i3.next()).getText());
                    }

                }
            }
        } else {
            // Reached for a missing Class attribute as well as a mismatched one.
            throw new IllegalArgumentException("Invalid 'Class' attribute: " + clazz +
                    ", cannot parse object from XML.");
        }
    }

    /**
     * @return stack trace strings
     */
    public List getStackTrace() {
        return mStackTrace;
    }

    /**
     * set stack trace strings
     */
    public void setStackTrace(List messages) {
        mStackTrace = messages;
    }
}
