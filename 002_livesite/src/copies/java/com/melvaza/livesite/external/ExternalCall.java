/*
 * Describes one external call: a target object, method and scope, plus an ordered list of prefix
 * calls, all run against a request to build a single dom4j result document. execute first checks
 * that object and method are set. It then runs each prefix with the request context, and finally
 * the main method. Each returned root element is moved under a new Result root, so prefix output
 * comes before the main output. parse reads the Object, Method and Prefix elements that
 * toElement(String) writes. getParameterTypes and getReturnType declare the signature each target
 * method is expected to have: one RequestContext argument returning a Document.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ExternalCall extends PojoMethodCall implements Serializable
{
    private static final long   serialVersionUID = 1L;

    public static final String PREFIX = "Prefix";

    /**
     * Prefix calls in the order parse read them; execute runs them in this order and
     * toElement(String) writes them in this order.
     */
    protected List mPrefixCalls = new LinkedList();
    
    public static final Class[] EXTERNAL_PARAMETER_TYPES =
    {
        RequestContext.class
    };
    public static final Class EXTERNAL_RETURN_TYPE = Document.class;

    public ExternalCall()
    {
        // default constructor
    }

    public ExternalCall(String object, String method, String scope)
    {
        super(object, method, scope);
        if (null == scope || 0 == scope.length())
        {
            scope = "";
        }
    }

    //--------------------------------------------------------------------------
    public boolean isLegacy()
    {
        // A null or empty scope counts as legacy, including a call parsed without an Object
        // element or without a Scope attribute.
        return (null == mScope || 0 == mScope.length()) ? true : false;
    }

    //--------------------------------------------------------------------------
    public boolean isExecutable()
    {
        // Executable only when both object and method are set; execute applies the same test and
        // returns null otherwise.
        return (null != mObject && null != mMethod) ? true : false;
    }

    //--------------------------------------------------------------------------
    public Document execute(BaseRequestContext context)
    {
        // The timer is created only when info logging is enabled, so each later use of it sits
        // behind the same check.
        EventTimer events = null;

        if (null != mObject && null != mMethod)
        {
            if (mLogger.isInfoEnabled())
            {
                events = new EventTimer("execute:" + context.getComponentId());
                events.set("Build result document");
            }
            Document result = Dom4jUtils.newDocument();
            // All results are gathered under this one Result root: with two prefixes and the main
            // call, the root ends up with three children in that order.
            Element resultRoot = result.addElement("Result");

            // execute the prefixes
            if (mLogger.isInfoEnabled())
            {
                events.set("executePrefixes");
            }
            executePrefixes(context, resultRoot);

            // execute the external -- the root of its result
            // is directly added to the result document
            if (mLogger.isInfoEnabled())
            {
                events.set("Execute external: "
                        + context.getThisComponent().getObject() + "."
                        + context.getThisComponent().getMethod());
            }
            // The request context is passed as the only argument, matching
            // EXTERNAL_PARAMETER_TYPES.
            Document externalResult = (Document) execute(context,
                    new Object[]
                    { context });
            if (externalResult != null)
            {
                // dom4j refuses to add a node that still has a parent, so the root is detached
                // from its own document before being moved under Result.
                resultRoot.add((Node) externalResult.getRootElement()
                        .detach());
                if (mLogger.isDebugEnabled())
                {
                    mLogger
                            .debug("execute: successfully appended result document from external call: "
                                    + toString());
                }
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger
                            .debug("execute: no result document returned from external call: "
                                    + toString());
                }
            }

            // return results
            if (mLogger.isInfoEnabled())
            {
                events.reset();
                mLogger.info(events);
            }
            return result;
        }
        else
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger
                        .debug("execute: Object or Method missing, not executing external: "
                                + toString());
            }
            // With object or method missing nothing runs, not even the prefixes, and the caller
            // receives null instead of an empty Result document.
            return null;
        }
    }

    //--------------------------------------------------------------------------
    protected void executePrefixes(RequestContext context, Element resultRoot)
    {
        EventTimer events = null;
        if (mLogger.isInfoEnabled())
            events = new EventTimer("executePrefixes:" + context.getComponentId());

        // loop through all the prefixes
        Iterator it = mPrefixCalls.iterator();
        while (it.hasNext())
        {
            PojoMethodCall prefix = (PojoMethodCall) it.next();
            if (mLogger.isInfoEnabled())
                events.set("Execute prefix: " + prefix);
            // Each prefix receives the same context as the main call; a prefix returning null, or
            // a document without a root, is skipped and adds nothing to Result.
            Document prefixResult = (Document) prefix.execute(context, new Object[]
            { context });

            // we have a result -- add it to the root element
            if (null != prefixResult && null != prefixResult.getRootElement())
            {
                resultRoot.add((Node) prefixResult.getRootElement()
                        .detach());
                if (mLogger.isDebugEnabled())
                {
                    mLogger
                            .debug("executePrefixes: successfully appended result document for prefix: "
                                    + prefix.toString());
                }
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger
                            .debug("executeExternal: no result document returned from prefix: "
                                    + prefix.toString());
                }
            }
        }

        if (mLogger.isInfoEnabled())
        {
            events.reset();
            mLogger.info(events);
        }
    }
    
    //--------------------------------------------------------------------------
    public Element toElement()
    {
        return super.toElement();
    }
    
    //--------------------------------------------------------------------------
    public Element toElement(String elementName)
    {
        Element element = DocumentHelper.createElement(elementName);
        // Object, with the scope as its attribute, and Method are written only when an object is
        // set; Prefix elements are written either way, matching what parse reads.
        if (null != mObject )
        {
            Element eObject = element.addElement("Object");
            eObject.addText(mObject);
            eObject.addAttribute("Scope",mScope);
        
            Element eMethod = element.addElement("Method");
            eMethod.addText(mMethod);
        }
        Iterator it = mPrefixCalls.iterator();
        while (it.hasNext())
        {
            PojoMethodCall prefix = (PojoMethodCall) it.next();
            element.add(prefix.toElement(PREFIX));
        }
        return element;
    }

    //--------------------------------------------------------------------------
    public void parse(Element root)
    {
        Element eObject = root.element("Object");
        if ( null != eObject ) // must have object if has method
        {
            mObject = eObject.getText();
            
            Element eMethod = root.element("Method");
            // An Object without a sibling Method stops parsing with a RuntimeException that
            // carries the element's XML, so the definition fails at load time rather than at
            // execute.
            if ( null == eMethod ) throw new RuntimeException("External has Object element but missing Method element: " + root.asXML());
        
            mMethod = eMethod.getText();
            if ( null == mMethod || null == mObject ) throw new RuntimeException("External must have valid content in both Object and Method elements: " + root.asXML());
            // Scope comes from the Object element's Scope attribute; when the attribute is absent
            // the scope is null and isLegacy reports true.
            mScope = root.element("Object").attributeValue("Scope");
        }
        else  // DON'T HAVE ANY VALID CONTENT
        {
            // Without an Object element the call is cleared to all nulls, which makes isExecutable
            // false, while the prefixes below are still read.
            mObject = null;
            mMethod = null;
            mScope = null;
        }
        
        
        
        // Each Prefix element becomes a PojoMethodCall appended to mPrefixCalls; the list is not
        // cleared first, so parsing into an instance that already holds prefixes adds to them.
        List prefixes = root.elements(PREFIX);
        Iterator it = prefixes.iterator();
        while (it.hasNext())
        {
            PojoMethodCall p = new PojoMethodCall();
            p.parse((Element) it.next());
            mPrefixCalls.add(p);
        }
    }
    
    //--------------------------------------------------------------------------
    public String toString()
    {
        return new ToStringBuilder(this).appendSuper(super.toString()).append(
                "prefixCalls", mPrefixCalls).toString();
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getReturnType()
     */
    public Class getReturnType()
    {
        return EXTERNAL_RETURN_TYPE;
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getParameterTypes()
     */
    public Class[] getParameterTypes()
    {
        return EXTERNAL_PARAMETER_TYPES;
    }
    
}
