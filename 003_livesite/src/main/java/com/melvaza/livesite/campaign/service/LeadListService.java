package com.melvaza.livesite.campaign.service;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.List;

/**
 * Defines the business operations applied to the LeadList domain object.
 * 
 */
public interface LeadListService {

  /** Application context id including prefix */
  public static final String APP_CONTEXT_ID = "campaign.LeadListService";

  public LeadList create();

  public LeadList findById(String leadListId);

  public List<LeadList> getAll();

  public void save(LeadList leadList);

  public List<LeadList> findBySearchArguments(List<SearchArgument> searchArguments);

  /**
   * Saves the leads, saves the list first if it has no id yet, then links each lead to the list.
   */
  public void addLeads(List<Lead> leads, LeadList leadList);
  
  /**
   * Unlinks the leads from the list; refuses, for a saved list, when they hold every current lead
   * of the list (matched by email).
   */
  public void removeLeads(List<Lead> leads, LeadList leadList);

  /**
   * Limits the search to the given list when it has an id.
   */
  public List<Lead> findLeadsBySearchArguments(List<SearchArgument> searchArguments,
      LeadList leadList);

  public List<Lead> getLeads(LeadList leadList);
  
  public Integer getTotalCount();
  
  public Integer getTotalCountLeads(LeadList leadList);
}
