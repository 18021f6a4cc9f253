package com.melvaza.livesite.json;

import org.json.JSONObject;

/**
 * An implementation of Json Bean to be used specifically in the Json Helper Process.
 */
public class JsonBeanHelper
    extends ClassTypeBean
    implements FromJsonHelper
{
    /**
     * The configuration for this <code>JsonBeanHelper</code>.
     */
    protected JsonConfig mConfig;

    /**
     * Construct this to create beans of a given class.
     *
     * @param c
     *            type of bean to create from json.
     */
    public JsonBeanHelper( final Class c )
    {
        super( c );
        // An empty config: no allow, deny or helper entries.
        mConfig = new JsonConfig();
    }

    /**
     * Construct this to create beans of a given class.
     *
     * @param c
     *            type of bean to create from json.
     * @param config
     *            the <code>JsonConfig</code> to use for this type.
     */
    public JsonBeanHelper( final Class c, final JsonConfig config )
    {
        super( c );
        mConfig = config;
    }

    /**
     * {@inheritDoc}
     */
    public Object fromJson( final Object jsonData, final JsonState jsonState )
    {
        if ( jsonData instanceof JSONObject )
        {
            try
            {
                // Written back out as text because JsonUtils.fromJson reads a json string into an
                // existing bean.
                final String json = ((JSONObject)jsonData).toString();

                // Needs an accessible no-argument constructor. Instantiation failures are wrapped
                // below with the json text in the message.
                final Object obj = getType().newInstance();
                JsonUtils.fromJson( json, obj, mConfig );

                return obj;
            }
            catch ( final JsonException je )
            {
                throw je;
            }
            catch ( final Exception e )
            {
                throw new JsonException( "Error handling json: '" +jsonData + "'", e, jsonState );
            }
        }

        // Unlike the collection and map helpers, a String is not parsed here; it is rejected along
        // with null.
        final String msg =
            "must be jsonObject [" + ( null != jsonData ? jsonData.getClass().getName() : "null" ) + "].";

        throw new JsonException( msg, jsonState );
    }

}
