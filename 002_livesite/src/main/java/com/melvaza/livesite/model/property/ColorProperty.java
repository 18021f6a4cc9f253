/*
 * Colour property that adds nothing beyond its two constructors; its value, type and validation
 * come entirely from Property.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.PropertyParentIfc;

import org.dom4j.Element;

public class ColorProperty extends Property {

    private static final long serialVersionUID = 1L;

    /**
     * Standard Constructor
     * 
     * @param parent
     * @param element
     */
    public ColorProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);

    }

    /**
     * Replicant Constructor
     * 
     * @param r
     */
    public ColorProperty(Replicant r) {
        super(r);
    }

}
