/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** One variant shown to visitors: each module with one value per variable. */
public class Creative {

    private long mCreativeID;
    private List<Module> mModules = new ArrayList<Module>();

    public long getCreativeID() { return mCreativeID; }
    public void setCreativeID(long creativeID) { mCreativeID = creativeID; }
    public long getCreativeId() { return mCreativeID; }
    public List<Module> getModules() { return mModules; }
    public void setModules(List<Module> modules) { mModules = modules; }
}
