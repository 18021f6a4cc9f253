package com.melvaza.livesite.taxonomy.viewhelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Utility class
 */
public final class Util
{
    private Util()
    {

    }

    /**
     * Check if a string is empty or null
     * 
     * @param field
     * @return boolean
     */
    public static boolean isNullOrEmpty(String field)
    {
        // A string of only whitespace counts as non-empty.
        if (field == null)
        {
            return true;
        }
        if (field.equals(""))
        {
            return true;
        }

        return false;
    }

    /**
     * Check if a Collection is empty or null
     * 
     * @param field
     * @return boolean
     */
    public static boolean isNullOrEmpty(Collection field)
    {
        if (field == null)
        {
            return true;
        }
        if (field.size() == 0)
        {
            return true;
        }
        return false;

    }

    /**
     * Obtain list of Strings from a comma separted list
     * 
     * @param uids Comma sepeated Strings
     * 
     * @return List of Strings
     */
    public static List getUidList(String uids)
    {
        List uidList = null;
        // Example: "a,b" gives [a,b]. A multi-value result is a fixed-size list from
        // Arrays.asList, while a single value gives a modifiable ArrayList. "" gives [""], and a
        // null argument throws NullPointerException.
        if (uids.contains(","))
        {
            uidList = Arrays.asList(uids.split(","));
        }
        else
        {
            uidList = new ArrayList();
            uidList.add(uids);
        }
        return uidList;
    }

    /**
     * Output HttpResponse with any text that is passed
     * 
     * @param response
     * @param responseData
     * @throws IOException
     */
    public static void outputHttpTextResponse(HttpServletResponse response, String responseData)
        throws
            IOException
    {
        PrintWriter out = response.getWriter();
        // The writer has already been obtained, so this content type cannot change the writer's
        // character encoding.
        response.setContentType("text/html");
        out.println(responseData);
        out.flush();
    }

    /**
     * Output HttpResponse with any error that is passed
     * 
     * @param response
     * @param errCode
     * @throws IOException
     */
    public static void outputHttpErrorResponse(HttpServletResponse response, String errCode) throws IOException
    {
        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        // Example: errCode E1 writes {ERROR:{'ERROR_CODE':'E1'}} with no trailing newline.
        out.print("{ERROR:{'ERROR_CODE':'");
        out.print(errCode);
        out.print("'}}");
        out.flush();
    }

    /**
     * Output HttpResponse with any Object that is passed
     * 
     * @param response
     * @param jsonObj
     * @throws IOException
     */
    public static void outputHttpJSONResponse(HttpServletResponse response, Object jsonObj) throws IOException
    {
        StringBuffer tempBuff = new StringBuffer();
        // Wraps the object's string form in parentheses, e.g. ({"data":[]}). A null object gives
        // "(null)".
        tempBuff.append("(");
        tempBuff.append(jsonObj);
        tempBuff.append(")");
        outputHttpTextResponse(response, tempBuff.toString());
    }

    /**
     * Output HttpResponse with any empty string
     * 
     * @param response
     * @throws IOException
     */
    public static void outputEmptyHttpResponse(HttpServletResponse response) throws IOException
    {
        Util.outputHttpTextResponse(response, "");
    }
}
