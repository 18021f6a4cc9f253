package com.melvaza.livesite.common.net.soap;

import com.melvaza.livesite.common.xml.DOMWrapper;

import java.util.Iterator;
import java.util.Vector;

import org.apache.soap.Body;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.messaging.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provides a SOAP Client for dealing with SOAP Messages
 */
public class SOAPMessageClient
extends BaseSOAPClient
{
	/**
	 * @see BaseSOAPClient#BaseSOAPClient(String)
	 */
	public SOAPMessageClient(String url) throws SOAPException
	{
		super(url);
	}

	/**
	 * @see BaseSOAPClient#BaseSOAPClient(String,String)
	 */
	public SOAPMessageClient(String url, String actionURI) throws SOAPException
	{
		super(url, actionURI);
	}
	
	/**
	 * add an element to the SOAP body
	 * @param element valid properly formed element fragment
	 */
	public void addBoddyElement(final String element)
	throws SOAPException
	{
		try
		{
			// The fragment is parsed now, so malformed XML fails here instead of in execute(). It
			// is stored as a DOM element.
			final DOMWrapper dom = new DOMWrapper(element);
			mParams.add(dom.getDocumentElement());
		}
		catch(Exception e)
		{
			throw new SOAPException("-1",e.getMessage(),e);
		}
	}
	
	/**
	 * execute SOAP action
	 * @return SOAP response as DOM document
	 */
	public Document execute()
	throws SOAPException
	{
		try
		{
			Message soapMsg = new Message();
			soapMsg.setSOAPTransport(mTransport);
			Body soapBody = new Body();
			// The parameters are copied into a new Vector on each call. Added elements stay in
			// mParams and are sent again on later calls.
			soapBody.setBodyEntries(new Vector(mParams));
			Envelope soapEnvelope = new Envelope();
			soapEnvelope.setBody(soapBody);	
			soapMsg.send(mURL, mActionURI, soapEnvelope);
			
			
			
			// Response body entries are imported in order under a <Response/> root. Any entry that
			// is not a DOM Node aborts the call.
			final DOMWrapper dom = new DOMWrapper("<Response/>");
			
			//now we merge the parts of the response body into a appending to a document abject of DOMWrapper
			final Iterator i = soapMsg.receiveEnvelope().getBody().getBodyEntries().iterator();
			while(i.hasNext())
			{
				final Object o = i.next();				
				if(o instanceof Node)
				{
					dom.importNode(".",(Node)o);
				}
				else
					throw new SOAPException("-1","unhandled response type " + o.getClass().getName() + "\n" + o);
			}
			return dom.getDocument();
		}
		catch(Exception e)
		{
			// Every exception, including the SOAPException raised above, is printed and wrapped in
			// a new SOAPException with code "-1".
			e.printStackTrace();
			throw new SOAPException("-1",e.getMessage(),e);
		}
	}
	
    public static void main(String[] args)
	throws Exception
	{
		try
		{
			final SOAPMessageClient client = new SOAPMessageClient("http://services.xmethods.net:80/soap","urn:xmethods-delayed-quotes");
			
			client.addBoddyElement("<ns1:getQuote xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ns1=\"urn:xmethods-delayed-quotes\" ><symbol xsi:type=\"xsd:string\">ibm</symbol></ns1:getQuote>");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
}
