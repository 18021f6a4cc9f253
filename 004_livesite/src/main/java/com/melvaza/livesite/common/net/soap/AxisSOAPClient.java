/*
 * Builds and sends one SOAP request through the SAAJ API. The constructor creates the message and
 * one body element named after the method, in the method namespace. Each addParameter call appends
 * a typed child to that element. Then execute posts the message to the endpoint and returns the
 * first element of the reply body. Parameters pile up in the shared message, so they must be added
 * before execute, and a later execute sends the same message again.
 */
package com.melvaza.livesite.common.net.soap;

import com.melvaza.livesite.common.xml.DOMWrapper;

import javax.xml.messaging.URLEndpoint;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.XMLType;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP Client implementation using new SOAP with attachments JAX
 */
public class AxisSOAPClient
{
	/**
	 * Prefix given to the method element and every parameter element, all of which share the
	 * method namespace.
	 */
	private final static String NAMESPACE_PREFIX = "iwov";

	private SOAPMessage mMessage = null;
	private SOAPBodyElement mBody = null;
	private URLEndpoint mEndpoint = null;
	private String mMethodNamespace = null;
	
	/**
	 * @throws SOAPException
	 */
	public AxisSOAPClient(final String url, final String methodNameSpace, final String method)
	throws SOAPException
	{
		mMethodNamespace = methodNameSpace;
		//build message
		mMessage = MessageFactory.newInstance().createMessage();
		//build endpoint
		mEndpoint = new URLEndpoint(url);
		final SOAPEnvelope envelope = mMessage.getSOAPPart().getEnvelope();
		//add body element
		mBody = envelope.getBody().addBodyElement(envelope.createName(method,NAMESPACE_PREFIX,mMethodNamespace));		
	}

	/**
	 * Does the same as the three-argument constructor, then adds a SOAPAction MIME header with
	 * actionURI to the message.
	 */
	public AxisSOAPClient(final String url, final String methodNameSpace, final String method, final String actionURI)
	throws SOAPException
	{
		this(url,methodNameSpace,method);
		
		//add soap action
		mMessage.getMimeHeaders().addHeader("SOAPAction",actionURI);
	}
	
	public void addParameter(final String name, final String value)
	throws SOAPException
	{
		addParameter(name,value,XMLType.SOAP_STRING);
	}
	
	public void addParameter(final String name, final long value)
	throws SOAPException
	{
		addParameter(name,Long.toString(value),XMLType.SOAP_LONG);
	}
	
	public void addParameter(final String name, final float value)
	throws SOAPException
	{
		addParameter(name,Float.toString(value),XMLType.SOAP_FLOAT);
	}

	public void addParameter(final String name, final boolean value)
	throws SOAPException
	{
		addParameter(name,Boolean.toString(value),XMLType.SOAP_BOOLEAN);
	}
			
	public void clearParameters()
	{
		
	}
	
	/**
	 * Appends name as a child of the method element in the method namespace. It tags the child
	 * with an xsi:type attribute built from the local part of type (for XMLType.SOAP_STRING this
	 * gives "xsd:string") and sets value as its text.
	 */
	private void addParameter(final String name, final String value, final QName type)
	throws SOAPException
	{
		final SOAPEnvelope envelope = mMessage.getSOAPPart().getEnvelope();
		//add parameter as child
		final Name param = envelope.createName(name,NAMESPACE_PREFIX,mMethodNamespace);
		final SOAPElement se = mBody.addChildElement(param);
		//set type attribute
		final Name attrib = envelope.createName("type","xsi","http://www.w3.org/2001/XMLSchema-instance");
		se.addAttribute(attrib,"xsd:"+type.getLocalPart());
		//set parameter value
		se.addTextNode(value);				
	}
	
	/**
	 * execute SOAP action
	 * @return value of service action, this will provide you the DOM element of first child
	 */
	public Element execute()
	throws SOAPException
	{
		SOAPConnection conn = null;
		try
		{
					
			conn = SOAPConnectionFactory.newInstance().createConnection();		
			// Sends the message built so far and blocks until the reply arrives.
			final SOAPMessage sm = conn.call(mMessage,mEndpoint);
			final SOAPBody body = sm.getSOAPPart().getEnvelope().getBody();
			SOAPFault sf;
			// A fault reply is turned into a SOAPException carrying its fault code and fault
			// string, instead of being returned.
			if((sf=body.getFault())!=null)
				throw new SOAPException("FaultCode:"+sf.getFaultCode()+" FaultString:"+sf.getFaultString());
			
			//todo - need to do conversion process here based on return type?
			return (Element)body.getChildElements().next();
		}
		catch(SOAPException se)
		{
			throw se;
		}
		finally
		{
			// The connection is closed whether the call returned, faulted or threw.
			if(conn != null)
				conn.close();
		}
	}

	public static void main(String[] args)
	throws Exception
	{
		
		
		AxisSOAPClient tyco = new AxisSOAPClient("http://localhost:8888/whitepages/whitepages.asmx","http://whitepages.test/","GetSearchResultsReturnXML","http://whitepages.test/GetSearchResultsReturnXML");

		tyco.addParameter("pFirstName","jane");
		tyco.addParameter("pLastName","");
		tyco.addParameter("pLocation","");
		tyco.addParameter("pBusinessSegment","");
		
		
		// Takes the second child node of the returned element and wraps its first child as the
		// document to page through.
		final DOMWrapper dom = new DOMWrapper(tyco.execute().getChildNodes().item(1).getFirstChild());
		final DOMWrapper result = new DOMWrapper("<Result/>");
		
		final NodeList nl = dom.getDocumentElement().getChildNodes();
		
		
		int lenght = nl.getLength();
		int offset=2;
		int width=10;
		int cnt;
		// Copies one page of up to width nodes, starting at index offset*width-1. With offset 2
		// and width 10 this imports items 19 to 28, or fewer if the list is shorter.
		for(cnt=(offset*width) - 1;cnt<lenght&&cnt<(offset*width)+width-1;cnt++)
			result.importNode(result.getDocumentElement(),nl.item(cnt));
		
		// Prints how many nodes the page received, then the page itself.
		System.out.println(result.getDocumentElement().getChildNodes().getLength());
		System.out.println(result.toString(true));
		

	}
}
