/*
 * Builds XML DOM documents for responses whose root element is either <success/> or <error/>,
 * optionally holding one <message> child per message. Each root template is parsed on first use
 * and cached in a static field. Every call imports a deep copy of the cached root into a fresh
 * document, so callers can add to the result without touching the template. Error variants also
 * append the serialized throwable, when one is given, after the messages. All methods are static
 * and the constructor is private.
 */
package com.melvaza.livesite.common.web.xml;

import com.melvaza.livesite.common.xml.ExceptionSerializer;
import com.melvaza.livesite.common.xml.SimpleDocumentBuilder;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ResponseDocumentBuilder extends SimpleDocumentBuilder
{
    private static final String SUCCESS_XML = "<success/>";
    private static final String ERROR_XML = "<error/>";
    private static final String MESSAGE_NODE = "message";
    private static final String RESULT_NODE = "result";

    /**
     * Cached template documents, parsed from ERROR_XML and SUCCESS_XML on first use; only their
     * root elements are copied out.
     */
    private static Document mErrorDocument = null;
    private static Document mSuccessDocument = null;

    private ResponseDocumentBuilder()
    {
    }

    public static Document newSuccessDocument()
    {
        Document doc = null;

        if (mSuccessDocument == null)
        {
            mSuccessDocument = newDocument(SUCCESS_XML);
        }

        doc = newDocument();
        // importNode with deep set to true copies the root into doc, because a node owned by the
        // cached template cannot be appended to another document directly.
        doc.appendChild(doc.importNode(mSuccessDocument.getDocumentElement(), true));

        return doc;
    }

    public static Document newErrorDocument()
    {
        Document doc = null;

        if (mErrorDocument == null)
        {
            mErrorDocument = newDocument(ERROR_XML);
        }

        doc = newDocument();
        doc.appendChild(doc.importNode(mErrorDocument.getDocumentElement(), true));

        return doc;
    }

    protected static void appendMessage(Document document, Node parent, String message)
    {
        Element element = document.createElement(MESSAGE_NODE);
        element.appendChild(document.createTextNode(message));
        parent.appendChild(element);
    }

    /**
     * Same shape as appendMessage but with a result element, so a result of 42 adds
     * <result>42</result> under parent.
     */
    protected static void appendResult(Document document, Node parent, String result)
    {
        Element element = document.createElement(RESULT_NODE);
        element.appendChild(document.createTextNode(result));
        parent.appendChild(element);
    }

    /**
     * With message Save failed and no throwable, the result is <error><message>Save
     * failed</message></error>. A throwable adds the root of its serialized form after the
     * message.
     */
    public static Document newErrorDocument(String message, Throwable throwable)
    {
        Document doc = newErrorDocument();

        appendMessage(doc, doc.getDocumentElement(), message);

        if (throwable != null)
        {
            Document exception = ExceptionSerializer.serialize(throwable);
            doc.getDocumentElement().appendChild(doc.importNode(exception.getDocumentElement(), true));
        }

        return doc;
    }

    /**
     * Each list element is cast to String and appended in list order; an empty list leaves the
     * error root with no messages.
     */
    public static Document newErrorDocument(java.util.List messages, Throwable throwable)
    {
        Document doc = newErrorDocument();

        for (Iterator i = messages.iterator(); i.hasNext();)
        {
            appendMessage(doc, doc.getDocumentElement(), (String) i.next());
        }

        if (throwable != null)
        {
            Document exception = ExceptionSerializer.serialize(throwable);
            doc.getDocumentElement().appendChild(doc.importNode(exception.getDocumentElement(), true));
        }

        return doc;
    }

    /**
     * Uses the throwable's own message text as the message element.
     */
    public static Document newErrorDocument(Throwable throwable)
    {
        return newErrorDocument(throwable.getMessage(), throwable);
    }

    public static Document newErrorDocument(String message)
    {
        return newErrorDocument(message, null);
    }

    public static Document newErrorDocument(java.util.List message)
    {
        return newErrorDocument(message, null);
    }

    public static Document newSuccessDocument(String message)
    {
        Document doc = newSuccessDocument();

        appendMessage(doc, doc.getDocumentElement(), message);

        return doc;
    }

    /**
     * Each element is cast to String; an empty list gives a bare <success/> root.
     */
    public static Document newSuccessDocument(java.util.List messages)
    {
        Document doc = newSuccessDocument();

        for (Iterator i = messages.iterator(); i.hasNext();)
        {
            appendMessage(doc, doc.getDocumentElement(), (String) i.next());
        }

        return doc;
    }
}
