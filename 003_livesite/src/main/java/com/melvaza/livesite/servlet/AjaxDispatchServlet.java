package com.melvaza.livesite.servlet;

import com.melvaza.livesite.common.error.BaseLiveSiteError;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Ajax base servlet class, extends DispatchServlet. All ajax servlets should
 * extend this class. Dispatch methods take arguments HttpServletRequest and
 * HttpServletResponse and return a Document. These methods may throw
 * exceptions, any such exceptions thrown are caught and reported to the browser
 * in the ServletResponse Document.
 */
public abstract class AjaxDispatchServlet extends DispatchServlet {

    public static final String ELEMENT_SERVLET_RESPONSE = "ServletResponse";
    private static final long serialVersionUID = 1L;

    /**
     * Process a single POST request.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // execute the servlet
        try {
            // Any failure in dispatch becomes a ServletResponse document holding the error, sent
            // the same way as a normal result. This includes the ServletException for a missing or
            // unknown method name.
            super.doPost(request, response);
        }
        catch (Exception e) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("doPost: Caught Exception while executing dispatch method.", e);
            }

            // create new response document and attach error data
            final Document doc = createBaseResponseDocument();
            final Element root = doc.getRootElement();
            final BaseLiveSiteError error = new BaseLiveSiteError(e.getMessage(), e);
            root.add(error.toElement());

            // write response document to the client
            processMethodResult(doc, request, response);
        }
    }

    /**
     * Every response document has ServletResponse as its root element, for results and errors
     * alike.
     */
    public final Document createBaseResponseDocument() {
        Document doc = Dom4jUtils.newDocument();
        doc.addElement(ELEMENT_SERVLET_RESPONSE);
        return doc;
    }

    /**
     * Dispatch methods must return <code>Document</code> type.
     */
    @Override
    protected Class getMethodReturnType() {
        // getMethod requires this exact return type. A method declared to return a Document
        // subclass is rejected.
        return Document.class;
    }

    /**
     * Writes the returned document to the client HTTP response.
     */
    @Override
    protected void processMethodResult(Object result, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The cast holds because getMethod only admits methods declared to return Document.
        AjaxUtils.writeResponseDocument((Document) result, response);
    }
}
