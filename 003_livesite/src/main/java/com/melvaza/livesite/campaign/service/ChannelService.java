package com.melvaza.livesite.campaign.service;

import com.melvaza.livesite.campaign.CampaignChannel;

import java.util.List;

/**
 * Business operations applied to the Channel domain object.
 * 
 */
public interface ChannelService {

  /**
   * Retrieve a list of all Channel instances.
   * 
   * @return
   */
  public List<CampaignChannel> getAll();
}
