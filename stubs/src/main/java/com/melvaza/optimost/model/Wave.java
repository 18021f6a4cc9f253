/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** A round of a test with the creatives it shows. */
public class Wave {

    private long mWaveID;
    private String mName;
    private List<Creative> mCreatives = new ArrayList<Creative>();

    public long getWaveID() { return mWaveID; }
    public void setWaveID(long waveID) { mWaveID = waveID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public List<Creative> getCreatives() { return mCreatives; }
    public void setCreatives(List<Creative> creatives) { mCreatives = creatives; }
}
