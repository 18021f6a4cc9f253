package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Uses to test various objects are available in the current request state.
 */
public class TestState {
    /**
     * Logger is named after the runtime class, so subclasses log under their own name.
     */
    private Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * Test for cache. Retrieves the feed.me request parameter and stores it under entry {@code message}.
     * Also stores the current time under entry {@code time}.
     * @param context RequestContext.
     * @return Document XML containing {@code message} and {@code time} entries.
     */
    public Document cache(RequestContext context) {
        // Falls back to "Bupkis!" when feed.me is missing or empty.
        String val = StringUtils.defaultIfEmpty(context.getRequest().getParameter("feed.me"), "Bupkis!");
        mLogger.error("Val:" + val);
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the year has two
        // digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Cache");
        parent.addElement("message").addCDATA(val);
        // The time records when the document was built, so an unchanged time on a later request
        // shows a cached result.
        parent.addElement("time").addCDATA(sdf.format(new Date()));

        return doc;
    }

    /**
     * Adds all the cookies present in the current request to the resulting document.
     * @param context RequestContext you get all the fun juices from.
     * @return Document XML blob of all cookie information.
     */
    public Document cookies(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Cookies");

        Cookie[] cookies = context.getRequest().getCookies();
        // The Servlet API returns null, not an empty array, when the request has no cookies.
        if (cookies != null) {
            for (int cnt=0; cnt < cookies.length; cnt++) {
                parent.add(XmlEmittableUtils.toElement("Cookie", cookies[cnt]));
            }
        }

        return doc;
    }

    /**
     * Get all the HTTP headers associated with the request.
     * @param context RequestContext for request data.
     * @return Document XML blob containing header information.
     */
    public Document headers(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Headers");

        HttpServletRequest request = context.getRequest();
        Enumeration<String> enu = request.getHeaderNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();

            Element e = parent.addElement("Header");
            e.addElement("Name").addText(name);
            // getHeader returns only the first value of a header sent more than once.
            e.addElement("Value").addCDATA(request.getHeader(name));
        }

        return doc;
    }

    /**
     * Returns all the request parameters that are attached to the current request. GETs and POSTs will differ.
     * @param context RequestContext from which all info is extracted.
     * @return Document XML blob containing request parameter information. All values are wrapped
     *      in CDATA sections.
     */
    public Document parameters(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Parameters");

        HttpServletRequest request = context.getRequest();
        Enumeration<String> enu = request.getParameterNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();

            Element e = parent.addElement("Parameter");
            e.addElement("Name").addText(name);
            // Multiple values are joined with no separator, e.g. a=1&a=2 gives "12".
            e.addElement("Value").addCDATA(StringUtils.join(request.getParameterValues(name)));
        }

        return doc;
    }

    /**
     * Lists each request attribute name with the class name of its value, not the value itself.
     */
    public Document attributes(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Attributes");

        HttpServletRequest request = context.getRequest();
        Enumeration<String> enu = request.getAttributeNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();

            Element e = parent.addElement("Attribute");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA(request.getAttribute(name).getClass().getName());
        }

        return doc;
    }

    /**
     * Same as attributes but for the session, under the same "Attributes" root; getSession creates
     * a session if none exists.
     */
    public Document session(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Attributes");

        HttpSession session = context.getRequest().getSession();
        Enumeration<String> enu = session.getAttributeNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();

            Element e = parent.addElement("Attribute");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA(session.getAttribute(name).getClass().getName());
        }

        return doc;
    }

    /**
     * Throws an exception to test error handling.
     * @param context RequestContext.
     * @return never returns normally.
     */
    public Document error(RequestContext context) {
        // Always throws, so callers can check how a failing component is rendered.
        throw new RuntimeException("Forced exception in component rendering");
    }
}
