/*
 * Fetches the URL named by the "URL" parameter and wraps the outcome in a dom4j document whose
 * root is "Response". urlGet records the response headers, content type, encoding and length
 * before the body, while urlGetXml records only the body. In both, a content type starting with
 * "text/xml" is parsed and its root element grafted under Response, and any other body is read as
 * text. A missing URL or any thrown exception becomes an "error" child, so both methods return a
 * document rather than throwing.
 */
package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class contains method to do various HTTP stuffs.
 */
public class Web
{
	/** Parameter name */
	public static final String GETURL = "URL";

	/** Parameter name */
	public static final String TARGET_ELEMENT = "targetElement";

	/**
	 * Retrieve data and response headers from a url
	 */
	public Document urlGet(RequestContext context)
	{
		Document doc = Dom4jUtils.newDocument();
		Element root = doc.addElement("Response");

		String urlAddress = context.getParameterString( GETURL );
		String targetElement = context.getParameterString( TARGET_ELEMENT );

		// Default name for the text body element, used only when the response is not XML.
		if (null == targetElement) {
			targetElement = "data";
		}
		
		if (null == urlAddress)
		{
			// The root element here is the "Response" element created above.
			doc.getRootElement().addElement("error").addText("Required parameter not found: " + GETURL);
		}
		else
		{
			try {
				 URL url = new URL (urlAddress);				
				 URLConnection conn = url.openConnection();

				 // Dump all header parameters
				 Iterator it = conn.getHeaderFields().keySet().iterator();
				 // The header container is added only when the connection reports at least one
				 // header key.
				 if (it.hasNext()){
					 Element eh = root.addElement("request_header");
					 StringBuffer sb = new StringBuffer();
					 while (it.hasNext()) {
						 String name = (String) it.next();
						 if (null != name) {
							 String value = conn.getHeaderField(name);
							 eh.addElement(name).addText(value);

							 sb.append(name);
							 sb.append("=");
							 sb.append(value);
							 sb.append("\r\n");
						 }
					 }
					 // Add raw content, we don't have to worry about (Status-line), its value is null	
					 eh.addElement("_raw").addCDATA(sb.toString());
				 }
				 
				 String str;
				 str = conn.getContentType();
				 if (null != str) {
					 root.addElement("Content-Type").addText(str);
				 }
				 str = conn.getContentEncoding();
				 if (null != str) {
					 root.addElement("Content-Encoding").addText(str);
				 }
				 // getContentLength gives -1 when the length is unknown, so the element then holds
				 // "-1".
				 root.addElement("Content-Length").addText((new Integer(conn.getContentLength())).toString());

				 // Retrieve data
				 if(0 == conn.getContentType().indexOf("text/xml")){
					Document readDoc = Dom4jUtils.newDocument(conn.getInputStream());
					root.add(readDoc.getRootElement());
				 } 
				 else {
					// The reader decodes with the platform default charset; the Content-Encoding
					// value above is not applied.
					BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer();
					try {
						// readLine strips line endings, so each line is re-terminated with CRLF,
						// e.g. "a\nb" becomes "a\r\nb\r\n".
						while (null != (str = rd.readLine())) {
							sb.append(str);
							sb.append("\r\n");
						}
					} finally {
						rd.close();
					}
					root.addElement(targetElement).addCDATA(sb.toString());
				 }
			}
			catch(Exception e)
			{
				// Covers a malformed URL, I/O failures and parse errors alike, recording the
				// exception's class and message.
				root.addElement("error").addCDATA(e.toString());
			}
		}

		return doc;
	}
	
	/**
	 * Retrieve xml data from a url
	 */
	public Document urlGetXml(RequestContext context)
	{
		Document doc = Dom4jUtils.newDocument();
		Element root = doc.addElement("Response");
		String str;
		String urlAddress = context.getParameterString( GETURL );
		String targetElement = context.getParameterString( TARGET_ELEMENT );

		if (null == targetElement) {
			targetElement = "data";
		}
		
		if (null == urlAddress)
		{
			doc.getRootElement().addElement("error").addText("Required parameter not found: " + GETURL);
		}
		else
		{
			try {
				 URL url = new URL (urlAddress);				
				 URLConnection conn = url.openConnection();

				 // Retrieve data
				 if(0 == conn.getContentType().indexOf("text/xml")){
					Document readDoc = Dom4jUtils.newDocument(conn.getInputStream());
					root.add(readDoc.getRootElement());
				 } 
				 else {
					BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer();
					try {
						while (null != (str = rd.readLine())) {
							sb.append(str);
							sb.append("\r\n");
						}
					} finally {
						rd.close();
					}
					// A non-XML body is still returned, under a fixed "data" element next to the
					// error.
					root.addElement("error").addText("Content-Type is not text/xml.");
					root.addElement("data").addCDATA(sb.toString());
				 }
			}
			catch(Exception e)
			{
				root.addElement("error").addCDATA(e.toString());
			}
		}

		return doc;
	}	

}
