/*
 * Runs another servlet resource through the request dispatcher and returns its output as bytes or
 * a string instead of writing it to the client. asBytes captures that output in a
 * BufferedResponseWrapper, and asString decodes the bytes with the response's character encoding.
 */
package com.melvaza.livesite.common.web.jsp;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Equivalent of <jsp:include page="..."/>, but programmatically
 * available outside a JSP page context.
 */
public class Include {

    protected Include() {}

    public static String asString( String path, HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException
    {
        return new String( asBytes( path, request, response ), response.getCharacterEncoding());
    }

    public static byte[] asBytes( String path, HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException
    {
        BufferedResponseWrapper  wrapper = new BufferedResponseWrapper( response );
        RequestDispatcher        dispatcher = request.getRequestDispatcher( path );
        dispatcher.include( request, wrapper );
        // getByteStream flushes the wrapper's writer, so text the included resource wrote through
        // getWriter is part of the result.
        return wrapper.getByteStream().toByteArray();
    }

}
