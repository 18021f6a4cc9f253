/*
 * Converts an array of extended attributes into a W3C DOM document shaped as extended-attributes,
 * then attribute, then name and value, and converts such a document back. serialize creates a new
 * document, appends one attribute element per array entry in array order through serializeEA, and
 * returns it. deserialize selects attribute elements through DOMWrapper with ATTRIBUTE_XPATH,
 * reads each name and value, rejects a blank name, and treats a null value as empty.
 */
package com.melvaza.livesite.common.cssdk;

import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.livesite.common.xml.DOMWrapper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple utility class that converts extended attributes to a DOM document
 * and back.
 */
public final class ExtendedAttributeSerializer {

    public static final String ATTRIBUTES_NODE = "extended-attributes";

    public static final String ATTRIBUTE_NODE = "attribute";

    public static final String ATTRIBUTE_NAME_NODE = "name";

    public static final String ATTRIBUTE_VALUE_NODE = "value";

    /**
     * Evaluates to "/extended-attributes/attribute". Because the path is absolute, deserialize
     * only finds attribute elements that sit directly under an extended-attributes root.
     */
    public static final String ATTRIBUTE_XPATH = "/" + ATTRIBUTES_NODE
            + "/" + ATTRIBUTE_NODE;

    private ExtendedAttributeSerializer() {
    }
    
    /**
     * Build a DOM tree for the array of attributes.
     * 
     * @param pAttributes
     *            The attributes to serialize
     * @return The DOM document
     */
    public static Document serialize(CSExtendedAttribute[] pAttributes) {
        Document doc = DOMWrapper.getEmptyDocument();
        Element attributes = doc.createElement(ATTRIBUTES_NODE);
        doc.appendChild(attributes);
        // A null array fails here with NullPointerException. An empty array produces a document
        // that holds only the root element.
        int count = pAttributes.length;
        for (int i = 0; i < count; i++) {
            attributes.appendChild(serializeEA(doc, pAttributes[i]));
        }
        return doc;
    }
    
    protected static Element serializeEA(Document pDocument,
            CSExtendedAttribute pAttribute) {
        // Each attribute becomes a name element followed by a value element, each holding its
        // string as a single text node.
        Element rootnode = pDocument.createElement(ATTRIBUTE_NODE);
        Element key = pDocument.createElement(ATTRIBUTE_NAME_NODE);
        key.appendChild(pDocument.createTextNode(pAttribute.getName()));
        Element value = pDocument.createElement(ATTRIBUTE_VALUE_NODE);
        value.appendChild(pDocument.createTextNode(pAttribute.getValue()));
        rootnode.appendChild(key);
        rootnode.appendChild(value);
        return rootnode;
    }

    /**
     * Deserializes an xml element into an array of CSExtendedAttribute's
     * 
     * @param pAttributesNode
     *            The xml element to parse
     * @return The array of extended attributes
     * @throws RuntimeException
     *             if the XML is incorrectly formatted.
     */
    public static CSExtendedAttribute[] deserialize(Element pAttributesNode) {
        List attributes = new ArrayList();
        DOMWrapper dom = new DOMWrapper(pAttributesNode);
        NodeList attributeNodes = dom.selectNodes(ATTRIBUTE_XPATH);
        int count = attributeNodes.getLength();
        for (int i = 0; i < count; i++) {
            Node current = attributeNodes.item(i);
            String name = dom.getNodeValue(current, ATTRIBUTE_NAME_NODE);
            String value = dom.getNodeValue(current, ATTRIBUTE_VALUE_NODE);
            // A blank or missing name stops the whole call, and no partial result is returned. If
            // the third attribute has no name, the message reads "at attribute: 2", because i
            // counts from zero.
            if (name == null || "".equals(name.trim())) {
                throw new RuntimeException(
                        "Invalid XML found while deserializing attributes.  Error "
                                + "at attribute: "
                                + i
                                + ", could not parse the name.");
            }
            // A missing value becomes an empty string, so a returned attribute never has a null
            // value.
            attributes.add(new CSExtendedAttribute(name, value == null
                    ? ""
                    : value));
        }
        // The raw list holds only CSExtendedAttribute objects, so copying into a typed array
        // cannot fail. No attributes yields an empty array, not null.
        return (CSExtendedAttribute[]) attributes
                .toArray(new CSExtendedAttribute[0]);
    }
}
