/*
 * Holds the forward target that concrete forward actions share and gives them a common XML and
 * string form. Subclasses read mTarget directly in their execute methods.
 */
package com.melvaza.livesite.common.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base class for ForwardAction implementations.
 */
public abstract class BaseForwardAction<FT extends ForwardTarget> implements TargetedForwardAction<FT>
{
  protected final Log mLogger = LogFactory.getLog(getClass());
  public static final String URL_ELEMENT = "Url";

  protected FT mTarget;
  public BaseForwardAction(FT target)
  {
    mTarget = target;
    // Logs through toString, which tolerates a null target.
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("ForwardAction=" + this);
    }
  }

  public FT getTarget()
  {
    return mTarget;
  }

  public Element toElement()
  {
    return toElement(URL_ELEMENT);
  }

  public Element toElement(String elementName)
  {
    // The element carries the concrete action class as its Class attribute and the target's string
    // form as CDATA. Unlike toString, this requires a non-null target.
    Element url = DocumentHelper.createElement(elementName);
    url.addAttribute("Class", getClass().getName());
    url.addCDATA(mTarget.toString());
    return url;
  }

  public String toString()
  {
    return getClass().getName() + 
           "{ Target=" +
           (mTarget != null ? mTarget.getClass().getName() + "::" + mTarget : null) + 
           " }";
  }
}
