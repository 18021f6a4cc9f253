/*
 * Builds Hibernate-backed DAOs for each persistent class and environment, and checks whether each
 * class can be used against its environment's database. Every getInstance overload ends in
 * getDaoInternal. That method takes the DAO from the superclass and injects the SessionFactory
 * registered under the environment key, or under "default" when no environment is given. isValid
 * reads a shared synchronized cache of validation results and, on a miss, runs validate, which
 * builds a DAO the same way and issues a count query. While the database is enabled, the session
 * factory map must be filled before any DAO is requested.
 */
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
 * Factory for {@link com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject} instances.
 */
public class HibernateDaoFactory extends AbstractAdvisedDaoProxyFactory {

    /**
     * Built from getClass(), so a subclass logs under its own runtime class name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Key used to retrieve the "default" SessionFactory
     */
    public static final String DEFAULT_SESSION_FACTORY_KEY = "default";

    /**
     * Holds validation results as Boolean values keyed by getValidityKey; the constructor wraps it
     * in a synchronized map, so each get and put from concurrent callers is serialized.
     */
    private Map mClassValidityMap = null;

    /**
     * Maps an environment key such as DEFAULT_SESSION_FACTORY_KEY to its SessionFactory;
     * setSessionFactoryMap can replace the whole map.
     */
    private Map mSessionFactoryMap = new HashMap();

    public HibernateDaoFactory() {
        mClassValidityMap = Collections.synchronizedMap(new HashMap());
    }

    public DataAccessObject getInstance(String persistentClassName) {
        return getInstance(persistentClassName, DEFAULT_SESSION_FACTORY_KEY);
    }

    public DataAccessObject getInstance(String persistentClassName, String environment) {
        // ClassUtils resolves the name to a Class, then the call follows the same lookup path as
        // the Class overloads.
        Class persistentClass = ClassUtils.getClass(persistentClassName);
        return getDaoInternal(persistentClass, environment);
    }

    public DataAccessObject getInstance(Class persistentClass) {
        return getDaoInternal(persistentClass, DEFAULT_SESSION_FACTORY_KEY);
    }

    public DataAccessObject getInstance(Class persistentClass, String environment) {
        return getDaoInternal(persistentClass, environment);
    }

    /**
     * Joins the environment and the fully qualified class name, so the same class is validated
     * separately in each environment; environment "default" and java.lang.String give
     * "default:java.lang.String".
     */
    protected String getValidityKey(Class persistentClass, String environment) {
        return environment + ":" + persistentClass.getName();
    }

    /**
     * Returns true only if the database is enabled, a DAO with a session factory could be built,
     * and a count over the class ran without error. Any exception is logged and yields false,
     * including the RuntimeException that getDaoInternal throws for an unmapped environment. The
     * result is cached only while the database is enabled; when it is disabled nothing is stored,
     * so every isValid call comes back here.
     */
    protected boolean validate(Class persistentClass, String environment) {

        boolean valid = false;

        if (RequestUtils.isDatabaseEnabled()) {

            try {
                // execute a full-count query to validate that the persistent
                // object is valid
                HibernateDataAccessObject dao =
                        (HibernateDataAccessObject)getDaoInternal(persistentClass, environment);

                // list() forces the query to run, so a missing table or an unmapped class surfaces
                // here as an exception.
                dao.getCurrentSession().createQuery(
                        "select count(*) from " + dao.getPersistentClass().getName()
                    ).list();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("validate: class is valid: " + persistentClass.getName() +
                            ", environment: " + environment);
                }

                valid = true;

            } catch (Exception e) {

                if (mLogger.isErrorEnabled()) {

                    mLogger.error("validate: class is invalid: " + persistentClass.getName() +
                            ", environment: " + environment);

                    mLogger.error("validate: database schema for environment: " + environment +
                            " is incomplete; update your schema then restart the server.");

                    mLogger.error("validate: exception thrown", e);
                }
            }

            // update the validity map
            mClassValidityMap.put(getValidityKey(persistentClass,environment), valid);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("validate: cached validation result: " + valid +
                        " for class: " + persistentClass.getName() + ", environment: " + environment);
            }

        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("validate: database is disabled, class is not valid: " + persistentClass.getName() +
                        ", environment: " + environment);
            }
        }

        return valid;
    }

    /**
     * A cached result, true or false, is returned without touching the database; only a missing
     * key triggers validate, which stores its outcome when the database is enabled.
     */
    public boolean isValid(Class persistentClass, String environment) {
        boolean valid = false;
        Boolean validBool = (Boolean)mClassValidityMap.get(getValidityKey(persistentClass,environment));
        if (validBool != null) {
            valid = validBool.booleanValue();
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("isValid: found validity result: " + valid +
                        " in class validity map for class: " + persistentClass.getName() +
                        ", environment: " + environment);
            }
        } else {
            valid = validate(persistentClass, environment);
        }
        return valid;
    }

    public SessionFactory getSessionFactory(String environment) {
        // Returns null when no factory is registered under the environment key.
        return (SessionFactory)getSessionFactoryMap().get(environment);
    }

    public Map getSessionFactoryMap() {
        return mSessionFactoryMap;
    }

    /**
     * A null argument empties the current map instead of storing null, so getSessionFactory keeps
     * working and returns null. Any other map is kept by reference, so later changes the caller
     * makes to it are seen here.
     */
    public void setSessionFactoryMap(Map sessionFactoryMap) {
        if (sessionFactoryMap == null) {
            mSessionFactoryMap.clear();
        } else {
            mSessionFactoryMap = sessionFactoryMap;
        }
    }

    /**
     * The cast needs the superclass to return a BaseHibernateDataAccessObject, which is the type
     * createDao produces. With the database enabled, the environment's factory is set on the DAO
     * on every call, and a missing factory aborts with a RuntimeException. With the database
     * disabled, no factory is injected here.
     */
    protected DataAccessObject getDaoInternal(Class persistentClass, String environment) {
        BaseHibernateDataAccessObject dao =
                (BaseHibernateDataAccessObject)super.getDaoInternal(persistentClass, environment);

        if (RequestUtils.isDatabaseEnabled()) {
            // now inject a session factory
            SessionFactory factory = getSessionFactory(environment);
            if (factory == null) {
                throw new RuntimeException("Could not retrieve session factory for " +
                        "environment: " + environment + ", check session factory mappings.");
            }
            dao.setSessionFactory(factory);
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getDaoInternal: database is disabled, skipping session factory retrieval.");
            }
        }

        return dao;
    }

    /**
     * Produces the concrete type that getDaoInternal casts to; the environment is not used here
     * because the session factory is injected afterwards.
     */
    protected DataAccessObject createDao(Class persistentClass, String environment) {
        return new BaseHibernateDataAccessObject(persistentClass);
    }

    /**
     * Uses the factory registered under "default".
     */
    public Session getCurrentSession() {
        return getSessionFactory(DEFAULT_SESSION_FACTORY_KEY).getCurrentSession();
    } 

    /**
     * Unlike the no-argument form, an unknown environment is logged and answered with null, so
     * callers must check the result.
     */
    public Session getCurrentSession(String environment) {
        SessionFactory factory = getSessionFactory(environment);
        if (factory != null) {
            return factory.getCurrentSession();
        }
        if (mLogger.isErrorEnabled()) {
            mLogger.error("getCurrentSession: no session factory found for environment: " +
                    environment + ", is environment valid ?");
        }
        return null;
    }

}
