/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

/** A conversion counter of an account. */
public class Counter {

    private long mCounterID;
    private String mName;
    private String mDescription;

    public long getCounterID() { return mCounterID; }
    public void setCounterID(long counterID) { mCounterID = counterID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
}
