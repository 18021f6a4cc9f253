/*
 * Carries a message, an optional cause and the text of the JSON object or array that failed to
 * convert, and toString joins all three. It extends Throwable directly, so it is a checked
 * throwable that a catch of Exception does not catch.
 */
package com.melvaza.livesite.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * <p>Title: JsonConversionException</p>
 */
public class JsonConversionException
    extends Throwable
{

    private static final long serialVersionUID = -461352075139771056L;

    /**
     * Holds the text form of the JSONObject or JSONArray taken at construction; it stays null when
     * only a message and cause are given.
     */
    private String jsonObject;
    
    /**
     *
     * @param jsonObject
     * @param message
     * @param nestedException
     */
    public JsonConversionException( final JSONObject jsonObject, final String message, final Throwable nestedException )
    {
        super( message, nestedException );
        this.jsonObject = jsonObject.toString();
    }

    /**
     *
     * @param jsonArray
     * @param message
     * @param nestedException
     */
    public JsonConversionException( final JSONArray jsonArray, final String message, final Throwable nestedException )
    {
        super( message, nestedException );
        this.jsonObject = jsonArray.toString();
    }

    public JsonConversionException( final JSONObject jsonObject, final String message )
    {
        super( message );
        this.jsonObject = jsonObject.toString();
    }

    public JsonConversionException( final String message, final Throwable nestedException )
    {
        // jsonObject is left null here, so toString prints it as "null".
        super( message, nestedException );
    }
    
    public String getJsonObject()
    {
        return jsonObject;
    }

    
    
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        // Example: message "bad", json {"a":1} and no cause give bad: {"a":1}, nested: null.
        buff.append( getMessage() ).append( ": " ).append( jsonObject ).append( ", nested: " ).append( getCause() );
        return buff.toString();
    }

}
