/* Stand-in for the rules engine (value factory), written from the project's callers. */
package com.melvaza.wcm.rules.engine.factory;

import com.melvaza.wcm.rules.engine.value.ValueBeanBacked;

import org.dom4j.Element;

public class RulesEngineFactory {

    /** A bean-backed value when the element names a Bean or a Property, else a constant value; null without a Name. */
    public Value createValue(Element element) {
        if (element == null || element.attributeValue("Name") == null) {
            return null;
        }
        if (element.attributeValue("Bean") != null || element.attributeValue("Property") != null) {
            return new ValueBeanBacked(element);
        }
        return new Value(element);
    }
}
