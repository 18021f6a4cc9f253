package com.melvaza.livesite.common.servlet;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most useful for debugging the System. Here is a class that will log all the object that are placed in the session object.
 * <p>
 * If non serializable objects get added to the session, the session cannot be replicated.
 * This will help find these objects.
 */
public class SessionTracer implements HttpSessionAttributeListener
{
  protected final Log mLogger = LogFactory.getLog(this.getClass());
  
  /**
   * Report out object getting added to the session, flagging non serializable ones
   */
  public void attributeAdded(HttpSessionBindingEvent se)
  {
      Object o = se.getValue();
          mLogger.info("Adding "+se.getName()+" to Session");
          if (!(o instanceof Serializable))
          {
             IOException e = new IOException("["+se.getName()+"] not Serializable\n"+o.getClass().getName());
             mLogger.error("binding non serializable object", e);
          }
  }
  
  /**
   * Report out object getting removed from the session
   */
  public void attributeRemoved(HttpSessionBindingEvent se)
  {
     mLogger.info(se.getName()+"removed from session");
  }
  
  /**
   * Report out non serializable object getting replaced in the session
   */
  public void attributeReplaced(HttpSessionBindingEvent se)
  {
      Object o = se.getSession().getAttribute(se.getName());
      if (!(o instanceof Serializable))
      {
         IOException e = new IOException("["+se.getName()+"] not Serializable\n"+o.getClass().getName());
         mLogger.error("binding non serializable object", e);
      }
  }
}
