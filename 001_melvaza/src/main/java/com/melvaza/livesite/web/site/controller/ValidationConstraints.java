package com.melvaza.livesite.web.site.controller;

import javax.validation.GroupSequence;

/**
 * This interface defines all constraint group used in application.
 *
 */
@GroupSequence({ValidationConstraints.RequiredConstraint.class, ValidationConstraints.PatternConstraint.class, ValidationConstraints.MaxLengthConstraint.class})
public interface ValidationConstraints {
	
	/**
	 * Required constraint group, there can be more fields	
	 */
	public interface RequiredConstraint {
		
	}
	
	/**
	 * Pattern validation constraint group, there can be more fields.
	 *
	 */
	public interface PatternConstraint {
		
	}
	
	/**
	 * Max length constraint group, there can be more fields.
	 *
	 */
	public interface MaxLengthConstraint {
		
	}
}
