package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Optimost Portfolio information.
 */
public class Portfolio extends AbstractOptimostModel
{
    private static final long serialVersionUID = 1L; //JDK serialization

    /** Branch name */
    protected String mBranch;
    /** Description */
    protected String mDescription;
    /** Collection of Experiments attached to the portfolio */
    protected Collection<Experiment> mExperiments = new HashSet<Experiment>();

    /**
     * Simple constructor.
     */
    public Portfolio()
    {
        super();
    }

    /**
     * Get the branch name.
     *
     * @return String
     */
    public String getBranch() {
        return mBranch;
    }

    /**
     * Set the branch name.
     *
     * @param branch
     */
    public void setBranch(String branch) {
        mBranch = branch;
    }

    /**
     * Get the description of the portfolio.
     * 
     * @return String
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description of the portfolio.
     * 
     * @param desc
     */
    public void setDescription(String desc) {
        mDescription = desc;
    }

    /**
     * Get the Set of experiments.
     *
     * @return Collection<Experiment>
     */
    public Collection<Experiment> getExperiments()
    {
        return mExperiments;
    }

    /**
     * Set the Set of experiments.
     *
     * @param experiments
     */
    public void setExperiments(Collection<Experiment> experiments)
    {
        // Null becomes an empty set, so getExperiments never returns null.
        if (null == experiments)
        {
            mExperiments = new HashSet<Experiment>();
        }
        else
        {
            mExperiments = experiments;
        }
    }

    /**
     * Removes the given Experiment from the list of Experiments.
     * 
     * @param experiment
     * @return Flag - true when the Experiment was removed, false when the experiment was not removed.
     */
    public boolean removeExperiment(Experiment experiment)
    {
        Collection<Experiment> experiments = getExperiments();
        // Removal matches by equals and hashCode from AbstractOptimostModel. The same collection
        // is stored back afterwards.
        if (experiments.remove(experiment))
        {
            setExperiments(experiments);
            return true;
        }
        return false;
    }

    /**
     * Returns a string representation of this instance.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.appendSuper(super.toString())
               .append("branch", mBranch)
               .append("description", mDescription)
               .append("experiments", mExperiments);
        return builder.toString();
    }
}
