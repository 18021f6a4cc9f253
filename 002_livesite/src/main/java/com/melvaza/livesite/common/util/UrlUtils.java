package com.melvaza.livesite.common.util;

import com.melvaza.livesite.runtime.RequestContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General URL utilities for LiveSite.
 *
 */
public final class UrlUtils
{
   /**
    * Private, not to be constructed ever.
    */
   private UrlUtils ()
   {
   }

   /**
    * For all instances of $PAGE_LINK[] in the given string, replace with a fully
    * qualified link to the specified page (eg. myPage.html).
    *
    * @param str string containing a list of page links to be replaced
    * @param context context to use to look up page links and encode them
    * @return the modified string
    */
   public static String replacePageLinks (String       str,
                                          RequestContext context)
      throws UnsupportedEncodingException
   {
      // The lazy group stops at the first ']', so "$PAGE_LINK[a]b]" takes "a". (?si) matches the
      // tag in any case and lets the name span lines.
      Pattern pat = Pattern.compile ("(?si)\\$PAGE_LINK\\[(.*?)\\]");

      Matcher m = pat.matcher (str);

      int        oldStart = 0;
      StringBuffer   buff = new StringBuffer ();

      while (m.find (oldStart))
      {
         buff.append (str.substring (oldStart, m.start ()));

         oldStart = m.end ();

         String pageLinkTag = m.group (1);

         // this fixes the use of non-ascii characters in the page tag
         String decodedPageLinkTag = URLDecoder.decode (pageLinkTag, "UTF-8");

         String encodedPageLink = context.getPageLink (decodedPageLinkTag);
         buff.append (encodedPageLink);

         // A '?' or '&' always follows the link, so text written right after the tag, such as
         // "id=1", becomes a query parameter.
         if (encodedPageLink.indexOf ("?") == -1)
         {
            buff.append ("?");
         }
         else
         {
            buff.append ("&");
         }
      }

      // With no tag found the input is returned unchanged; otherwise the text after the last tag
      // is added.
      if (oldStart > 0)
      {
         buff.append (str.substring (oldStart, str.length ()));
         str = buff.toString ();
      }

      return str;
   }
   
   public static boolean testHttpUrlConnection( String sUrl, List allowedStatusCodes ) throws MalformedURLException, IOException
   { 
      boolean   result = false;

      if( sUrl == null || sUrl.trim().equals( "" ) )
      {
         return result;   // no point going further
      }

      URL           url = new URL( sUrl );
      URLConnection urlConn = url.openConnection();
                    urlConn.connect();
      // Connections that are not HTTP, such as file: URLs, always give false.
      if( urlConn instanceof HttpURLConnection )
      {
         HttpURLConnection httpConn = (HttpURLConnection) urlConn;
         try
         {
            int status = httpConn.getResponseCode();

            result = allowedStatusForUrlConnection( status, allowedStatusCodes );
         }
         finally
         {
            httpConn.disconnect();
         }
      }

      return result;
   }

   /** Check a status code from a results against a list of one or more allowed codes. */
   private static boolean allowedStatusForUrlConnection( int status, List allowedStatusCodes )
   {
      int   count = allowedStatusCodes.size();

      for( int i = 0 ; i < count; i++ )
      {
         // Entries are strings trimmed and parsed, so " 200 " matches 200; a non-numeric entry
         // throws NumberFormatException and an empty list gives false.
         if( status == Integer.parseInt( ((String) allowedStatusCodes.get(i)).trim() ) )
         {
            return true;
         }
      }

      return false;
   }
}
