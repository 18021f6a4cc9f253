package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.model.AbstractModel;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractOptimostModel
 */
public class AbstractOptimostModel extends AbstractModel
{
    private static final long serialVersionUID = 1L; //JDK serialization
    /**
     * One logger per concrete subclass, held per instance.
     */
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    // The Optimost ID of the Entity
    protected long mOptimostId;

    /**
     * The default constructor.
     */
    public AbstractOptimostModel()
    {
        super();
    }

    /**
     * Gets the Optimost ID of the Entity.
     *
     * @return the Optimost ID, or 0 if none has been set.
     */
    public long getOptimostId()
    {
        return mOptimostId;
    }

    /**
     * Sets the Optimost ID of the Entity.
     */
    public void setOptimostId(long id)
    {
        mOptimostId = id;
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
               .append("optimostId", mOptimostId);
        return builder.toString();
    }

    /**
     * Overridden to allow Hibernate object caching.
     */
    @Override
    public int hashCode()
    {
        // An id of 0 means unset and adds nothing. The long is cut to its low 32 bits, which is
        // enough because equal objects must have equal ids.
        return super.hashCode() + (mOptimostId == 0 ? 0 : (int)mOptimostId);
    }

    /**
     * Overridden to allow Hibernate object caching.
     */
    @Override
    public boolean equals(Object o)
    {
        // The cast runs only after super.equals returned true, so it relies on super.equals to
        // reject objects of other types.
        return super.equals(o) && (mOptimostId == ((AbstractOptimostModel)o).mOptimostId);
    }
}
