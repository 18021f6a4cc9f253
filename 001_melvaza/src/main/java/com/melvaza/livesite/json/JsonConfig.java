package com.melvaza.livesite.json;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Configuration settings for converting to and from json strings.
 */
public class JsonConfig
{
     /**
     * The default <code>Json*Helper</code> for the whole bean or an unspecified property.
     */
    private Object mRootHelper = null;
    /** Mapping of properties (dot notation), to <code>Json*Helper</code>s to be used for those properties. */
    private Map mHelpers;

    /** Properties of the bean that are allowed to set values.  These are in dotnotation and match
     * the same number of property nodes as the bean does.  In this way properties of children beans can be
     * allow-ed without explicitely allowing whole bean properties.
     */
    private Set mAllow;

    /**
     * Properties of the bean that are not allowed to set values.  These are in dotnotation and match
     * the same number of property nodes as the bean does.  In this way properties of children beans can be
     * deny-ed without explicitely denying whole bean properties.
     */
    private Set mDeny;

    /**
     * Sets up a default configuration for converting Bean objects to and from json strings.
     */
    public JsonConfig()
    {
        mHelpers = new HashMap();
        mAllow = new HashSet();
        mDeny = new HashSet();
    }

    /** Creates a copy of the given <code>JsonConfig</code>. */
    public JsonConfig( final JsonConfig config )
    {
        mRootHelper = config.mRootHelper;
        // The map and sets are copied, so later changes to either config do not affect the other;
        // the helper objects themselves are shared.
        mHelpers = new HashMap( config.mHelpers );
        mAllow = new HashSet( config.mAllow );
        mDeny = new HashSet( config.mDeny );
    }

    /**
     * Add a property to allow setting json values for.
     * @param dotProperty the dot notated property name. e.g. "property.propertyOfProperty".
     */
    public void allow( final String dotProperty )
    {
        mAllow.add( dotProperty );

        // Each parent prefix is added too. Once the allow set is non-empty every unlisted path is
        // skipped, including the parents leading to the child. allow("a.b.c") adds "a.b.c", "a"
        // and "a.b".
        final String[] properties = dotProperty.split( "\\." );
        if ( properties.length > 1 )
        {
            // also allow each parent property prefix
            final StringBuffer dotProp = new StringBuffer( properties[ 0 ] );

            // Runs length - 1 times, adding the prefixes shorter than the full path, which was
            // added above.
            for ( int i = 0; i != properties.length - 1; ++i )
            {
                if ( !mAllow.contains( dotProp.toString() ) )
                {
                    mAllow.add( dotProp.toString() );
                }

                dotProp.append( '.' ).append( properties[ i + 1 ] );
            }
        }
    }

    /**
     * Add a nested property including all of its allowed properties to allow setting json values.  This is same
     * as <code>allow(dotProperty)</code>, but includes the allow properties and helpers of config.
     * @param dotProperty the dot notated property name, e.g. "property.propertyOfProperty".
     * @param config another instance of this object to merge with this configuration.  Allow
     * properties and helpers are copied.
     */
    public void allow( final String dotProperty, final JsonConfig config )
    {
        // The other config's allow entries and helpers are re-rooted under dotProperty; its deny
        // set is not copied. With config allowing "y", allow("x", config) adds "x" and "x.y".
        allow( dotProperty );

        for ( final Iterator iter = config.mAllow.iterator(); iter.hasNext(); )
        {
            final StringBuffer b = new StringBuffer();
            mAllow.add( b.append( dotProperty ).append( '.' ).append( iter.next() ).toString() );
        }

        if ( null != config.mRootHelper )
        {
            // The other config's root helper becomes the helper for dotProperty itself.
            mHelpers.put( dotProperty, config.mRootHelper );
        }
        for ( final Iterator iter = config.mHelpers.keySet().iterator(); iter.hasNext(); )
        {
            final StringBuffer b = new StringBuffer();
            final String key = (String) iter.next();
            // Prefixed the same way; an existing helper under the same key is replaced.
            mHelpers.put( b.append( dotProperty ).append( '.' ).append( key ).toString(),
                config.mHelpers.get( key ) );
        }
    }

    /**
     * Add a property to deny setting json values for.
     * @param dotProperty the dot notated property name. e.g. "property.propertyOfProperty".
     */
    public void deny( final String dotProperty )
    {
        // Not expanded to parents. JsonState skips a denied path whatever the allow set holds.
        mDeny.add( dotProperty );
    }

    public void helper( final FromJsonHelper helper )
    {
        // Replaces any earlier root helper.
        mRootHelper = helper;
    }

    public void helper( final String dotProperty, final FromJsonHelper helper )
    {
        mHelpers.put( dotProperty, helper );
    }

    protected Object getRootHelper()
    {
        return mRootHelper;
    }

    protected Map getHelpers()
    {
        // Returns the live map, not a copy; the same holds for the sets below.
        return mHelpers;
    }

    protected Set getAllowed()
    {
        return mAllow;
    }


    protected Set getDenied()
    {
        return mDeny;
    }


    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return new ToStringBuilder( this ).append( "root helper", mRootHelper ).append( "helpers map", mHelpers )
            .append( "allow set", mAllow ).append( "deny set", mDeny ).toString();
    }
}
