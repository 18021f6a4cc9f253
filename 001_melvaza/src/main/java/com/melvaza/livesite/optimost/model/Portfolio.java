/*
 * Models a portfolio with a branch, a description, one string of internal domains, and the
 * experiments attached to it. The experiments setter turns null into an empty HashSet and
 * otherwise keeps the caller's collection, and removeExperiment removes from that live collection.
 * toString prints the experiments in full, and each one recomputes its status while printing.
 */
package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Portfolio extends AbstractOptimostModel 
{
    private static final long serialVersionUID = 1L;

	// the Portfolio branch
	protected String mBranch;
	
	// the description
	protected String mDescription;

	// the domains that are considered internal to the portfolio
	protected String mInternalDomains;
	
	// the experiments associated with the Portfolio
    protected Collection<Experiment> mExperiments = new HashSet<Experiment>();
    
    public String getBranch() 
    {
		return mBranch;
	}

	public void setBranch( String branch )
	{
		this.mBranch = branch;
	}
	
	public String getDescription() 
	{
		return mDescription;
	}

	public void setDescription( String desc )
	{
		this.mDescription = desc;
	}
	
	public String getInternalDomains()
	{
		return mInternalDomains;
	}

	/**
	 * The domains are kept as one raw string; nothing here splits or checks it.
	 */
	public void setInternalDomains( String internalDomains )
	{
		this.mInternalDomains = internalDomains;
	}

    public Collection<Experiment> getExperiments() 
    {
        return mExperiments;
    }

    public void setExperiments( Collection<Experiment> experiments ) 
    {
        if ( experiments == null ) 
        {
            this.mExperiments = new HashSet<Experiment>();
        }
        else 
        {
            this.mExperiments = experiments;
        }
    }

    /**
     * Removal depends on Experiment.equals through Collection.remove. The setExperiments call
     * reassigns the same collection, so nothing changes beyond the removal itself. Returns false
     * when the experiment was not present.
     */
    public boolean removeExperiment( Experiment experiment ) 
    {
        Collection<Experiment> experiments = getExperiments();
        boolean removed = experiments.remove( experiment );
        if ( removed )
        {
            setExperiments( experiments );
        }

        return removed;
    }
    
    @Override
    public String toString() 
    {
        // Each experiment prints its subjects, counters and recomputed status, so the output can
        // be long. Experiment.toString shows this portfolio only by id, so the two methods do not
        // call back into each other.
        ToStringBuilder builder = new ToStringBuilder( this );
        builder.
            appendSuper( super.toString() ).
            append( "branch", mBranch ).
            append( "description", mDescription ).
            append( "experiments", mExperiments ).
            append( "internalDomains", mInternalDomains );
        
        return builder.toString();
    }
}
