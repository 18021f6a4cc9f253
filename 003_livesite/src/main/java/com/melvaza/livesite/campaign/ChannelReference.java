/*
 * Concrete AbstractChannel adding no members; CampaignChannel copies its channel fields from one
 * through setProperties.
 */
package com.melvaza.livesite.campaign;

public class ChannelReference extends AbstractChannel {

	private static final long serialVersionUID = 1L;
		
}
