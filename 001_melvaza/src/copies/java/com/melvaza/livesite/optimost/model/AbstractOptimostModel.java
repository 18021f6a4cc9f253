/*
 * Adds a numeric Optimost id to the base model and folds it into the string form, hash code and
 * equality, so two models are equal only when the base comparison holds and their ids also match.
 */
package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.model.AbstractModel;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractOptimostModel extends AbstractModel
{
    private static final long serialVersionUID = 1L;
    /**
     * The logger is created for the runtime class through getClass(), so a subclass such as
     * Experiment logs under its own name.
     */
    protected final Log mLogger = LogFactory.getLog( getClass() );
        
    // the Optimost id
    protected long mOptimostId;

    public long getOptimostId()
    {
        return mOptimostId;
    }

    public void setOptimostId( long id )
    {
        mOptimostId = id;
    }

    @Override
    public String toString() 
    {
        ToStringBuilder builder = new ToStringBuilder( this );
        builder.appendSuper( super.toString() ).append( "optimostId", mOptimostId );

        return builder.toString();
    }

    @Override
    public int hashCode() 
    {
        // The long id is narrowed to int, which keeps its low 32 bits; for example, id 4294967297
        // adds 1, and id 0 adds nothing.
        return super.hashCode() + (mOptimostId == 0 ? 0 : (int) mOptimostId);
    }

    @Override
    public boolean equals( Object o ) 
    {
        // The cast runs only after super.equals has returned true, because && short-circuits.
        return super.equals( o ) && 
            ( mOptimostId == ((AbstractOptimostModel)o).mOptimostId );
    }
}
