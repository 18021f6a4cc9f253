package com.melvaza.livesite.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.TypedMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>FromJsonHelper</code> specialization able to construct and populate a Map of any class type
 * with json property names as Map entry keys with entry values represented by <code>JSONObject</code>s
 * instances as the json content.  All values must be of the same type.  <b>Note:</b> keys are expected
 * to be <code>String</code>s; other key types are not supported.
 *
 */
public class JsonMapHelper
    extends ClassTypeBean
    implements FromJsonHelper
{
    /**
     * The type of Map.
     */
    protected Class mMapClass = HashMap.class;

    /**
     * The Map key type.
     */
    protected Class mKeyClass = String.class;

    /**
     * JsonMapHelper Constructor
     *
     */
    public JsonMapHelper()
    {
    }

    /**
     * JsonMapHelper Constructor
     *
     * @param c
     *            the type of element objects.
     */
    public JsonMapHelper( final Class c )
    {
        super( c );
    }

    /**
     * JsonMapHelper Constructor
     *
     * @param mapClass
     *            the type of map objects.
     * @param c
     *            the type of element objects.
     */
    public JsonMapHelper( final Class mapClass, final Class c )
    {
        super( c );
        mMapClass = mapClass;
    }

    /**
     * {@inheritDoc}
     */
    public Object fromJson( final Object jsonData, final JsonState jsonState )
    {
        if ( jsonData instanceof JSONObject )
        {
            return fromJson( (JSONObject) jsonData, jsonState );
        }
        else if ( jsonData instanceof String )
        {
            try
            {
                // Text that is not a json object makes the JSONObject constructor throw; that is
                // rethrown as a JsonException with the state.
                return fromJson( new JSONObject( (String) jsonData ), jsonState );
            }
            catch ( final JSONException je )
            {
                throw new JsonException( je, jsonState );
            }
        }

        final String msg = "JsonMapHelper.fromJson(Object, JsonState) was passed a data type it is unfamiliar with ["
            + ( null != jsonData ? jsonData.getClass().getName() : "null" ) + "].";

        throw new JsonException( msg, jsonState );
    }

    /**
     * Iterate over a <code>JSONObject</code> to populate the Map with the objects represented by json properties.
     *
     * @param jsonObject
     *            the <code>JSONObject</code> containing the data to use to populate the map.
     * @param jsonState
     *            the <code>JsonState</code>
     * @return Map containing objects represented by json <code>Object</code>s.
     */
    protected Map fromJson( final JSONObject jsonObject, final JsonState jsonState )
    {
        try
        {
            // TypedMap makes put() reject keys that are not mKeyClass and values that are not
            // getType(); that IllegalArgumentException is wrapped below. mMapClass needs an
            // accessible no-argument constructor, and the decorated map is what is returned.
            final Map map = TypedMap.decorate( (Map) mMapClass.newInstance(), mKeyClass, getType() );

            for ( Iterator iter = jsonObject.keys(); iter.hasNext(); )
            {
                final String property = (String) iter.next();

                // The key is pushed before skipProperty(), so allow and deny rules are matched
                // against the full path to this entry.
                jsonState.pushProperty( property );

                if ( !jsonState.skipProperty() ) // managable here as values in map have a key to refer to them
                {
                    final Object jsonValue = jsonObject.get( property );

                    // A skipped key is left out of the map entirely rather than stored as null.
                    map.put( property, JsonUtils.getFromJsonValue( jsonValue, mType, jsonState ) );
                }

                // Not in a finally block: on failure the key stays pushed, so the exception's
                // state names the entry being read.
                jsonState.popProperty();
            }
            return map;
        }
        catch ( final JsonException je )
        {
            // Passed on unchanged so it is not wrapped twice.
            throw je;
        }
        catch ( final Exception e )
        {
            throw new JsonException( e, jsonState );
        }
    }

}
