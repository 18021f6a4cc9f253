/*
 * Contract for an error record: messages, an optional cause, stack trace lines and a timestamp,
 * plus XML writing and reading through the two extended interfaces.
 */
package com.melvaza.livesite.common.error;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.util.Date;
import java.util.List;

/**
 * Implemented by objects that represent an error condition.
 * 
 */
public interface LiveSiteError extends XmlEmittable, XmlParseable{

    public List getMessages();

    public Throwable getThrowable();
    
    public List getStackTrace();

    public Date getTimestamp();

}
