package com.melvaza.livesite.campaign.service;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.List;

/**
 * Defines the business operations applied to the Lead domain object.
 * 
 */
public interface LeadService {

  public Lead create();

  /**
   * Queries leads directly, not through their lead list links.
   */
  public List<Lead> findBySearchArguments(List<SearchArgument> searchArguments);

}
