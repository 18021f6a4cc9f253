/*
 * Implements generic create, read, update and delete operations for one persistent class on top of
 * Hibernate. Every operation gets the current Session from the SessionFactory field, so
 * setSessionFactory must be called first (HibernateDaoFactory.getDaoInternal does this) and a
 * current session must be bound at call time. Lookups use the Criteria API: by id, by an example
 * entity with optional excluded properties, or by a list of SearchArgument values.
 * findBySearchArguments turns that list into restrictions, ordering, paging and association joins.
 * The collection forms of makePersistent, makeTransient and makeDetached apply the single-entity
 * form to each element and write the results back into the caller's collection.
 */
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
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Base {@link com.melvaza.livesite.dao.DataAccessObject} implementation that provides
 * core CRUD-function against Hibernate-persistable objects.
 */
public class BaseHibernateDataAccessObject extends AbstractDataAccessObject implements HibernateDataAccessObject {

    /**
     * Null until setSessionFactory is called; every query method dereferences it.
     */
    private SessionFactory mSessionFactory;
    
    public BaseHibernateDataAccessObject() {
        super();
    }

    public BaseHibernateDataAccessObject(Class persistentClass) {
        super(persistentClass);
    }

    public Object findById(Serializable id) {
        // Session.get returns null, rather than throwing, when no row has this id.
        return getSessionFactory().getCurrentSession().get(getPersistentClass(), id);
    }

    /**
     * The Criteria has no restrictions, so every row of the persistent class is loaded.
     */
    public List findAll() {
        return getSessionFactory().getCurrentSession().createCriteria(
                getPersistentClass()).list();
    }

    public Object findUniqueByExample(Object entity) {
        return findUniqueByExample(entity, null);
    }

    /**
     * Example.create matches on the entity's non-null properties by default, and each name in
     * excludedProperties is also left out of the match; a null list means no exclusions.
     * uniqueResult returns null when nothing matches and throws when several rows match.
     */
    public Object findUniqueByExample(Object entity, List excludedProperties) {
        Example example = Example.create(entity);
        if (excludedProperties != null) {
            Iterator i = excludedProperties.iterator();
            while (i.hasNext()) {
                // Each element must be a String property name; anything else raises
                // ClassCastException.
                String exclusion = (String)i.next();
                example.excludeProperty(exclusion);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("findUniqueByExample: excluding property: " +
                            exclusion + ", from example query.");
                }
            }
        }
        return getSessionFactory().getCurrentSession().createCriteria(getPersistentClass()).
               add(example).uniqueResult();
    }

    public List findByExample(Object entity) {
        return findByExample(entity, null);
    }

    /**
     * Builds the example the same way as findUniqueByExample, but returns every matching row,
     * possibly as an empty list.
     */
    public List findByExample(Object entity, List excludedProperties) {
        Example example = Example.create(entity);
        if (excludedProperties != null) {
            Iterator i = excludedProperties.iterator();
            while (i.hasNext()) {
                String exclusion = (String)i.next();
                example.excludeProperty(exclusion);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("findUniqueByExample: excluding property: " +
                            exclusion + ", from example query.");
                }
            }
        }
        return getSessionFactory().getCurrentSession().createCriteria(getPersistentClass()).
               add(example).list();
    }

    /**
     * Each argument either yields one Criterion that is ANDed into a single conjunction, or acts
     * on the Criteria directly (ordering, association join, paging). In the second case
     * addedExpression is set and nothing goes into the conjunction. Arguments are applied in list
     * order, so each sort key takes its priority from its position.
     */
    public  List findBySearchArguments(List searchArguments) {
        Session session = getSessionFactory().getCurrentSession();
        Criteria criteria = session.createCriteria(getPersistentClass());

        // restrict by filters
        Conjunction conjunction = Restrictions.conjunction();
        Iterator i = searchArguments.iterator();
        while (i.hasNext()) {
            SearchArgument argument = (SearchArgument)i.next();
            Object sourceObj = argument.getSource();
            Object target = argument.getTarget();

            // a null check is OR-ed into the expression when the
            // argument allows nulls and the operation is nullable
            String source = sourceObj.toString();
            // addedExpression marks arguments already applied to the Criteria; nullableOp marks
            // comparisons that may take the optional null alternative.
            boolean addedExpression = false;
            boolean nullableOp = true;
            Criterion expression  = null;
            // LESS_THAN on "price" with target 10 and getAllowsNull true becomes "price is null or
            // price < 10" inside the conjunction.
            switch (argument.getOperation()) {
                case SearchArgument.LESS_THAN:
                    expression = Restrictions.lt(source, target);
                    break;
                case SearchArgument.GREATER_THAN:
                    expression = Restrictions.gt(source, target);
                    break;
                case SearchArgument.EQUAL:
                    expression = Restrictions.eq(source, target);
                    break;
                // Raw codes 5, 6 and 12 map to less-or-equal, greater-or-equal and not-equal
                // restrictions.
                case 5:
                    expression = Restrictions.le(source, target);
                    break;
                case 6:
                    expression = Restrictions.ge(source, target);
                    break;
                case 12:
                    expression = Restrictions.ne(source, target);
                    break;
                case SearchArgument.LIKE:
                    expression = Restrictions.like(source, target);
                    break;
                case SearchArgument.IN:
                    // The target may be a Collection, an array or a single value; a single value
                    // such as "A" is wrapped into a one-element array, so it matches like
                    // equality.
                    if (target instanceof Collection) {
                        expression = Restrictions.in(source, (Collection)target);
                    } else if (target instanceof Object[]) {
                        expression = Restrictions.in(source, (Object[])target);
                    } else {
                        expression = Restrictions.in(source, new Object[] {target});
                    }
                    break;
                case SearchArgument.ORDER_ASCENDING:
                    // Ordering goes straight onto the Criteria, and the flags keep it out of the
                    // conjunction.
                    criteria.addOrder(Order.asc(source));
                    nullableOp = false;
                    addedExpression = true;
                    break;
                case SearchArgument.ORDER_DESCENDING:
                    criteria.addOrder(Order.desc(source));
                    nullableOp = false;
                    addedExpression = true;
                    break;
                case SearchArgument.ASSOCIATION:
                    // The target must be an array or a Collection; any other type fails the cast.
                    Collection tmp = target instanceof Object[] ?
                            Arrays.asList((Object[])target) : (Collection) target;
                    nullableOp = false;
                    addedExpression = true;
                    // The source must be a String[]: the first element is the association path and
                    // the second is the property inside it. A sub-criteria joins the association
                    // and limits that property to the target values, and DISTINCT_ROOT_ENTITY
                    // removes root rows repeated by the join. Any other source type is only
                    // logged, and the argument adds no condition.
                    if (sourceObj instanceof String[]) {
                        String[] src = (String[])sourceObj;
                        criteria.createCriteria(src[0].toString()).
                                add(Restrictions.in(src[1].toString(), tmp)).
                                setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
                    } else {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("findBySearchArguments: invalid source object type: " +
                                    sourceObj.getClass().getName() +
                                    ", a String[] is required when using the " +
                                    "ASSOCIATION operation.");
                        }
                    }
                    break;
                case SearchArgument.NULL:
                    // Null tests never take the null alternative; OR-ing isNull onto isNotNull
                    // would match every row.
                    expression = Restrictions.isNull(source);
                    nullableOp = false;
                    break;
                case 520:
                    expression = Restrictions.isNotNull(source);
                    nullableOp = false;
                    break;
                case SearchArgument.FIRST_RESULT:
                    // Paging values come from the source, not the target: source "20" skips the
                    // first 20 rows, and a non-numeric source throws NumberFormatException.
                    criteria.setFirstResult(Integer.parseInt(sourceObj.toString()));
                    addedExpression = true;
                    break;
                case SearchArgument.MAX_RESULTS:
                    criteria.setMaxResults(Integer.parseInt(sourceObj.toString()));
                    addedExpression = true;
                    break;
                case SearchArgument.BETWEEN:
                    Object lo;
                    Object hi;
                    // The target must hold exactly two values, lower bound first, so [1, 10] gives
                    // "source between 1 and 10". For a Collection the bounds follow its iteration
                    // order. Any other target throws a RuntimeException.
                    if (target instanceof Collection) {
                        if (((Collection)target).size() != 2) {
                            throw new RuntimeException("Invalid target object: " +
                                    target + ", must be Collection or Object[] of size 2.");
                        }
                        Iterator it = ((Collection)target).iterator();
                        lo = it.next(); hi = it.next();
                    } else if (target instanceof Object[]) {
                        if (((Object[])target).length != 2) {
                            throw new RuntimeException("Invalid target object: " +
                                    target + ", must be Collection or Object[] of size 2.");
                        }
                        lo = ((Object[])target)[0]; hi = ((Object[])target)[1];
                    } else {
                        throw new RuntimeException("Invalid target object: " +
                                target + ", must be collection or Object[] of size 2.");
                    }
                    expression = Restrictions.between(source, lo, hi);
                    break;
                default:
                    // An unknown operation code aborts the whole search instead of being ignored.
                    throw new IllegalArgumentException("Invalid/unsupported " +
                            "operation specified for source: " + source);
            }
            // Only arguments that produce a restriction reach this point; ordering, association
            // and paging arguments are already applied.
            if (!addedExpression) {
                ((Junction) conjunction).add(nullableOp && argument.getAllowsNull() ?
                        (Criterion) Restrictions.or(Restrictions.isNull(source), expression) :
                        expression
                        );
            }
        }
        // An empty argument list leaves the conjunction empty, which adds no condition, so every
        // row is returned.
        criteria.add(conjunction);
        return criteria.list();
    }

    public Object makePersistent(Object entity) {
        Session sess = getSessionFactory().getCurrentSession();
        // Entities already in the session are left as they are, and others are merged. For a
        // merged entity the managed copy returned by merge is returned.
        if (!sess.contains(entity)) {
            entity = sess.merge(entity);
        }
        return entity;
    }

    /**
     * Clears the caller's collection and refills it with the results in iteration order, so merged
     * managed copies replace the originals; the collection must therefore be modifiable.
     */
    public void makePersistent(Collection entities) {
        Collection tmp = new LinkedList();
        Iterator i = entities.iterator();
        while (i.hasNext()) {
            tmp.add(makePersistent(i.next()));
        }
        entities.clear();
        entities.addAll(tmp);
    }

    public Object makeTransient(Object entity) {
        Session session = getSessionFactory().getCurrentSession();
        // delete schedules the removal in the session, the row goes when the session flushes, and
        // the same instance is returned.
        session.delete(entity);
        return entity;
    }

    /**
     * Writes back into the caller's collection like the other collection forms; the elements are
     * the same instances that were passed in.
     */
    public void makeTransient(Collection entities) {
        Collection tmp = new LinkedList();
        Iterator i = entities.iterator();
        while (i.hasNext()) {
            tmp.add(makeTransient(i.next()));
        }
        entities.clear();
        entities.addAll(tmp);
    }

    public Object makeDetached(Object entity) {
        Session session = getSessionFactory().getCurrentSession();
        // detach the entity from the session
        if (session.contains(entity)) {
        	session.evict(entity);
        }
        return entity;
    }

    /**
     * Besides refilling the caller's collection, returns the temporary list, which holds the same
     * elements.
     */
    public Collection makeDetached(Collection entities) {
        Collection tmp = new LinkedList();
        Iterator i = entities.iterator();
        while (i.hasNext()) {
            tmp.add(makeDetached(i.next()));
        }
        entities.clear();
        entities.addAll(tmp);
        return tmp;
    }

    /**
     * Passes each element to initialize(Object), which recurses again for nested collections.
     */
    public void initialize(Collection entities) {
        Iterator i = entities.iterator();
        while (i.hasNext()) {
            initialize(i.next());
        }
    }

    /**
     * Only entities attached to the current session are initialized; others are skipped without
     * error, so a detached lazy entity stays uninitialized.
     */
    public void initialize(Object entity) {
        if (entity instanceof Collection) {
            initialize((Collection)entity);
        } else {
            Session session = getSessionFactory().getCurrentSession();
            if (session.contains(entity)) {
                doInitialize(entity);
            }
        }
    }

    /**
     * Protected hook around Hibernate.initialize, which loads a lazy proxy or collection from the
     * database; a subclass can override it to change what gets loaded.
     */
    protected void doInitialize(Object entity) {
        Hibernate.initialize(entity);
    }

    public SessionFactory getSessionFactory() {
        return mSessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        mSessionFactory = sessionFactory;
    }

    /**
     * Reads the field directly instead of going through getSessionFactory; the session returned is
     * the same.
     */
    public Session getCurrentSession() {
        return mSessionFactory.getCurrentSession();
    }
    
    public Criteria createCriteria(Class clazz) {
        return mSessionFactory.getCurrentSession().createCriteria(clazz);
    }

    /**
     * Counts with HQL, using the class's simple name as the entity name; for a class named Item
     * the query is SELECT COUNT(*) FROM Item.
     */
    public Integer getTotalCount() {
        // HQL count(*) yields a Long, so convert through Number
        Number count = (Number) mSessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM " + getPersistentClass().getSimpleName()).uniqueResult();
        // A null query result is passed through as null instead of being converted.
        return count == null ? null : Integer.valueOf(count.intValue());
    }
}
