package com.melvaza.livesite.common.xml.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an abstract constraints that 
 * consists of multiple simpler constraints, such that
 * they work together applied for a single given check. 
 *
 */
public abstract class BaseMultipleConstraints extends BaseConstraint
{
	/**
	 * A list of individual {@link Constraint}s, combined to make a 
	 * more complex constraint.
	 */
	protected List<Constraint> mConstraints = new ArrayList<Constraint>();

    /**
	 * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in any {@link Violation}s
	 * @param constraints each individual constraint that are to be "logically ANDed" together.
     */
    public BaseMultipleConstraints(final String messageKey, final Constraint... constraints)
    {
    	// A null array throws NullPointerException.
    	this(messageKey, Arrays.asList(constraints));
    }
    
	/**
	 * @param constraints each individual constraint that are to be "logically ANDed" together.
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
	 */
	public BaseMultipleConstraints(final String messageKey, final List<Constraint> constraints)
	{
		super(messageKey);
		// Copied into this class's own list, so later changes to the caller's list do not affect
		// it. The order is kept and is the order the sub-constraints run in.
		mConstraints.addAll(constraints);
	}

}
