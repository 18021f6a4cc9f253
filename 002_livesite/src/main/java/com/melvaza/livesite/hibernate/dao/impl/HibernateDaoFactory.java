package com.melvaza.livesite.hibernate.dao.impl;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.spring.dao.AbstractAdvisedDaoProxyFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Implementation of a factory which produces runtime DAO's that provide
 * persistence management using the Hibernate persistence layer.
 */
public class HibernateDaoFactory extends AbstractAdvisedDaoProxyFactory
{
	protected final Log mLogger = LogFactory.getLog(getClass());
    
    ///members
	/**
     * Default environment key for default (first) session factory. 
     */
    public static final String DEFAULT_SESSION_FACTORY_KEY = "default";
    
	/**
     * Entity class persistence/validity check results cached by environment and class name. 
     */
    private Map mClassValidityMap = null;
    
    /**
	 * Environment name to session factory map.
     * <br/>
     * Key = environment name.
	 * Value = session factory.
     */
	private Map mSessionFactoryMap = new HashMap();
    
    ///methods
	/**
     * Default ctor.
     */
    public HibernateDaoFactory() 
    {
    	mClassValidityMap = Collections.synchronizedMap(new HashMap());
    }
    
    //interface methods
	/**
	 * {@inheritDoc}
	 */
    public DataAccessObject getInstance(String persistentClassName)
    {
        return getInstance(persistentClassName,DEFAULT_SESSION_FACTORY_KEY);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public DataAccessObject getInstance(String persistentClassName, String environment)
    {
        return getDaoInternal(ClassUtils.getClass(persistentClassName),environment);
    } 
     
	/**
	 * {@inheritDoc}
	 */
    public DataAccessObject getInstance(Class persistentClass)
    {
        return getDaoInternal(persistentClass,DEFAULT_SESSION_FACTORY_KEY);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public DataAccessObject getInstance(Class persistentClass, String environment)
    {
        return getDaoInternal(persistentClass,environment);
    }
    
	/**
	 * {@inheritDoc}
	 */
    protected String getValidityKey(Class persistentClass, String environment)
    {
    	// Example: environment "default" and class com.example.Foo give the key
    	// "default:com.example.Foo".
    	return environment + ":" + persistentClass.getName();
    }
    
	/**
	 * Perform validation (persistence) on the specified class and environment.
     * <br/>
     * Cache the result (valid/invalid) by keying on environment and class name.
	 */
	protected boolean validate(Class persistentClass, String environment)
    {
        // A result is cached only when the database is enabled. With it disabled, every isValid
        // call validates again and gets false.
        boolean valid = false;
        
        if (RequestUtils.isDatabaseEnabled())
        {
            try
            {
                // getDaoInternal throws when the environment has no session factory. The catch
                // below turns that into an invalid result.
                HibernateDataAccessObject dao = (HibernateDataAccessObject)getDaoInternal(persistentClass,environment);
                // The count query only probes whether the mapped table is usable; its result is
                // discarded. Any exception marks the class invalid.
                dao.getCurrentSession().createQuery("select count(*) from " + dao.getPersistentClass().getName()).list();
            
                if (mLogger.isDebugEnabled())
                    mLogger.debug("validate: class is valid: " + persistentClass.getName() + ", environment: " + environment);

                valid = true;
            }
            catch (Exception e)
            {
                if (mLogger.isErrorEnabled())
                {
                    mLogger.error("validate: class is invalid: " + persistentClass.getName() + ", environment: " + environment);
                    mLogger.error("validate: database schema for environment: " + environment + " is incomplete; update your schema then restart the server.");
                    mLogger.error("validate: exception thrown", e);
                }
            }
            
            //store result in class validity map
            mClassValidityMap.put(getValidityKey(persistentClass,environment),valid);
            	
            if (mLogger.isDebugEnabled())
                mLogger.debug("validate: cached validation result: " + valid + " for class: " + persistentClass.getName() + ", environment: " + environment);
        }
        else if (mLogger.isDebugEnabled())
            mLogger.debug("validate: database is disabled, class is not valid: " + persistentClass.getName() + ", environment: " + environment);
        
        return valid;
	}
    
	/**
	 * {@inheritDoc}
	 */
    public boolean isValid(Class persistentClass, String environment)
    {
        boolean valid = false;
        
        //check cache first
        Boolean validBool = (Boolean)mClassValidityMap.get(getValidityKey(persistentClass,environment));
        
        //use cached result if found, otherwise perform validity check now
        if (validBool != null)
        {
            // A cached false is reused too, so a schema repaired after startup is not rechecked
            // until restart.
            valid = validBool.booleanValue();
            
            if (mLogger.isDebugEnabled())
                mLogger.debug("isValid: found validity result: " + valid + " in class validity map for class: " + persistentClass.getName() + ", environment: " + environment);
        }
        else
            valid = validate(persistentClass,environment);
        
        return valid;
    }
    
    /**
     * Get the session factory for the specified environment.
     * 
     * @param environment, environment key.
     * 
     * @return session factory or null if none found.
     */
    public SessionFactory getSessionFactory(String environment)
    {
    	// Returns null for an unknown environment.
    	return (SessionFactory)getSessionFactoryMap().get(environment);
    }
	
	/**
	 * Get the environment to session factory map.
	 * <br/>
	 * Key = environment name.
	 * Value = session factory.
	 * 
     * @return map (environment name,session factory), never null.
	 */
	public Map getSessionFactoryMap()
    {
    	return mSessionFactoryMap;
    }
	
	/**
	 * Set the environment to session factory map.
	 * <br/>
	 * Key = environment name.
	 * Value = session factory.
	 * 
     * @param the map (environment name,session factory) to set,
     *        a null value will clear existing map and 
     *        cause lookup failures.
	 */
	public void setSessionFactoryMap(Map sessionFactoryMap)
    {
    	// Null empties the current map in place. A non-null map is kept by reference, so later
    	// changes to it affect lookups.
    	if (sessionFactoryMap == null)
    		mSessionFactoryMap.clear();
    	else
    		mSessionFactoryMap = sessionFactoryMap;
    }
    
	/**
     * {@inheritDoc}
     */
	@Override
	protected DataAccessObject getDaoInternal(Class persistentClass, String environment)
    {
        // The cast requires createDao below to have produced a BaseHibernateDataAccessObject. The
        // session factory is set again on every call.
        BaseHibernateDataAccessObject dao = (BaseHibernateDataAccessObject)super.getDaoInternal(persistentClass, environment);
        
		// With the database disabled, the DAO comes back without a session factory, and its
		// session-based methods cannot run.
		if (RequestUtils.isDatabaseEnabled())
        {
			//set session factory on dao
			SessionFactory factory = getSessionFactory(environment);
			
			if (factory == null)
				throw new RuntimeException("Could not retrieve session factory for environment: " + environment + ", check session factory mappings.");
			
			dao.setSessionFactory(factory);
		}
		else if (mLogger.isDebugEnabled())
			mLogger.debug("getDaoInternal: database is disabled, skipping session factory retrieval.");
        
        return dao;
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
    protected DataAccessObject createDao(Class persistentClass, String environment)
    {
        // Hook used by the superclass to build a new DAO for a class.
        return new BaseHibernateDataAccessObject(persistentClass);
    }
	
	/**
     * Get current session for default (first) session factory key.
     * 
     * @return current session.
     */
    public Session getCurrentSession()
    {
    	// Unlike getCurrentSession(environment), this throws NullPointerException when no
    	// "default" factory is mapped.
    	return getSessionFactory(DEFAULT_SESSION_FACTORY_KEY).getCurrentSession();
    }
    
	/**
     * Get current session for the session factory associated
     * with the specified environment.
     * 
     * @param environment, environment key.
     * 
     * @return current session, or null if no session factory is found.
     */
    public Session getCurrentSession(String environment)
    {
    	// A missing factory is logged and yields null rather than an exception.
    	SessionFactory factory = getSessionFactory(environment);
        
        //return current session for this environments factory
        if (factory != null)
        	return factory.getCurrentSession();
        
        //log error
        if (mLogger.isErrorEnabled())
            mLogger.error("getCurrentSession: no session factory found for environment: " + environment + ", is environment valid ?");

        //no session factory, return null
        return null;
    }
}
