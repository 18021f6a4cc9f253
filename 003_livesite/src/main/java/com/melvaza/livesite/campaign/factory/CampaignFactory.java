package com.melvaza.livesite.campaign.factory;

import com.melvaza.livesite.campaign.Campaign;

/**
 * 
 * This Interface represents an abstract factory service class that
 * produces Campaign instances.
 * 
 *
 */
public interface CampaignFactory {
	
	/**
	 * Initialize the factory. The service is considered operational after this 
	 * method has returned successfully.
	 */
	public void init();
	/**
	 * @return a new Campaign instance it is an instance of Class getCampaignClass
	 * 
	 */
	public Campaign getInstance();
	
	/**
	 * @return the default Class for instances of Campaign
	 * 
	 */
	public Class getCampaignClass();

}
