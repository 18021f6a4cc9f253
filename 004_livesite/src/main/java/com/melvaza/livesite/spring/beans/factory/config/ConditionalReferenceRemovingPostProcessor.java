package com.melvaza.livesite.spring.beans.factory.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Convenience subclass of {@see ReferenceRemovingPostProcessor} that allows
 * the use of a boolean condition to determine whether or not bean references are removed.
 * This allows dynamic environments to prevent removal of bean references, as needed.
 *  
 */
public class ConditionalReferenceRemovingPostProcessor extends ReferenceRemovingPostProcessor {

	/**
	 * Neither flag is set in the constructor, so by default mCondition is false and
	 * mRemovalCondition is true, and removal is skipped until setCondition(true) is called.
	 */
	private boolean mCondition;
	private boolean mRemovalCondition = true;
	
	/**
	 * Method should conditionally remove references based on the boolean condition flag.
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		
		// if the conditions match, then perform reference removal
		if (mCondition == mRemovalCondition) {
			// Removal runs whenever the two flags are equal, so false/false removes references
			// just as true/true does; only unequal flags skip the parent processing.
			super.postProcessBeanFactory(beanFactory);
		}
		
	}
	
	/**
	 * Flag used to determine whether or not to remove references.
	 * @return The boolean condition flag.
	 */
	public boolean getCondition() {
		return mCondition;
	}

	/**
	 * Flag used to determine whether or not to remove references.
	 * @param condition The boolean condition flag.
	 */
	public void setCondition(boolean condition) {
		this.mCondition = condition;
	}
	
	/**
	 * Returns the condition that must match in order for the removal
	 * of references to take place. When the condition equals the removal
	 * condition, then references are removed.
	 * Default = true.
	 * @return The condition that must match for removal to take place.
	 */
	public boolean getRemovalCondition() {
		return mRemovalCondition;
	}

	/**
	 * Sets the condition that must match in order for the removal
	 * of references to take place. When the condition equals the removal
	 * condition, then references are removed.
	 * Default = true.
	 * @param removal The condition that must match for removal to take place.
	 */
	public void setRemovalCondition(boolean removal) {
		this.mRemovalCondition = removal;
	}
	
}
