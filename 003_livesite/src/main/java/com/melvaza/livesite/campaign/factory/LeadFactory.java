package com.melvaza.livesite.campaign.factory;

import com.melvaza.livesite.campaign.Lead;

/**
 * This Interface represents an Abstract factory class.
 *
 */
public interface LeadFactory {

	/**
	 * Initialize the factory.
	 */
	public void init();
	
	/**
	 * Return an instance of the class that implements the 
	 * Lead Interface.
	 */
	public Lead getInstance();
	
	/**
	 * Return the class that implements
	 * the Lead Interface.
	 */
	public Class getLeadClass();
}
