package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Optimost Recipe Information
 */
public class Recipe extends AbstractNamedModel
{
    private static final long serialVersionUID = 1L; //JDK serialization
    
    /** Optimost creatives. */
    protected Collection<Creative> mCreatives = new HashSet<Creative>();

    /**
     * Simple constructor.
     */
    public Recipe()
    {
        super();
    }

    /**
     * Get the collection of creatives.
     *
     * @return Collection<Creative>
     */
    public Collection<Creative> getCreatives()
    {
        return mCreatives;
    }

    /**
     * Set the collection of creatives.
     *
     * @param newCreatives Collection of creatives
     */
    public void setCreatives(Collection<Creative> newCreatives)
    {
        // Null becomes an empty set, so getCreatives never returns null.
        if (null == newCreatives)
            mCreatives = new HashSet<Creative>();
        else
            mCreatives = newCreatives;
    }

    /**
     * Get the creative specified by the given Optimost ID.
     *
     * @param creativeId Creative Optimost ID.
     * @return Creative
     */
    public Creative getCreativeById(long creativeId)
    {
        // A linear scan that returns the first match. An id of 0 matches any creative whose
        // Optimost id was never set.
        for (Creative creative : mCreatives)
            if (creativeId == creative.getOptimostId())
                return creative;
        return null;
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
        // Only the creatives are printed; superclass fields are not appended.
        builder.append("creatives", getCreatives());
        return builder.toString();
    }
}
