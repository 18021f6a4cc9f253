package com.melvaza.livesite.common.net.soap;

import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.soapenc.StringDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * Basic SOAP RPC handler using Apache SOAP implementation
 */
public class SOAPRPCClient
extends BaseSOAPClient
{
	/** Apache Call object...manages soap rpc call details */
	private Call mCall = new Call();

	/**
	 * @constructor
	 * @see BaseSOAPClient#BaseSOAPClient(String,String)
	 * @param url URL of RPC Web Service
	 * @param methodNameSpace fully qualified name of RPC Web Service
	 * @param method name of RPC Web Service
	 */
	public SOAPRPCClient(final String url, final String methodNameSpace, final String method)
	throws SOAPException
	{
		// With no action given, an empty action URI is sent.
		this(url,methodNameSpace,method,"");
	}
	
	/**
	 * @constructor
	 * @see BaseSOAPClient#BaseSOAPClient(String,String)
	 * @param url URL of RPC Web Service
	 * @param methodNameSpace fully qualified name of RPC Web Service
	 * @param method name of RPC Web Service
	 */
	public SOAPRPCClient(final String url, final String methodNameSpace, final String method, final String actionURI)
	throws SOAPException
	{
		// The base constructor sets up the transport, including any proxy settings, so it must run
		// before the transport is handed to the Call.
		super(url,actionURI);
		//set transport and defaults
		mCall.setSOAPTransport(mTransport);
		//set namespace and method to call
		mCall.setTargetObjectURI(methodNameSpace);
		// The Call is set to SOAP encoding, with a string deserializer for response parameters, so
		// the result comes back as a String unless another mapping applies.
		mCall.setMethodName(method);
		//set the encoding
		mCall.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
		//add string deserializer to handle any response parameters
		mCall.getSOAPMappingRegistry().getParent().mapTypes("http://schemas.xmlsoap.org/soap/encoding/",null,null,null,new StringDeserializer());
	}
	
	/**
	 * add a parameter to the RPC call
	 * @param name name of parameter
	 * @param type class type of parameter (must be vaild primitive type)
	 * @param value value of parameter object, it must be the object representation of primitive type. (i.e., Integer for int type)
	 */
	public void addParameter(final String name, final Class type, final Object value)
	{
		// Parameters are sent in the order they are added.
		mParams.add(new Parameter(name,type,value,"http://schemas.xmlsoap.org/soap/encoding/"));
	}
		
	/**
	 * clears current parameters
	 */
	public void clearParameters()
	{
		// Parameters are kept after execute(), so call this before reusing the client with
		// different arguments.
		mParams.clear();
	}
	
	/**
	 * Implement service call execution...retuns properly converted response parameter
	 * @return value of service call, mapped by name to return type, default maps to string
	 * @throws SOAPException
	 */
	public Object execute()
	throws SOAPException
	{
		// The current parameters are copied into the Call on every execute(), so later adds do not
		// change a call already made.
		mCall.setParams(new Vector(mParams));
		final Response resp = mCall.invoke(mURL,mActionURI);
		// A server fault is rethrown as a SOAPException carrying the server's fault code and
		// string.
		if(resp.generatedFault())
		{
			final Fault fault = resp.getFault();
			throw new SOAPException(fault.getFaultCode(),fault.getFaultString());
		}
		// Only the return value is passed back; any other response parameters are ignored.
		final Parameter result = resp.getReturnValue();
		return result == null ? null : result.getValue();
	}
	
	/**
	 * test bed, need something for live test...
	 * @param args
	 */
	public static void main(String[] args)
	throws Exception
	{
		SOAPRPCClient stock = new SOAPRPCClient("http://services.xmethods.net:80/soap","urn:xmethods-delayed-quotes","getQuote");
		//add params for rpc call
		stock.addParameter("symbol",String.class,"ibm");
		//get result from service call
		System.out.println(stock.execute());
	}
}
