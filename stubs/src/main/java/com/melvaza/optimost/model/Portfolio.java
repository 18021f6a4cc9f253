/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

/** A portfolio (one per site branch) that groups experiments. */
public class Portfolio {

    private long mPortfolioID;
    private String mName;
    private String mDescription;
    private String mInternalDomains;

    public long getPortfolioID() { return mPortfolioID; }
    public void setPortfolioID(long portfolioID) { mPortfolioID = portfolioID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getInternalDomains() { return mInternalDomains; }
    public void setInternalDomains(String internalDomains) { mInternalDomains = internalDomains; }
}
