package com.melvaza.livesite.dom4j.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The supported XML format is below along with a brief description of each
 * node.
 * <pre>
 *  &lt;parameters&gt;
 *   &lt;parameter&gt;
 *    &lt;name&gt;STRING_identifier&lt;/name&gt;
 *    &lt;values&gt;
 *     &lt;value&gt;STRING_value&lt;/value&gt;
 *    &lt;/values&gt;
 *   &lt;/parameter&gt;
 *  &lt;/parameters&gt;
 * </pre>
 * The &lt;parameter&gt; node contains the information being passed from the
 * caller to the called method.  In most cases this is a simple name-value
 * pair, but there are cases where a name matches to a list of values, thus
 * should be saved to a list or a set.  The parameter may contain one or more
 * &lt;value&gt; children.
 */
public final class ParameterDocumentBuilder
{
    protected static final Log LOGGER =
        LogFactory.getLog ( ParameterDocumentBuilder.class );

    /** The parent node for a number of &lt;parameter&gt; children. */
    public static final String PARAMETERS_NODE = "parameters";

    /** The parent node for the &lt;name&gt; and &lt;values&gt; elements. */
    public static final String PARAMETER_NODE = "parameter";

    /** The name of the parameter being passed. */
    public static final String NAME_NODE = "name";

    /**
     * The list of values being passed; may be null or an empty list in
     * certain cases.
     */
    public static final String VALUES_NODE = "values";

    /** Allows the document parser to find value child elements. */
    public static final String VALUE_NODE = "value";

    /** The type identifier for list parameters. */
    public static final String LIST_TYPE = "list";

    /** The type identifier for set parameters. */
    public static final String SET_TYPE = "set";

    /** Hidden constructor. */
    protected ParameterDocumentBuilder ()
    {
    }

    /**
     * Converts the specified map's entryset into the XML structure described
     * in the class documentation.
     * This method does not escape any of the values, therefore escaping must
     * be done to the individual map values if necessary.
     * 
     * @param params the neither null nor empty map containing the parameter
     *  name-value pairs for which to generate XML
     * 
     * @return the specified parameters represented as an XML document
     */
    public static Document toXml ( final Map params )
    {
        final Document doc = Dom4jUtils.newDocument ();
        final Element root = doc.addElement ( ParameterDocumentBuilder.PARAMETERS_NODE );
        // Each entry becomes one parameter in map iteration order. Keys are turned into text with
        // toString, so a null key throws NullPointerException.
        final Iterator i = params.entrySet ().iterator ();
        while ( i.hasNext () )
        {
            final Map.Entry entry = ( Map.Entry ) i.next ();
            root.add ( ParameterDocumentBuilder.createParameter (
                entry.getKey ().toString (), entry.getValue () ) );
        }
        return ( doc );
    }

    /**
     * Returns the specified document's root element as a map based on the
     * node structure contained within it.
     * If a parameter contains more than one value, then those values are
     * returned in an Collection.
     * 
     * @param doc an XML structure that this class is capable of reading
     * 
     * @return a non-null map representing the specified document.
     */
    public static Map fromXml ( final Document doc )
    {
        return ( ParameterDocumentBuilder.fromXml ( doc.getRootElement () ) );
    }

    /**
     * Uses the specified document's root element to read data from an
     * element structure into a map.
     * If a parameter contains more than one value, then those values are
     * returned in a List.
     * 
     * @param parameters the element to parse
     * 
     * @return a non-null map representing the specified document.
     */
    public static Map fromXml ( final Element parameters )
    {
        final Map map = new HashMap ();
        // "//parameter" is evaluated from the root of the document that owns the element. Every
        // parameter node in that document is read, not only those below the given element.
        final Iterator i =
            parameters.selectNodes (
                "//" + ParameterDocumentBuilder.PARAMETER_NODE ).iterator ();
        while ( i.hasNext () )
        {
            final Element param = ( Element ) i.next ();
            Object value = null;
            // ".//value" finds value elements anywhere under this parameter, with or without a
            // values wrapper.
            List values =
                param.selectNodes ( ".//"
                    + ParameterDocumentBuilder.VALUE_NODE );
            int count = values.size ();
            // Zero values map the name to null, one to a plain String, and more to a List. A
            // one-element list written by toXml therefore reads back as a String, and an empty
            // collection reads back as null.
            if ( count == 1 )
            {
                value = ( ( Element ) values.get ( 0 ) ).getText ();
            } else if ( count > 1 )
            {
                List tmp = new ArrayList ();
                Iterator j = values.iterator ();
                while ( j.hasNext () )
                {
                    tmp.add ( ( ( Element ) j.next () ).getText () );
                }
                value = tmp;
            }
            // The name is the text of the name child, or empty when it is absent. A repeated name
            // overwrites the earlier entry.
            map.put ( param.valueOf ( ParameterDocumentBuilder.NAME_NODE ),
                value );
        }
        return ( map );
    }

    /**
     * Creates a new parameter node using the specified information.
     *
     * @param name the required name of the parameter
     * @param value optional; may be null; the value of the parameter
     *
     * @return a non-null parameter structure
     */
    protected static Element createParameter ( final String name, final Object value )
    {
        Element element =
            DocumentHelper.createElement ( ParameterDocumentBuilder.PARAMETER_NODE );
        element.addElement ( ParameterDocumentBuilder.NAME_NODE ).setText ( name );
        Element values =
            element.addElement ( ParameterDocumentBuilder.VALUES_NODE );
        // A null value leaves values empty, which fromXml reads back as null.
        if ( value != null )
        {
            if ( LOGGER.isDebugEnabled () )
            {
                LOGGER.debug ( "createParameter: parameter name:" + name
                    + ", has value of type: "
                    + value.getClass ().getName () );
            }
            // Array, list, or set
            if ( value.getClass ().isArray () )
            {
                // Only object arrays pass this cast; a primitive array throws ClassCastException.
                // Null elements are written as empty text and read back as "" rather than null.
                Object [] array = ( Object [] ) value;
                int valueCount = array.length;
                for ( int j = 0; j < valueCount; j++ )
                {
                    values.addElement ( ParameterDocumentBuilder.VALUE_NODE )
                        .setText ( ( array [ j ] != null )
                            ? array [ j ].toString () : "" );
                }
            } else if ( value instanceof Collection )
            {
                Iterator i = ( ( Collection ) value ).iterator ();
                while ( i.hasNext () )
                {
                    // Null members are written as empty text, so they read back as "".
                    Object currentValue = i.next ();
                    values.addElement ( ParameterDocumentBuilder.VALUE_NODE )
                        .setText ( ( currentValue == null )
                            ? "" : currentValue.toString () );
                }
            } else
            {
                values.addElement ( ParameterDocumentBuilder.VALUE_NODE ).setText (
                    value.toString () );
            }
        }
        return ( element );
    }
}
