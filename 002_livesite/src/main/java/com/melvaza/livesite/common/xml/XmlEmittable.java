package com.melvaza.livesite.common.xml;

import org.dom4j.Element;

/**
 * Objects that render themselves as dom4j elements; XmlEmittableUtils embeds them through the
 * no-argument form.
 */
public interface XmlEmittable 
{
    /**
     * Attribute holding the Java class name of the rendered object.
     */
    public static final String ATTR_CLASS = "Class";
    
    /** 
     * Retrieves the Object in XML Element Form.<BR>
     * The Dom4J Element is returned with an unknown element name.<BR>
     * The element name is a decision to be made by the caller.
     *  
     * @return The Object in XML Element Form
     */
    public Element toElement();
    /** 
     * Retrieves the Object in XML Element Form.<BR>
     * The Dom4J Element is returned with the given element name.
     * 
     * @param name - The Name of the Element
     * 
     * @return The Object in XML Element Form
     */
    public Element toElement(String name);
}
