package com.melvaza.livesite.common.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Static helpers that render servlet and JDK objects as detached dom4j elements for the caller to
 * attach. The object argument is dereferenced at once, so it must not be null.
 */
public final class XmlEmittableUtils 
{
    public static final String STACK_TRACE = "StackTrace";
    
    /** A Private Constructor to enforce Static Method Styling */
    private XmlEmittableUtils() { }
    /** 
     * Creates an XML Representation of the given Cookie Object as a Dom4J Element
     *  
     * @param elementName - The Name of the New Elment
     * @param cookie - The Cookie to be Converted to XML
     * 
     * @return The XML Representation of the given Cookie as a Dom4J Element
     */
    public static Element toElement(String elementName, Cookie cookie) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, cookie.getClass().getName());
        // Null strings are written as the text "null", so a missing field and the literal value
        // "null" look the same.
        element.addElement("Name").addText(StringUtils.defaultString(cookie.getName(), "null"));
        element.addElement("Value").addText(StringUtils.defaultString(cookie.getValue(), "null"));
        element.addElement("Path").addText(StringUtils.defaultString(cookie.getPath(), "null"));
        element.addElement("Domain").addText(StringUtils.defaultString(cookie.getDomain(), "null"));
        element.addElement("Comment").addText(StringUtils.defaultString(cookie.getComment(), "null"));
        // A negative MaxAge, -1 by default, means the cookie is not stored persistently.
        element.addElement("MaxAge").addText(Integer.toString(cookie.getMaxAge()));
        element.addElement("Version").addText(Integer.toString(cookie.getVersion()));
        element.addElement("Secure").addText(Boolean.toString(cookie.getSecure()));
        return element;
    }
    /**
     * Converts a Java Iterator into an Xml Flat Iterator Element with Dom4j Classes.<BR>
     * If the Entry within the Iterator is an implementation of <CODE>XmlEmittable</CODE> 
     * then it is requested as the Entry Element.<BR>
     * Otherwise, the Target Class of the Object is added to the Element as an Attribute
     * and the CDATA Section is its String Value.
     * 
     * @param elementName - The XML Element Name for the Iterator
     * @param it - The Iterator to Be Converted to XML
     * 
     * @return The Iterator as an XML Flat Element
     */
    public static Element toElement(String elementName, Iterator it) {
        Element element = DocumentHelper.createElement(elementName);
        while(it.hasNext()) {
            Object obj = it.next();
            // Every item gets an Entry, null ones included, so the Entry count equals the number
            // of items; a null item becomes CDATA "null".
            Element elt = element.addElement("Entry");
            if(null != obj) {
                if(obj instanceof XmlEmittable) {
                    // The nested element's name is chosen by the object's own toElement().
                    elt.add(((XmlEmittable) obj).toElement());
                } else {
                    elt.addAttribute("Class", obj.getClass().getName());
                    elt.addCDATA(obj.toString());
                }
            } else {
                elt.addCDATA("null");
            }
        }
        return element;
    }
    /**
     * Converts a Java Map into an Xml Map Element with Dom4j Classes.<BR>
     * If the Values are an implementation of <CODE>XmlEmittable</CODE> then 
     * they are requested as the Value Element.<BR>
     * Otherwise, the Target Class of the Object is added to the Element as an Attribute
     * and the CDATA Section is its String Value.
     * 
     * @param elementName - The XML Element Name for the Map
     * @param map - The Map to Be Converted to XML
     * 
     * @return The Map as an XML Element with plain CDATA text.
     */
    public static Element toElement(String elementName, Map map) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute("Class", map.getClass().getName());
        // Entries follow the map's own iteration order. Keys must be non-null, and so must values
        // whose key string is non-empty.
        for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            Object value = map.get(key);
            Element eEntry = element.addElement("Entry");
            Element eKey = eEntry.addElement("Key");
            eKey.addAttribute("Class", key.getClass().getName());
            String keyString = key.toString();
            // A key whose string is empty gets a Key with only its Class attribute and no Value
            // element.
            if(keyString.length() > 0) {
                eKey.addCDATA(keyString);
                Element eValue = eEntry.addElement("Value");
                if(value instanceof XmlEmittable) {
                    eValue.add(((XmlEmittable) value).toElement());
                } else {
                    eValue.addAttribute("Class", value.getClass().getName());
                    String valueString = (value instanceof Object[])
                            ? StringUtils.join((Object[]) value, ",") : value.toString();
                    // An empty value string leaves Value with just its Class attribute.
                    if(valueString.length() > 0) {
                        eValue.addCDATA(valueString);
                    }
                }
            }
        }
        return element;
    }
    /** 
     * Creates an XML Representation of the given Date Object   
     * 
     * @param date - Date Object to be the Date Value
     * @param elementName - The Name of this Element
     * 
     * @return The Date as an XML Tree
     */
    public static Element toElement(String elementName, Date date) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute("Class", date.getClass().getName());
        // Fields come from the JVM default time zone; only Time, the epoch millis, does not depend
        // on the zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // January is month 0 for Calendar Class
        int month = cal.get(Calendar.MONTH);
        // Gives 1 to 12; for example Calendar.MARCH is 2 and is written as "3".
        month++;
        element.addAttribute("Month", Integer.toString(month));
        element.addAttribute("DayOfMonth", Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
        // Sunday is day 1 for Calendar Class; Monday becomes 1 and Sunday 7
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Saturday (7) becomes 6, Monday (2) becomes 1, Sunday (1) becomes 7.
        if(day == 1) {
            day = 7;
        } else {
            day--;
        }
        element.addAttribute("DayOfWeek", Integer.toString(day));
        element.addAttribute("Year", Integer.toString(cal.get(Calendar.YEAR)));
        element.addAttribute("Hour", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
        element.addAttribute("Minute", Integer.toString(cal.get(Calendar.MINUTE)));
        element.addAttribute("Second", Integer.toString(cal.get(Calendar.SECOND)));
        // ZONE_OFFSET is the raw offset without daylight saving; in a UTC+1 zone it stays 3600000
        // in summer as well.
        element.addAttribute("ZoneOffsetMillis", Integer.toString(cal.get(Calendar.ZONE_OFFSET)));
        element.addAttribute("Time", Long.toString(date.getTime()));
        // The text is Date.toString(), also formatted in the default zone.
        element.setText(date.toString());
        return element;
    }
    /** 
     * Creates an XML Representation of the given HttpSession Object   
     * 
     * @param elementName - The Name of the New Elment
     * @param session - The HttpSession to be Converted to XML
     * 
     * @return The XML Representation of the given HttpSession as a Dom4J Element
     */
    public static Element toElement(String elementName, HttpSession session) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute("Class", session.getClass().getName());
        // Add Attributes
        for(Enumeration names = session.getAttributeNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            Object value = session.getAttribute(name);
            Element attribute = element.addElement("Attribute");
            attribute.addElement("Name").addText(name);
            // Only the value's class name is written, never its contents.
            attribute.addElement("Value").addAttribute("Class", value.getClass().getName());
        }
        // Add Basic Information
        element.addElement("CreationTime").addText(Long.toString(session.getCreationTime()));
        element.addElement("LastAccessedTime").addText(Long.toString(session.getLastAccessedTime()));
        // The interval is an int of seconds, widened to long only for formatting.
        element.addElement("MaxInactiveInterval").addText(Long.toString(session.getMaxInactiveInterval()));
        // Session ID
        element.addElement("Id").addText(StringUtils.defaultString(session.getId(), "null"));
        // Session ServletContext
        element.add(toElement("ServletContext", session.getServletContext()));
        // Return the Assembled Element
        return element;
    }
    /** 
     * Creates an XML Representation of the given ServletContext Object   
     * 
     * @param elementName - The Name of the New Elment
     * @param context - The ServletContext to be Converted to XML
     * 
     * @return The XML Representation of the ServletContext as a Dom4J Element
     */
    public static Element toElement(String elementName, ServletContext context) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, context.getClass().getName());
        // Attributes
        for(Enumeration names = context.getAttributeNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            Object value = context.getAttribute(name);
            Element attribute = element.addElement("Attribute");
            attribute.addElement("Name").addText(name);
            attribute.addElement("Value").addAttribute("Class", value.getClass().getName());
        }
        // Initialization Parameters
        for(Enumeration names = context.getInitParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            String value = context.getInitParameter(name);
            Element parameter = element.addElement("InitParameter");
            parameter.addElement("Name").addText(name);
            // Init parameter values are Strings, so Class is always java.lang.String and the value
            // itself is never written.
            parameter.addElement("Value").addAttribute("Class", value.getClass().getName());
        }
        // Major Version
        element.addElement("MajorVersion").addText(Integer.toString(context.getMajorVersion()));
        // Minor Version
        element.addElement("MinorVersion").addText(Integer.toString(context.getMinorVersion()));
        // Server Information
        element.addElement("ServerInfo").addText(StringUtils.defaultString(context.getServerInfo(), "null"));
        // Servlet Context Name
        element.addElement("ServletContextName").addText(StringUtils.defaultString(context.getServletContextName(), "null"));
        // Return the Assembled Element
        return element;
    }
    /** 
     * Creates an XML Representation of the given HttpServletRequest Object   
     * 
     * @param elementName - The Name of the New Elment
     * @param request - The HttpServletRequest to be Converted to XML
     * 
     * @return The XML Representation of the given HttpServletRequest as a Dom4J Element
     */
    public static Element toElement(String elementName, HttpServletRequest request) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, request.getClass().getName());
        // Attributes
        for(Enumeration names = request.getAttributeNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            Object value = request.getAttribute(name);
            Element attribute = element.addElement("Attribute");
            attribute.addElement("Name").addText(name);
            attribute.addElement("Value").addAttribute("Class", value.getClass().getName());
        }
        // Parameters
        element.add(toElement("Parameters", request.getParameterMap()));
        // Headers
        Element headers = element.addElement("Headers");
        for(Enumeration names = request.getHeaderNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            Element header = headers.addElement("Header");
            header.addElement("Name").addText(name);
            // getHeader returns only the first value of a repeated header.
            header.addElement("Value").addCDATA(request.getHeader(name));
        }
        Element cookies = element.addElement("Cookies");
        Cookie[] cookieArray = request.getCookies();
        // getCookies() returns null when the request carries no cookies
        if(cookieArray != null) {
            for(int cnt=0; cnt<cookieArray.length; cnt++) {
                cookies.add(toElement("Cookie", cookieArray[cnt]));
            }
        }
        element.addElement("Method").addText(StringUtils.defaultString(request.getMethod(), "null"));
        element.addElement("Protocol").addText(StringUtils.defaultString(request.getProtocol(), "null"));
        // Unlike the defaultString fields, an empty query string also becomes "null".
        element.addElement("QueryString").addCDATA(StringUtils.defaultIfEmpty(request.getQueryString(), "null"));
        element.addElement("IsSecure").addText(Boolean.toString(request.isSecure()));
        // The servlet API gives -1 when the length is unknown.
        element.addElement("ContentLength").addText(Integer.toString(request.getContentLength()));
        element.addElement("AuthType").addText(StringUtils.defaultString(request.getAuthType(), "null"));
        element.addElement("CharacterEncoding").addText(StringUtils.defaultString(request.getCharacterEncoding(), "null"));
        element.addElement("ContentType").addText(StringUtils.defaultString(request.getContentType(), "null"));
        element.addElement("ContextPath").addText(StringUtils.defaultString(request.getContextPath(), "null"));
        element.addElement("PathInfo").addText(StringUtils.defaultString(request.getPathInfo(), "null"));
        element.addElement("PathTranslated").addText(StringUtils.defaultString(request.getPathTranslated(), "null"));
        element.addElement("RemoteAddr").addText(StringUtils.defaultString(request.getRemoteAddr(), "null"));
        element.addElement("RemoteHost").addText(StringUtils.defaultString(request.getRemoteHost(), "null"));
        element.addElement("RemoteUser").addText(StringUtils.defaultString(request.getRemoteUser(), "null"));
        element.addElement("RequestedSessionId").addText(StringUtils.defaultString(request.getRequestedSessionId(), "null"));
        element.addElement("RequestURI").addText(StringUtils.defaultString(request.getRequestURI(), "null"));
        element.addElement("Scheme").addText(StringUtils.defaultString(request.getScheme(), "null"));
        element.addElement("ServerName").addText(StringUtils.defaultString(request.getServerName(), "null"));
        element.addElement("ServletPath").addText(StringUtils.defaultString(request.getServletPath(), "null"));
        element.addElement("ServerPort").addText(Integer.toString(request.getServerPort()));
        element.addElement("IsRequestedSessionIdValid").addText(Boolean.toString(request.isRequestedSessionIdValid()));
        element.addElement("IsRequestedSessionIdFromCookie").addText(Boolean.toString(request.isRequestedSessionIdFromCookie()));
        element.addElement("IsRequestedSessionIdFromURL").addText(Boolean.toString(request.isRequestedSessionIdFromURL()));
        // Return the Assembled Element
        return element;
    }
    /** 
     * Creates an XML Representation of the given HttpServletResponse Object   
     * 
     * @param elementName - The Name of the New Elment
     * @param response - The HttpServletResponse to be Converted to XML
     * 
     * @return The XML Representation of the given HttpServletResponse as a Dom4J Element
     */
    public static Element toElement(String elementName, HttpServletResponse response) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, response.getClass().getName());
        element.addElement("CharacterEncoding").addText(StringUtils.defaultString(response.getCharacterEncoding(), "null"));
        element.addElement("Locale").addText(StringUtils.defaultString(response.getLocale().toString(), "null"));
        element.addElement("BufferSize").addText(Integer.toString(response.getBufferSize()));
        element.addElement("IsCommited").addText(Boolean.toString(response.isCommitted()));
        // Return the Assembled Element
        return element;
    }
    /**
     * Converts a Java Throwable into an Xml Exception Element with Dom4j Classes.<BR>
     * 
     * @param elementName - The XML Element Name for the Throwable
     * @param throwable - The Exception to Be Converted to XML
     * 
     * @return The Exception as an XML Element with plain text.
     */
    public static Element toElement(String elementName, Throwable throwable) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, throwable.getClass().getName());
        // A null message becomes an empty Message element.
        element.addElement("Message").setText(StringUtils.trimToEmpty(throwable.getLocalizedMessage()));
        Element stackTrace = element.addElement(STACK_TRACE);
        StackTraceElement[] elements = throwable.getStackTrace();
        // One Message child per frame, top of the stack first.
        for(int i=0; i<elements.length; i++) {
            stackTrace.addElement("Message").setText(elements[i].toString());
        }
        Throwable cause = throwable.getCause();
        if(cause != null) {
            // Each level of the cause chain nests one more Cause element inside the previous one.
            element.add(toElement("Cause", cause));
        }
        return element;
    }
    /**
     * Builds a Standardized XML Element for a Locale
     * 
     * @param elementName - The Name of the Element
     * @param locale - The Locale to be Converted to XML
     * 
     * @return The Standardized Locale XML Element
     */
    public static Element toElement(String elementName, Locale locale) {
        Element element = DocumentHelper.createElement(elementName);
        element.addAttribute(XmlEmittable.ATTR_CLASS, locale.getClass().getName());
        // Display names are given in the JVM default locale; codes are not. For example
        // Locale("fr", "CA") gives Code "fr_CA", Language Code "fr" and Country Code "CA".
        element.addAttribute("Name", locale.getDisplayName());
        element.addAttribute("Code", locale.toString());
        // Language is always written, even with an empty code; Country and Variant only when their
        // codes are non-empty.
        Element lang = element.addElement("Language");
        lang.addAttribute("Name", locale.getDisplayLanguage());
        lang.addAttribute("Code", locale.getLanguage());
        if(!StringUtils.isEmpty(locale.getCountry())) {
            Element country = element.addElement("Country");
            country.addAttribute("Name", locale.getDisplayCountry());
            country.addAttribute("Code", locale.getCountry());
        }
        if(!StringUtils.isEmpty(locale.getVariant())) {
            Element variant = element.addElement("Variant");
            variant.addAttribute("Name", locale.getDisplayVariant());
            variant.addAttribute("Code", locale.getVariant());
        }
        return element;
    }
}
