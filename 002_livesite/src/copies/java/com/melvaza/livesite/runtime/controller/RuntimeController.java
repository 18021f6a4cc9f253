/*
 * Describes one runtime controller: the object to call, the method, a scope and a name, plus
 * parameters handled by PojoMethodCall. parse reads these from a dom4j Controller element and
 * toElement writes them back in the same shape. execute merges the controller's parameters into
 * the request context, fetches the target object from the session, the application or a local
 * instance according to the scope, and invokes the method with the context as its single argument,
 * expecting a ForwardAction back.
 */
package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.RequestContext;

import org.dom4j.Element;

public class RuntimeController
    extends PojoMethodCall
{
    
    /**
     * RUNTIME_CONTROLLER_ELEMENT = <code>"Controller"</code>
     */
    public final static String RUNTIME_CONTROLLER_ELEMENT = "Controller";
    
    /**
     * CONTROLLER_NAME = <code>"Name"</code>
     */
    public final static String CONTROLLER_NAME = "Name";
    
    /**
     * CONTROLLER_PARAMETER_TYPES = <code>{RequestContext.class}</code>
     */
    public final static Class[] CONTROLLER_PARAMETER_TYPES = 
        {RequestContext.class};
    
    /**
     * CONTROLLER_RETURN_TYPE = <code>ForwardAction.class</code>
     */
    public final static Class CONTROLLER_RETURN_TYPE = ForwardAction.class;

    /**
     * The controller's Name attribute; execute does not read it.
     */
    private String mName;
    
    final static long serialVersionUID = -8441943363132581912L;

    public RuntimeController()
    {
        super();
    }
    
    /**
     * No scope is given, so execute takes the local branch for this controller.
     */
    public RuntimeController (String object, String method)
    {
        super(object, method, null);
    }
    
    
    public RuntimeController (String object, String method, String scope)
    {
        super(object, method, scope);
    }
    
    
    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return mName;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        mName = name;
    }
    
    public ForwardAction execute(RequestContext context)
    {
        // The timer is created only when info logging is on; each later use repeats that check, so
        // it is never touched while null.
        EventTimer events = null;
        
        if (mLogger.isInfoEnabled())
        {
            events=new EventTimer("execute: " + toString());
            events.set("Build parameters");
        }

        // The controller's configured parameters are added to the request's parameter hash before
        // the method runs, so the method sees them through the context.
        context.getParameters().putAll(mParams);
        
        if (mLogger.isInfoEnabled())
        {
            events.set("Get POJO controller object");
        }
        
        Object executionObject=null;
        
        // Scope strings are compared exactly; any other value, including null, selects a locally
        // scoped object.
        if ("session".equals(mScope)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("execute[session]: " + toString());
            }
            executionObject=getSessionScopedObject(context);
        } else if ("application".equals(mScope)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("execute[application]: " + toString());
            }
            executionObject=getApplicationScopedObject(context);
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("execute[local]: " + toString());
            }
            executionObject=getLocallyScopedObject();
        }
        
        if (mLogger.isInfoEnabled())
        {
            events.set("Execute POJO controller method");
        }
        
        // The context is passed as the only argument, matching CONTROLLER_PARAMETER_TYPES; a null
        // result passes the cast and means no redirect.
        ForwardAction ret = (ForwardAction) executeMethod (executionObject, new Object[]{context});

        if (mLogger.isInfoEnabled())
        {
            events.reset();
            mLogger.info(events);
        }
        
        return ret;
    }
    
    public Element toElement()
    {
        return toElement (RUNTIME_CONTROLLER_ELEMENT);
    }
    
    /**
     * Writes the parameters and the Name attribute, then an Object element carrying the Scope
     * attribute, then a Method element.
     */
    public Element toElement (String elementName)
    {
        Element controller=super.paramsToElement(elementName);
        // Scope is written on the Object child, not on the controller element, which is where
        // parse reads it back.
        controller.addElement("Object").addText(mObject).addAttribute("Scope", mScope);
        controller.addAttribute(CONTROLLER_NAME, mName);
        controller.addElement("Method").addText(mMethod);
        return controller;
    }
    

    
    public void parse (Element controller)
    {
        // Object and Method children are required: dom4j's element returns null when a child is
        // absent, and getText then throws. Scope and Name may be absent and then read as null.
        mObject = controller.element("Object").getText();
        mScope = controller.element("Object").attributeValue("Scope");
        mMethod = controller.element("Method").getText();
        mName = controller.attributeValue(CONTROLLER_NAME);
        
        super.parseParams(controller);
        super.parseDatums(controller);
    }
    
    /**
     * Tells PojoMethodCall the expected signature: one RequestContext argument and a ForwardAction
     * result.
     */
    public Class[] getParameterTypes()
    {
        return CONTROLLER_PARAMETER_TYPES;
    }
    
    public Class getReturnType()
    {
        return CONTROLLER_RETURN_TYPE;
    }

}
