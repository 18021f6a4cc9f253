/*
 * Base DAO that only remembers which persistent class it serves. The class is set by the
 * one-argument constructor or later through setPersistentClass; the no-argument constructor leaves
 * it null until the setter is called. The logger is created for the runtime subclass, not for this
 * base class.
 */
package com.melvaza.livesite.dao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDataAccessObject
    implements DataAccessObject
{
    protected final Log mLogger = LogFactory.getLog ( this.getClass () );
    /** The persistent class associated with this DAO. */
    protected Class mPersistentClass;

    public AbstractDataAccessObject () { }
    /**
     * This signature fits the factory's reflective construction, which passes the persistent class
     * as the only constructor argument.
     */
    public AbstractDataAccessObject ( final Class clazz )
    {
        this.mPersistentClass = clazz;
    }


    //-----------------------------------------------------------------------
    // DataAccessObject implementation
    //-----------------------------------------------------------------------
    
    public Class getPersistentClass ()
    {
        return ( this.mPersistentClass );
    }

    //-----------------------------------------------------------------------
    // Property accessors
    //-----------------------------------------------------------------------

    /** Sets the specified value as the persistentClass property. */
    public void setPersistentClass ( final Class clazz )
    {
        this.mPersistentClass = clazz;
    }

}
