package com.melvaza.livesite.hibernate.dao.impl;

import com.melvaza.livesite.dao.AbstractDataAccessObject;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate data access implementation.
 */
public class BaseHibernateDataAccessObject extends AbstractDataAccessObject implements HibernateDataAccessObject
{
	///members
	private SessionFactory mSessionFactory;
	
	///methods
	/**
     * Default ctor.
     */
    public BaseHibernateDataAccessObject() 
    {
    	super();
    }
    
    /**
     * Initialize with the specified persistent class.
     * 
     * @param persistentClass, the class of entity to access.
     */
    public BaseHibernateDataAccessObject(Class persistentClass)
    {
        super(persistentClass);
    }

    //interface methods
    /**
     * {@inheritDoc}
     */
    public Object findById(Serializable id)
    {
        // Session.get returns null when no row has this id.
        return getSessionFactory().getCurrentSession().get(getPersistentClass(),id);
    }

    /**
     * {@inheritDoc}
     */
    public List findAll()
    {
        return getSessionFactory().getCurrentSession().createCriteria(getPersistentClass()).list();
    }

    /**
	 * {@inheritDoc}
	 */
    public Object findUniqueByExample(Object entity)
    {
        // A null exclusion list means no properties are excluded.
        return findUniqueByExample(entity,null);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public Object findUniqueByExample(Object entity, List excludedProperties)
    {
        // Example skips null-valued properties, so only the entity's non-null fields constrain the
        // query.
        Example example = Example.create(entity);
        
        if (excludedProperties != null)
        {
            Iterator i = excludedProperties.iterator();
            
            while (i.hasNext())
            {
                // Each element must be a String property name; anything else throws
                // ClassCastException.
                String exclusion = (String)i.next();
                example.excludeProperty(exclusion);
                
                if (mLogger.isDebugEnabled())
        			mLogger.debug("findUniqueByExample: excluding property: " + exclusion + ", from example query.");
            }
        }
        
        // uniqueResult returns null when nothing matches and throws when more than one row
        // matches.
        return getSessionFactory().getCurrentSession().createCriteria(getPersistentClass()).add(example).uniqueResult();
    }
    
	/**
	 * {@inheritDoc}
	 */
    public List findByExample(Object entity)
    {
        return findByExample(entity,null);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public List findByExample(Object entity, List excludedProperties)
    {
        Example example = Example.create(entity);
        
        if (excludedProperties != null)
        {
            Iterator i = excludedProperties.iterator();
            
            while (i.hasNext())
            {
                String exclusion = (String)i.next();
                example.excludeProperty(exclusion);
                
                if (mLogger.isDebugEnabled())
        			mLogger.debug("findUniqueByExample: excluding property: " + exclusion + ", from example query.");
            }
        }
        
        return getSessionFactory().getCurrentSession().createCriteria(getPersistentClass()).add(example).list();
    }

	/**
	 * {@inheritDoc}
	 */
    public List findBySearchArguments(List searchArguments)
    {
        // searchArguments must not be null. Each argument's source must be non-null, because its
        // toString is the property name.
        Session session = getSessionFactory().getCurrentSession();
        Criteria criteria = session.createCriteria(getPersistentClass());
        
        // All filter arguments are ANDed. An empty list gives an empty conjunction, which matches
        // every row, with ordering and paging still applied.
        Junction junction = Restrictions.conjunction();
        
        Iterator i = searchArguments.iterator();
        
        while (i.hasNext())
        {
            SearchArgument argument = (SearchArgument)i.next();
			Object sourceObj = argument.getSource();
			Object target = argument.getTarget();
            String source = sourceObj.toString();
            // True when the argument already changed the criteria directly, so nothing is added to
            // the junction.
            boolean addedExpression = false;
            Criterion expression = null;
            // When true and the argument allows null, the comparison is widened to "property is
            // null OR comparison". Null tests, ordering and association opt out.
            boolean nullableOp = true;

            switch(argument.getOperation())
			{
				//logical comparison
				case 1:
					expression = Restrictions.lt(source, target);
					break;
				case 2:
					expression = Restrictions.gt(source, target);
		  			break;
				case 4:
					expression = Restrictions.eq(source, target);
		  			break;
				case 5:
		  			expression = Restrictions.le(source, target);
		  			break;
				case 6:
		  			expression = Restrictions.ge(source, target);
		  			break;
				case 12:
		  			expression = Restrictions.ne(source, target);
		  			break;
				case 512:
		  			expression = Restrictions.isNull(source);
		  			nullableOp = false;
		  			break;
				case 520:
		  			expression = Restrictions.isNotNull(source);
		  			nullableOp = false;
		  			break;
				//membership
				case 32:
					//collection of objects
					if (target instanceof Collection)
						expression = Restrictions.in(source, (Collection)target);
					//array of objects
					else if (target instanceof Object[])
						expression = Restrictions.in(source, (Object[])target);
					//single object
					else
						expression = Restrictions.in(source, new Object[] {target});
					break;
				//range
				case 4096:
                    
					Object lo = null;
					Object hi = null; 
                    
					//collection of objects
					if (target instanceof Collection)
					{
					    // The target must hold exactly two bounds, low first and high second. For
					    // a Collection, iteration order decides which is which, so it must be an
					    // ordered collection.
					    if (((Collection)target).size() != 2)
					        throw new RuntimeException("Invalid target object: " + target + ", must be Collection or Object[] of size 2.");
						
					    Iterator it = ((Collection)target).iterator();
					    
					    lo = it.next();
					    hi = it.next();
					}
					//array of objects
					else if (target instanceof Object[])
					{
                        if (((Object[])target).length != 2)
					        throw new RuntimeException("Invalid target object: " + target + ", must be Collection or Object[] of size 2.");
                        
					    lo = ((Object[])target)[0];
						hi = ((Object[])target)[1];
					}
					else
                        throw new RuntimeException("Invalid target object: " + target + ", must be collection or Object[] of size 2.");
						
                    // BETWEEN is inclusive at both ends.
                    expression = Restrictions.between(source, lo, hi);
					break;
				//pattern match
				case 16:
					// The target is used as the pattern exactly as given, so the caller must
					// supply any wildcards.
					expression = Restrictions.like(source, target);
					break;
				//controller operations
				case 64:
		  			// Orders apply in argument order, so the first ordering argument is the
		  			// primary sort.
		  			criteria.addOrder(Order.asc(source));
		  			nullableOp = false;
		  			addedExpression = true;
		  			break;
				case 128:
		  			criteria.addOrder(Order.desc(source));
		  			nullableOp = false;
		  			addedExpression = true;
		  			break;
				//first result offset
				case 1024:
		  			// The offset is read from the source, not the target. For example, source "20"
		  			// skips the first 20 rows. A non-numeric source throws NumberFormatException.
		  			criteria.setFirstResult(Integer.parseInt(sourceObj.toString()));
		  			addedExpression = true;
		  			break;
				//max results limit
				case 2048:
		  			// The limit is read from the source as well. For example, source "10" returns
		  			// at most 10 rows.
		  			criteria.setMaxResults(Integer.parseInt(sourceObj.toString()));
		  			addedExpression = true;
		  			break;
				//association
				case 256:
					//treat target of various types as a list
					Collection tmp = (target instanceof Object[]? Arrays.asList((Object[])target) : (Collection)target);
		  			nullableOp = false;
		  			addedExpression = true;
					// The source must be a String[] holding the association path in [0] and the
					// property in [1]. The join can repeat root rows, so results are reduced to
					// distinct roots. Any other source is only logged, and the argument has no
					// effect.
					if (sourceObj instanceof String[])
					{
					    String[] src = (String[])sourceObj;
					    
						//create join to secondary controlled class (named by src[0]) and add its restriction
						criteria.createCriteria(src[0].toString()).add(Restrictions.in(src[1].toString(), tmp)).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
					}
					else
					{
                        if (mLogger.isErrorEnabled())
    						mLogger.error("findBySearchArguments: invalid source object type: " + sourceObj.getClass().getName() + ", a String[] is required when using the ASSOCIATION operation.");
					}
					break;
				default:
				    // Any operation code not listed above fails the whole search.
				    throw new IllegalArgumentException("Invalid/unsupported operation specified for source: " + source);
            }
            
            //add expression (if not already added)
            if (!addedExpression)
                //add the original expression as is
                junction.add(nullableOp && argument.getAllowsNull()?
                    //add a disjunction (either null or original expression)
                    Restrictions.or(Restrictions.isNull(source), expression) : 
                    //add as is
                    expression
                );
        }
        
        // The junction is added once, after every argument has been collected.
        criteria.add(junction);
        
        return criteria.list();
    }

	/**
     * Ensures the entity is persistent by calling the Hibernate
     * session factory's getCurrentSession and merge
     * methods.
     * 
     * @return the persistent entity instance
     */
    public Object makePersistent(Object entity)
    {
        // An entity already in the session is returned as is. Otherwise merge returns a different
        // managed copy, so callers must use the return value.
        Object persistent = entity;
        
        Session sess = getSessionFactory().getCurrentSession();
        
        if (!sess.contains(entity))
            persistent = sess.merge(entity);
        
        return persistent;
    }
    
    /**
     * Ensures the entity is persistent by calling the Hibernate
     * session factory's getCurrentSession and merge
     * methods for each entity in the collection.
     * The collection contents are replaced by the persistent
     * entity instances.
     */
    public void makePersistent(Collection entities)
    {
        // Results are gathered into a separate list before the collection is replaced, so the
        // collection is not modified while it is being iterated. It must support clear and addAll.
        Collection tmp = new LinkedList();
        
        Iterator i = entities.iterator();
        
        while (i.hasNext())
            tmp.add(makePersistent(i.next()));
        
        entities.clear();
        entities.addAll(tmp);
    }

    /**
     * Ensures the entity is transient by calling the Hibernate
     * session factory's getCurrentSession and delete
     * methods.
     */
    public Object makeTransient(Object entity)
    {
        // Only entities attached to the current session are deleted. Detached ones are returned
        // untouched.
        Session session = getSessionFactory().getCurrentSession();
        
        if (session.contains(entity))
            session.delete(entity);
        
        return entity;
    }
    
    /**
     * Ensures all entities are transient by calling the Hibernate
     * session factory's getCurrentSession and delete
     * methods for each entity in the specified collection.
     */
    public void makeTransient(Collection entities)
    {
        Collection tmp = new LinkedList();
        
        Iterator i = entities.iterator();
        
        while (i.hasNext())
            tmp.add(makeTransient(i.next()));
        
        entities.clear();
        entities.addAll(tmp);
    }

	/**
	 * Ensure the entity is detached from all sessions by getting the
     * current session and evicting the entity.
	 */
	public Object makeDetached(Object entity)
    {
        Session session = getSessionFactory().getCurrentSession();
        
        if (session.contains(entity))
            session.evict(entity);
        
        return entity;
    }

	/**
	 * Ensure entities are detached from all sessions by getting the
     * current session and evicting each entity.
	 */
	public Collection makeDetached(Collection entities)
    {
        // The returned list is a new LinkedList. The argument is refilled with the same elements.
        Collection tmp = new LinkedList();
        
        Iterator i = entities.iterator();
        
        while (i.hasNext())
            tmp.add(makeDetached(i.next()));
        
        entities.clear();
        entities.addAll(tmp);
        
        return tmp;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(Collection entities)
    {
        Iterator i = entities.iterator();
        
        while (i.hasNext())
            initialize(i.next());
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(Object entity)
    {
        // Nested collections are walked recursively. Entities not in the current session are
        // skipped, so only attached ones are initialized.
        if (entity instanceof Collection)
            initialize((Collection)entity);
        else
        {
            Session session = getSessionFactory().getCurrentSession();
            
            if (session.contains(entity))
                doInitialize(entity);
        }
    }
    
    /**
     * Perform the object initialization.
     * 
     * @param entity, entity instance.
     */
    protected void doInitialize(Object entity)
    {
        // Override point for subclasses that need different initialization.
        Hibernate.initialize(entity);
    }

    /**
     * Get the session factory used to retrieve the current Hibernate session.
     * 
     * @return Hibernate session factory.
     */
	public SessionFactory getSessionFactory() 
    {
		return mSessionFactory;
	}
	
	/**
     * Set the session factory used to retrieve the current Hibernate session.
     * 
     * @param sessionFactory, Hibernate session factory.
     */
	public void setSessionFactory(SessionFactory sessionFactory) 
    {
		mSessionFactory = sessionFactory;
	}
	
	/**
     * {@inheritDoc}
     */
	public Session getCurrentSession() 
    {
		// mSessionFactory stays null until setSessionFactory is called. The factory's
		// getDaoInternal sets it only when the database is enabled.
		return mSessionFactory.getCurrentSession();
	}
	
    /**
     * {@inheritDoc}
     */
	public Criteria createCriteria(Class clazz)
	{
	    return mSessionFactory.getCurrentSession().createCriteria(clazz);
	}
}
