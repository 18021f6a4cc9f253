/*
 * Holds one static, lazily initialised DocumentBuilder that is shared by the whole process and
 * hands out DOM documents from it. init configures the factory: no deferred node expansion, no
 * external DTD loading, no external general or parameter entities, no validation and no namespace
 * awareness. newDocument either creates an empty document or parses an XML string. Parse failures
 * are logged and return null rather than throwing. setDocumentBuilder replaces the shared builder.
 */
package com.melvaza.livesite.common.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleDocumentBuilder {
    private static final Log LOGGER =
            LogFactory.getLog( SimpleDocumentBuilder.class );

    /**
     * Set only after init has built the builder, so a failed init leaves it false and the next
     * newDocument call retries.
     */
    private static boolean mInitialized = false;

    private static DocumentBuilder mDocumentBuilder = null;

    protected SimpleDocumentBuilder() { }

    public static void init() {
        try {
            DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
            // These two keys are Xerces parser attributes. JAXP throws IllegalArgumentException
            // from setAttribute if the factory in use does not recognise them, and that exception
            // is not caught here.
            documentBuilderFactory
                .setAttribute( "http://apache.org/xml/features/dom/defer-node-expansion",
                               Boolean.FALSE );
            documentBuilderFactory
                .setAttribute( "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                               Boolean.FALSE );
            // do not resolve external entities
            documentBuilderFactory
                .setFeature( "http://xml.org/sax/features/external-general-entities", false );
            documentBuilderFactory
                .setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setNamespaceAware(false);
            mDocumentBuilder = documentBuilderFactory.newDocumentBuilder();
            mInitialized = true;
        } catch ( ParserConfigurationException pce ) {
            // ParserConfigurationException, which setFeature can also throw, is wrapped so callers
            // see an unchecked failure.
            throw new RuntimeException( "Could not configure the XML parser: " +
                                        pce.getMessage(), pce );
        }
    }

    public static Document newDocument() {
        if ( !mInitialized ) {
            init();
        }
        // A null string takes the empty-document branch of the overload.
        return newDocument( null );
    }

    /**
     * Static synchronized, so every call locks on the class object. This stops two threads from
     * using the single shared builder at the same time, which a DocumentBuilder does not support.
     * Null, "" and whitespace-only input all give a new empty document. Malformed XML gives null.
     */
    public static synchronized Document newDocument( String xml ) {
        Document doc = null;
        if ( !mInitialized ) {
            init();
        }
        try {
            if ( xml == null || "".equals( xml.trim() ) ) {
                doc = mDocumentBuilder.newDocument();
            } else {
                doc = mDocumentBuilder.parse( new InputSource( new StringReader(xml)) );
            }
        } catch( IOException ioe ) {
            LOGGER.error( "Caught IOException while parsing XML string: "+xml, ioe );
        } catch ( SAXException saxpe ) {
            LOGGER.error( "Could not parse XML: " + xml, saxpe );
        }
        return doc;
    }

    public static DocumentBuilder getDocumentBuilder() {
        return mDocumentBuilder;
    }

    /**
     * Null is rejected with an error log and the current builder is kept. If this is called before
     * init has run, the next newDocument call still runs init and replaces this builder, because
     * the initialised flag is not set here.
     */
    public static void setDocumentBuilder( DocumentBuilder documentBuilder ) {
       if ( documentBuilder != null ) {
            mDocumentBuilder = documentBuilder;
        }
        else {
            LOGGER.error( "setDocumentBuilder: invalid parameter value: null." +
                          "  documentBuilder was not set." );
        }
    }
}
