/*
 * Calls a SOAP RPC service named by the request parameters URL, NameSpaceURI, Function and
 * optional Action, after adding typed arguments listed in SoapParams. getSOAPXML puts the reply
 * text inside a SoapResponse element and turns failures into an error document. getSOAPOptions
 * expects an Options XML reply, validates it against the options schema by rewriting its root tag,
 * and throws RuntimeException on invalid replies or SOAP failures.
 */
package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.net.soap.SOAPRPCClient;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.soap.SOAPException;
import org.dom4j.Document;

public class SOAP
{
	private final transient Log mLogger;

	public SOAP()
	{
		super();
		this.mLogger = LogFactory.getLog(SOAP.class);
	}

	/**
	 * Swapped in for the reply's root tag so that validation runs against the options schema.
	 */
	public static final String VALIDATING_ROOT_NODE =
			"<Options xmlns:xsi=" +  "\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=" +
                "\"http://www.melvaza.com/livesite/xsd/options.xsd\">";
	/**
	 * Regex for the first <Options ...> opening tag, attributes included.
	 */
	public static final String ROOT_NODE = "<Options[^>]*>";
	public static final String NAME_SERVICE_URL = "URL";
	protected static final String NAME_ACTION = "Action";
    private static final String NAME_FUNCTION = "Function";
    public static final String NAME_NAMESPACE_URI = "NameSpaceURI";
    public static final String NAME_PARAMETERS = "SoapParams";

	public Document getSOAPXML(RequestContext context)
	{
		try
		{
			SOAPRPCClient sc =
		    new SOAPRPCClient(context.getParameterString(NAME_SERVICE_URL), context.getParameterString(NAME_NAMESPACE_URI),
			              context.getParameterString(NAME_FUNCTION), context.getParameterString(NAME_ACTION, ""));

			try
			{
				setParams(sc, context);
        Document doc = Dom4jUtils.newDocument();

				String xml = (sc.execute()).toString();

				if (this.mLogger.isDebugEnabled())
				{
					this.mLogger.debug(xml);
				}

				// The reply goes in as text, not parsed XML, so its markup is escaped when the
				// document is serialized.
				doc.addElement("SoapResponse").addText(xml);

				return doc;
			}
			catch (Exception e)
			{
				return ExternalUtils.newErrorDocument(e);
			}
		}
		catch (SOAPException e)
		{
			return ExternalUtils.newErrorDocument(e);
		}
	}


	public Document getSOAPOptions(RequestContext context)
	{
		try
		{
			SOAPRPCClient sc =
				new SOAPRPCClient(context.getParameterString(NAME_SERVICE_URL),
                      context.getParameterString(NAME_NAMESPACE_URI),
                      context.getParameterString(NAME_FUNCTION),
                      context.getParameterString(NAME_ACTION, ""));

			setParams(sc, context);

			// Only SOAPException is converted here; failures of other kinds, including this cast,
			// propagate to the caller.
			String xml = (String) sc.execute();

			if (this.mLogger.isDebugEnabled())
			{
				this.mLogger.debug(xml);
			}

			// verify options XML validity
			ValidationHandler vh =
				DOMWrapper.validate(xml
							.replaceFirst(ROOT_NODE, VALIDATING_ROOT_NODE));

			// Each validation error's XML is gathered, followed by the raw reply, into the
			// exception message.
			if (vh.getErrors().size() > 0)
			{
				StringBuffer buff = new StringBuffer();
				Iterator i = vh.getErrors().iterator();
				while (i.hasNext())
				{
					ValidationError ve = (ValidationError) i.next();
					buff.append(ve.toXML()).append("\n");
				}
				buff.append("\n");
				buff.append(xml);
				throw new RuntimeException("Invalid options doc\n" + buff);
			}
			return Dom4jUtils.newDocument(xml);
		}
		catch (SOAPException e)
		{
			throw new RuntimeException("Failed to invoke soap service", e);
		}
	}

	private void setParams(SOAPRPCClient sc, RequestContext context)
	{
		try
		{
            String p = context.getParameterString(NAME_PARAMETERS);
            // The colon must appear after the first character for the list to be processed.
            if (p != null && p.indexOf(":") > 0)
			{
				// handle params param1:Number,param2:String...etc
				String[] args = p.split(",");
				for (int cnt = 0; cnt < args.length; cnt++)
				{
					// Entries take the form name:Type, and the value comes from the request
					// parameter of that name, defaulting to "". "q:String,n:Number" with n=5 adds
					// q as String and n as Integer 5; other type names are skipped.
					String[] param = args[cnt].split(":");
					String name = param[0];
					String type = param[1];
					String value = context.getParameterString(name, "");
					if (type.equals("String"))
					{
						sc.addParameter(name, String.class, value);
					}
					else if (type.equals("Number"))
					{
						sc.addParameter(name, Integer.class, new Integer(value));
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			// An empty or non-numeric Number value ends up here.
			throw new RuntimeException("Failed to parse integer parameter", e);
		}
	}
}
