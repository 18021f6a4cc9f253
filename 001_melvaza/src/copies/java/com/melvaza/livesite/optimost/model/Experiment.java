/*
 * Models an experiment with a name, a description, an owning portfolio, hash-set collections of
 * subjects, counters and errors, and the action to take on publish. Status is not stored.
 * getStatus works it out on each call by walking every subject's segments and asking the subject
 * for each segment's active wave. The collection setters turn null into a fresh empty HashSet, and
 * getPublishAction falls back to START_NEW_WAVE when the field is null. toString calls getStatus,
 * so printing an experiment repeats that walk and its debug logging.
 */
package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Experiment extends AbstractOptimostModel 
{
    private static final long serialVersionUID = 1L;
	
    /**
     * Codes 0 to 2 map to the three statuses. findByCode scans values() in order and returns null
     * for any code with no match, such as 5.
     */
    public enum Status
    {
    	NOT_STARTED( 0 ),
    	STOPPED( 1 ),
    	RUNNING( 2 );
    	
    	protected int mCode;
    	
    	private Status( int code )
    	{
            this.mCode = code;
    	}
    	
    	public int getCode()
    	{
            return this.mCode;
    	}
    	
    	/**
    	 * This changes the code on the shared enum constant, so it affects every user of that
    	 * constant and what findByCode matches afterwards.
    	 */
    	public void setCode( int code )
    	{
            this.mCode = code;
    	}

    	public static Status findByCode( int code )
    	{
    		Status foundStatus = null;

    		for ( Status s : values() )
    		{
    			if ( (int)s.getCode() == code )
    			{
                    foundStatus = s;
                    break;
    			}
    		}

    		return foundStatus;
    	}
    }
    
    /**
     * Codes run from -1 for stopping the experiment to 2 for restarting the current wave.
     * findByCode returns null for an unknown code such as 3.
     */
    public enum PublishAction 
    {
    	STOP_EXPERIMENT( -1 ),
    	NO_ACTION( 0 ),
    	START_NEW_WAVE( 1 ),
    	RESTART_CURRENT_WAVE( 2 );

    	protected int mCode;

    	private PublishAction( int code ) 
    	{
            this.mCode = code;
    	}

    	public int getCode() 
    	{
            return this.mCode;
    	}

    	public void setCode( int code ) 
    	{
            this.mCode = code;
    	}

    	public static PublishAction findByCode( int code )
    	{
    		PublishAction foundAction = null;

    		for ( PublishAction p : values() ) 
    		{
    			if ( (int)p.getCode() == code ) 
    			{
                    foundAction = p;
                    break;
    			}
    		}

    		return foundAction;
    	}
    }

    /**
     * UNKNOWN has code -1, but findByCode returns null, not UNKNOWN, for a code with no match,
     * such as 7.
     */
    public enum Error
    {
    	UNKNOWN( -1 ),
		INCOMPLETE_EXPERIMENT( 0 ),
		TOO_MANY_EXPERIMENTAL_VALUES( 1 ),
		INCOMPLETE_EXPERIMENT_COUNTERS(2),
		INCOMPLETE_EXPERIMENT_COMPONENTS(3);
    	
    	protected int mCode;
    	
    	private Error( int code )
    	{
            this.mCode = code;
    	}
    	
    	public int getCode()
    	{
            return this.mCode;
    	}
    	
    	public void setCode( int code )
    	{
            this.mCode = code;
    	}

    	public static Error findByCode( int code )
    	{
    		Error foundError = null;
    		for ( Error error : values() ) 
    		{
    			if ( (int)error.getCode() == code )
    			{
                    foundError = error;
                    break;
    			}
    		}

    		return foundError;
    	}
    }
    
    // the experiment name and description
    protected String mName;
    protected String mDescription;
    
    // the portfolio
    protected Portfolio mPortfolio;

    // the subjects
    protected Collection<Subject> mSubjects = new HashSet<Subject>();

    // the counters
    protected Collection<Counter> mCounters = new HashSet<Counter>();

    // publish action
    protected PublishAction mPublishAction;
    
    // experiment errors
    protected Collection<Error> mErrors = new HashSet<Error>();
    
    /**
     * Starts with START_NEW_WAVE, the same value getPublishAction returns if the field is later
     * set to null.
     */
    public Experiment()
    {
        this.mPublishAction = PublishAction.START_NEW_WAVE;
    }

    public String getName() 
    {
        return this.mName;
    }

    public void setName( String name ) 
    {
        this.mName = name;
    }
 
	public String getDescription() 
    {
		return this.mDescription;
	}

	public void setDescription( String description ) 
    {
		this.mDescription = description;
	}

    public Portfolio getPortfolio() 
    {
        return this.mPortfolio;
    }

    public void setPortfolio( Portfolio portfolio ) 
    {
        this.mPortfolio = portfolio;
    }

    public Collection<Subject> getSubjects() 
    {
        return this.mSubjects;
    }

    /**
     * Stores the caller's collection itself, so later changes the caller makes show up here; null
     * becomes a new empty HashSet.
     */
    public void setSubjects( Collection<Subject> subjects ) 
    {
       if ( subjects == null ) 
       {
            this.mSubjects = new HashSet<Subject>();
       }
       else 
       {
            this.mSubjects = subjects;
       }
    }

    /**
     * The contains check depends on Subject equality. A HashSet would ignore a duplicate anyway,
     * but a list passed to setSubjects relies on this check to avoid one.
     */
    public void addSubject( Subject subject ) 
    {
       if ( ! getSubjects().contains( subject ) ) 
       {
            getSubjects().add( subject );
       }
    }

    /**
     * Returns the first match in iteration order, or null if there is none. StringUtils.equals
     * treats two nulls as equal, so a null name finds a subject whose name is null.
     */
    public Subject getSubjectByName( String name ) 
    {
        for( Subject subject: getSubjects() ) 
        {
            if( StringUtils.equals( subject.getName(), name ) ) 
            {
                return subject;
            }
        }

        return null;
    }

    /**
     * Uses the same null-tolerant matching as getSubjectByName, applied to the page vpath.
     */
    public Subject getSubjectByPageVpath( String pageVpath ) 
    {
        for( Subject subject: getSubjects() ) 
        {
            if( StringUtils.equals( subject.getPageVpath(), pageVpath ) ) 
            {
                return subject;
            }
        }

        return null;
    }

    public Collection<Counter> getCounters() 
    {
        return this.mCounters;
    }

    public void setCounters( Collection<Counter> counters ) 
    {
        if ( counters == null ) 
        {
            this.mCounters = new HashSet<Counter>();
        }
        else 
        {
            this.mCounters = counters;
        }
    }
    
    public PublishAction getPublishAction() 
    {
        if ( this.mPublishAction == null ) 
        {
            return PublishAction.START_NEW_WAVE;
        }
        else 
        {
            return this.mPublishAction;
        }
    }

    public void setPublishAction( PublishAction publishAction ) 
    {
        this.mPublishAction = publishAction;
    }
    
    public Collection<Error> getErrors()
    {
    	return mErrors;
    }
    
    public void setErrors( Collection<Error> errors )
    {
		if ( errors == null )
		{
            this.mErrors = new HashSet<Error>();
		}
		else
		{
            this.mErrors = errors;
		}
    }

    /**
     * Counts every segment and every segment with an active wave. Any active wave makes the result
     * RUNNING. Otherwise, a segment holding more than one wave makes it STOPPED. Anything else,
     * including no subjects or no segments, stays NOT_STARTED.
     */
    public Status getStatus() 
    {
        Status status = Status.NOT_STARTED;
        boolean hasWaves = false;
        int activeWaveCount = 0;
        int segmentCount = 0;
        
        for ( Subject subject : getSubjects() )
        {
            for( Segment segment : subject.getSegments() ) 
            {
                if( mLogger.isDebugEnabled() )
                {                
                    mLogger.debug( "getStatus: processing segment: " + segment );
                }
                
                // The active wave is looked up on the subject by the segment's rule segment id,
                // not read from the segment.
                Wave wave = subject.getActiveWave( segment.getRuleSegmentId() );
                if( wave != null )
                {
                    if( mLogger.isDebugEnabled() )
                    {                
                        mLogger.debug( "getStatus: found active wave: " + wave );
                    }
                    activeWaveCount++;
                
                    if( ! hasWaves )
                    {
                        hasWaves = true;
                    }
                }
                else if( ! hasWaves && ( segment.getWaves().size() > 1 ) )
                {
                    // this accounts for case when a segment holds a stopped wave ( hence the two waves ) and 
                    // no subsequent wave has been published
                    hasWaves = true;
                }
                
                // Every segment is counted, with or without a wave, so this is the total that the
                // mismatch check compares against.
                segmentCount++;
            }
        }
        
        if( activeWaveCount > 0 )
        {
            // Each segment is expected to have an active wave. A shortfall is only logged and does
            // not change the result; for example, 3 segments with 2 active waves logs an error and
            // still returns RUNNING.
            if( ( activeWaveCount != segmentCount ) && mLogger.isErrorEnabled() )
            {
                mLogger.error( 
                    "getStatus: active wave mismatch.  active wave count: " + 
                    activeWaveCount + ", should equal segment count: " + 
                    segmentCount + "." );
            }
            status = Status.RUNNING;
        }
        else if( hasWaves )
        {
            // Reached only when no segment has an active wave but at least one segment holds more
            // than one wave; a single inactive wave leaves the result NOT_STARTED.
            status = Status.STOPPED;
        }
        
        return status;
    }
    
    @Override
    public String toString() 
    {
        // The portfolio is shown by id only, while subjects and counters are printed in full, and
        // status is recomputed through getStatus.
        return new ToStringBuilder( this ).
            appendSuper( super.toString() ).
            append( "name", this.mName ).
            append( "description", this.mDescription ).
            append( "portfolioId", this.mPortfolio == null ? null : this.mPortfolio.getId() ).
            append( "subjects", this.mSubjects ).
            append( "publishAction", getPublishAction().toString() ).
            append( "status", getStatus() ).
            append( "counters", this.mCounters ).
            toString();
    }
}
