package com.melvaza.livesite.hibernate.dao;

import com.melvaza.livesite.dao.DataAccessObject;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Extension of the DataAccessObject which provides additional persistence
 * management methods.
 */
public interface HibernateDataAccessObject extends DataAccessObject 
{
	///methods
	/**
	 * Get the Hibernate session factory used by this DAO instance.
	 * 
	 * @return session factory
	 */
    public SessionFactory getSessionFactory();

	/**
	 * Find a unique entity by example.
	 * 
	 * @param entity, an eample entity.
	 * 
	 * @return entity instance or null if none found.
	 */
    public Object findUniqueByExample(Object entity); 
    
	/**
	 * Find a unique entity by example.
	 * 
	 * @param entity, an eample entity.
	 * @param excludedProperties, a list of String property names to exclude 
     *        from the query.
	 * 
	 * @return entity instance or null if none found.
	 */
    public Object findUniqueByExample(Object entity, List excludedProperties); 
    
	/**
	 * Find all entities by example.
	 * 
	 * @param entity, an eample entity.
	 * 
	 * @return list of entity instances found.
	 */
    public List findByExample(Object entity); 
    
	/**
	 * Find all entities by example.
	 * 
	 * @param entity, an eample entity.
	 * @param excludedProperties, a list of String property names to exclude 
     *        from the query.
	 * 
	 * @return list of entity instances found, never null.
	 */
    public List findByExample(Object entity, List excludedProperties);

	/**
     * Get the current Hibernate session.
     * 
     * @return current session.
     */
    public Session getCurrentSession();
    
	/**
     * Create a criteria instance for the specified class.
     * 
     * @param persistentClass, the class of interest.
     */
    public Criteria createCriteria(Class persistentClass);
}
