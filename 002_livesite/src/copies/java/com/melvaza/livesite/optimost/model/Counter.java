package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Optimost Counter.
 */
public class Counter extends AbstractOptimostModel
{
    private static final long serialVersionUID = 1L; //JDK serialization

    // Counter name
    protected String mName;
    // Counter description
    protected String mDescription;
    // An 'external' counter
    private boolean mExternal = false;
    // The collection of Experiments that attach this counter to one or more subjects.
    protected Collection<Experiment> mExperiments = new HashSet<Experiment>();
    // The collection of vpaths for convenience and checking page tags.
    private Collection<String> mVpaths = new HashSet<String>();

    /**
     * Get the name.
     * 
     * @return String
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Set the name.
     * 
     * @param name
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Get the description of the counter.
     * 
     * @return String
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Set the description of the counter.
     * 
     * @param desc
     */
    public void setDescription(String desc)
    {
        mDescription = desc;
    }

    /**
     * Return <code>true</code> if this is an 'external' counter, <code>false</code> otherwise.
     * 
     * @return boolean
     */
    public boolean isExternal()
    {
        return mExternal;
    }

    /**
     * Set whether or not this counter is 'external'.
     * 
     * @param flag
     */
    public void setExternal(boolean flag)
    {
        mExternal = flag;
    }

    /**
     * Get the collection of Experiments
     *
     * @return Collection<Experiment>
     */
    public Collection<Experiment> getExperiments()
    {
        return mExperiments;
    }

    /**
     * Set the collection of Experiments
     *
     * @param experiments
     */
    public void setExperiments(Collection<Experiment> experiments)
    {
        // Null becomes an empty set, so getExperiments never returns null.
        if (null != experiments)
        {
            mExperiments = experiments;
        }
        else
        {
            mExperiments = new HashSet<Experiment>();
        }
    }

    /**
     * Removes the given Experiment from the Counter.
     *
     * @param experiment Experiment to remove from the counter.
     * @return boolean
     */
    public boolean removeExperiment(Experiment experiment)
    {
        Collection<Experiment> experiments = getExperiments();
        // Removal matches by equals and hashCode from AbstractOptimostModel, so the Optimost id
        // must be set. The same collection is stored back afterwards.
        if (experiments.remove(experiment))
        {
            setExperiments(experiments);
            return true;
        }
        return false;
    }

    /**
     * Get the vpaths of the page tags associated with this counter.
     * 
     * @return Collection<String>
     */
    public Collection<String> getVpaths()
    {
        // The live collection is returned, and callers can change it.
        return mVpaths;
    }

    /**
     * Set the vpaths of the page tags associated with this counter.
     * 
     * @param vpaths
     */
    public void setVpaths(Collection<String> vpaths)
    {
        // Null becomes an empty set, so getVpaths never returns null.
        if (null != vpaths)
        {
            mVpaths = vpaths;
        }
        else
        {
            mVpaths = new HashSet<String>();
        }
    }

    /**
     * Returns a string representation of this instance.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // Experiments are left out because Experiment.toString prints its counters, and printing
        // both sides would recurse without end.
        return new ToStringBuilder(this)
            .appendSuper(super.toString())
            .append("name", mName)
            .append("description", mDescription)
            .append("external", mExternal)
            .append("vpaths", mVpaths)
            .toString();
    }
}
