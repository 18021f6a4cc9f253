package com.melvaza.livesite.common.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Represents an action to stop any further actions watching the ForwardEvent
 */
public class StopForwardAction implements ForwardAction
{
   public static final String ELEMENT = "StopAction";

   /**
    * Logger used during debugging.
    */
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * @see com.melvaza.livesite.common.web.ForwardAction#execute(ServletRequest, ServletResponse)
    */
   public boolean execute(ServletRequest request, ServletResponse response)
   {
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("Stopping forward action");
      }
      
      // Return true to stop any further forwarding
      return true;
   }

   /**
    * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement
    */
   public Element toElement()
   {
      return toElement(ELEMENT);
   }

   /**
    * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement
    */
   public Element toElement(String elementName)
   {
      Element stopAction = DocumentHelper.createElement(elementName);
      // per contracts
      stopAction.addAttribute("Class", getClass().getName());

      return stopAction;
   }

   /**
    * @see com.melvaza.livesite.common.web.ForwardAction#getTarget()
    */
   public ForwardTarget getTarget()
   {
      // return null for this implementation
      return null;
   }

}
