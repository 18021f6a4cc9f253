/*
 * Wraps one W3C DOM Document and offers reads and writes on it addressed by XPath, along with
 * parsing, well-formedness or schema checks, serialization to text and structural comparison.
 * Every constructor ends with a document and a fresh Xalan CachedXPathAPI, and the parsing paths
 * draw their builders from one static factory that all instances share. Paths passed as bare
 * strings are evaluated against the document element, while overloads that take a Node start from
 * that node. Each method that changes the tree calls reset afterwards, so later lookups run on a
 * new XPath cache rather than on state gathered before the change. Failures surface as
 * DOMException with SYNTAX_ERR, or as SAXParseException from the parsing constructors.
 */
package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.system.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Of the instance fields, only mDOM is written by default serialization, because the other one is
 * transient and is rebuilt by readObject.
 */
public class DOMWrapper implements Serializable
{
	static final long serialVersionUID = -5905854927690287781L;

	/**
	 * A static factory shared by every instance. getDocumentBuilder replaces it whenever a call
	 * asks for a different namespace-aware setting.
	 */
	private static transient DocumentBuilderFactory mDocumentBuilderFactory = null;

	/**
	 * The wrapped document. It can be the caller's own object (DOMWrapper(Document), setDocument)
	 * or one built here.
	 */
	private Document mDOM = null;

	/**
	 * An XPath evaluator that can hold cached state from earlier lookups. reset replaces it after
	 * tree changes, and readObject recreates it because a transient field comes back null.
	 */
	private transient CachedXPathAPI mCachedXPathAPI = null;

	public DOMWrapper()
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			// Starts with an empty namespace-aware document that has no root, so anything that
			// goes through getDocumentElement sees null until a root is appended, for example with
			// appendChild(Node).
			mDOM = getDocumentBuilder(true).newDocument();
		}
		catch (ParserConfigurationException e)
		{
			// The checked ParserConfigurationException becomes an unchecked DOMException with
			// SYNTAX_ERR, keeping the original as its cause, so this constructor needs no throws
			// clause. The other builder-using constructors and getEmptyDocument do the same.
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder");
			de.initCause(e);
			throw de;
		}
	}

	public DOMWrapper(Document xml)
	{
		// The document is wrapped, not copied, so changes made through this wrapper show up in the
		// caller's Document, and the reverse.
		mDOM = xml;
		if (mDOM.getDocumentElement() != null)
		{
			// Normalizing merges adjacent text nodes and drops empty ones, so getNodeValue and
			// compareElements see one text node per run of text. The null check skips documents
			// that have no root yet.
			mDOM.getDocumentElement().normalize();
		}
		mCachedXPathAPI = new CachedXPathAPI();
	}

	public DOMWrapper(Node xml)
	{
		try
		{
			mDOM = getDocumentBuilder(true).newDocument();
			// A deep import copies the node and its whole subtree into the new document and leaves
			// the source tree unchanged. The node has to be an element so that the normalize call
			// below finds a root.
			mDOM.appendChild(mDOM.importNode(xml, true));
			mDOM.getDocumentElement().normalize();
			mCachedXPathAPI = new CachedXPathAPI();
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder");
			de.initCause(e);
			throw de;
		}
	}

	public DOMWrapper(Node xml, boolean namespaceAware)
	{
		try
		{
			// Same as the previous constructor, but the namespace-aware flag is passed through,
			// which may replace the shared factory (see getDocumentBuilder).
			mDOM = getDocumentBuilder(namespaceAware).newDocument();
			mDOM.appendChild(mDOM.importNode(xml, true));
			mDOM.getDocumentElement().normalize();
			mCachedXPathAPI = new CachedXPathAPI();
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder");
			de.initCause(e);
			throw de;
		}
	}

	public DOMWrapper(String xml) throws SAXParseException
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			// The string reaches the parser as characters through a StringReader, so an encoding
			// named in its XML declaration does not change how the text is decoded.
			mDOM = getDocumentBuilder(true).parse(new InputSource(new StringReader(xml)));
			mDOM.getDocumentElement().normalize();
		}
		catch (ParserConfigurationException e)
		{
			// Configuration failure is reported as a SAXParseException with an empty LocatorImpl,
			// so callers handle a single checked type. This exception carries no real line or
			// column.
			SAXParseException pe = new SAXParseException("cannot create DocumentBuilder\n"
					+ e.getMessage(), new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
		catch (SAXException e)
		{
			// A parse error that already has position data is rethrown unchanged. Any other SAX
			// failure is wrapped, with the original kept as its cause.
			if (e instanceof SAXParseException)
				throw (SAXParseException) e;
			else
			{
				SAXParseException pe = new SAXParseException("Failed to parse string\n"
						+ e.getMessage(), new LocatorImpl());
				pe.initCause(e);
				throw pe;
			}
		}
		catch (IOException e)
		{
			SAXParseException pe = new SAXParseException("Failed to read string\n"
					+ e.getMessage(), new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
	}

	public DOMWrapper(File xml) throws SAXParseException
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			// The file is opened as a byte stream, and UTF-8 is handed to the parser as the
			// encoding to use when decoding those bytes.
			InputSource in = new InputSource(new FileInputStream(xml));
			in.setEncoding("UTF-8");
			mDOM = getDocumentBuilder(true).parse(in);
			mDOM.getDocumentElement().normalize();
		}
		catch (ParserConfigurationException e)
		{
			SAXParseException pe = new SAXParseException("cannot create DocumentBuilder\n"
					+ e.getMessage(), new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
		catch (SAXException e)
		{
			if (e instanceof SAXParseException)
				throw (SAXParseException) e;
			else
			{
				SAXParseException pe = new SAXParseException("Failed to parse File\n"
						+ e.getMessage(), new LocatorImpl());
				pe.initCause(e);
				throw pe;
			}
		}
		catch (IOException e)
		{
			SAXParseException pe = new SAXParseException("Failed to get File\n" + e.getMessage(),
					new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
	}

	public DOMWrapper(URI xml) throws SAXParseException
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			// The URI is passed as a system identifier string, so the parser itself opens and
			// reads the resource at that location.
			mDOM = getDocumentBuilder(true).parse(xml.toString());
			mDOM.getDocumentElement().normalize();
		}
		catch (ParserConfigurationException e)
		{
			SAXParseException pe = new SAXParseException("cannot create DocumentBuilder\n"
					+ e.getMessage(), new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
		catch (SAXException e)
		{
			if (e instanceof SAXParseException)
				throw (SAXParseException) e;
			else
			{
				SAXParseException pe = new SAXParseException("Failed to parse File\n"
						+ e.getMessage(), new LocatorImpl());
				pe.initCause(e);
				throw pe;
			}
		}
		catch (IOException e)
		{
			SAXParseException pe = new SAXParseException("Failed to get File\n" + e.getMessage(),
					new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
	}

	public DOMWrapper(DOMWrapper xml)
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			mDOM = getDocumentBuilder(true).newDocument();
			// Only the other wrapper's document element is copied, deeply. Nodes that sit beside
			// the root in that document are not carried over.
			Node n = mDOM.importNode(xml.getDocumentElement(), true);
			mDOM.appendChild(n);
			// Instead of normalizing, this path only builds a new evaluator, so the copy keeps
			// whatever text-node structure the source root had.
			reset();
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder");
			de.initCause(e);
			throw de;
		}
	}

	public DOMWrapper(InputStream xml) throws SAXParseException
	{
		try
		{
			mCachedXPathAPI = new CachedXPathAPI();
			mDOM = getDocumentBuilder(true).parse(xml);
			mDOM.getDocumentElement().normalize();
		}
		catch (ParserConfigurationException e)
		{
			SAXParseException pe = new SAXParseException("cannot create DocumentBuilder\n"
					+ e.getMessage(), new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
		catch (SAXException e)
		{
			if (e instanceof SAXParseException)
				throw (SAXParseException) e;
			else
			{
				SAXParseException pe = new SAXParseException("Failed to parse File\n"
						+ e.getMessage(), new LocatorImpl());
				pe.initCause(e);
				throw pe;
			}
		}
		catch (IOException e)
		{
			SAXParseException pe = new SAXParseException("Failed to get File\n" + e.getMessage(),
					new LocatorImpl());
			pe.initCause(e);
			throw pe;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Default serialization writes mDOM. The transient XPath evaluator is not written.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Rebuilt after reading because every XPath method uses this field, and a transient field
		// is null after deserialization.
		mCachedXPathAPI = new CachedXPathAPI();
	}

	public static DOMWrapper loadResource(String name) throws SAXParseException
	{
		// Looks the name up through the current thread's context class loader. If the resource is
		// not found the stream is null, and the parse in the InputStream constructor fails with
		// IllegalArgumentException.
		return new DOMWrapper(Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(name));
	}

	public static Document getEmptyDocument()
	{
		try
		{
			// Returns a standalone, namespace-aware empty document that is not tied to any
			// wrapper.
			return getDocumentBuilder(true).newDocument();
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder");
			de.initCause(e);
			throw de;
		}
	}

	private static DocumentBuilder getDocumentBuilder(boolean namespaceAware)
			throws ParserConfigurationException
	{
		// The factory is built on first use and then shared by every instance. It is built again
		// when a call asks for a different namespaceAware setting.
		DocumentBuilderFactory dbf = mDocumentBuilderFactory;
		// Example: if the stored factory is namespace-aware, a call with false builds and stores a
		// non-aware one, and the next call with true builds a new aware factory again.
		if (dbf == null || dbf.isNamespaceAware() != namespaceAware)
		{
			dbf = DocumentBuilderFactory.newInstance();
			// This Xerces feature makes the parser build every node during parsing instead of
			// expanding nodes on first access.
			dbf.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",
					Boolean.FALSE);
			// This Xerces feature stops the parser from loading an external DTD named in a DOCTYPE
			// when it is not validating.
			dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					Boolean.FALSE);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setValidating(false);
			// Set last so that the isNamespaceAware check above matches this stored factory on the
			// next call.
			dbf.setNamespaceAware(namespaceAware);
			mDocumentBuilderFactory = dbf;
		}
		// Each call returns a new DocumentBuilder; only the factory is shared.
		return dbf.newDocumentBuilder();
	}

	public static ValidationHandler validate(String xml)
	{
		// The handler is returned to the caller with whatever errors and warnings the parser
		// reported into it. The parsed document itself is discarded.
		ValidationHandler vh = new ValidationHandler();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",
					Boolean.FALSE);

			// The namespaces and validation features, together with validation/dynamic, validate
			// only when the document declares a grammar. The schema and schema-full-checking
			// features add XML Schema validation with its fuller checks.
			dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
			dbf.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
			dbf.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
			dbf.setAttribute("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
			dbf.setAttribute("http://apache.org/xml/features/validation/schema-full-checking",
					Boolean.TRUE);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(vh);
			// Entity lookups during validation go through the Resolver set here instead of the
			// parser's default handling.
			db.setEntityResolver(new Resolver());
			db.parse(new InputSource(new StringReader(xml)));

		}
		catch (DOMException e)
		{
			// an INVALID_STATE_ERR from the parser is ignored
			if (e.code != DOMException.INVALID_STATE_ERR)
			{
				throw e;
			}
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder\n");
			de.initCause(e);
			throw de;
		}
		catch (SAXException e)
		{
			// A SAXException that escapes the parse becomes an unchecked DOMException with the SAX
			// exception as its cause, so callers get either the returned handler or an unchecked
			// exception.
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "String is not valid XML\n");
			de.initCause(e);
			throw de;
		}
		catch (IOException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "Failed to read String\n");
			de.initCause(e);
			throw de;
		}
		// Reached when the parse completes, or when it stopped with an INVALID_STATE_ERR that is
		// being ignored.
		return vh;
	}

	public static ValidationHandler simpleValidate(String xml)
	{
		ValidationHandler vh = new ValidationHandler();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",
					Boolean.FALSE);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Validation is off and namespaces are on, so this method checks only well-formedness
			// and namespace use, and the handler receives those parse errors rather than grammar
			// errors.
			dbf.setValidating(false);
			dbf.setNamespaceAware(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(vh);
			db.parse(new InputSource(new StringReader(xml)));
		}
		catch (DOMException e)
		{
			// an INVALID_STATE_ERR from the parser is ignored
			if (e.code != DOMException.INVALID_STATE_ERR)
			{
				throw e;
			}
		}
		catch (ParserConfigurationException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "cannot create DocumentBuilder\n");
			de.initCause(e);
			throw de;
		}
		catch (SAXException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "String is not valid XML\n");
			de.initCause(e);
			throw de;
		}
		catch (IOException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "Failed to read String\n");
			de.initCause(e);
			throw de;
		}
		return vh;
	}

	protected void reset()
	{
		// Called after tree changes so that later lookups do not run against cached state from
		// before the change. The methods here that attach, detach or edit nodes call it once their
		// change is done.
		mCachedXPathAPI = new CachedXPathAPI();
	}

	public synchronized Document getDocument()
	{
		return mDOM;
	}

	public synchronized void setDocument(Document dom)
	{
		// Adopts the given document without copying it, normalizes its root if it has one, and
		// then replaces the evaluator, because any cached state belongs to the previous document.
		mDOM = dom;
		if (mDOM.getDocumentElement() != null)
		{
			mDOM.getDocumentElement().normalize();
		}
		reset();
	}

	public synchronized Element getDocumentElement()
	{
		// Null while the document has no root, as after the no-argument constructor.
		return mDOM.getDocumentElement();
	}

	public Element createElement(String name)
	{
		// The new element is owned by this document but not attached; appendChild, insertBefore or
		// a similar call has to place it in the tree.
		return mDOM.createElement(name);
	}

	public synchronized Element createElement(String name, String value)
	{
		// Builds an element with a single text child, for example ("Name", "x") gives
		// <Name>x</Name>, still detached from the tree.
		Element e = mDOM.createElement(name);
		e.appendChild(mDOM.createTextNode(value));
		reset();
		return e;
	}

	public Node createTextNode(String text)
	{
		return mDOM.createTextNode(text);
	}

	public Node createCDATASection(String text)
	{
		return mDOM.createCDATASection(text);
	}

	public synchronized Node importNode(Node value)
	{
		// The deep copy is appended directly under the Document node. The DOM allows this only
		// while the document has no root element; once a root exists, the append throws a
		// DOMException.
		Node n = mDOM.importNode(value, true);
		mDOM.appendChild(n);
		reset();
		return n;
	}

	public synchronized Node importNode(String xpath, Node value)
	{
		Node n = selectSingleNode(xpath);
		// The imported copy, not value itself, goes under the first node the path selects. That
		// copy is returned so the caller can keep editing it.
		Node in = mDOM.importNode(value, true);
		n.appendChild(in);
		reset();
		return in;
	}

	public synchronized Node importNode(Node parent, Node value)
	{
		// The copy is owned by mDOM, so parent has to belong to this document for the append to
		// succeed.
		Node n = mDOM.importNode(value, true);
		parent.appendChild(n);
		reset();
		return n;
	}

	public Node copy(Node n)
	{
		return copy(n, true);
	}

	public synchronized Node copy(Node n, boolean deep)
	{
		// Returns a copy owned by this document but not attached, which is why no reset is needed
		// here.
		return mDOM.importNode(n, deep);
	}

	public synchronized void appendChild(Node child)
	{
		// Appends to the Document node itself, which is how a root element is set on an empty
		// document.
		mDOM.appendChild(child);
		reset();
	}

	public synchronized void appendChild(Node child, Node refNode)
	{
		// Unlike insertBefore and replaceChild, the appendChild overloads do not import, so child
		// must already be owned by the same document as its new parent.
		refNode.appendChild(child);
		reset();
	}

	public synchronized void appendChild(String xpath, Node child)
	{
		// The path is evaluated from the document element, and child goes under the first match.
		Node n = selectSingleNode(xpath);
		n.appendChild(child);
		reset();
	}

	public synchronized void appendChild(Node node, String xpath, Node child)
	{
		Node n = selectSingleNode(node, xpath);
		n.appendChild(child);
		reset();
	}

	public synchronized Node insertBefore(Node newNode, Node refNode)
	{
		Node node = newNode;
		// A node from another document is deep-imported, and the copy is inserted and returned. A
		// node of this document is moved into place and returned itself.
		if (newNode.getOwnerDocument() != mDOM)
		{
			node = refNode.getParentNode()
					.insertBefore(mDOM.importNode(newNode, true), refNode);
		}
		else
		{
			refNode.getParentNode().insertBefore(newNode, refNode);
		}
		reset();
		return node;
	}

	public synchronized Node removeChild(String xpath)
	{
		// Only the first match is removed. The detached node is returned, or null when the path
		// matches nothing.
		Node node = selectSingleNode(xpath);
		if (node != null)
		{
			node.getParentNode().removeChild(node);
		}
		reset();
		return node;
	}

	public synchronized Node removeChild(Node n, String xpath)
	{
		Node node = selectSingleNode(n, xpath);
		if (node != null)
		{
			node.getParentNode().removeChild(node);
		}
		reset();
		return node;
	}

	public synchronized void removeChildren(String xpath)
	{
		Node node = selectSingleNode(xpath);
		if (node != null)
		{
			NodeList nl = node.getChildNodes();
			// The child list is live, so removing item(0) until the length reaches zero empties
			// it. Stepping an index forward instead would skip every second child.
			while (nl.getLength() > 0)
			{
				node.removeChild(nl.item(0));
			}
			reset();
		}
	}

	public synchronized void removeChildren(Node node, String xpath)
	{
		Node n = selectSingleNode(node, xpath);
		NodeList nl = n.getChildNodes();
		while (nl.getLength() > 0)
		{
			n.removeChild(nl.item(0));
		}
		reset();
	}

	public synchronized Node replaceChild(Node newChild, Node oldChild)
	{
		// Foreign nodes are imported first, as in insertBefore. The removed old child is returned.
		if (newChild.getOwnerDocument() != mDOM)
		{
			oldChild.getParentNode().replaceChild(mDOM.importNode(newChild, true), oldChild);
		}
		else
		{
			oldChild.getParentNode().replaceChild(newChild, oldChild);
		}
		reset();
		return oldChild;
	}

	public synchronized Node replaceChild(Node newChild, String xpath)
	{
		// When something matches, it is removed and newChild is appended at the end of the same
		// parent, so it can land after siblings that followed the old node rather than in its
		// place. The old node, or null, is returned.
		Node oldChild = selectSingleNode(xpath);
		Node parentNode;
		if (oldChild != null)
		{
			parentNode = oldChild.getParentNode();
			parentNode.removeChild(oldChild);
		}
		else
		// select the parent.
		{
			// With no match, the parent is looked up by adding a parent step to the path, and
			// newChild is appended there.
			parentNode = selectSingleNode(xpath + "/..");
		}

		if (newChild.getOwnerDocument() != mDOM)
		{
			parentNode.appendChild(mDOM.importNode(newChild, true));
		}
		else
		{
			parentNode.appendChild(newChild);
		}
		reset();
		return oldChild;
	}

	public synchronized Node selectSingleNode(String xpath) throws DOMException
	{
		try
		{
			// Evaluation starts at the document element, so a relative path such as "Item" finds a
			// child of the root, while "/Properties/Item" resolves from the document node. The
			// first match in document order is returned, or null.
			return mCachedXPathAPI.selectSingleNode(mDOM.getDocumentElement(), xpath);
		}
		catch (TransformerException e)
		{
			// A malformed path is reported as a DOMException with SYNTAX_ERR whose message starts
			// with the path itself, followed by the XPath engine's message and location.
			DOMException de = new DOMException(DOMException.SYNTAX_ERR, xpath + "\n"
					+ e.getMessageAndLocation());
			de.initCause(e);
			throw de;
		}
	}

	public synchronized Node selectSingleNode(Node n, String xpath) throws DOMException
	{
		try
		{
			return mCachedXPathAPI.selectSingleNode(n, xpath);
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(DOMException.SYNTAX_ERR, xpath + "\n"
					+ e.getMessageAndLocation());
			de.initCause(e);
			throw de;
		}
	}

	public synchronized Element getFirstChildElement(Node n, String xpath)
	{
		Element e = null;
		Node node = selectSingleNode(n, xpath);
		if (node != null)
		{
			// Walks the matched node's children in order and stops at the first element, skipping
			// text, comments and other node types. The result is null when the path matches
			// nothing or the node has no element child.
			node = node.getFirstChild();
			while (e == null && node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					e = (Element) node;
				}
				else
				{
					node = node.getNextSibling();
				}
			}
		}
		return e;
	}

	public synchronized Node getNextSiblingElement(Node n)
	{
		// Skips whitespace text, comments and other non-element siblings. The result is null when
		// no element follows.
		Node next = n.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE)
		{
			next = next.getNextSibling();
		}
		return next;
	}

	public synchronized Node getPrevSiblingElement(Node n)
	{
		Node prev = n.getPreviousSibling();
		while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE)
		{
			prev = prev.getPreviousSibling();
		}
		return prev;
	}

	public synchronized NodeList selectNodes(String xpath) throws DOMException
	{
		try
		{
			// Evaluated from the document element, as in selectSingleNode, and returns every match
			// rather than the first.
			return mCachedXPathAPI.selectNodeList(mDOM.getDocumentElement(), xpath);
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(DOMException.SYNTAX_ERR, xpath + "\n"
					+ e.getMessageAndLocation());
			de.initCause(e);
			throw de;
		}
	}

	public synchronized NodeList selectNodes(Node n, String xpath) throws DOMException
	{
		try
		{
			return mCachedXPathAPI.selectNodeList(n, xpath);
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(DOMException.SYNTAX_ERR, xpath + "\n"
					+ e.getMessageAndLocation());
			de.initCause(e);
			throw de;
		}
	}

	public synchronized String getNodeValue(String xpath) throws DOMException
	{
		Node n = selectSingleNode(xpath);
		// Only an element match is accepted. Its direct children's values are joined, skipping
		// comments; element children have null values, so nested text is left out.
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			StringBuffer buff = new StringBuffer();
			if (n.hasChildNodes())
			{
				NodeList nl = n.getChildNodes();
				for (int cnt = 0; cnt < nl.getLength(); cnt++)
				{
					if (nl.item(cnt).getNodeType() != Node.COMMENT_NODE
							&& nl.item(cnt).getNodeValue() != null)
					{
						buff.append(nl.item(cnt).getNodeValue());
					}
				}
			}
			// Example: <a> x <!--c--><![CDATA[y]]><b>z</b></a> joins " x " and "y" into " x y",
			// which is trimmed to "x y".
			return buff.toString().trim();
		}
		else
		{
			// Also thrown when the path selects an attribute or a text node, so a path like "@id"
			// fails here; getAttribute reads attributes instead.
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public synchronized String getNodeValue(Node n, String xpath) throws DOMException
	{
		Node node = selectSingleNode(n, xpath);
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
		{
			StringBuffer buff = new StringBuffer();
			if (node.hasChildNodes())
			{
				NodeList nl = node.getChildNodes();
				for (int cnt = 0; cnt < nl.getLength(); cnt++)
				{
					if (nl.item(cnt).getNodeType() != Node.COMMENT_NODE
							&& nl.item(cnt).getNodeValue() != null)
					{
						buff.append(nl.item(cnt).getNodeValue());
					}
				}
			}
			return buff.toString().trim();
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public long getNodeLongValue(String xpath) throws DOMException
	{
		// The value arrives already trimmed, so <n> 42 </n> gives 42. Text such as "4.2" or ""
		// makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(getNodeValue(xpath));
	}

	public long getNodeLongValue(Node n, String xpath) throws DOMException
	{
		return Long.parseLong(getNodeValue(n, xpath));
	}

	public boolean getNodeBooleanValue(String xpath) throws DOMException
	{
		// Delegates with the document element as the start node, so the path rules match those of
		// the other overload.
		return getNodeBooleanValue(mDOM.getDocumentElement(), xpath);
	}

	public boolean getNodeBooleanValue(Node n, String xpath) throws DOMException
	{
		// The text is lowercased before it is compared with Constants.TRUE and Constants.FALSE.
		// Text equal to neither throws a DOMException.
		String val = getNodeValue(n, xpath).toLowerCase();
		if (val.equals(Constants.TRUE))
		{
			return true;
		}
		if (val.equals(Constants.FALSE))
		{
			return false;
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR,
					"cannot convert to boolean: " + val + " " + xpath);
		}
	}

	public synchronized void setNodeValue(Node node, String xpath, String value)
			throws DOMException
	{
		Node n = selectSingleNode(node, xpath);
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			// Every existing child, including nested elements and comments, is removed before the
			// single new text node is appended, so afterwards the element holds exactly value.
			Text t = mDOM.createTextNode(value);
			while (n.hasChildNodes())
			{
				n.removeChild(n.getFirstChild());
			}
			n.appendChild(t);
			reset();
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public synchronized void setNodeValue(String xpath, String value) throws DOMException
	{
		Node n = selectSingleNode(xpath);
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			Text t = mDOM.createTextNode(value);
			while (n.hasChildNodes())
			{
				n.removeChild(n.getFirstChild());
			}
			n.appendChild(t);
			reset();
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public void setNodeValue(String xpath, long value) throws DOMException
	{
		// Stored as decimal text, for example 42 becomes "42", which getNodeLongValue can read
		// back.
		setNodeValue(xpath, Long.toString(value));
	}

	public void setNodeValue(String xpath, boolean value) throws DOMException
	{
		// Boolean.toString writes "true" or "false".
		setNodeValue(xpath, Boolean.toString(value));
	}

	public String getAttribute(String xpath, String name) throws DOMException
	{
		return getAttribute(mDOM.getDocumentElement(), xpath, name);
	}

	public synchronized String getAttribute(Node node, String xpath, String name)
			throws DOMException
	{
		Node n = selectSingleNode(node, xpath);
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			// Element.getAttribute gives an empty string for an absent attribute, so a missing
			// attribute and an empty one look the same to callers.
			return ((Element) n).getAttribute(name);
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public void removeAttribute(String xpath, String name) throws DOMException
	{
		removeAttribute(mDOM.getDocumentElement(), xpath, name);
	}

	public synchronized void removeAttribute(Node node, String xpath, String name)
			throws DOMException
	{
		Node n = selectSingleNode(node, xpath);
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			((Element) n).removeAttribute(name);
			reset();
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public long getLongAttribute(String xpath, String name) throws DOMException
	{
		// An absent attribute reads as an empty string here, which makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(getAttribute(mDOM.getDocumentElement(), xpath, name));
	}

	public long getLongAttribute(Node node, String xpath, String name) throws DOMException
	{
		return Long.parseLong(getAttribute(node, xpath, name));
	}

	public boolean getBooleanAttribute(String xpath, String name) throws DOMException
	{
		return getBooleanAttribute(mDOM.getDocumentElement(), xpath, name);
	}

	public boolean getBooleanAttribute(Node node, String xpath, String name) throws DOMException
	{
		String val = getAttribute(node, xpath, name);
		// A missing attribute arrives as an empty string and reads as false. Other values are
		// matched ignoring case, and anything else throws.
		if ((val == null) || "".equals(val))
		{
			return false;
		}
		else
		{
			if (val.equalsIgnoreCase(Constants.TRUE))
			{
				return true;
			}
			else if (val.equalsIgnoreCase(Constants.FALSE))
			{
				return false;
			}
			else
			{
				throw new DOMException(DOMException.SYNTAX_ERR,
						"cannot convert to boolean: " + val);
			}
		}
	}

	public boolean getBooleanAttribute(Node node, String xpath, String name, boolean defVal)
			throws DOMException
	{
		// After lowercasing, a value equal to neither constant yields defVal instead of throwing.
		String val = getAttribute(node, xpath, name).toLowerCase();
		if (val.equals(Constants.TRUE))
		{
			return true;
		}
		else if (val.equals(Constants.FALSE))
		{
			return false;
		}
		else
		{
			return defVal;
		}
	}

	public void setAttribute(String xpath, String name, String value) throws DOMException
	{
		setAttribute(mDOM.getDocumentElement(), xpath, name, value);
	}

	public synchronized void setAttribute(Node node, String xpath, String name, String value)
			throws DOMException
	{
		Node n = selectSingleNode(node, xpath);
		// Creates the attribute or overwrites its value. The method throws when the path does not
		// select an element.
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
		{
			((Element) n).setAttribute(name, value);
			reset();
		}
		else
		{
			throw new DOMException(DOMException.SYNTAX_ERR, "No node for: " + xpath);
		}
	}

	public void setAttribute(String xpath, String name, long value) throws DOMException
	{
		// The long is stored as decimal text, and getLongAttribute parses it back.
		setAttribute(mDOM.getDocumentElement(), xpath, name, Long.toString(value));
	}

	public void setAttribute(Node node, String xpath, String name, long value)
			throws DOMException
	{
		setAttribute(node, xpath, name, Long.toString(value));
	}

	public void setAttribute(String xpath, String name, boolean value) throws DOMException
	{
		setAttribute(mDOM.getDocumentElement(), xpath, name, Boolean.toString(value));
	}

	public void setAttribute(Node node, String xpath, String name, boolean value)
			throws DOMException
	{
		setAttribute(node, xpath, name, Boolean.toString(value));
	}

	/**
	 * Returns the string form of this document including the xml header with encoding UTF-8.
	 * 
	 * @return <code>java.lang.String</code> form of the document
	 */
	@Override
	public String toString() throws DOMException
	{
		return toString(false);
	}

	/**
	 * Returns the string form of this document. Converts document tree to string representation.
	 * 
	 * @param indent
	 *            add indent and newlines
	 * @return <code>java.lang.String</code> form of the document
	 * @exception DOMException
	 *                thrown if the string form of this document could not be determined.
	 */
	public String toString(boolean indent) throws DOMException
	{
		return toString(indent, false);
	}

	public String toString(boolean indent, boolean omitDecl) throws DOMException
	{
		try
		{
			StringWriter sw = new StringWriter();
			// Each call takes a new Transformer from StylesheetWrapper's factory and sets the
			// output properties on it.
			Transformer transformer = StylesheetWrapper.getTransformerFactory().newTransformer();
			transformer.setOutputProperty("method", "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					(omitDecl ? "yes" : "no"));
			transformer.setOutputProperty(OutputKeys.INDENT, (indent ? "yes" : "no"));
			// Only the document element is serialized, so comments or processing instructions
			// outside the root do not appear in the output.
			transformer.transform(new DOMSource(mDOM.getDocumentElement()), new StreamResult(sw));
			return sw.toString();
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "failed to translate DOM");
			de.initCause(e);
			throw de;
		}
	}

	/**
	 * Returns the string form passed Node. Converts node tree to string representation.
	 * 
	 * @return <code>java.lang.String</code> form of Node
	 * @exception DOMException
	 *                thrown if the string form of this Node could not be determined.
	 */
	public String toString(Node node) throws DOMException
	{
		return toString(node, false);
	}

	public String toString(Node node, boolean omitDecl) throws DOMException
	{
		try
		{
			StringWriter sw = new StringWriter();
			Transformer transformer = StylesheetWrapper.getTransformerFactory().newTransformer();
			transformer.setOutputProperty("method", "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Indenting is always on for this output. The XML declaration stays at the
			// transformer's default unless omitDecl asks to drop it.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (omitDecl)
			{
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			transformer.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "failed to translate DOM");
			de.initCause(e);
			throw de;
		}
	}

	public String toString(NodeList nl) throws DOMException
	{
		try
		{
			StringWriter sw = new StringWriter();
			Transformer transformer = StylesheetWrapper.getTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The declaration is omitted so that it does not precede every node. Each node is
			// written in turn into the same writer, so the result is the nodes' text joined in
			// list order, and an empty list yields an empty string.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult sr = new StreamResult(sw);
			DOMSource ds = new DOMSource();
			for (int cnt = 0; cnt < nl.getLength(); cnt++)
			{
				ds.setNode(nl.item(cnt));
				transformer.transform(ds, sr);
			}
			return sw.toString();
		}
		catch (TransformerException e)
		{
			DOMException de = new DOMException(
					DOMException.SYNTAX_ERR, "failed to translate NodeList");
			de.initCause(e);
			throw de;
		}
	}

	public static boolean compareElements(Element element1, Element element2)
	{
		// Elements are compared by node name, then child count, then attributes, and finally
		// children paired by position.
		if (!element1.getNodeName().equals(element2.getNodeName()))
		{
			return false;
		}

		// Child node counts and attributes must match
		NodeList nodeList1 = element1.getChildNodes();
		NodeList nodeList2 = element2.getChildNodes();

		// Whitespace text counts as a child, so the same markup with and without indentation
		// compares unequal: <a><b/></a> has one child, while an indented form has three.
		if (nodeList1.getLength() != nodeList2.getLength())
		{
			return false;
		}

		if (!compareAttribs(element1.getAttributes(), element2.getAttributes()))
		{
			return false;
		}

		// Then compare all child nodes
		for (int i = 0; i < nodeList1.getLength(); i++)
		{
			Node node1 = nodeList1.item(i);
			Node node2 = nodeList2.item(i);

			if (node1.getNodeType() != node2.getNodeType())
			{
				return false;
			}

			switch (node1.getNodeType())
			{
				case Node.ELEMENT_NODE:
					if (!compareElements((Element) node1, (Element) node2))
					{
						return false;
					}
					break;

				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE:
					// Text, comment and CDATA values must match exactly, with no trimming.
					if (!node1.getNodeValue().equals(node2.getNodeValue()))
					{
						return false;
					}
					break;

				// Any other node type, such as a processing instruction, counts as equal once the
				// types match.
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Returns whether two NamedNodeMaps have the same content or not.
	 * 
	 * @param nodeMap1
	 *            NamedNodeMap of the first document
	 * @param nodeMap2
	 *            NamedNodeMap of the second document
	 * @return true or false based on if NamedNodeMap have the same content or not
	 */
	public static boolean compareAttribs(NamedNodeMap nodeMap1, NamedNodeMap nodeMap2)
	{
		// Names are unique within one map, so equal sizes plus every name in the first map being
		// found in the second with the same value means the maps match, whatever their order.
		if (nodeMap1.getLength() != nodeMap2.getLength())
		{
			return false;
		}

		for (int i = 0; i < nodeMap1.getLength(); i++)
		{
			Node attrib1 = nodeMap1.item(i);

			// get name so we can compare to existence in other one...
			String name = attrib1.getNodeName();

			Node attrib2 = nodeMap2.getNamedItem(name);
			if (attrib2 == null)
			{
				return false;
			}

			if (!attrib1.getNodeValue().equals(attrib2.getNodeValue()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests if the internal DOM is equal to the parameter's DOM.
	 * 
	 * @param other
	 *            DOMWrapper to compare to this DOMWrapper
	 * @return <code>true</code> if the underlying objects are content equivalent; <code>false</code>
	 *         otherwise.
	 */
	public boolean deepEquals(DOMWrapper other)
	{
		// Both wrappers need a root. Only the roots and everything under them are compared.
		return compareElements(getDocumentElement(), other.getDocumentElement());
	}

	public static void main(String args[]) throws Exception
	{
		// Parses a small document and copies its root into a separate empty document, which
		// exercises parsing, getEmptyDocument and importNode; nothing is printed.
		DOMWrapper d = new DOMWrapper("<Properties></Properties>");
		Document dom = DOMWrapper.getEmptyDocument();
		Node n = dom.importNode(d.getDocumentElement(), true);
		dom.appendChild(n);
	}
}
