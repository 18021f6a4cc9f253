package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.net.soap.SOAPMessageClient;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.soap.SOAPException;
import org.dom4j.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Soap message component.
 */
public class SOAPMessage {

    /**
     * Component logger
     */
    private final transient Log mLogger = LogFactory.getLog(SOAPMessage.class);
    
    /**
     * Message parameter
     */
    private static final String NAME_MESSAGE = "Message";
    
    /**
     * Default multi-value delimiter
     */
    private static final String DEFAULT_MULTI_VALUE_DELIM = ",";
    
    /**
     * Multi-value delimiter parameter
     */
    private static final String NAME_MULTI_VALUE_DELIM = "Multi-Value-Delimiter";
    
    /**
     * Invokes the soap service and returns an XML document with the sent parameters
     * and the result (or the error) of the call.
     * @param context The request context
     */
    public Document getSOAPXML(RequestContext context)
    {
        Hashtable params = context.getParameters();
        try
        {
	    	SOAPMessageClient sc = new SOAPMessageClient((String)params.get("URL"), (String)params.get("NameSpaceURI"));
	        
	        
	        StringBuffer buff = new StringBuffer();
	        
			buff.append("<Parameters>\n");
			buff.append(setParams(sc,params));
	        
	        try
	        {
				//try to invoke the webservice
				DOMWrapper d = new DOMWrapper(sc.execute());
				if(mLogger.isDebugEnabled())
					mLogger.debug(d.toString());
				
				
				Element e = (Element)d.getDocument().getElementsByTagName("Result").item(0);
				NodeList nl = e.getChildNodes();
				StringBuffer result  = new StringBuffer();
				
				for(int cnt=0;cnt<nl.getLength();cnt++)
				{
				    if(nl.item(cnt).getNodeType() != Node.COMMENT_NODE && nl.item(cnt).getNodeValue() != null)
				        result.append(nl.item(cnt).getNodeValue());
				}

				//got some result, lets post it to the return doc
				buff.append(d.toString(d.createElement("Result", result.toString()) , true));
	        }
			catch (Exception e)
			{
				//catch the exception during the soap call and report it
				buff.append("<Error><![CDATA[" + e.getMessage() + "]]></Error>");
			}
			// the result (or error) goes inside Parameters, the document's one root
			buff.append("</Parameters>\n");
	
	        //return the new XML document
	        Document doc = Dom4jUtils.newDocument(buff.toString());
	        return doc;
        }
		catch (Exception e)
		{
		    throw new RuntimeException("Failed to invoke soap service", e);
		}
    } 

    /**
     * Invokes the soap service and returns its validated Options document.
     * @param context The request context
     */
    public Document getSOAPOptions(RequestContext context)
    {
        Hashtable params = context.getParameters();
        try
        {
	    	SOAPMessageClient sc = new SOAPMessageClient((String)params.get("URL"), (String)params.get("NameSpaceURI"));
	        
	        setParams(sc,params);
	        DOMWrapper dom = new DOMWrapper(sc.execute());
			if(mLogger.isDebugEnabled())
				mLogger.debug(dom.toString());
	        
		    String xml = dom.toString(dom.selectSingleNode("Options"));
	        ValidationHandler vh = DOMWrapper.validate( xml.replaceFirst("<Options[^>]*>","<Options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.melvaza.com/livesite/xsd/options.xsd\">"));
	        if(vh.getErrors().size()>0)
	        {
	            StringBuffer buff = new StringBuffer();
	            Iterator i = vh.getErrors().iterator();
	            while(i.hasNext())
	            {
	                ValidationError ve = (ValidationError)i.next();
	                buff.append(ve.toXML()).append("\n");
	            }   
	            buff.append("\n");
	            buff.append(xml);
	            throw new RuntimeException("Invalid options doc\n"+ buff);
	        }
	
	
	        
	        Document doc = Dom4jUtils.newDocument(xml);
	        //return the new XML document
	        return doc;
        }
		catch (SOAPException e)
		{
		    throw new RuntimeException("Failed to invoke soap service", e);
		}
    } 

    /**
     * Utility method to set the parameter values of the soap call
     * @param sc the soap client instance
     * @param params the parameter hash
     * @return The soap message
     */
    private String setParams(SOAPMessageClient sc, Map params)
    {
        try 
        {
			String message  = (String)params.get(NAME_MESSAGE);
			
	        //allow the SoapParams param to define the parameter order
	        String p = (String)params.get("SoapParams");
	
			if(p!= null && p.indexOf(":")>0)
			{
				String[] args = p.split(","); //comma seperated param list
				String delim = (String)params.get(NAME_MULTI_VALUE_DELIM);
				if(delim == null || "".equals(delim.trim()))
				    delim = DEFAULT_MULTI_VALUE_DELIM;
				
				//add them in order to the soap message
				for(int cnt=0;cnt<args.length;cnt++)
				{
					String[] param = args[cnt].split(":");
					String name = param[0];
					String token =param[1];
					Object value = params.get(name);
					
					//no value set, set to empty string.
					if(value == null)
					{
						mLogger.warn("setParams: Null value encountered for parameter ["+name+"], setting to empty String.");
						value = "";
					}
					
					//set value. If the value contains an array of values, concatenate it with the delimiter nicely.
					StringBuffer buff = new StringBuffer();
					if (value instanceof String)
					{
						buff.append((String)value);
					}
					else if (value instanceof String[])
					{
						String [] valueArray = (String[])value;
						int j = valueArray.length;
	
						for (int i=0; i < j; i++)
						{
							buff.append(valueArray[i]);
							if (i < j-1)
								buff.append(delim);
						}						
					}
					else
					{
						//we don't support this parameter value yet
						throw new RuntimeException ("Unsupported parameter value type ["+value.getClass().getName()+"] for parameter name ["+name+"] -- unable to set parameters!");
					}
					
					message = message.replaceFirst(Pattern.quote(token), Matcher.quoteReplacement(buff.toString()));
				}
			}
			sc.addBoddyElement(message);
			return message;		    
        }
        catch (Exception e)
        {
            //catch any of the exception here and blow up
            throw new RuntimeException("failed to build message", e); 
        }
    }
    
}
