/*
 * Loads Optimost experiments through Hibernate HQL on the current session, either by the page
 * vpaths of their subjects or by the ids of their counters. doInitialize extends the parent's
 * initialization so a loaded experiment's nested subjects, modules, segments, waves and errors are
 * loaded too. Both queries return each experiment once, with the fetched collection complete.
 */
package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.optimost.ExperimentDao;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;

import java.util.Collection;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Base experiment DAO implementation.
 */
public class BaseExperimentDao extends AbstractOptimostDao implements ExperimentDao
{
    /**
     * Default constructor.
     */
    public BaseExperimentDao()
    {
        super();
    }

    /**
     * Constructor with a specific persistent class.
     * 
     * @param persistentClass
     */
    public BaseExperimentDao(Class persistentClass)
    {
        super(persistentClass);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Experiment> getExperiments(Collection<String> pageVpaths)
    {
        Session sess = getCurrentSession();
        // Experiments are selected through their subjects, so only those with a subject on one of
        // the given pages match. Each matching experiment is returned once, with all its subjects.
        String s = "select distinct experiment from Experiment as experiment\n" +
                   "left join fetch experiment.subjects\n" +
                   "join experiment.subjects as subject\n" +
                   "where subject.pageVpath in (:pages)";
        // The vpaths are bound as a string list under the named parameter pages, so an IN clause
        // is expanded with one placeholder per element.
        Query query = sess.createQuery(s).setParameterList("pages", pageVpaths, Hibernate.STRING);
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Experiment> getExperimentsByCounterId(Collection<String> counterIds)
    {
        Session sess = getCurrentSession();
        // The query has the same shape as the subjects query. The fetch join loads every counter
        // of an experiment, and the second join only filters to experiments that have a counter
        // whose id is listed. distinct collapses the repeated rows the two joins produce.
        String s = "select distinct experiment from Experiment as experiment\n" +
                   "left join fetch experiment.counters\n" +
                   "join experiment.counters as counter\n" +
                   "where counter.id in (:ids)";
        // The counter ids are bound as a string list under ids.
        Query query = sess.createQuery(s).setParameterList("ids", counterIds, Hibernate.STRING);
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doInitialize(Object entity)
    {
        // The parent initialization runs first. The walk then covers the graph under the
        // experiment, level by level, so these objects can be read later without a further lazy
        // load.
        super.doInitialize(entity);

        // Lazy load all collections attached to the entity...
        Experiment experiment = (Experiment) entity;
        Hibernate.initialize(experiment.getSubjects());
        // Iterating needs the subjects collection already loaded, which the preceding call
        // ensures.
        for (Subject subject : experiment.getSubjects())
        {
            Hibernate.initialize(subject);
            Hibernate.initialize(subject.getModules());
            Hibernate.initialize(subject.getSegments());
            // Segments are reached only after their collection has been initialized just above.
            for (Segment segment : subject.getSegments())
            {
                Hibernate.initialize(segment);
                Hibernate.initialize(segment.getWaves());
            }
        }
        // Iterating the errors collection loads it, and each Error element is then passed to
        // Hibernate.initialize.
        for (Experiment.Error error : experiment.getErrors())
        {
            Hibernate.initialize(error);
        }
    }
}
