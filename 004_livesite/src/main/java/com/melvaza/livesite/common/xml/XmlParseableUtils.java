package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.common.util.ClassUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public final class XmlParseableUtils
{

   /**
    * Debug logger
    */
   protected static final Log LOGGER = LogFactory.getLog(XmlParseableUtils.class);

   protected XmlParseableUtils()
   {
      // no-op
   }

   /**
    * Uses Class attribute in base element to locate parseable implementation. The base element is
    * then parsed into the resulting instance.
    * 
    * @return New instance of class specified in base element parsed from the base element.
    */
   public static Object parse(Element base)
   {
      XmlParseable parseable = (XmlParseable) ClassUtils.newInstance(base.attributeValue("Class"));
      parseable.parse(base);
      return parseable;
   }

   /**
    * Parses a <kbd>Date</kbd> from a DOM element. The timestamp value in milliseconds is obtained
    * by examining the following, in order of precedence:
    * <li>a <code>Time</code> attribute</li>
    * <li>the text contents of element</li>
    * If a child <code>ZoneOffsetMillis</code> element is present, the date is shifted by the
    * difference between the present zone offset and that value.
    * 
    * @param date element holding the timestamp
    * @return the parsed date, or {@code null} if no timestamp was found
    */
   public static Date parseDate(Element date)
   {
      Date d = null;
      String time = date.valueOf("@Time");
      if (time == null || "".equals(time.trim()))
      {
         time = date.getTextTrim();
      }

      if (!"".equals(time))
      {
         d = new Date(Long.parseLong(time));
         String zoneOffsetString = date.valueOf("ZoneOffsetMillis");
         if (zoneOffsetString != null && !"".equals(zoneOffsetString))
         {
            int dateZoneOffset = Integer.parseInt(zoneOffsetString);
            Calendar c = Calendar.getInstance();
            int presentZoneOffset = c.get(Calendar.ZONE_OFFSET);
            int diff = presentZoneOffset - dateZoneOffset;
            if (diff != 0)
            {
               d.setTime(d.getTime() + diff);
            }
         }
      }
      else
      {
         if (LOGGER.isErrorEnabled())
         {
            LOGGER.error("parseDate: could not parse millis from date element; unable to create date.");
         }
      }
      return d;
   }
}
