package com.melvaza.livesite.dao;

import com.melvaza.livesite.common.util.ClassUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a base class with infrastructure to support most aspects of data
 * access object (DAO) factories.
 * Classes derived from this class only need to provide a method to create
 * a new DAO from some source (for example, from an implementation map created
 * from a configuration file or from an actual ORM Configuration object). These
 * derived classes can make use of in-memory DAO caching directly through this
 * class.
 */
public abstract class AbstractDaoFactory
    implements DataAccessObjectFactory
{
    /** Logger for the runtime class of this factory. */
    protected final Log mLogger = LogFactory.getLog ( this.getClass () );

    /** Constructor parameter types (the persistent class) for reflectively
        creating a DAO instance. */
    public static final Class DAO_CONSTRUCTOR_PARAM_TYPES [] = { Class.class };

    /**
     * Map used to associate a fully-qualified persistent class name with a
     * fully-qualified DAO implementation class name For generic DAOs,
     * a DataAccessObject may also be placed into this map along with the
     * class name of the persistent class for which to use it.
     * Neither the keys nor the values may be null, nor empty strings.
     */
    private Map mImplementationMap = new HashMap ();

    /** Flag telling this class whether to cache DAOs or not. */
    private boolean mCacheDaos = false;

    /** Cache of DAOs for which persistent objects have already been
        created. */
    private HashMap mDaoCache = new HashMap ();

    //-----------------------------------------------------------------------
    // DataAccessObjectFactory implementation
    //-----------------------------------------------------------------------
    
    /**
     * Returns a NON-NULL data access object for the specified persistent
     * class.  This method may be overridden by extensions of this class to
     * suit the needs of a particular technology.
     *
     * @param clazz required; the persistent class for which a DAO should be
     *  created
     * @param environment optional; may be used by either this method or
     *  by the creator to provide custom handling for DAOs
     *
     * @return a new or cached DataAccessObject
     */
    protected DataAccessObject getDaoInternal ( final Class clazz,
                                                final String environment )
    {
        // Lookup order is cache, then implementation map, then createDao. The first non-null
        // result wins and the later steps are skipped.
        DataAccessObject dao = null;
        
        // A DAO is stored only when caching is on and the cache missed, so DAOs from the map or
        // from createDao get cached and a cache hit is never stored again. With caching off
        // nothing is stored, and a class-name map entry yields a new DAO on every call.
        boolean needToCache = this.mCacheDaos;
        if ( this.mCacheDaos )
        {
            dao = this.getDaoFromCache ( clazz, environment );
            needToCache = ( dao == null );
        }
        
        if ( dao == null )
        {
            dao = this.getDaoFromImplementationMap ( clazz, environment );
        }
        
        if ( dao == null )
        {
            // No cached version and no DAO was specified in the implemention
            // map, so we need to create a new DAO.
            dao = this.createDao ( clazz, environment );
            // A null here would break the non-null return rule of this method, so it fails at once
            // rather than handing null to callers.
            if ( dao == null )
            {
                throw new RuntimeException (
                    "Did not receive a valid dao from createDao method; "
                    + "this class is not a valid extendsion of"
                    + " AbstractDaoFactory." );
            } else if ( this.mLogger.isDebugEnabled () )
            {
                this.mLogger.debug ( "getDaoInternal: created new dao: "
                    + dao.getClass ().getName ()
                    + ", from implementation map."
                    + " environment: " + environment
                    + ", persistentClass: " + clazz );
            }
        }
        if ( needToCache )
        {
            // Writes lock the cache map itself.
            synchronized ( this.mDaoCache )
            {
                // The key is built the same way getDaoFromCache builds it, so an override of
                // getDaoCacheKey changes storing and lookup together.
                this.mDaoCache.put ( this.getDaoCacheKey (
                    clazz, environment ), dao );
            }
            if ( this.mLogger.isDebugEnabled () )
            {
                this.mLogger.debug ( "getDaoInternal: cached dao: "
                    + dao.getClass ().getName () );
            }
        }
        return ( dao );
    }

    /**
     * Creates a new DAO for the specifed class.  This method must <b>not</b>
     * return null.
     * 
     * @param clazz the persistent class
     * @param environment optional; may be used by an extension of this
     *  class to provide custom handling for DAOs
     * 
     * @return a default data access object for the specified persistent class.
     */
    protected abstract DataAccessObject createDao ( final Class clazz,
                                                    final String environment );

    //-----------------------------------------------------------------------
    // Cache support
    //-----------------------------------------------------------------------

    /**
     * Returns a unique key used to find a specific instance in the dao
     * cache.
     */
    protected String getDaoCacheKey ( final Class clazz,
                                      final String environment )
    {
        // For example, class a.b.Page with environment "live" gives "a.b.Page.live". A null
        // environment appends the text "null".
        return ( new StringBuffer ().append ( clazz.getName () ).append ( "." )
            .append ( environment ).toString () );
    }

    /**
     * Returns a possibly null instance found in the cache that is associated
     * with the specified arguments.
     */
    protected DataAccessObject getDaoFromCache ( final Class clazz,
                                                 final String environment )
    {
        final DataAccessObject dao;
        final HashMap cache = this.mDaoCache;
        synchronized ( cache )
        {
            dao = ( DataAccessObject )
                cache.get ( this.getDaoCacheKey ( clazz, environment ) );
        }
        if ( ( dao != null ) && this.mLogger.isDebugEnabled () )
        {
            this.mLogger.debug ( "getDaoInternal: found dao:"
                + dao.getClass ().getName ()
                + ", in cache. environment: " + environment
                + ", persistentClass: " + clazz );
        }
        return ( dao );
    }

    //-----------------------------------------------------------------------
    // Implementation Map Support
    //-----------------------------------------------------------------------

    /**
     * Returns a possibly null instance found in the implementation map.
     * The value may be a DAO instance, a String indicating the class name
     * of the DAO to create, or not set at all (and thus return NULL).
     */
    protected DataAccessObject getDaoFromImplementationMap (
        final Class clazz, final String environment )
    {
        DataAccessObject dao = null;

        // Entries are keyed only by the fully qualified persistent class name, so one entry serves
        // every environment.
        Object daoClass = this.getImplementationMap ().get (
            clazz.getName () );
        if ( daoClass != null )
        {
            // Values that are neither a String nor a DataAccessObject are ignored, as if the entry
            // were missing.
            if ( daoClass instanceof String )
            {
                final String daoClassName = ( String ) daoClass;
                // An empty class name counts as no entry, so getDaoInternal falls through to
                // createDao. A named DAO class needs a constructor with a single Class parameter.
                if ( ! "".equals ( daoClassName ) )
                {
                    // The class name specified is assumed to be a dao
                    // that can take the class of the persistent object
                    // as an argument in its constructor (i.e. it is
                    // parameterized to use a dao templating mechanism
                    // of some sort).
                    // A single paramter list (DAO class, clazz to
                    // associate with the DAO) is being used here.
                    dao = ( DataAccessObject ) ClassUtils.newInstance (
                        daoClassName, DAO_CONSTRUCTOR_PARAM_TYPES,
                        new Object [] { clazz } );
                }
            } else if ( daoClass instanceof DataAccessObject )
            {
                // Assume this is to be used as a generic DAO (one that
                // can handle more than just one persistent class).
                dao = ( DataAccessObject ) daoClass;
            }
        }
        if ( ( dao != null ) && this.mLogger.isDebugEnabled () )
        {
            this.mLogger.debug ( "getDaoFromImplementationMap: loaded"
                + " dao: " + dao.getClass ().getName ()
                + ", from implementation map."
                + " environment: " + environment
                + ", persistentClass: " + clazz );
        }
        return ( dao );
    }

    public void clearDaoCache ()
    {
        // Cached DAOs are dropped, and the next getDaoInternal call with caching on rebuilds and
        // stores them again.
        final HashMap cache = this.mDaoCache;
        synchronized ( cache )
        {
            cache.clear ();
        }
    }
    
    //-----------------------------------------------------------------------
    // Property accessors
    //-----------------------------------------------------------------------

    /** Returns the property. */
    public Map getImplementationMap ()
    {
        return ( this.mImplementationMap );
    }

    /**
     * Sets the specified implementation map.
     * If the argument is NULL or empty, this factory will behave as if
     * all calls to getDao are basically createDao.
     *
     * @param implMap the new map.
     */
    public void setImplementationMap ( final Map implMap )
    {
        if ( implMap == null )
        {
            // A null argument empties the current map instead of replacing it.
            // getImplementationMap therefore never returns null.
            this.mImplementationMap.clear ();
        } else
        {
            // The caller's map is kept by reference, so later changes to it reach this factory.
            this.mImplementationMap = implMap;
        }
    }

    /** Returns a flag on whether DAOs should be cached or not. */
    public boolean getCacheDaos ()
    {
        return ( this.mCacheDaos );
    }

    /** Sets a flag whether DAOs should be cached. */
    public void setCacheDaos ( final boolean flag )
    {
        // Turning caching off keeps existing entries. They are ignored until caching is turned on
        // again.
        this.mCacheDaos = flag;
    }

    protected final HashMap getDaoCache ()
    {
        return ( this.mDaoCache );
    }

    protected final void setDaoCache ( final HashMap hashMap )
    {
        if ( hashMap == null )
        {
            // As with setImplementationMap, null empties the current cache instead of dropping it.
            this.mDaoCache.clear ();
        } else
        {
            this.mDaoCache = hashMap;
        }
    }
}
