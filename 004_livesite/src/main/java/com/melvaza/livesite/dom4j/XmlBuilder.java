package com.melvaza.livesite.dom4j;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * An abstract base class providing convenience methods for implementing
 * output renderers.
 */
public abstract class XmlBuilder
{
    /**
     * Requests a new element from the Document Factory.
     * 
     * @param name the name of the element to create
     * 
     * @return the result of calling
     *         {@link org.dom4j.DocumentFactory#createElement(String)}
     */
    protected Element newElement ( final String name )
    {
        // The element comes from the shared DocumentFactory singleton and has no parent until it
        // is added to one.
        return ( DocumentFactory.getInstance ().createElement ( name ) );
    }

    /**
     * Adds an attribute name-value pair node to the specified parent.
     * 
     * @param parent the parent to which the name-value pair will be added
     * @param name the name to use for the new name-value pair
     * @param value the value to use for the new name-value pair
     */
    protected void addAttribute ( final Element parent, final String name,
                                  final Object value )
    {
        // This builds a child element named "attribute" with name and value children. It does not
        // add an XML attribute to parent.
        this.addNvp ( parent, name, value, "attribute" );
    }

    /**
     * Adds a name-value pair node of the specified type to the parent.
     * 
     * @param parent the parent to which the name-value pair will be added
     * @param name the name to use for the new entry node
     * @param value the value of the element to add
     * @param type the type of name-value pair to add
     */
    protected void addNvp ( final Element parent, final String name,
                            final Object value, final String type )
    {
        // Shape is <type><name>name</name><value>value</value></type>. A null value becomes the
        // text "null" through String.valueOf.
        Element nvp = parent.addElement ( type );
        nvp.addElement ( "name" ).setText ( name );
        nvp.addElement ( "value" ).setText ( String.valueOf ( value ) );
    }
}
