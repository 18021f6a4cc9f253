/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** The creatives (one choice of value per variable) that a template's test shows. */
public class Recipe {

    private List<Creative> mCreatives = new ArrayList<Creative>();

    public List<Creative> getCreatives() { return mCreatives; }
    public void setCreatives(List<Creative> creatives) { mCreatives = creatives; }
}
