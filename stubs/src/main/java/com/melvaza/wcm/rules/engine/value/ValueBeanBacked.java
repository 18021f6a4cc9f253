/* Stand-in for the rules engine (bean-backed input values), written from the project's callers. */
package com.melvaza.wcm.rules.engine.value;

import com.melvaza.wcm.rules.engine.factory.Value;

import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Element;

/**
 * &lt;Value Name="n" Bean="context" Property="request.serverName"/&gt;: its text is the property
 * (a commons-beanutils path: nested a.b, mapped a(key), indexed a[0]) of the object published
 * under Bean. Without Bean the property is read from this value, whose requestURL and
 * serverName the caller sets.
 */
public class ValueBeanBacked extends Value {

    private String mRequestURL;
    private String mServerName;

    public ValueBeanBacked(Element definition) {
        super(definition);
    }

    public void setRequestURL(String requestURL) {
        mRequestURL = requestURL;
    }

    public String getRequestURL() {
        return mRequestURL;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getServerName() {
        return mServerName;
    }

    /** Adds &lt;Value Name="n"&gt;text&lt;/Value&gt; to the input model (no text when the property is null). */
    public void publish(Map objects, Element input) throws Exception {
        String beanName = mDefinition.attributeValue("Bean");
        Object bean = (beanName == null) ? this : objects.get(beanName);
        if (bean == null) {
            throw new IllegalArgumentException("No object published as '" + beanName + "' for value " + this);
        }
        String property = mDefinition.attributeValue("Property");
        Object value = (property == null) ? bean : PropertyUtils.getProperty(bean, property);
        Element e = input.addElement("Value");
        e.addAttribute("Name", mName);
        if (value != null) {
            e.setText(value.toString());
        }
    }
}
