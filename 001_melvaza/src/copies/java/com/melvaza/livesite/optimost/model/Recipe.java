/*
 * Holds a hash set of creatives for a named recipe and finds one by its Optimost id with a linear
 * scan.
 */
package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Recipe extends AbstractNamedModel  
{
    private static final long serialVersionUID = 1L;
    
    // the creatives in this recipe
    protected Collection<Creative> mCreatives = new HashSet<Creative>();
    
    public Collection<Creative> getCreatives()
    {
        return mCreatives;
    }
    
    /**
     * Stores the caller's collection itself; null becomes a new empty HashSet, so getCreatives
     * does not return null after this call.
     */
    public void setCreatives( Collection<Creative> creatives )
    {
        if( creatives == null )
        {
            mCreatives = new HashSet<Creative>();
        }
        else
        {
            mCreatives = creatives;
        }
    }
    
    /**
     * Returns the first creative whose Optimost id equals the argument, or null if there is none.
     * For example, asking for 42 among ids 7 and 42 returns the second one; if ids repeat, the
     * pick follows set iteration order.
     */
    public Creative getCreativeById( long creativeId )
    {
        Creative foundCreative = null;
        
        for( Creative aCreative : mCreatives )
        {
            if( creativeId == aCreative.getOptimostId() )
            {
                foundCreative = aCreative;
                break;
            }
        }
        
        return foundCreative;
    }
    
    @Override
    public String toString()
    {
        // Only the creatives are printed; super.toString() is not appended here.
        ToStringBuilder builder = new ToStringBuilder( this );
        builder.append( "creatives", getCreatives() );
        
        return builder.toString();
    }
}
