package com.melvaza.livesite.json;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The <code>JsonException</code> is thrown when problems occur processing json content.
 */
public class JsonException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * The short description of the <code>JsonState</code> of the json re/con/de-struction at the time the exception occurred.
     */
    private JsonState mJsonState;

    /**
     * Constructs an instance of this class..
     */
    public JsonException()
    {
    }
    /**
     * Constructs an instance of this class with the specified state.
     * @param state the state at which this exception occurred.
     */
    public JsonException(final JsonState state)
    {
        // The state is held by reference and keeps changing as pushes and pops go on. toString()
        // therefore shows it as it is when called, not when thrown.
        mJsonState = state;
    }

    /**
     * Constructs an instance of this class with the specified detail message.
     * @param message
     *            The detailed message.
     */
    public JsonException( final String message )
    {
        super( message );
    }
    /**
     * Constructs an instance of this class with the specified detail message and state.
     * @param message
     *            The detailed message.
     * @param jsonState the state at which this exception occurred.
     */
    public JsonException( final String message, final JsonState jsonState )
    {
        super( message );
        mJsonState = jsonState;
    }
    /**
     * Construct an instance of this class which wraps another exception.
     * @param cause
     *            the original cause of the original exception.
     */
    public JsonException( final Throwable cause )
    {
        // With only a cause, getMessage() returns the cause's toString(), as Throwable defines.
        super( cause );
    }
    /**
     * Construct an instance of this class which wraps another exception.
     * @param cause the original cause of the original exception.
     * @param state the state at which this exception occurred.
     */
    public JsonException(final Throwable cause, final JsonState state)
    {
        super(cause);
        mJsonState = state;
    }
    /**
     * Construct an instance of this class which has the detailed message and wraps another exception.
     * @param message
     *            the detailed message explaining the original cause.
     * @param cause
     *            the original cause of the original exception.
     */
    public JsonException( final String message, final Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Construct an instance of this class which has the detailed message and wraps another exception.
     * @param message the detailed message explaining the original cause.
     * @param cause the original cause of the original exception.
     * @param state the state at which this exception occurred.
     */
    public JsonException(final String message, final Throwable cause, final JsonState state)
    {
        super(message, cause);
        mJsonState = state;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // The state renders its property path, config and any source json text, so this string can
        // be long. Without a state the entry is null.
        return new ToStringBuilder( this ).append( getMessage() ).append( "json state", mJsonState ).toString();
    }

}
