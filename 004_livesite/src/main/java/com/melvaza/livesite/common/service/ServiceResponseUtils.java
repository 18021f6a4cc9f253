/*
 * Converts service response status codes to lowercase names, merges a list of responses into one
 * XML document, and checks a collection for an error status. The three static helpers share only
 * the code-to-name map, which the static block fills once and nothing changes afterwards.
 */
package com.melvaza.livesite.common.service;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public final class ServiceResponseUtils
{
   protected static final String SERVICE_RESPONSES_NODE = "ServiceResponses";

   private static final Map STATUS_CODE_NAME_MAP;

   static
   {
      STATUS_CODE_NAME_MAP = new HashMap();
      // Each status constant is a single bit (1, 2, 4, 8, 16), so a combined code such as 3 has no
      // entry and getStatusCodeName returns null for it.
      STATUS_CODE_NAME_MAP.put(new Integer(ServiceResponse.ERROR), "error");
      STATUS_CODE_NAME_MAP.put(new Integer(ServiceResponse.WAITING), "waiting");
      STATUS_CODE_NAME_MAP.put(new Integer(ServiceResponse.SUCCESS), "success");
      STATUS_CODE_NAME_MAP.put(new Integer(ServiceResponse.INVALID), "invalid");
      STATUS_CODE_NAME_MAP.put(new Integer(ServiceResponse.RUNNING), "running");
   }

   protected ServiceResponseUtils()
   {
      // no-op
   }

   public static String getStatusCodeName(int code)
   {
      return (String) STATUS_CODE_NAME_MAP.get(new Integer(code));
   }

   public static Document toXml(List responses)
   {
      Document merged = Dom4jUtils.newDocument();
      Element root = merged.addElement(SERVICE_RESPONSES_NODE);

      Iterator i = responses.iterator();
      while (i.hasNext())
      {
         // Every list element must be a ServiceResponse or the cast throws ClassCastException;
         // elements are appended under the one root in iteration order.
         root.add(((ServiceResponse) i.next()).toElement());
      }
      return merged;
   }

   public static boolean hasError(Collection responses)
   {
      boolean error = false;

      Iterator i = responses.iterator();
      while (i.hasNext())
      {
         ServiceResponse response = (ServiceResponse) i.next();
         // The test is exact equality, so a code combining ERROR with another flag (for example 3)
         // does not count; the loop stops at the first match.
         if (response.getStatusCode() == ServiceResponse.ERROR)
         {
            error = true;
            break;
         }
      }
      return error;
   }
}
