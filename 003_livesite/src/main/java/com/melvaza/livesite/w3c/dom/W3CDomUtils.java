package com.melvaza.livesite.w3c.dom;

import com.melvaza.livesite.common.xml.SimpleDocumentBuilder;
import com.melvaza.livesite.common.xml.StylesheetWrapper;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * W3C DOM utility methods.
 */
public class W3CDomUtils {

    private static final Log LOGGER = LogFactory.getLog(W3CDomUtils.class);

    /**
     * Prevent instantiation. All methods are static.
     */
    protected W3CDomUtils() {
    }

    /**
     * Creates a new DOM document.
     * 
     * @return The new DOM document.
     */
    public static Document newDocument() {
        return SimpleDocumentBuilder.newDocument();
    }

    /**
     * Creates a new DOM document from the specified XML.
     * 
     * @param xml
     *            The XML string.
     * @return The new DOM document.
     */
    public static Document newDocument(String xml) {
        return SimpleDocumentBuilder.newDocument(xml);
    }

    /**
     * Translate the DOM into an XML string.
     * 
     * @param node
     *            The DOM node to translate.
     * @return The XML.
     * @throws DOMException
     */
    public static String toString(Node node) throws DOMException {
        return toString(node, false);
    }

    /**
     * Translate the DOM into an XML string.
     * 
     * @param node
     *            The DOM node to translate.
     * @param indent
     *            Whether to indent the XML (makes it more readable). This
     *            should not be used if there is whitespace in the node, because
     *            the transformer will think it is ignorable and remove it.
     * @return The XML.
     * @throws DOMException
     */
    public static String toString(Node node, boolean indent) throws DOMException {
        return toString(node, indent, false);
    }

    public static String toString(Node node, boolean indent, boolean omitDecl) throws DOMException {
        try {
            final StringWriter sw = new StringWriter();
            // A new Transformer is made on every call because a Transformer instance must not be
            // shared between threads, and these static methods can run concurrently.
            final Transformer transformer = StylesheetWrapper.getTransformerFactory().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Unless omitDecl is set, the output starts with an XML declaration naming UTF-8.
            if (omitDecl) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            if (indent) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            transformer.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            // TransformerException is checked, so it is rewrapped as the unchecked DOMException
            // this method declares. initCause keeps the original failure for logs.
            DOMException de = new DOMException(DOMException.SYNTAX_ERR, "failed to translate DOM");
            de.initCause(e);
            throw de;
        }
    }

    /**
     * Translate the DOM into an XML string.
     * 
     * @param nodeList
     *            The DOM nodelist to translate.
     * @return The XML.
     * @throws DOMException
     */
    public static String toString(NodeList nodeList) throws DOMException {
        // Unlike the single-node version, the list version indents by default.
        return toString(nodeList, true);
    }

    /**
     * Translate a DOM node list into an XML string.
     * 
     * @param nodeList
     *            The DOM nodelist to translate.
     * @param indent
     *            Whether to indent the XML.
     * @return The XML.
     * @throws DOMException
     */
    public static String toString(NodeList nodeList, boolean indent) throws DOMException {

        try {
            final StringWriter sw = new StringWriter();
            final Transformer transformer = StylesheetWrapper.getTransformerFactory().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Each item is transformed separately into the same writer, so a declaration would
            // otherwise be written once per node in the middle of the output.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");

            final StreamResult stringResult = new StreamResult(sw);
            final DOMSource domSource = new DOMSource();
            // Items are appended in list order with nothing between them. An empty list yields an
            // empty string, and several top-level elements give a fragment, not a well-formed
            // document.
            for (int cnt = 0; cnt < nodeList.getLength(); cnt++) {
                domSource.setNode(nodeList.item(cnt));
                transformer.transform(domSource, stringResult);
            }

            return sw.toString();
        } catch (TransformerException e) {
            DOMException de = new DOMException(DOMException.SYNTAX_ERR, "failed to translate NodeList");
            de.initCause(e);
            throw de;
        }
    }

    /**
     * Returns the first matching element in document order, or null when there is none. More than
     * one match is logged as an error, but the first is still returned.
     */
    public static Element getElementByTagName(Document doc, String tagName) {

        Element element = null;
        NodeList nodelist = doc.getElementsByTagName(tagName);

        int count = nodelist.getLength();
        if (count == 1) {
            element = (Element) nodelist.item(0);
        } else if (count > 1) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("getElementByTagName: found " + count + " elements for tag name: " + tagName
                        + ", returning only the first one.");
            }
            element = (Element) nodelist.item(0);
        }
        return element;
    }

    /**
     * Despite the name, this returns a new element named nodeName holding one text child with
     * nodeValue. The element is owned by doc but is not attached to it.
     */
    public static Node createTextNode(Document doc, String nodeName, String nodeValue) {

        Node node = doc.createElement(nodeName);
        node.appendChild(doc.createTextNode(nodeValue));
        return node;
    }

}
