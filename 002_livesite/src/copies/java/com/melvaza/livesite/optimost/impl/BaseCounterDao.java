package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.optimost.CounterDao;
import com.melvaza.livesite.optimost.model.Counter;

import java.util.Collection;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Base counter DAO implementation.
 */
public class BaseCounterDao extends AbstractOptimostDao implements CounterDao
{
    /**
     * Counters are reached through their vpath collection, so only counters tagged on one of the
     * given pages match. There is one result row per matching counter, with all its vpaths.
     */
    protected static final String GET_COUNTERS_FOR_PAGES_QUERY =
        "select distinct counter from Counter as counter\n" +
        "    left join fetch counter.vpaths\n" +
        "    where counter in (select c from Counter as c join c.vpaths as vpath where vpath in (:pages))";

    /**
     * Default constructor.
     */
    public BaseCounterDao()
    {
        super();
    }

    /**
     * Constructor with a specific persistent class.
     * 
     * @param persistentClass
     */
    public BaseCounterDao(Class persistentClass)
    {
        super(persistentClass);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Counter> findByPageVpaths(Collection<String> pageVpaths)
    {
        Query query = getCurrentSession().createQuery(GET_COUNTERS_FOR_PAGES_QUERY);
        query.setParameterList("pages", pageVpaths, Hibernate.STRING);
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    public Counter findByOptimostId(long optimostId)
    {
        // Returns null when no counter has the id. Hibernate throws when more than one matches.
        return (Counter)getCurrentSession().createCriteria(Counter.class).add(Restrictions.eq("optimostId", optimostId)).uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doInitialize(Object entity)
    {
        super.doInitialize(entity);

        // Lazy load all collections attached to the entity...
        Counter counter = (Counter) entity;
        // Both collections are loaded here so they can be read once the session is gone.
        Hibernate.initialize(counter.getExperiments());
        Hibernate.initialize(counter.getVpaths());
    }
}
