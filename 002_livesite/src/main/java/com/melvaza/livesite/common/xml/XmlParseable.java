package com.melvaza.livesite.common.xml;

import org.dom4j.Element;

/**
 * Reverse of XmlEmittable: the object fills its own state from the element, in place.
 */
public interface XmlParseable 
{
    /**
     * Retrieves the Object from XML Element Form.<BR>
     * The Dom4J Element is provided for parsing of internal data.
     *  
     * @param element - The Dom4J Element representing the Object as XML Data.
     */
    public void parse(Element element);
}
