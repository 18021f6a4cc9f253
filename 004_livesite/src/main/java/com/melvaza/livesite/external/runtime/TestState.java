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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class contains a bunch of component methods and code to testing a variety
 * of vti tags and related feature within the LiveSite rendering and caching engine.
 */
public class TestState
{
    /**
     * Local instance logger
     */
    private Log mLogger = LogFactory.getLog(getClass());
    
    /**
     * A simple cache dynamic used to verify that things are working as we
     * expect.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing the message and the current time
     */
    public Document cache( RequestContext context )
    {
    	String val = StringUtils.defaultIfEmpty(context.getRequest().getParameter("feed.me"),"Bupkis!");
    	
    	mLogger.error("Val:"+val);
    	
	    SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	
	    //return the new XML document
	    Document doc = Dom4jUtils.newDocument();
	    Element parent = doc.addElement("Cache");
	    parent.addElement("message").addCDATA(val);
	    parent.addElement("time").addCDATA( sdf.format( new Date() ) );
	    
	    return doc;
    }

    /**
     * A simple cookie data dumper, used to validate that request and cookie
     * information is being passed correctly into the engine tier.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing a table of request context information
     */
    public Document cookies( RequestContext context )
    {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Cookies");
        
        Cookie[] cookies = context.getRequest().getCookies();
        // the request has no cookie array when no cookies were sent
        if (cookies != null)
        {
            for(int cnt=0;cnt<cookies.length;cnt++)
            {
                parent.add(XmlEmittableUtils.toElement("Cookie", cookies[cnt]));
            }
        }
        return doc;
    }
    
    /**
     * A simple headers dumper, used to validate that request header 
     * information is being passed correctly into the engine tier.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing a table of request context information
     */
    public Document headers(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Headers");
        
        HttpServletRequest request = context.getRequest();
        Element e;
        for(Enumeration<String> enu=request.getHeaderNames();enu.hasMoreElements();)
        {
            String name = enu.nextElement();
            e = parent.addElement("Header");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA(request.getHeader(name));
        }
        
        //return the new XML document
        return doc;
    }
    
    /**
     * A simple parameter dumper, used to validate that request parameter 
     * information is being passed correctly into the engine tier.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing a table of request context information
     */
    public Document parameters(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Parameters");
        HttpServletRequest request = context.getRequest();
        Element e;
        for(Enumeration<String> enu=request.getParameterNames();enu.hasMoreElements();)
        {
            String name = enu.nextElement();
            e = parent.addElement("Parameter");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA( StringUtils.join(request.getParameterValues(name)));
        }

        //return the new XML document
        return doc;
    }
    
    /**
     * A simple attribute dumper, used to validate that request attribute 
     * information is being passed correctly into the engine tier.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing a table of request context information
     */
    public Document attributes(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Attributes");
        HttpServletRequest request = context.getRequest();
        Element e;
        for(Enumeration<String> enu=request.getAttributeNames();enu.hasMoreElements();)
        {
            String name = enu.nextElement();
            e = parent.addElement("Attribute");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA( request.getAttribute(name).getClass().getName());
        }

        //return the new XML document
        return doc;
    }    
    
    /**
     * A simple session attributes dumper, used to validate that request session 
     * information is being passed correctly into the engine tier.
     * 
     * @param context
     *           the current request context
     * @return an XML document containing a table of request context information
     */
    public Document session(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();
        Element parent = doc.addElement("Attributes");
        HttpSession session = context.getRequest().getSession();
        Element e;
        for(Enumeration<String> enu=session.getAttributeNames();enu.hasMoreElements();)
        {
            String name = enu.nextElement();
            e = parent.addElement("Attribute");
            e.addElement("Name").addText(name);
            e.addElement("Value").addCDATA(session.getAttribute(name).getClass().getName());
        }

        //return the new XML document
        return doc;
    } 
    
    
    /**
     * Simple method that is used to verify that failure in the rendering engine are
     * properly handled.
     * 
     * @param context 
     *           the request context 
     */
    public Document error(RequestContext context)
    {
        throw new RuntimeException("Forced exception in component rendering");
    }
    
}
