package com.melvaza.livesite.hibernate.dao;

import com.melvaza.livesite.dao.DataAccessObject;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Data access object that operates against a Hibernate persistence store.
 */
public interface HibernateDataAccessObject extends DataAccessObject {

    SessionFactory getSessionFactory();

    Object findUniqueByExample(Object entity);

    /**
     * excludedProperties holds the names of properties left out of the example. null excludes
     * none.
     */
    Object findUniqueByExample(Object entity, List excludedProperties);
    
    List findByExample(Object entity);

    List findByExample(Object entity, List excludedProperties);

    Session getCurrentSession();
    
    /**
     * Each call opens the criteria on the current session.
     */
    Criteria createCriteria(Class persistentClass);

    /**
     * Returns the number of rows within the table managed by this Dao
     */
    Integer getTotalCount();
}
