package com.melvaza.livesite.optimost;

import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.optimost.model.Wave;

/**
 * WaveDao interface.
 */
public interface WaveDao extends DataAccessObject
{
    /**
     * Return the "current" wave for the given recipe name and segment id.
     * 
     * @param recipeName
     * @param segmentId
     */
    public Wave getCurrentWave( String recipeName, String segmentId );
}
