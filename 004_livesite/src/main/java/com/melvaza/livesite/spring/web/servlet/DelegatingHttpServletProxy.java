package com.melvaza.livesite.spring.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet that delegates GET and POST requests to a servlet bean from
 * Spring's web application context.
 */
public class DelegatingHttpServletProxy extends HttpServlet {

    /**
     * HttpServlet is Serializable.
     */
    private static final long serialVersionUID = 1L;

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Delegates control to the target servlet.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // When no context is found, an error status is sent to the client and the log records it.
        DelegatingHttpServletProxy delegateServlet = getDelegateServlet();
        if (delegateServlet != null) {
            delegateServlet.doService(request, response);
        } else {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("doService: delegate servlet is null; cannot delegate servlet execution.");
            }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Delegates the GET request to the target servlet.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doService(request, response);
    }

    /**
     * Delegates the POST request to the target servlet.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doService(request, response);
    }

    /**
     * Refuses any PUT request made to this servlet.
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // TRACE is not overridden and keeps HttpServlet's default handling.
        throw new ServletException("This servlet only accepts GET and POST requests.");
    }

    /**
     * Refuses any HEAD request made to this servlet.
     */
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Overriding doHead replaces HttpServlet's default of running doGet without a body, so
        // HEAD fails as well.
        throw new ServletException("This servlet only accepts GET and POST requests.");
    }

    /**
     * Refuses any Delete request made to this servlet.
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        throw new ServletException("This servlet only accepts GET and POST requests.");
    }

    /**
     * Refuses any Options request made to this servlet.
     */
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        throw new ServletException("This servlet only accepts GET and POST requests.");
    }

    /**
     * Gets the servlet used to delegate servlet requests to.
     *
     * @return the delegate servlet instance, or null if Spring's applicationContext could not be resolved.
     * @throws BeansException if the delegate bean could not be obtained.
     */
    protected DelegatingHttpServletProxy getDelegateServlet() throws BeansException {
        WebApplicationContext wac = getWebApplicationContext();
        if (wac != null) {
            String beanName = determineServletBeanName(this);
            // The bean is named after this servlet's web.xml name and must be an HttpServlet. One
            // that is not a DelegatingHttpServletProxy fails on the cast with ClassCastException.
            return (DelegatingHttpServletProxy) wac.getBean(beanName, HttpServlet.class);
        }

        if (mLogger.isErrorEnabled()) {
            mLogger.error("getDelegateServlet: could not retrieve application context; unable to get delegate servlet.");
        }

        return null;
    }

    /**
     * Retrieve this servlet's web application context.
     *
     * @throws IllegalStateException
     */
    protected WebApplicationContext getWebApplicationContext() throws IllegalStateException {
        // This is null when no root context is registered in the servlet context.
        return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    }

    /**
     * Determine the bean name for the delegate servlet.
     * <p/>
     * The servlet's configured name in {@code web.xml} is used.
     *
     * @param delegate the HttpServlet to the delegate.
     * @return the bean name for the delegate
     */
    protected String determineServletBeanName(HttpServlet delegate) {
        // getServletConfig() is only set once the container has called init, so the argument must
        // already be initialized.
        return delegate.getServletConfig().getServletName();
    }

}
