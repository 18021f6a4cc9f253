/*
 * Campaign business operations, delegated to a CampaignDAO and a CampaignFactory that are both
 * injected through setters and must be set before use. Lookups, listings and counts pass straight
 * through to the DAO. save first checks every selected channel and persists only when all checks
 * pass. validateForm reuses getAll to test whether a name is already taken.
 */
package com.melvaza.livesite.campaign.service.impl;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.dao.CampaignDAO;
import com.melvaza.livesite.campaign.factory.CampaignFactory;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the CampaignService.
 * 
 */
public class BaseCampaignService implements CampaignService {

  /** the CampaignDAO instance used for persistence access */
  private CampaignDAO campaignDAO;

  /** the CampaignFactory used for instantiating new instances */
  private CampaignFactory campaignFactory;

  /** {@link Log} instance */
  protected final Log logger = LogFactory.getLog(BaseCampaignService.class);

  /** logs the successful initialization of this service */
  public void init() {
    if (logger.isInfoEnabled()) {
      logger.info("init: successfully initialized CampaignService.");
    }
  }

  /** {@inheritDoc} */
  public Campaign create() {
    // New instances come from the injected factory, so setCampaignFactory must have been called
    // first.
    return getCampaignFactory().getInstance();
  }

  /** {@inheritDoc} */
  public Campaign findById(String campaignId) {
    return (Campaign) getCampaignDAO().findById(campaignId);
  }

  /** {@inheritDoc} */
  public void save(Campaign campaign) {

    // A campaign must carry at least one selected channel; a null list and an empty list are both
    // refused with a RuntimeException before anything is persisted.
    if (campaign.getSelectedChannels() == null || campaign.getSelectedChannels().size() == 0) {
      logger.error("BaseCampaignService.save: Cannot save a campaign without channels");
      throw new RuntimeException("Cannot save a campaign without channels");
    }
    // Every channel is checked before makePersistent runs, so one bad channel stops the whole save
    // and nothing is written by this method.
    for (CampaignChannel channel : campaign.getSelectedChannels()) {
      // A channel flagged as having an audience needs at least one selected lead list; channels
      // without that flag skip this check.
      if ((channel.getHasAudience())
          && (channel.getSelectedLeadLists() == null || channel.getSelectedLeadLists().size() == 0)) {
        logger.error("BaseCampaignService.save: Selected channel " + channel.getName()
            + " requires an audience");
        throw new RuntimeException("The selected channel requires an audience");
      }

      // Every channel, with or without an audience, must have selected collateral that holds a
      // collateral instance.
      if (channel.getSelectedCollateral() == null
          || channel.getSelectedCollateral().getCollateralInstance() == null) {
        
        logger.error("BaseCampaignService.save: Selected channel " + channel.getName()
                + " requires collateral");
        throw new RuntimeException("The selected channel requires a populated collateral instance");
      }
    }
    getCampaignDAO().makePersistent(campaign);
  }

  /** {@inheritDoc} */
  public List<Campaign> getAll() {
    return getCampaignDAO().findAll();
  }

  /** {@inheritDoc} */
  public List<Campaign> findBySearchArguments(List<SearchArgument> searchArguments) {
    return getCampaignDAO().findBySearchArguments(searchArguments);
  }

  /** {@inheritDoc} */
  public List<Campaign> getCampaignsWithChannels(List<SearchArgument> searchArguments) {
    return getCampaignDAO().getCampaignsWithChannels(searchArguments);
  }
  
  /** {@inheritDoc} */
  public Integer getTotalCount() {
    return getCampaignDAO().getTotalCount();
  }

  /** standard getter */
  public CampaignDAO getCampaignDAO() {
    return campaignDAO;
  }

  /** standard setter */
  public void setCampaignDAO(CampaignDAO campaignDAO) {
    this.campaignDAO = campaignDAO;
  }
  
  /** standard getter */
  public CampaignFactory getCampaignFactory() {
    return campaignFactory;
  }

  /** standard setter */
  public void setCampaignFactory(CampaignFactory campaignFactory) {
    this.campaignFactory = campaignFactory;
  }
  
  /**
   * Returns true when no stored campaign has exactly this name, compared case-sensitively; for
   * example "Spring" against names "Spring" and "Fall" gives false. All campaigns are loaded on
   * each call, and a null value throws NullPointerException once any campaign exists.
   */
  public boolean validateForm(String value) {
    boolean unique = true;
    List<Campaign> campaigns = getAll();
    for(Campaign campaign : campaigns) {
      if(value.equals(campaign.getName())) {
        unique = false;
        break;
      }
    }
    return unique;
  }
}
