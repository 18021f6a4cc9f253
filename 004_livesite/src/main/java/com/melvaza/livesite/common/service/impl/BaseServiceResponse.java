/*
 * Holds a status code, an ordered list of message strings and a map of named parameters, and
 * converts them to and from a dom4j element. toElement writes Status, Messages and Parameters
 * children, and parse reads back those same paths, so the two methods must change together. The
 * getters return unmodifiable views of the live collections, and the status code starts at 0,
 * which has no status name.
 */
package com.melvaza.livesite.common.service.impl;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.common.service.ServiceResponseUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BaseServiceResponse implements ServiceResponse
{
   public static final String ELEMENT = "ServiceResponse";

   private int mStatusCode;
   private List mMessages;

   public BaseServiceResponse()
   {
      super();
      // The field's null initializer runs after super() and before this line, so the map assigned
      // here is the one that stays.
      mParameters = new HashMap();
      mMessages = new LinkedList();
   }

   /**
    * {@inheritDoc}
    */
   public int getStatusCode()
   {
      return mStatusCode;
   }

   /**
    * Sets the current response status.
    * 
    * @param status See status constants
    */
   public void setStatusCode(int status)
   {
      mStatusCode = status;
   }

   /**
    * {@inheritDoc}
    */
   public List getMessages()
   {
      return Collections.unmodifiableList(mMessages);
   }

   /**
    * Sets additional messages.
    * 
    * @param messages List of messages.
    */
   public void setMessages(List messages)
   {
      if (messages != null)
      {
         // The caller's list is stored without copying, so later changes to it show up in this
         // response; a null argument empties the current list instead.
         mMessages = messages;
      }
      else
      {
         mMessages.clear();
      }
   }

   /**
    * Adds a message to the end of the current set of messages.
    * 
    * @param message message
    */
   public void addMessage(String message)
   {
      mMessages.add(message);
   }

   private Map mParameters = null;

   /**
    * {@inheritDoc}
    */
   public Object getParameter(String key)
   {
      return mParameters.get(key);
   }

   /**
    * Sets the associated parameter.
    * 
    * @param key
    * @param value
    */
   public void setParameter(String key, Object value)
   {
      mParameters.put(key, value);
   }

   /**
    * Sets the associated parameters (overwriting existing parameters with the same keys or adding
    * new ones).
    * 
    * @param params Map of keys/values to add as parameters
    */
   public void setParameters(Map params)
   {
      Iterator i = params.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry) i.next();
         // Keys pass through toString, so a null key throws NullPointerException, and a later
         // entry overwrites an earlier parameter whose key has the same string.
         setParameter(entry.getKey().toString(), entry.getValue());
      }
   }

   /**
    * {@inheritDoc}
    */
   public Map getParameterMap()
   {
      return Collections.unmodifiableMap(mParameters);
   }

   /**
    * {@inheritDoc}
    */
   public Element toElement()
   {
      return toElement(ELEMENT);
   }

   /**
    * {@inheritDoc}
    */
   public Element toElement(String elementName)
   {
      Element serviceResponse = DocumentHelper.createElement(elementName);

      // per contracts
      serviceResponse.addAttribute("Class", getClass().getName());

      Element status = serviceResponse.addElement("Status");
      // For 0 or a combined code such as 3 there is no name, so only the Code attribute keeps the
      // number, and parse reads that attribute, not the text.
      status.setText(ServiceResponseUtils.getStatusCodeName(mStatusCode));
      status.addAttribute("Code", Integer.toString(mStatusCode));

      Element msgs = serviceResponse.addElement("Messages");
      Iterator i = mMessages.iterator();
      while (i.hasNext())
      {
         msgs.addElement("Message").setText(i.next().toString());
      }

      Element params = serviceResponse.addElement("Parameters");
      i = mParameters.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry) i.next();
         // Null-valued parameters are left out of the XML, so after a round trip through parse
         // those keys are absent.
         if (entry.getValue() == null)
         {
            continue;
         }
         Element param = params.addElement("Parameter");
         param.addElement("Name").setText(entry.getKey().toString());
         param.addElement("Value").setText(entry.getValue().toString());
      }
      return serviceResponse;
   }

   /**
    * {@inheritDoc}
    */
   public void parse(Element root)
   {
      // A missing or non-numeric Code attribute makes parseInt throw NumberFormatException.
      mStatusCode = Integer.parseInt(root.valueOf("Status/@Code"));

      List msgs = root.selectNodes("Messages/Message");
      Iterator i = msgs.iterator();
      while (i.hasNext())
      {
         // Parsed messages are added after any existing ones rather than replacing them.
         mMessages.add(((Element) i.next()).getText());
      }

      List params = root.selectNodes("Parameters/Parameter");
      i = params.iterator();
      while (i.hasNext())
      {
         Element param = (Element) i.next();
         // Values always come back as Strings, for example an Integer 5 written by toElement is
         // read back as "5".
         mParameters.put(param.valueOf("Name"), param.valueOf("Value"));
      }
   }
}
