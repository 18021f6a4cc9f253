/*
 * Static factories that build SearchArgument instances for common query conditions, plus a
 * toString that renders one argument as readable text. Each factory only fixes the source, the
 * operation flags and the target; flags joined with a bitwise OR, as in isNotNull, form one
 * operation value. Rendering writes the source first, joining a String array with dots. It then
 * writes the symbol of each flag set in the operation, in the symbol map's sorted order, and
 * finally the target, printing object arrays as lists.
 */
package com.melvaza.livesite.dao;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SearchArguments
{
    protected static final Log LOGGER =
        LogFactory.getLog ( SearchArguments.class );

    /**
     * Keyed by flag value, and the TreeMap iterates in ascending key order. Symbols therefore come
     * out as LESS_THAN, GREATER_THAN, EQUAL, NOT, LIKE, IN, ASSOCIATION, NULL, so isNotNull
     * renders "not" then "null" with nothing between them.
     */
    protected static Map mSymbolMap = new TreeMap ();

    static
    {
        mSymbolMap.put ( new Integer ( SearchArgument.GREATER_THAN ), ">" );
        mSymbolMap.put ( new Integer ( SearchArgument.LESS_THAN ), "<" );
        mSymbolMap.put ( new Integer ( SearchArgument.NOT ), "not" );
        mSymbolMap.put ( new Integer ( SearchArgument.NULL ), "null" );
        mSymbolMap.put ( new Integer ( SearchArgument.EQUAL ), "=" );
        mSymbolMap.put ( new Integer ( SearchArgument.LIKE ), "like" );
        mSymbolMap.put ( new Integer ( SearchArgument.IN ), "in" );
        // ASSOCIATION shares the "in" symbol with IN, so both print alike.
        mSymbolMap.put ( new Integer ( SearchArgument.ASSOCIATION ), "in" );
    }

    protected SearchArguments ()
    {
    }

    public static SearchArgument eq ( final String prop, final Object value )
    {
        return ( SearchArgument.create ( prop, SearchArgument.EQUAL, value ) );
    }

    /** Creates an instance to see if the source attribute has a value
     * greater than the target attribute.
     */
    public static SearchArgument gt ( final String prop, final Object value )
    {
        return ( SearchArgument.create (
            prop, SearchArgument.GREATER_THAN, value ) );
    }

    /** Creates an instance to see if the value of the source attribute is
     * contained in the target.
     */
    public static SearchArgument in ( final String prop, final Object value )
    {
        return ( SearchArgument.create ( prop, SearchArgument.IN, value ) );
    }

    /** Creates an instance to see if the source property is null.
     */
    public static SearchArgument isNull ( final String prop )
    {
        return ( SearchArgument.create ( prop, SearchArgument.NULL ) );
    }

    /** Creates an instance to see if the source property is not null.
     */
    public static SearchArgument isNotNull ( final String prop )
    {
        // NULL (512) | NOT (8) gives 520, and toString matches both bits.
        return ( SearchArgument.create (
            prop, SearchArgument.NULL | SearchArgument.NOT ) );
    }

    public static SearchArgument orderByAsc ( final String prop )
    {
        return ( SearchArgument.create ( prop, SearchArgument.ORDER_ASCENDING ) );
    }

    public static SearchArgument orderByDesc ( final String prop )
    {
        return ( SearchArgument.create ( prop, SearchArgument.ORDER_DESCENDING ) );
    }

    public static SearchArgument association ( final String [] props,
                                               final Object value )
    {
        // The source is a String array, which toString joins with dots, e.g. {"owner", "name"}
        // becomes "owner.name".
        SearchArgument arg = SearchArgument.create (
            props, SearchArgument.ASSOCIATION, value );
        return ( arg );
    }

    public static SearchArgument firstResult ( final int result )
    {
        // The offset is stored as a decimal string in the source, with no target; e.g.
        // firstResult(20) gives the source "20".
        return ( SearchArgument.create (
            Integer.toString ( result ), SearchArgument.FIRST_RESULT ) );
    }

    public static SearchArgument maxResults ( final int max )
    {
        return ( SearchArgument.create (
            Integer.toString ( max ), SearchArgument.MAX_RESULTS ) );
    }

    public static SearchArgument between ( final String prop,
                                           final Object value1,
                                           final Object value2 )
    {
        // Both bounds go into a two-element Object array target, which toString prints as a list
        // such as [1, 10].
        return ( SearchArgument.create ( prop, SearchArgument.BETWEEN,
                                         new Object [] { value1, value2 } ) );
    }

    public static SearchArgument or ( final SearchArgument one,
                                      final SearchArgument two )
    {
        // The source and target are themselves SearchArguments, so toString here prints them
        // through SearchArgument.toString.
        return ( SearchArgument.create (
            one, SearchArgument.OR, two ) );
    }

    public static String toString ( final SearchArgument arg )
    {
        StringBuffer buff = new StringBuffer ();
        Object source = arg.getSource ();
        if ( source instanceof String [] )
        {
            String [] tmp = ( String [] ) source;
            int count = tmp.length;
            for ( int i = 0; i < count; i++ )
            {
                buff.append ( tmp [ i ] );
                if ( i < ( count - 1 ) )
                {
                    buff.append ( "." );
                }
            }
        } else
        {
            // A null source throws NullPointerException at this call.
            buff.append ( source.toString () );
        }
        buff.append ( " " );
        Iterator i = mSymbolMap.keySet ().iterator ();
        while ( i.hasNext () )
        {
            // Every key is a single bit, so the mask test is a plain membership check.
            // ORDER_ASCENDING, ORDER_DESCENDING, FIRST_RESULT, MAX_RESULTS, BETWEEN and OR have no
            // symbol and add nothing.
            Integer op = ( Integer ) i.next ();
            // Append the symbol of every flag set in the operation.
            if ( ( op.intValue () & arg.getOperation () )
                 == op.intValue () )
            {
                buff.append ( mSymbolMap.get ( op ) );
            }
        }
        buff.append ( " " );

        // Append the target or values.
        Object target = arg.getTarget ();
        if ( target instanceof Object [] )
        {
            buff.append ( Arrays.asList ( ( Object [] ) target ) );
        } else
        {
            // A null target appends the text "null".
            buff.append ( target );
        }

        return ( buff.toString () );
    }

}
