package com.melvaza.livesite.dao;

/**
 * This class contains source and target attributes for persistent objects
 * along with an indication for the method/operation to take place between
 * the two when searching for objects.
 */
public class SearchArgument
{
    /** Operation for finding values less than the target. */
    public static final int LESS_THAN = 1;

    /** Operation for finding values greater than the target. */
    public static final int GREATER_THAN = 2;

    /** Operation for finding on exact values. */
    public static final int EQUAL = 4;

    /** Logical NOT atribute that can be added along with other operations. */
    public static final int NOT = 8;

    /** Operation for use in finding partial matches on a value. */
    public static final int LIKE = 16;

    /** Operation for finding values from a specified list. */
    public static final int IN = 32;

    /** Operation for ordering result lists in ascending order. */
    public static final int ORDER_ASCENDING = 64;

    /** Operation for ordering result lists in descending order. */
    public static final int ORDER_DESCENDING = 128;

    /** Operation for finding values in the specified association. */
    public static final int ASSOCIATION = 256;

    /** Operation checking whether a given property is null. */
    public static final int NULL = 512;

    /**
     * Operation to tell the query which result to start at. This value is
     * generally combined with MAX_RESULT.
     */
    public static final int FIRST_RESULT = 1024;

    /**
     * Operation to tell the query how many results to return.
     * This value is generally combined with FIRST_RESULT.
     */
    public static final int MAX_RESULTS = 2048;

    /** Operation to tell the query to find values between two values. */
    public static final int BETWEEN = 4096;

    /** Operation for performing a logical 'or' between whatever parts of
        the multiple arguments (usually from more than one object) that it
        is associated with. */
    public static final int OR = 8192;

    //-----------------------------------------------------------------------
    // Instance members
    //-----------------------------------------------------------------------

    /**
     * The property that is part of the persistent object whose values are
     * to be compared with those of the target.
     */
    private Object mSource;

    /** The operation to perform on the values of both objects. */
    private int mOperation;

    /** The value to which the persistent object's value is being compared. */
    private Object mTarget;

    /** Hidden constructor. */
    protected SearchArgument ()
    {
    }

    /** Returns the source property. */
    public Object getSource ()
    {
        return ( this.mSource );
    }

    /** Sets the source property. */
    public void setSource ( final Object source )
    {
        // SearchArguments sets this to a property name, a String[] property path, a number as
        // text, or another SearchArgument for OR.
        this.mSource = source;
    }

    /** Returns the operation property. */
    public int getOperation ()
    {
        return ( this.mOperation );
    }

    /** Sets the operation property. */
    public void setOperation ( final int op )
    {
        // Operations are bit flags, each a distinct power of two, so they combine with |. For
        // example, NULL | NOT is 520 and GREATER_THAN | EQUAL is 6.
        this.mOperation = op;
    }

    /** Returns the target property. */
    public Object getTarget ()
    {
        return ( this.mTarget );
    }

    /** Sets the target property. */
    public void setTarget ( final Object target )
    {
        // May be null, a single value, a two-element Object[] for BETWEEN, or another
        // SearchArgument for OR.
        this.mTarget = target;
    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();
        // The operation prints as its raw int, such as 520 for a not-null check.
        // SearchArguments.toString renders symbols instead.
        sb.append ( "[ source:" ).append ( this.mSource )
            .append ( ", target:" ).append ( this.mTarget )
            .append ( ", operation:" ).append ( this.mOperation )
            .append ( " ]" );
        return ( sb.toString () );
    }

    /**
     * Creates a new searchArgument without a target object.
     */
    public static SearchArgument create ( final Object source, final int op )
    {
        // Leaves the target null, as used by null checks, ordering and paging arguments.
        return ( SearchArgument.create ( source, op, null ) );
    }

    public static SearchArgument create ( final Object source, final int op,
                                          final Object target )
    {
        // create never sets mAllowsNull, so it stays false.
        SearchArgument arg = new SearchArgument ();
        arg.mSource = source;
        arg.mOperation = op;
        arg.mTarget = target;
        return ( arg );
    }

    /**
     * Defaults to false and changes only through setAllowsNull.
     */
    private boolean mAllowsNull = false;

    public boolean getAllowsNull ()
    {
        return ( this.mAllowsNull );
    }

    public void setAllowsNull ( boolean mAllowsNull )
    {
        this.mAllowsNull = mAllowsNull;
    }
}
