package com.melvaza.livesite.campaign.service.impl;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.dao.LeadDAO;
import com.melvaza.livesite.campaign.factory.LeadFactory;
import com.melvaza.livesite.campaign.service.LeadService;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the LeadService.
 * 
 */
public class BaseLeadService implements LeadService {

  /** the LeadDAO instance used for persistence access */
  private LeadDAO leadDAO;

  /** the LeadFactory used for instantiating new instances */
  private LeadFactory leadFactory;

  /** {@link Log} instance */
  protected final Log logger = LogFactory.getLog(BaseLeadService.class);

  /** logs the successful initialization of this service */
  public void init() {
    if (logger.isInfoEnabled()) {
      logger.info("init: successfully initialized LeadService.");
    }
  }

  /** {@inheritDoc} */
  public Lead create() {
    // leadFactory must be set before this is called, or it throws NullPointerException.
    return getLeadFactory().getInstance();
  }

  /** {@inheritDoc} */
  public List<Lead> findBySearchArguments(List<SearchArgument> searchArguments) {
    // Search sources are passed as given, without the "lead." prefix that the lead list service
    // adds for link queries.
    return getLeadDAO().findBySearchArguments(searchArguments);
  }

  /** standard getter */
  public LeadDAO getLeadDAO() {
    return leadDAO;
  }

  /** standard setter */
  public void setLeadDAO(LeadDAO leadDAO) {
    this.leadDAO = leadDAO;
  }

  /** standard getter */
  public LeadFactory getLeadFactory() {
    return leadFactory;
  }

  /** standard setter */
  public void setLeadFactory(LeadFactory leadFactory) {
    this.leadFactory = leadFactory;
  }
}
