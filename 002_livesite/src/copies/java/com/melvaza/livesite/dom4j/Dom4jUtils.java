package com.melvaza.livesite.dom4j;

import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.common.xml.ValidationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.NodeComparator;
import org.w3c.dom.DOMException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dom4j utilities.
 *
 */

public final class Dom4jUtils
{

  /**
   * Static utility class; never instantiated.
   */
  private Dom4jUtils(){}
  /**
   *
   * Compares <Element>'s by their text, with a null comparator to handle null Element's
   *
   */
  public static final Comparator TEXT_COMPARATOR = new NullComparator(new TextComparator());

  /**
   * [1] on a reverse axis selects the nearest element sibling before the context node, and on the
   * forward axis the nearest one after it. Text and other non-element nodes are skipped.
   */
  public static final String XPATH_AXIS_PRECEDING_SIBLING="preceding-sibling::*[1]";
  public static final String XPATH_AXIS_FOLLOWING_SIBLING="following-sibling::*[1]";

  /**
   *
   * Compares <Element>'s by their text
   *
   */
  public static class TextComparator implements Comparator {
    /**
     * Handles null text by sorting it after non-null text; non-null text compares in natural
     * String order, which is case-sensitive. Null Elements are handled by the outer NullComparator
     * in TEXT_COMPARATOR.
     */
    protected static final Comparator NULL_COMPARATOR =
        new org.apache.commons.collections.comparators.NullComparator();

    public int compare(Object o1, Object o2) {
      // An argument that is not an Element throws ClassCastException.
      Element e1 = (Element) o1;
      Element e2 = (Element) o2;
      String s1 = e1.getText();
      String s2 = e2.getText();
      return NULL_COMPARATOR.compare(s1, s2);
    }
  }
  /**
   * Creates a new <code>Document</code>.
   *
   * @return a new <code>Document</code>
   * @see DocumentHelper#createDocument()
   */
  public static Document newDocument() {
    Document doc = DocumentHelper.createDocument();
    // Every document built here declares UTF-8, so the declarations written by toString match.
    doc.setXMLEncoding("UTF-8");
    return doc;
  }

  /**
   * Creates a new <code>Document</code>.
   *
   * @param xml  content of returned document
   * @return a new <code>Document</code>
   * @throws RuntimeException if there is an error
   */
  public static Document newDocument(String xml) {
    try {
      InputSource in = new InputSource(new StringReader(xml));
      // The reader already supplies characters, so this encoding only labels the source and is not
      // used for decoding.
      in.setEncoding("UTF-8");
      SAXReader reader = getReader();
      Document doc = reader.read(in);
      doc.setXMLEncoding("UTF-8");
      return doc;
    } catch (Exception e) {
      // The whole XML text goes into the message, so large input makes a large message.
      throw new RuntimeException("Error while parsing XML: " + xml, e);
    }
  }

  /**
   * Creates a new <code>Document</code> parsed from a file.
   *
   * @param xml the content to be parsed
   * @return a new <code>Document</code>
   * @throws RuntimeException if there is an error
   */
  public static Document newDocument(File xml) {
    // try-with-resources closes the file even when parsing fails.
    try (FileInputStream fileIn = new FileInputStream(xml)) {
      InputSource in = new InputSource(fileIn);
      // The bytes are decoded as UTF-8 whatever encoding the file itself declares.
      in.setEncoding("UTF-8");
      SAXReader reader = getReader();
      Document doc = reader.read(in);
      doc.setXMLEncoding("UTF-8");
      return doc;
    } catch (Exception e) {
      throw new RuntimeException("Error while parsing XML file: " + xml.getAbsolutePath(), e);
    }
  }

  /**
   * Creates a new <code>Document</code> parsed from an <code>InputStream</code>.
   *
   * @param inputStream the <code>InputStream</code> used to read from
   * @return a new <code>Document</code>
   * @throws RuntimeException if there is an error
   */
  public static Document newDocument(InputStream inputStream) {
    try {
      SAXReader xmlReader = getReader();
      // The stream is always decoded as UTF-8, ignoring any encoding in the XML declaration.
      InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
      Document doc = xmlReader.read(inputReader);
      doc.setXMLEncoding("UTF-8");
      return doc;
    } catch (UnsupportedEncodingException e) {
      // Should not happen
      throw new Error("JVM must support encoding UTF-8", e);
    } catch (Exception e) {
      throw new RuntimeException("Error while reading XML stream", e);
    }
  }

  /**
   * Creates a new <code>Document</code> from an existing <code>org.w3c.dom.Document</code>.
   *
   * @param document the <code>document</code> to copy into a new document.
   * @return a new <code>Document</code>
   */
  public static Document newDocument(org.w3c.dom.Document document) {
    DOMReader xmlReader = new DOMReader();
    // DOMReader builds a separate dom4j tree, so later changes to either document do not reach the
    // other.
    Document doc = xmlReader.read(document);
    doc.setXMLEncoding("UTF-8");
    return doc;
  }

  protected static SAXReader getReader ()
  throws SAXException
  {
    SAXReader reader = new SAXReader();
    reader.setEncoding ("UTF-8");
    // Disable loading of external DTDs and external entities
    reader.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                       false);
    reader.setFeature ("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setIgnoreComments        (false);
    reader.setMergeAdjacentText     (true);
    // Whitespace-only text between tags is dropped, so source indentation does not become content.
    // Adjacent text is merged into one node.
    reader.setStripWhitespaceText   (true);
    reader.setValidation            (false);
    return reader;
  }

  /**
   * Returns a string representation of an XML node (formatted)
   *
   * @param node the node to represent as a string.
   * @return a string representation of the specified node.
   */
  public static String toString(Node node) {
    // Defaults to indented output with the XML declaration.
    return toString(node, true);
  }

  public static String toString(Node node, boolean indent) {
    return toString (node, indent, false);
  }

  public static String toString(Node node, boolean indent, boolean omitDecl) {
    StringWriter buffer = new StringWriter();
    try {
      OutputFormat outformat = new OutputFormat();
      outformat.setAttributeQuoteCharacter('"');
      outformat.setEncoding("UTF-8");
      outformat.setExpandEmptyElements(false);
      // When indent is false there are no indents and no newlines, so the output is a single line.
      // Text is written exactly as stored.
      outformat.setIndent(indent ? "  ": null);
      outformat.setNewlines(indent);
      outformat.setNewLineAfterDeclaration(true);
      outformat.setOmitEncoding(false);
      outformat.setPadText(false);
      outformat.setSuppressDeclaration(omitDecl);
      outformat.setTrimText(false);

      XMLWriter writer = new XMLWriter(buffer, outformat);
      writer.write(node);
      writer.flush();
      writer.close();
    }
    catch (IOException ioe) {
      throw new RuntimeException("Error while writing XML to String: " + ioe.getMessage(), ioe);
    }
    return buffer.toString();
  }

 /**
   * Creates and returns a <code>org.w3c.dom.Document</code> representation of the specified
   * Dom4j <code>document</code>.
   *
   * @param document the Dom4j <code>document</code> to create a W3C dom document from.
   * @return <code>org.w3c.dom.Document</code> representation of the specified
   * Dom4j <code>document</code>.
   */
  public static org.w3c.dom.Document toW3cDocument(Document document) {
    DOMWriter writer = new DOMWriter();
    try {
      return writer.write(document);
    } catch (DocumentException e) {
      throw new RuntimeException(
               "Error while creating org.w3c.dom.Document, reason: " + e.getMessage(),
               e);
    }
  }

  public static ValidationHandler validate (String xml)
  {
    ValidationHandler vh = new ValidationHandler ();
    try
    {
      // Create the builder
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();

      // These setAttribute names are Xerces-specific; an implementation that rejects one throws
      // IllegalArgumentException, which is not caught here.
      dbf.setAttribute ("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);

      // Enable namespace-aware, dynamic DTD and XSD validation

      dbf.setAttribute ("http://xml.org/sax/features/namespaces", Boolean.TRUE);
      dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.TRUE);
      // With dynamic validation, only a document that declares a DTD or schema is validated.
      dbf.setAttribute ("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);


      dbf.setAttribute ("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
      dbf.setAttribute ("http://apache.org/xml/features/validation/schema-full-checking", Boolean.TRUE);

      DocumentBuilder db = dbf.newDocumentBuilder();
      // Parse errors are reported to vh, which is returned so the caller can inspect them.
      db.setErrorHandler (vh);
      db.setEntityResolver (new Resolver ());
      db.parse (new InputSource (new StringReader (xml)));
    }
    catch (DOMException e)
    {
      // INVALID_STATE_ERR is swallowed and vh is returned as it stands; every other DOMException
      // propagates.
      if (e.code != DOMException.INVALID_STATE_ERR) throw e;
    }
    catch (ParserConfigurationException e)
    {
      // Every checked failure is rethrown as a DOMException with SYNTAX_ERR and the original as
      // its cause, so callers need to catch only DOMException.
      DOMException de = new DOMException (DOMException.SYNTAX_ERR, "cannot create DocumentBuilder\n");
      de.initCause (e);
      throw de;
    }
    catch (SAXException e)
    {
      DOMException de = new DOMException (DOMException.SYNTAX_ERR, "String is not valid XML\n");
      de.initCause (e);
      throw de;
    }
    catch (IOException e)
    {
      DOMException de = new DOMException (DOMException.SYNTAX_ERR, "Failed to read String\n");
      de.initCause (e);
      throw de;
    }

    return vh;
  }

  /**
   * Compare two elements with NodeComparator
   * @param DMelement the first element
   * @param LSelement the second element
   * @return true if the elements compare equal, false otherwise or if either is null
   */
  public static boolean compareElements(Element DMelement, Element LSelement)
  {
    NodeComparator comparator = new NodeComparator();
    try
    {
      // Any NullPointerException raised during the comparison is reported as unequal rather than
      // thrown.
      if (0 == comparator.compare(DMelement,LSelement))
        return true;
      else
        return false;
    } catch (NullPointerException e)
    {
      return false;
    }
  }

/**
 * Makes a deep clone of the source element, and copies it into the target.  The target
 * element must already exist.
 *
 * @param source The element to clone.
 * @param target The target to copy the element to.
 */
  public static void copyElement( Element source, Element target)
  {
    //remove current data
    target.attributes().clear();
    // The target is emptied first, so the result is a copy, not a merge. If source and target are
    // the same element, this also empties the source and nothing is copied back.
    target.content().clear();

    //copy attributes
    Iterator i = source.attributes().iterator();
    while (i.hasNext())
    {
      Attribute attrib = (Attribute) i.next();
      // Clones are detached copies, so the source keeps its own attributes and children.
      target.add((Node)attrib.clone());
    }
    //copy children
    Iterator it = source.content().iterator();
    while (it.hasNext())
    {
      Node node = (Node) it.next();
      // Adding a clone, not the original node, avoids moving a node that already has a parent.
      target.add((Node)node.clone());
    }

    //set qname to that of the source
    target.setQName(source.getQName());
  }
/**
 * Pretty prints the document and escapes the result for HTML.
 *
 * @param doc The document to pretty print.
 * @return The pretty printed document.
 */
  public static String prettyPrint (Document doc)
  {
    StringBuilder sb = new StringBuilder();
    try {
      OutputFormat outputFormat = OutputFormat.createPrettyPrint();
      outputFormat.setIndent(true);
      outputFormat.setIndentSize(2);
      StringWriter sw = new StringWriter();
      XMLWriter writer = new XMLWriter(sw, outputFormat);
      writer.write(doc );
      writer.close();
      // The result is HTML-escaped so it can be shown as text in a page; for example, <a> becomes
      // &lt;a&gt;.
      sb.append(StringEscapeUtils.escapeHtml(sw.toString()));
    }
    catch (Exception e) {
      // On failure the result is the exception's toString, unescaped, in place of the document;
      // nothing is thrown.
      sb.append(e);
    }
    return sb.toString();
  }

}
