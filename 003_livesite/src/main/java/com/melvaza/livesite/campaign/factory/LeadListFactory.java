package com.melvaza.livesite.campaign.factory;

import com.melvaza.livesite.campaign.LeadList;

/**
 * This interface encapsulates an Abstract factory implementation to return 
 * LeadLists
 *
 */
public interface LeadListFactory {

	
	/**
	 * Initialize the factory.
	 */
	public void init();
	
	/**
	 * Return an instance of the class that implements the 
	 * LeadList interface.
	 */
	public LeadList getInstance();
	
	/**
	 * Return the class that implements the LeadList interface.
	 */
	public Class getLeadListClass();
}
