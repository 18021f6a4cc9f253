/*
 * Lists the available campaign channels by loading every channel reference from a
 * ChannelReferenceDAO and wrapping each one in a new CampaignChannel. The DAO is injected through
 * the setter and must be set before getAll is called.
 */
package com.melvaza.livesite.campaign.service.impl;

import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.ChannelReference;
import com.melvaza.livesite.campaign.dao.ChannelReferenceDAO;
import com.melvaza.livesite.campaign.service.ChannelService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the ChannelService.
 * 
 */
public class BaseChannelService implements ChannelService {
  
  /** Channel reference data access object */
  private ChannelReferenceDAO channelReferenceDAO;

  /** {@link Log} instance */
  protected final Log logger = LogFactory.getLog(BaseChannelService.class);

  /** logs the successful initialization of this service */
  public void init() {
    if (logger.isInfoEnabled()) {
      logger.info("init: successfully initialized ChannelService.");
    }
  }
 
  @Override
  public List<CampaignChannel> getAll() {
    // A new list and new CampaignChannel objects are built on each call, one per reference and in
    // the DAO's order; an empty reference list gives an empty result.
    List<ChannelReference> refs = getChannelReferenceDAO().findAll();
    List<CampaignChannel> channels = new ArrayList<CampaignChannel>();
    for (ChannelReference ref : refs) {
      channels.add(new CampaignChannel(ref));
    }
    return channels;
  }
  
  /** standard getter */
  public ChannelReferenceDAO getChannelReferenceDAO() {
    return channelReferenceDAO;
  }

  /** standard setter */
  public void setChannelReferenceDAO(ChannelReferenceDAO channelReferenceDAO) {
    this.channelReferenceDAO = channelReferenceDAO;
  }
}
