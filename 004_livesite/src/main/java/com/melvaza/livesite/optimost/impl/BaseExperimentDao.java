/*
 * Finds Experiment entities through the current Hibernate session, either by the pages their
 * subjects sit on or by the ids of their counters. Each query loads the joined collection in the
 * same statement and removes duplicate experiments. doInitialize runs the base class step first.
 * It then walks the experiment's object graph, loading subjects, each subject's modules and
 * segments, each segment's waves, and the errors, so the whole tree can be read without a session.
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
import org.hibernate.type.StandardBasicTypes;

public class BaseExperimentDao extends AbstractOptimostDao implements ExperimentDao {
    public BaseExperimentDao() {
    }

    public BaseExperimentDao(Class persistentClass) {
        super(persistentClass);
    }

    public Collection<Experiment> getExperiments(Collection<String> pageVpaths) {
        Session sess = getCurrentSession();
        // All subjects are fetched in this same query. Each experiment with a subject on a listed
        // page appears once.
        String hql = "select distinct experiment from Experiment as experiment\n" +
            "left join fetch experiment.subjects\n" +
            "join experiment.subjects as subject\n" +
            "where subject.pageVpath in (:pages)";
        // The fetch join loads every subject of a matching experiment, while the second, plain
        // join is used only to filter. Filtering on the fetched alias would load only the subjects
        // on the listed pages.
        Query query = sess.createQuery(hql)
            .setParameterList("pages", pageVpaths, StandardBasicTypes.STRING);
        return query.list();
    }

    public Collection<Experiment> getExperimentsByCounterId(Collection<String> counterIds) {
        Session sess = getCurrentSession();
        // Uses the same pattern as the page query: counters are fetched in full, and a separate
        // join matches any counter whose id is in the list.
        String hql = "select distinct experiment from Experiment as experiment\n" +
            "left join fetch experiment.counters\n" +
            "join experiment.counters as counter\n" +
            "where counter.id in (:ids)";
        Query query = sess.createQuery(hql)
            .setParameterList("ids", counterIds, StandardBasicTypes.STRING);
        return query.list();
    }

    @Override
    protected void doInitialize(Object entity) {
        super.doInitialize(entity);
        Experiment experiment = (Experiment) entity;
        Hibernate.initialize(experiment.getSubjects());
        // Each subject and segment is initialized before its own collections are read, which loads
        // nested lazy data level by level.
        for (Subject subject : experiment.getSubjects()) {
            Hibernate.initialize(subject);
            Hibernate.initialize(subject.getModules());
            Hibernate.initialize(subject.getSegments());
            for (Segment segment : subject.getSegments()) {
                Hibernate.initialize(segment);
                Hibernate.initialize(segment.getWaves());
            }
        }
        // Iterating the errors loads that collection along with the rest of the graph.
        for (Experiment.Error error : experiment.getErrors()) {
            Hibernate.initialize(error);
        }
    }
}
