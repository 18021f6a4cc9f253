package com.melvaza.livesite.json;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A <code>FromJsonHelper</code> specialization able to construct and populate a Collection of any class type
 * with <code>JSONArray</code> instances as the json content.
 *
 */
public abstract class BaseCollectionHelper
    extends ClassTypeBean
    implements FromJsonHelper
{
    /**
     * The type of Collection.
     */
    protected Class mCollectionClass = ArrayList.class;

    /**
     * BaseCollectionHelper Constructor
     *
     */
    public BaseCollectionHelper()
    {
    }

    /**
     * BaseCollectionHelper Constructor
     *
     * @param c
     *            the type of element objects.
     */
    public BaseCollectionHelper( final Class c )
    {
        super( c );
    }

    /**
     * BaseCollectionHelper Constructor
     *
     * @param collectionClass
     *            the type of collection objects.
     * @param c
     *            the type of element objects.
     */
    public BaseCollectionHelper( final Class collectionClass, final Class c )
    {
        super( c );
        // Only stored here; building the collection is left to subclasses. ArrayList stays the
        // type when this is not given.
        mCollectionClass = collectionClass;
    }

    /**
     * {@inheritDoc}
     */
    public Object fromJson( final Object jsonData, final JsonState jsonState )
    {
        // Accepts a parsed array or its json text. Null and any other type end in the
        // JsonException below, which names the type or "null".
        if ( jsonData instanceof JSONArray )
        {
            return fromJson( (JSONArray) jsonData, jsonState );
        }
        else if ( jsonData instanceof String )
        {
            try
            {
                // Text that is not a json array makes the JSONArray constructor throw, and that is
                // rethrown as a JsonException with the current state.
                return fromJson( new JSONArray( (String) jsonData ), jsonState );
            }
            catch ( final JSONException je )
            {
                throw new JsonException( je, jsonState );
            }
        }

        final String msg = "JsonListHelper.fromJson(Object, JsonState) was passed a data type it is unfamiliar with ["
            + ( null != jsonData ? jsonData.getClass().getName() : "null" ) + "].";

        throw new JsonException( msg, jsonState );
    }

    /**
     * Build a <code>Collection</code> from the elements of a <code>JSONArray</code>.
     *
     * @param jsonArray
     *            the <code>JSONArray</code> containing the data.
     * @param jsonState
     *            the <code>JsonState</code>
     * @return the populated <code>Collection</code>.
     */
    public abstract Collection fromJson( JSONArray jsonArray, final JsonState jsonState );

    /**
     * Iterate over a <code>JSONArray</code> to populate the Collection with the objects in the array.
     *
     * @param collection
     *            the <code>Collection</code> to populate.
     * @param jsonArray
     *            the <code>JSONArray</code> containing the data to use to populate the list.
     * @param jsonState
     *            the <code>JsonState</code>
     * @return <code>Collection</code> containing objects represented by json <code>Object</code>s.
     */
    @SuppressWarnings("unchecked")
    protected Collection fromJson( final Collection collection, final JSONArray jsonArray, final JsonState jsonState )
    {
        try
        {
            for ( int i = 0, len = jsonArray.length(); i < len; ++i )
            {
                // Each element is entered as a "[]" level. getDotProperty folds "a.[].b" to "a.b",
                // so config keys for element properties do not name the array level.
                jsonState.pushProperty( "[]" );

                final Object jsonValue = jsonArray.get( i );

                // Every element is converted to mType and added; unlike JsonMapHelper, no allow or
                // deny check is made per element.
                collection.add( JsonUtils.getFromJsonValue( jsonValue, mType, jsonState ) );

                // Not in a finally block: on failure the "[]" level stays on the stack, so the
                // state in the thrown exception still points at the failing element.
                jsonState.popProperty();
            }
        }
        catch ( final JsonException je )
        {
            // Passed on as is so it is not wrapped twice. Any other failure, from get() or add(),
            // is wrapped with the state.
            throw je;
        }
        catch ( final Exception e )
        {
            throw new JsonException( e, jsonState );
        }
        return collection;
    }

}
