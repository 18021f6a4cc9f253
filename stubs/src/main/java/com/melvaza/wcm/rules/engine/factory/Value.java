/* Stand-in for the rules engine (input model values), written from the project's callers. */
package com.melvaza.wcm.rules.engine.factory;

import org.dom4j.Element;

/**
 * An input model value that rules test: &lt;Value Name="..."&gt;constant&lt;/Value&gt;. Values
 * that read their text from an object of the caller are {@link com.melvaza.wcm.rules.engine.value.ValueBeanBacked}.
 */
public class Value {

    protected final String mName;
    protected final Element mDefinition;

    public Value(Element definition) {
        mDefinition = definition.createCopy();
        mName = definition.attributeValue("Name");
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        return (o != null) && o.getClass() == getClass() && String.valueOf(mName).equals(String.valueOf(((Value) o).mName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mName).hashCode();
    }

    @Override
    public String toString() {
        return mDefinition.asXML();
    }
}
