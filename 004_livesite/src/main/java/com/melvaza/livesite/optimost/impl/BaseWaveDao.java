/*
 * Data access object for Wave entities, built on the shared optimost base and passing an optional
 * persistent class to it.
 */
package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.optimost.WaveDao;
import com.melvaza.livesite.optimost.model.Wave;

public class BaseWaveDao extends AbstractOptimostDao implements WaveDao {
    public BaseWaveDao() {
    }

    public BaseWaveDao(Class persistentClass) {
        super(persistentClass);
    }

    public Wave getCurrentWave(String experimentId, String segmentId) {
        return null;
    }
}
