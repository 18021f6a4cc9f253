package com.melvaza.livesite.optimost;

import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.optimost.model.Experiment;

import java.util.Collection;

/**
 * ExperimentDao interface.
 */
public interface ExperimentDao extends DataAccessObject
{
    /**
     * Return all experiments for the given page vpaths.
     */
    public Collection<Experiment> getExperiments( Collection<String> pageVpaths );

    /**
     * Return all experiments for the given counter ids.
     */
    public Collection<Experiment> getExperimentsByCounterId( Collection<String> counterIds );
}
