package com.melvaza.livesite.common.service;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.util.List;
import java.util.Map;

/**
 * Interface for implementations which represent a response from a service
 */
public interface ServiceResponse extends XmlEmittable, XmlParseable
{
   public static final int SUCCESS = 0x1; // execution completed successfully
   public static final int ERROR = 0x2; // execution error occurred
   public static final int RUNNING = 0x4; // still running (need to get ID from
   // parameters)
   public static final int WAITING = 0x8; // waiting (i.e. on admin to approve
   // request)
   public static final int INVALID = 0x10; // execution invalid (i.e. invalid
   // request)

   /**
    * Returns the current response status.
    */
   public int getStatusCode();

   /**
    * Returns additional messages. Never {@code null}.
    */
   public List getMessages();

   /**
    * Returns the associated parameter.
    */
   public Object getParameter(String key);

   /**
    * Returns all parameters.
    */
   public Map getParameterMap();
}
