/*
 * Builds dom4j Documents from strings, files, streams or W3C DOM documents, writes nodes back out
 * as text, validates XML strings, and compares or copies elements. The string, file and stream
 * parsers each take a fresh SAXReader from getReader, which leaves external DTDs and entities
 * unloaded. Every returned Document has its declared encoding set to UTF-8, so toString writes
 * that encoding. Only the String parser first runs its input through sanitizeXML, and parse and
 * write failures surface as unchecked exceptions rather than checked ones.
 */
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
import org.apache.commons.lang3.StringEscapeUtils;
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
 * Dom4j convenience methods
 * 
 */
public final class Dom4jUtils {
	private Dom4jUtils() {}

	/**
	 * On the reverse preceding-sibling axis position 1 is the nearest element, so these
	 * expressions select the element directly before or after the context node.
	 */
	public static final String XPATH_AXIS_PRECEDING_SIBLING = "preceding-sibling::*[1]";
	public static final String XPATH_AXIS_FOLLOWING_SIBLING = "following-sibling::*[1]";
	
	/**
	 * NullComparator's default places null elements after non-null ones; the inner TextComparator
	 * then orders elements by their text, itself compared null-safely.
	 */
	public static final Comparator TEXT_COMPARATOR = new NullComparator(new TextComparator());
    
    public static class TextComparator implements Comparator {
    	protected static final Comparator NULL_COMPARATOR = new NullComparator();
    	
    	public int compare(Object o1, Object o2) {
			// Arguments that are not Elements fail with ClassCastException.
			Element e1 = (Element)o1;
			Element e2 = (Element)o2;
			
			String s1 = e1.getText();
			String s2 = e2.getText();
			
			return NULL_COMPARATOR.compare(s1, s2);
		}
    }

	public static Document newDocument() {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		return doc;
	}
    
    public static Document newDocument(String xml) {
    	try {
    		InputSource in = new InputSource(new StringReader(sanitizeXML(xml)));
    		in.setEncoding("UTF-8");
    		SAXReader reader = getReader();
    		Document doc = reader.read(in);
    		doc.setXMLEncoding("UTF-8");
    		return doc;
    	} catch (Exception e) {
    		throw new RuntimeException("Error while parsing XML: " + xml, e);
    	}
    }
    
    public static Document newDocument(File xml) {
    	InputStream is = null;
    	try {
    		is = new FileInputStream(xml);
    		InputSource in = new InputSource(is);
    		in.setEncoding("UTF-8");
    		SAXReader reader = getReader();
    		Document doc = reader.read(in);
    		doc.setXMLEncoding("UTF-8");
    		return doc;
    	} catch (Exception e) {
    		throw new RuntimeException("Error while parsing XML file: " + xml.getAbsolutePath(), e);
    	} finally {
    		// The stream opened here is closed in finally on both success and failure; a close
    		// error is dropped so it cannot replace the parse result or exception.
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {
    				// ignore failure to close
    			}
    		}
    	}
    }
    
    public static Document newDocument(InputStream inputStream) {
    	try {
    		SAXReader xmlReader = getReader();
    		// Wrapping the stream in a UTF-8 reader means the bytes are decoded as UTF-8 whatever
    		// encoding the XML declaration names.
    		InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
    		Document doc = xmlReader.read(inputReader);
    		doc.setXMLEncoding("UTF-8");
    		return doc;
        } catch (UnsupportedEncodingException e) {
        	// Every Java platform must support UTF-8, so this branch signals a broken runtime and
        	// is raised as an Error rather than as a parse failure.
        	throw new Error("JVM must support encoding UTF-8", e);
        } catch (Exception e) {
        	throw new RuntimeException("Error while reading XML stream", e);
        }
    }
    
    public static Document newDocument(org.w3c.dom.Document document) {
    	DOMReader xmlReader = new DOMReader();
		Document doc = xmlReader.read(document);
		doc.setXMLEncoding("UTF-8");
		return doc;
    }
    
    /**
     * A new reader is built for each call, so concurrent callers share no parser state.
     */
    protected static SAXReader getReader() throws SAXException {
		SAXReader reader     = new SAXReader() ;
		reader.setEncoding("UTF-8");
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// do not resolve external entities declared in the parsed documents
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setIgnoreComments(false);
		// Adjacent text is joined into one node and whitespace-only text is dropped, so
		// indentation between elements is lost on parse, while comments are kept.
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);
		reader.setValidation(false);
		return reader;
    }
    
    public static String toString(Node node) {
		return toString(node, true);
	}
	
    public static String toString(Node node, boolean indent) {
    	return toString(node, indent, false);
    }

    public static String toString(Node node, boolean indent, boolean omitDecl) {
    	StringWriter buffer = new StringWriter();
		
		try {
			OutputFormat outformat = new OutputFormat();
	    	
	    	outformat.setAttributeQuoteCharacter('"');
	    	outformat.setEncoding("UTF-8");
	    	outformat.setExpandEmptyElements(false);
	    	// A null indent turns indentation off; with indent on, each level gets two spaces and
	    	// elements go on new lines.
	    	outformat.setIndent(indent ? "  " : null);
	    	outformat.setNewlines(indent);
	    	outformat.setNewLineAfterDeclaration(true);
	    	outformat.setOmitEncoding(false);
	    	outformat.setPadText(false);
	    	// The declaration is written only when node is a Document, so omitDecl has an effect
	    	// only for Documents.
	    	outformat.setSuppressDeclaration(omitDecl);
	    	outformat.setTrimText(false);
	    	
	    	XMLWriter writer = new XMLWriter(buffer, outformat);
			writer.write(node);

			// Flushing before close pushes all buffered output into the StringWriter before its
			// text is read.
			writer.flush();
		    writer.close();
		} catch (IOException ioe) {
			throw new RuntimeException("Error while writing XML to String: " + ioe.getMessage(), ioe);
		}
		
		return buffer.toString();
	}
    
    public static org.w3c.dom.Document toW3cDocument(Document document) {
		DOMWriter writer = new DOMWriter();
		
		try {
			return writer.write(document);
		} catch (DocumentException e) {
			throw new RuntimeException("Error while creating org.w3c.dom.Document, reason: " + e.getMessage(), e);
		}
	}

    /**
     * Checks if the input xml is well-formed and valid.
     * @param xml the input XML as a String
     * @return the ValidationHandler from the validation process
     */
    public static ValidationHandler validate(String xml) {
        ValidationHandler vh = new ValidationHandler ();
        try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Validation is turned on for both DTD and XML Schema; with dynamic validation the
	        // parser validates only when the document names a grammar.
	        dbf.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",Boolean.FALSE);
	        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
	        dbf.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
	        dbf.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
	        dbf.setAttribute("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
	        dbf.setAttribute("http://apache.org/xml/features/validation/schema-full-checking", Boolean.TRUE);
	        
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // The parser reports errors to vh, and vh is what the method returns.
	        db.setErrorHandler(vh);
	        db.setEntityResolver(new Resolver());
	        
	        db.parse(new InputSource(new StringReader(xml)));
        } catch (DOMException e) {
        	// A DOMException with INVALID_STATE_ERR is absorbed and vh is still returned; any
        	// other code is rethrown.
        	if (e.code != DOMException.INVALID_STATE_ERR) {
        		throw e;
        	}
        } catch (ParserConfigurationException e) {
            // Configuration, SAX and I/O failures are each rethrown as a DOMException with
            // SYNTAX_ERR and the original as cause, so callers handle one unchecked type.
            DOMException de = new DOMException(
                DOMException.SYNTAX_ERR, "cannot create DocumentBuilder\n");
            de.initCause(e);
            throw (de);
        }
        catch (SAXException e) {
            DOMException de = new DOMException(
                DOMException.SYNTAX_ERR, "String is not valid XML\n");
            de.initCause(e);
            throw (de);
        }
        catch (IOException e) {
            DOMException de = new DOMException(
                DOMException.SYNTAX_ERR, "Failed to read String\n");
            de.initCause(e);
            throw (de);
        }

        return vh;
    }
    
    public static boolean compareElements(Element one, Element two) {
    	// NodeComparator compares the nodes deeply, including names, attributes and content, and
    	// returns 0 when they match.
    	NodeComparator comparator = new NodeComparator();
    	
    	try {
    		return 0 == comparator.compare(one, two);
    	} catch (NullPointerException e) {
    		return false;
    	}
    }
    
    public static void copyElement(Element source, Element target) {
    	// Clearing first makes target an exact copy rather than a merge with its old attributes
    	// and children.
    	target.attributes().clear();
    	target.content().clear();
    	
    	Iterator i;
    	for(i = source.attributes().iterator(); i.hasNext(); ) {
    		Attribute attrib = (Attribute)i.next();
    		// Clones are added so source keeps its own attributes and children, since a dom4j node
    		// belongs to one parent.
    		target.add((Node)attrib.clone());
    	}
    	
    	for(Iterator it = source.content().iterator(); it.hasNext(); ) {
    		Node node = (Node)it.next();
    		target.add((Node)node.clone());
    	}
    	
    	// The name is set last, so target also takes source's element name and namespace; copying
    	// <a x="1">t</a> into <b/> yields <a x="1">t</a>.
    	target.setQName(source.getQName());
    }
    
	public static String prettyPrint(Document doc) {
		StringBuilder sb = new StringBuilder();
		try {
			// createPrettyPrint also trims text and adds newlines, so the escaped output can
			// differ in whitespace from toString.
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
		    outputFormat.setIndent(true);
		    outputFormat.setIndentSize(2);
		    StringWriter sw = new StringWriter();
		    XMLWriter writer = new XMLWriter(sw, outputFormat);
		    writer.write(doc);
		    writer.close();
		    // Escaped for display inside HTML, so "<a/>" becomes "&lt;a/&gt;". On failure the
		    // exception's text is returned instead of being thrown.
		    sb.append(StringEscapeUtils.escapeHtml4(sw.toString()));
		} catch (Exception e) {
			sb.append(e);
		}
		return sb.toString();
	}
	
	// escapes the ampersand of character references so they are kept as literal text
	public static String sanitizeXML(String xml)
	{
		// For example, "&#38;" becomes "&amp;#38;", which parses as the literal text "&#38;"
		// instead of "&". Named references such as "&lt;" are not touched.
		xml = xml.replaceAll("&#", "&amp;#");
		// The replacement is idempotent: "&amp;#38;" contains no "&#", so sanitizing twice gives
		// the same string.
		return xml;
	}
}
