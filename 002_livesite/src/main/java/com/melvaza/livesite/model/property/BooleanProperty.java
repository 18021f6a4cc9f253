/*
 * Property whose value must be exactly "true" or "false"; validate adds one boolean error for
 * anything else, compared case-sensitively, after the base checks.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.List;

import org.dom4j.Element;

public class BooleanProperty extends Property {

    private static final long serialVersionUID = 1L;

    /**
     * Standard Constructor
     * 
     * @param parent
     * @param element
     */
    public BooleanProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    /**
     * Replicant Constructor
     * 
     * @param r
     */
    public BooleanProperty(Replicant r) {
        super(r);
    }

    public void validate(List l) {
        super.validate(l);
        String val = getValue();
        if (!val.equals("true") && !val.equals("false")) {
            l.add(new PropertyError(
                                    new String[] { getID() },
                                    "ComponentProperties.Error.Validation.boolean"));
        }
    }
}
