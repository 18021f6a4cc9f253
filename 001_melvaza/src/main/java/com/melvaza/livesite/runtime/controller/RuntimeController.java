package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.RequestContext;

import org.dom4j.Element;

public class RuntimeController extends PojoMethodCall
{
   /**
    * The runtime controller element.
    */
   public static final String RUNTIME_CONTROLLER_ELEMENT = "Controller"; //$NON-NLS-1$

   /**
    * The runtime controllers element for the collection of one or more controller
    * elements.
    */
   public static final String RUNTIME_CONTROLLERS_ELEMENT = "Controllers"; //$NON-NLS-1$

   /**
    * Attribute name holding the name of the controller.
    */
   public static final String CONTROLLER_NAME = "Name"; //$NON-NLS-1$

   /**
    * The is template controller attribute that flags a controller as
    * being a template controller or not.
    */
   public static final String ATTRIBUTE_IS_TEMPLATE_CONTROLLER = "isTemplateController"; //$NON-NLS-1$

   /**
    * Default parameter types that controllers are expected to have.
    */
   public static final Class[] CONTROLLER_PARAMETER_TYPES = new Class[] { RequestContext.class };

   /**
    * Default return class for controllers.
    */
   public static final Class CONTROLLER_RETURN_TYPE = ForwardAction.class;

   /**
    * Name of the controller.  This is a non-required value.
    */
   private String mName;

   /**
    * The is template controller flag
    */
   private boolean mIsTemplateController = false;
   
   
   static final long serialVersionUID = -8441943363132581912L;

   /**
    * Default constructor.
    */
   public RuntimeController()
   {
   }

   /**
    * Controller constructor.
    *
    * @param theObject the object
    * @param theMethod the method
    */
   public RuntimeController(String theObject, String theMethod)
   {
      super(theObject, theMethod, null);
   }

   /**
    * Controller constructor.
    *
    * @param theObject the object
    * @param theMethod the method
    * @param theScope the scope
    */
   public RuntimeController(String theObject, String theMethod, String theScope)
   {
      super(theObject, theMethod, theScope);
   }

   /**
    * Returns the name of the controller.
    *
    * @return name the name of the controller
    */
   public String getName()
   {
      return mName;
   }

   /**
    * Sets the name of the controller.
    *
    * @param theName the name of the controller
    */
   public void setName(String theName)
   {
      mName = theName;
   }

   /**
    * Returns a boolean value specifying whether the controller is
    * a template controller or not.
    * @return true - controller is a template controller, false - controller
    * is not a template controller.
    */
   public boolean getIsTemplateController()
   {
      return mIsTemplateController;
   }

   /**
    * Sets a boolean value specifying whether the controller is
    * a template controller or not.
    * @param theIsTemplateController true - controller is a template controller
    * , false - is not a template controller.
    */
   public void setIsTemplateController(boolean theIsTemplateController)
   {
      mIsTemplateController = theIsTemplateController;
   }

   public ForwardAction execute(RequestContext theContext)
   {
      ForwardAction ret = null;
      EventTimer events = null;
      if (mLogger.isInfoEnabled())
      {
         events = new EventTimer("execute: " + toString());
         events.set("Build parameters");
      }

      // Three scopes are supported - Local (by default), Session, or Application

      // Update the request context with the user parameters from the
      // controller.
      theContext.getParameters().putAll(mParams);

      if (mLogger.isInfoEnabled())
      {
         events.set("Get POJO controller object");
      }

      Object executionObject = null;
      if ("session".equals(mScope))
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("execute[session]: " + toString());
         }
         executionObject = this.getSessionScopedObject(theContext);
      }
      else if ("application".equals(mScope))
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("execute[application]: " + toString());
         }
         executionObject = this.getApplicationScopedObject(theContext);
      }
      else
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("execute[local]: " + toString());
         }
         executionObject = this.getLocallyScopedObject();
      }

      if (mLogger.isInfoEnabled())
      {
         events.set("Execute POJO controller method");
      }
      ret = (ForwardAction)executeMethod(executionObject, new Object[] { theContext } );

      if (mLogger.isInfoEnabled())
      {
         events.reset();
         mLogger.info(events);
      }

      return ret;
   }

   @Override
   public Element toElement()
   {
      return toElement(RUNTIME_CONTROLLER_ELEMENT);
   }

   @Override
   public Element toElement(String theElementName)
   {
      Element controller = super.paramsToElement(theElementName);

      Element controllerObject = controller.addElement("Object");
      controllerObject.addText(mObject).addAttribute("Scope", mScope);
      controller.addAttribute(CONTROLLER_NAME, mName);

      // add method short name
      controller.addElement("Method").addText(mMethod);

      // add the template controller flag
      controller.addAttribute(ATTRIBUTE_IS_TEMPLATE_CONTROLLER, Boolean.toString(mIsTemplateController));

      return controller;
   }

   @Override
   public void parse(Element theControllerElem)
   {
      mObject = theControllerElem.element("Object").getText();
      mScope = theControllerElem.element("Object").attributeValue("Scope");
      mMethod = theControllerElem.element("Method").getText();
      mName = theControllerElem.attributeValue(CONTROLLER_NAME);

      // parse out the mIsTemplateController attribute
      // if the attribute is not set then set it to false
      mIsTemplateController = (null != theControllerElem.attributeValue("isTemplateController") ? Boolean
            .parseBoolean(theControllerElem.attributeValue("isTemplateController"))
            : false);
      super.parseParams(theControllerElem);

      super.parseDatums(theControllerElem);
   }

   @Override
   public Class[] getParameterTypes()
   {
      return CONTROLLER_PARAMETER_TYPES;
   }

   @Override
   public Class getReturnType()
   {
      return CONTROLLER_RETURN_TYPE;
   }
}
