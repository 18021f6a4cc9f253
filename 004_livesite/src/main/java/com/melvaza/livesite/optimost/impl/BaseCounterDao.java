/*
 * Reads Counter entities through the current Hibernate session, either every counter tagged on any
 * of a set of page vpaths or the single counter with a given optimost id. The page lookup fetches
 * each counter's vpaths in the same query. doInitialize first runs the base class step and then
 * forces each counter's experiments and vpaths to load.
 */
package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.optimost.CounterDao;
import com.melvaza.livesite.optimost.model.Counter;

import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

public class BaseCounterDao extends AbstractOptimostDao implements CounterDao {
    /**
     * The fetch join loads each counter's vpaths, all of them, in this same query. Each counter
     * tagged on a matching page appears once.
     */
    protected static final String GET_COUNTERS_FOR_PAGES_QUERY =
        "select distinct counter from Counter as counter\n" +
        "    left join fetch counter.vpaths\n" +
        "    where counter in (select c from Counter as c join c.vpaths as vpath where vpath in (:pages))";

    public BaseCounterDao() {
    }

    public BaseCounterDao(Class persistentClass) {
        super(persistentClass);
    }

    public Collection<Counter> findByPageVpaths(Collection<String> pageVpaths) {
        // The vpaths are bound as a list of strings to the single named parameter in the subquery.
        Query query = getCurrentSession().createQuery(GET_COUNTERS_FOR_PAGES_QUERY)
            .setParameterList("pages", pageVpaths, StandardBasicTypes.STRING);
        return query.list();
    }

    public Counter findByOptimostId(long optimostId) {
        Criteria query = getCurrentSession().createCriteria(Counter.class)
            .add(Restrictions.eq("optimostId", optimostId));
        // Returns null when no counter has this id, and uniqueResult throws if more than one row
        // matches.
        return (Counter) query.uniqueResult();
    }

    @Override
    protected void doInitialize(Object entity) {
        super.doInitialize(entity);
        Counter counter = (Counter) entity;
        // Loading both lazy collections here lets callers read them after the session that loaded
        // the counter has closed.
        Hibernate.initialize(counter.getExperiments());
        Hibernate.initialize(counter.getVpaths());
    }

}
