package com.melvaza.livesite.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The state at which a json de-serialization is taking place during a <code>JsonUtils.fromJson</code> call.<br>
 *
 * @see JsonUtils#fromJson(String, Object, JsonConfig)
 */
public class JsonState
{
    /** Work a stack to keep reinstating values to properties of a bean. */
    private Stack mCurrentProperty = new Stack(); // push and pop lists to build and fall-back to "."s
    /**
     * Work strings for dot properties to send to debugging.  Set to null to reset when push
     * and pop are called (as mCurrentProperty is reset).
     */
    private String mDotProperty = null; // set when getDotProperty is called
    /**  helpers to debug */
    private Set mUsedHelpers = new HashSet(); // set when getPropertyHelper is called
    /**
     * The original json text to be converted to a bean.
     */
    protected String mFromJsonText;

    /**
     * The configuration for this json conversion.
     */
    protected JsonConfig mConfig;

    /**
     * A default constructor to simplify use when not doing text resolution.
     */
    protected JsonState()
    {
        // An empty config: nothing is denied and, with an empty allow set, every path is allowed.
        mConfig = new JsonConfig(); // default handling
    }

    /**
     * Construct a new state with a configuration but none of the json text just bean json object bits.
     *
     * @param config the configuration for this state to process.
     */
    protected JsonState( final JsonConfig config )
    {
        mConfig = config;
    }

    /**
     * Construct a new state with a configuration and json text.
     *
     * @param config the configuration for this state to process.
     * @param fromJsonText the json text that is going to create a bean.
     */
    protected JsonState( final JsonConfig config, final String fromJsonText )
    {
        mConfig = config;
        mFromJsonText = fromJsonText;
    }

    /**
     * push and pop lists of their parts for the property being looked for.
     * @param jsonProperty a component of a property name e.g. the "b" in "a.b.c".
     */
    protected void pushProperty( final String jsonProperty )
    {
        mDotProperty = null; // stale data, we don't know the next property
        mCurrentProperty.push( jsonProperty );
    }

    /**
     * Pop the name of the property off the stack.
     * @return the property name just popped of.
     */
    protected String popProperty()
    {
        mDotProperty = null; // stale data, we don't know the next property
        // Pushes and pops must pair: popping an empty stack throws EmptyStackException.
        return (String) mCurrentProperty.pop();
    }

    /**
     * Return the name of the current property, e.g. the "b" of "a.b.c".
     *
     * @return the name of the current property.
     */
    protected String getCurrentProperty()
    {
        // An empty stack gives "" instead of throwing.
        return mCurrentProperty.isEmpty() ? "" : mCurrentProperty.peek().toString();
    }

    /**
     * Answers whether to skip setting this property for the bean making up this object's json text.
     * @return true if the property at the same state of <code>JsonState.mCurrentProperty</code> is not supposed to
     * be set, false otherwise.
     */
    protected boolean skipProperty()
    {
        final String dotProperty = getDotProperty();

        // Deny wins over allow. With both sets empty nothing is skipped.
        return isDenied( dotProperty ) || !isAllowed( dotProperty );
    }

    /**
     * Determines if a specified property is explicitely denied (true denies).
     *
     * @param dotProperty the string name of the property in dot notation matching the <code>JsonConfig</code>
     * notation for properties.
     * @return true if the name of the property is explicitly denied, false otherwise.
     */
    private boolean isDenied( final String dotProperty )
    {
        return !mConfig.getDenied().isEmpty() && contains( mConfig.getDenied(), dotProperty );
    }

    /**
     * Determines if a specified property is explicitely allowed (true allows) or the allow
     * set is empty (all allowed).
     *
     * @param dotProperty the string name of the property in dot notation matching the <code>JsonConfig</code>
     * notation for properties.
     * @return true if the name of the property is explicitly allowed, false otherwise.
     */
    private boolean isAllowed( final String dotProperty )
    {
        return mConfig.getAllowed().isEmpty() || contains( mConfig.getAllowed(), dotProperty );
    }

    /**
     * Determines whether a set matches a dot property, either directly, through "*", or through
     * a wildcard on one of its parent levels such as "a.*".
     *
     * @param s the set of dot properties to check.
     * @param dotProperty the dot property to look for.
     * @return true if the set matches the property, false otherwise.
     */
    private boolean contains( final Set s, final String dotProperty )
    {
        boolean contains = false;

        // An exact entry matches, and a bare "*" matches any path at any depth.
        if ( s.contains( dotProperty ) || s.contains( "*" ) ) // true for most commonly used functionality
        {
            contains = true;
        }
        else
        {
            // Otherwise each parent prefix is tried with ".*": for "a.b.c" the entries "a.*" and
            // "a.b.*" match, but "a.b.c.*" does not. A path with no dot can only match exactly or
            // through "*".
            final String[] properties = dotProperty.split( "\\." );
            final int length = properties.length;

            if ( length > 1 )
            {
                final StringBuffer dotProp = new StringBuffer();

                // Stops at the first matching prefix.
                for ( int i = 0; i != length - 1 && !contains; ++i )
                {
                    dotProp.append( properties[ i ] ).append( '.' );

                    if ( s.contains( dotProp.toString() + '*' ) ) // check if any properties are allowed at this level
                    {
                        contains = true;
                    }
                }
            }
        }

        return contains;
    }

    /**
     * Obtains the Json*Helper considered applicable to the current state/property.
     *
     * @return the Json*Helper considered applicable to the current state/property, null
     * if none are specified.
     */
    protected Object getPropertyHelper()
    {
        final String dotProperty = getDotProperty();
        // Helper keys match exactly; unlike allow and deny, no wildcards apply.
        final Object helper = mConfig.getHelpers().get( dotProperty );

        if ( null != helper && !mUsedHelpers.contains( dotProperty ) )
        {
            // Records each path for which a helper was returned.
            mUsedHelpers.add( dotProperty );
        }

        return helper;
    }


    /**
     * Returns a java like dot property, e.g. "a.b.c" for [ "a" "b" "c" ] property stack array list.
     *
     * @return a java like dot property, e.g. "a.b.c" for [ "a" "b" "c" ].
     */
    public String getDotProperty()
    {
        // Built once and cached until the next push or pop clears it.
        if ( null == mDotProperty )
        {
            final StringBuffer b = new StringBuffer();

            // A Stack iterates bottom to top, so the path reads from the root: ["a","b","c"] gives
            // "a.b.c".
            for ( final Iterator iter = mCurrentProperty.iterator(); iter.hasNext(); )
            {
                final Object nextToken = iter.next();

                if ( iter.hasNext() )
                {
                    b.append( nextToken ).append( '.' );
                }
                else
                {
                    b.append( nextToken );
                }
            }

            // Drops inner array levels: "items.[].name" becomes "items.name". A "[]" at either end
            // stays, as in "items.[]". For nested arrays one remains: "a.[].[].b" becomes
            // "a.[].b".
            mDotProperty = StringUtils.replace( b.toString(), ".[].", "." );
        }

        return mDotProperty;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        final ToStringBuilder builder = new ToStringBuilder( this );

        builder.append( "current property", mCurrentProperty );

        builder.append( "dot property path", getDotProperty() );

        if ( null != mFromJsonText )
        {
            // Present only when the constructor taking json text was used.
            builder.append( "from-json text", mFromJsonText );
        }

        builder.append( "json config", mConfig );

        return builder.toString();
    }

}
