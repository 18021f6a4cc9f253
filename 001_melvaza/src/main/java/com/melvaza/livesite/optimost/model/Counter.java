/*
 * Models a counter with a name, a description, an external flag, the experiments it belongs to and
 * the vpaths it is tied to. Both collection setters replace null with an empty HashSet and
 * otherwise keep the caller's collection. removeExperiment edits the current collection in place.
 */
package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Counter extends AbstractOptimostModel 
{
    private static final long serialVersionUID = 1L;

    // counter info
    protected String mName;
    protected String mDescription;
    /**
     * Defaults to false until setExternal is called.
     */
    private boolean mExternal = false;
	
    // the experiments associated with the counter
    protected Collection<Experiment> mExperiments = new HashSet<Experiment>();
    
    // the vpaths the counter is associated with
    private Collection<String> mVpaths = new HashSet<String>();
    
    public String getName()
    {
        return mName;
    }

    public void setName( String name )
    {
        this.mName = name;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription( String desc )
    {
        this.mDescription = desc;
    }

    public boolean isExternal()
    {
        return mExternal;
    }

    public void setExternal( boolean isExternal )
    {
        this.mExternal = isExternal;
    }

    public Collection<Experiment> getExperiments()
    {
        return mExperiments;
    }

    /**
     * Stores the caller's collection itself rather than a copy; null becomes a new empty HashSet.
     */
    public void setExperiments( Collection<Experiment> experiments )
    {
        if ( experiments != null ) 
        {
            this.mExperiments = experiments;
        }
        else 
        {
            this.mExperiments = new HashSet<Experiment>();
        }
    }

    /**
     * Removal goes through Collection.remove and so depends on Experiment.equals. The
     * setExperiments call only reassigns the same collection to the field. Returns false and
     * changes nothing when the experiment is not present.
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

    public Collection<String> getVpaths()
    {
        return mVpaths;
    }

    /**
     * Same rule as setExperiments: the given collection is kept as is, and null becomes an empty
     * HashSet.
     */
    public void setVpaths( Collection<String> vpaths )
    {
        if ( vpaths != null ) 
        {
            this.mVpaths = vpaths;
        }
        else 
        {
            this.mVpaths = new HashSet<String>();
        }
    }

    @Override
    public String toString()
    {
        // Experiments are left out, so printing a counter never enters Experiment.toString, which
        // itself prints its counters.
        return new ToStringBuilder( this ).
            appendSuper( super.toString() ).
            append( "name", mName ).
            append( "description", mDescription ).
			append( "external", mExternal).
            append( "vpaths", mVpaths ).
            toString();
    }
}
