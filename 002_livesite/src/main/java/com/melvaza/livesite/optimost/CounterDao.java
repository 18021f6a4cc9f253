package com.melvaza.livesite.optimost;

import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.optimost.model.Counter;

import java.util.Collection;

/**
 * CounterDao interface.
 */
public interface CounterDao extends DataAccessObject
{
    /**
     * Return all counters for the given page vpaths.
     */
    public Collection<Counter> findByPageVpaths( Collection<String> pageVpaths );

    /**
     * Finds a counter by its Optimost ID.
     */
    public Counter findByOptimostId( long optimostId );
}
