/*
 * Builds standard XML response documents for Ajax calls, either as serialized strings from the
 * ResponseDocumentBuilder factory methods or written straight to a servlet response. Each create
 * method builds a dom4j Document and converts it to text with Dom4jUtils.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.dom4j.web.ResponseDocumentBuilder;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * Utility methods to create a standard style response document
 *
 */
public class AjaxUtils {

    /**
     * Protected so callers use the static methods, while subclasses may still extend the class.
     */
    protected AjaxUtils() {}

    public static String createErrorDocument( String tagline ) {
        return Dom4jUtils.toString(ResponseDocumentBuilder.newErrorDocument(tagline));
    }

    public static String createErrorDocument() {
        return Dom4jUtils.toString(ResponseDocumentBuilder.newErrorDocument());
    }

    public static String createSuccessDocument() {
        return Dom4jUtils.toString(ResponseDocumentBuilder.newSuccessDocument());
    }

    public static String createSuccessDocument( String tagline ) {
        return Dom4jUtils.toString(ResponseDocumentBuilder.newSuccessDocument(tagline));
    }

    public static String createSuccessDocument(String tagline, boolean cdata) {
        return Dom4jUtils.toString(ResponseDocumentBuilder.newSuccessDocument(tagline, cdata));
    }

    /**
     * Writes the specified Document to the specified HttpServletResponse, setting 
     * the content type and encoding as it goes.
     * @param doc
     * @param response
     */
    public static void writeResponseDocument( Document doc, HttpServletResponse response ) {
        // Set before getWriter is called, because the servlet writer picks its charset when it is
        // obtained. If it were set later, the text would stay in the container's default encoding.
        response.setContentType( "text/xml; charset=UTF-8" );
        
        try {
            response.getWriter().print( Dom4jUtils.toString( doc ));
        } catch ( IOException ioe ) {
            // Rethrown unchecked with the original exception as the cause, so callers need no
            // throws clause.
            throw new RuntimeException(
                "Caught IOException while writing response: " + ioe.getMessage(), ioe );
        }
    }
}
