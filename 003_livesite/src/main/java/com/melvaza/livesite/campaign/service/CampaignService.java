package com.melvaza.livesite.campaign.service;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.List;

/**
 * Defines the business operations applied to the Campaign domain object.
 * 
 */
public interface CampaignService {

  /** Application context id including prefix */
  public static final String APP_CONTEXT_ID = "campaign.CampaignService";

  /**
   * Create and return a new instance of a Campaign.
   * 
   * @return
   */
  public Campaign create();

  /**
   * Find and return the Campaign with the specified primary key.
   * 
   * @param campaignId
   * @return
   */
  public Campaign findById(String campaignId);

  /**
   * Save the specified Campaign, making it persistent.
   * 
   * @param campaign
   */
  public void save(Campaign campaign);

  /**
   * Retrieve a list of all Campaign instances
   * 
   * @return
   */
  public List<Campaign> getAll();

  /**
   * Find Campaign's by a list of SearchArguments
   */
  public List<Campaign> findBySearchArguments(List<SearchArgument> searchArguments);

  /**
   * Get the Campaigns matching the SearchArguments together with their CampaignChannels
   */
  public List<Campaign> getCampaignsWithChannels(List<SearchArgument> searchArguments);

  /**
   * Get total number of Campaigns in the system
   * 
   * @return
   */
  public Integer getTotalCount();
}
