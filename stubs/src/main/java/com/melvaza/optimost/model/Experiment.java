/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** An experiment: its portfolio, subjects (pages) and counters. */
public class Experiment {

    private Portfolio mPortfolio;
    private List<Subject> mSubjects = new ArrayList<Subject>();
    private List<Counter> mCounters = new ArrayList<Counter>();

    public Portfolio getPortfolio() { return mPortfolio; }
    public void setPortfolio(Portfolio portfolio) { mPortfolio = portfolio; }
    public List<Subject> getSubjects() { return mSubjects; }
    public void setSubjects(List<Subject> subjects) { mSubjects = subjects; }
    public List<Counter> getCounters() { return mCounters; }
    public void setCounters(List<Counter> counters) { mCounters = counters; }
}
