/*
 * Describes a call to a named object's method, with optional prefix calls, read from and written
 * to XML elements, and runs that call for a request. `execute` builds a `Result` document and runs
 * each prefix in list order, appending each returned root element. It then runs the main call and
 * appends a clone of that call's root, so prefix results always come before the main result.
 * `parse` fills the object, method, scope and prefix list, and `toElement(String)` writes them
 * back in the same layout. A blank scope marks the call as legacy.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Encapsulates all the data neccesary to make an external bean method call with or without prefixing calls.
 * You can call pass this call around to test if it is legacy as well as its executability and then execute,
 * with or without a context for prefixing.  This externl call model will decide when and how the prefix calls
 * are made and how they are combined with the main call.
 */
public class ExternalCall extends PojoMethodCall implements Serializable {

    public ExternalCall() {}

    public ExternalCall(String object, String method, String scope) {
        super(object, method, scope);
        if (null == scope || 0 == scope.length()) {
            scope = "";
        }
    }

    public ExternalCall(String object, String method, String scope, List<BaseProperty> datumParams) {
        super(object, method, scope, datumParams);
    }

    /**
     * A null scope and an empty scope both count as legacy.
     */
    public boolean isLegacy() {
        return null == mScope || 0 == mScope.length();
    }

    /**
     * Only object and method are required; scope may be missing.
     */
    public boolean isExecutable() {
        return null != mObject && null != mMethod;
    }

    //This will execute any prefix calls embed into the main call
    public Document execute(BaseRequestContext context) {
        // Without both object and method nothing runs, and the method returns null rather than an
        // empty `Result` document.
        if (null != mObject && null != mMethod) {

            EventTimer events = null;
            if (mLogger.isInfoEnabled()) {
                events = new EventTimer("execute:" + context.getComponentId());
                events.set("Build result document");
            }

            Document doc      = Dom4jUtils.newDocument();
            Element  root     = doc.addElement("Result");

            //execute prefixes
            if (mLogger.isInfoEnabled()) {
                events.set("executePrefixes");
            }
            // Prefixes run before the main call, so their result elements come first under
            // `Result`.
            executePrefixes(context, root);

            //Execute the main external call
            if (mLogger.isInfoEnabled()) {
                events.set("Execute external: " + context.getThisComponent().getObject() + "." +
                        context.getThisComponent().getMethod());
            }
            // The main call gets the request context as its only argument, matching
            // `EXTERNAL_PARAMETER_TYPES`, and its result is cast to `Document`.
            Document mainExternalDoc = (Document) execute(context, new Object[]{context});

            if (null != mainExternalDoc) {
                // The returned document is cloned before its root is detached, which leaves the
                // callee's document intact. The detach is required because a dom4j element can
                // have only one parent.
                Document externalDoc = (Document) mainExternalDoc.clone();
                Element rootEl = externalDoc.getRootElement();
                if (null != rootEl) {
                    root.add(rootEl.detach());
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("execute: successfully appended result document from external call: " + this.toString());
                    }
                }
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("execute: no result document returned from external call: " + this.toString());
                }
            }

            if (mLogger.isInfoEnabled()) {
                events.reset();
                mLogger.info( events );
            }

            // For example, two prefixes and a main call that each return a root give a `Result`
            // with three children, with the prefixes first in list order.
            return doc;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("execute: Object or Method missing, not executing external: " + this.toString());
        }
        return null;
    }

    /**
     * Runs each prefix with the context as its only argument. Unlike the main call, a prefix's
     * document is not cloned, so its root is detached from the document the prefix returned. A
     * null document, or one with no root, adds nothing.
     */
    protected void executePrefixes(RequestContext context, Element root) {

        EventTimer events = null;
        if (mLogger.isInfoEnabled()) {
            events = new EventTimer("executePrefixes:" + context.getComponentId());
        }

        Iterator it = mPrefixCalls.iterator();
        while (it.hasNext()) {
            PojoMethodCall prefix = (PojoMethodCall)it.next();
            if (mLogger.isInfoEnabled()) {
                events.set("Execute prefix: " + prefix);
            }
            Document doc = (Document)prefix.execute(context, new Object[]{context});
            if (null != doc && null != doc.getRootElement()) {
                root.add(doc.getRootElement().detach());
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("executePrefixes: successfully appended result document for prefix: " + prefix.toString());
                }
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("executeExternal: no result document returned from prefix: " + prefix.toString());
                }
            }
        }

        if (mLogger.isInfoEnabled()) {
            events.reset();
            mLogger.info( events );
        }

    }

    public Element toElement() {
        return super.toElement();
    }
    
    /**
     * Writes `Object` (with its `Scope` attribute) and `Method` only when an object is set, then
     * one `Prefix` element per prefix call, which mirrors the layout `parse` reads.
     */
    public Element toElement(String elementName) {
        Element element = DocumentHelper.createElement(elementName);
        if (null != mObject) {
            final Element object = element.addElement("Object");
            object.addText(mObject);
            object.addAttribute("Scope", mScope);
            element.addElement("Method").addText(mMethod);
        }

        for (Iterator it = mPrefixCalls.iterator(); it.hasNext();) {
            element.add(((PojoMethodCall)it.next()).toElement(PREFIX));
        }

        return element;
    }
    
    //<Object>walkerBusExt</Object>
    //<Method>mch</Method>
    //<Prefix>
    //  <Object Scope="Application">newsbean</Object>
    //  <Method>prefix</Method>
    //</Prefix>
    //<Prefix>
    //  <Object Scope="Application">newsbean</Object>
    //  <Method>prefix</Method>
    //</Prefix>
    public void parse(Element root) {

        // An `Object` element without a `Method` element throws a `RuntimeException` that carries
        // the XML. With no `Object` element, object, method and scope are all cleared. Scope comes
        // from the `Scope` attribute of `Object` and may be null.
        Element eObject = root.element("Object");
        if ( null != eObject ) {
            mObject = eObject.getText();

            Element eMethod = root.element("Method");
            if ( null != eMethod ) {
                mMethod = eMethod.getText();
                if ( null != mMethod && null != mObject ) {
                    mScope  = root.element("Object").attributeValue("Scope");
                } else {
                    throw new RuntimeException("External must have valid content in both Object and Method elements: " + root.asXML());
                }
            } else {
                throw new RuntimeException("External has Object element but missing Method element: " + root.asXML());
            }

        } else {
            mObject = null;
            mMethod = null;
            mScope  = null;
        }

        // Parsed prefixes are appended to the existing list, and `parse` never clears it, so
        // parsing twice into one instance accumulates prefixes.
        List prefixes = root.elements(PREFIX);

        Iterator it = prefixes.iterator();
        while( it.hasNext() ) {
            PojoMethodCall prefix = new PojoMethodCall();
            prefix.parse((Element)it.next());
            mPrefixCalls.add(prefix);
        }

    }

    public String toString() {
        return new ToStringBuilder(this)
            .appendSuper(super.toString())
            .append("prefixCalls", mPrefixCalls)
            .toString();
    }

    /**
     * An external method is expected to take one `RequestContext` and return a dom4j `Document`.
     */
    public Class getReturnType() {
        return EXTERNAL_RETURN_TYPE;
    }

    public Class[] getParameterTypes() {
        return EXTERNAL_PARAMETER_TYPES;
    }

    public static final String PREFIX = "Prefix";
    /**
     * Holds `PojoMethodCall` prefixes in the order they were parsed; the linked list keeps
     * insertion order.
     */
    protected List mPrefixCalls = new LinkedList();
    public static final Class[] EXTERNAL_PARAMETER_TYPES    = new Class[]{RequestContext.class};
    public static final Class EXTERNAL_RETURN_TYPE          = Document.class;

    private static final long serialVersionUID = 1L;

}
