/*
 * Manages lead lists and the link rows that tie leads to them, using a DAO for lists, one for
 * leads and one for LeadListLead links, plus a factory for new lists. Adding leads saves the
 * leads, then the list if it has no id yet, then one link per lead. Removing leads deletes their
 * links, then deletes any lead left with no link at all. Lead queries run against the link rows
 * and copy each link's active flag onto the returned lead.
 */
package com.melvaza.livesite.campaign.service.impl;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.LeadListLead;
import com.melvaza.livesite.campaign.dao.LeadDAO;
import com.melvaza.livesite.campaign.dao.LeadListDAO;
import com.melvaza.livesite.campaign.dao.LeadListLeadDAO;
import com.melvaza.livesite.campaign.factory.LeadListFactory;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.dao.SearchArgument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the LeadListService.
 * 
 */
public class BaseLeadListService implements LeadListService {

  /** the LeadListDAO instance used for persistence access */
  private LeadListDAO leadListDAO;

  /** Lead linking DAO instance **/
  private LeadListLeadDAO leadListLeadDAO;
  
  /** Lead DAO instance */
  private LeadDAO leadDAO;
  
  /** the LeadListFactory used for instantiating new instances */
  private LeadListFactory leadListFactory;

  /** {@link Log} instance */
  protected final Log logger = LogFactory.getLog(BaseLeadListService.class);

  /** logs the successful initialization of this service */
  public void init() {
    if (logger.isInfoEnabled()) {
      logger.info("init: successfully initialized LeadListService.");
    }
  }

  /** {@inheritDoc} */
  public LeadList create() {
    return getLeadListFactory().getInstance();
  }

  /** {@inheritDoc} */
  public LeadList findById(String leadListId) {
    return (LeadList) getLeadListDAO().findById(leadListId);
  }

  /** {@inheritDoc} */
  public void save(LeadList leadList) {
    getLeadListDAO().makePersistent(leadList);
  }

  /** {@inheritDoc} */
  public List<LeadList> getAll() {
    return getLeadListDAO().findAll();
  }

  /** {@inheritDoc} */
  public List<LeadList> findBySearchArguments(List<SearchArgument> searchArguments) {
    return getLeadListDAO().findBySearchArguments(searchArguments);
  }
  
  /** {@inheritDoc} */
  public void addLeads(List<Lead> leads, LeadList leadList) {
    // Leads are persisted first and the list only when it has no id, so both sides exist before
    // the links that point at them are saved.
    getLeadDAO().makePersistent(leads);
    if (null == leadList.getLeadListId()) {
      getLeadListDAO().makePersistent(leadList);
    }
    List<LeadListLead> llsToAdd = new ArrayList<LeadListLead>();
    for (Lead lead : leads) {
      LeadListLead leadListLead = new LeadListLead();
      leadListLead.setLead(lead);
      leadListLead.setLeadList(leadList);
      // Each link starts with the lead's own active flag.
      leadListLead.setActive(lead.getActive());
      llsToAdd.add(leadListLead);
    }
    getLeadListLeadDAO().makePersistent(llsToAdd);
  }
  
  /** {@inheritDoc} */
  public void removeLeads(List<Lead> leads, LeadList leadList) {
    // For a saved list, this throws when every current lead of the list (matched by email) is
    // among the leads to remove.
    List<Lead> currentLeads = getLeads(leadList);
    // The guard applies only to a saved list with at least one current lead; for example, current
    // leads a@x and b@x with both passed in throws, while passing only a@x goes ahead. Unsaved
    // lists and lists with no current leads skip the check.
    if ((currentLeads != null && leads != null) &&
        (leadList != null && leadList.getLeadListId() != null) &&
        !currentLeads.isEmpty() && removesAllLeads(currentLeads, leads)) {
      logger.error("BaseLeadListService.removeLeads: Cannot remove all leads from a given lead list");
      throw new RuntimeException("Cannot remove all leads from a saved lead list");
    }
    List<LeadListLead> leadsAssocsToRemove = new ArrayList<LeadListLead>();
    for (Lead lead : leads) {
      // The links handed to makeTransient are new objects built from the lead and the list with
      // active set to false, not links loaded from the DAO.
      LeadListLead lllead = new LeadListLead();
      lllead.setLead(lead);
      lllead.setLeadList(leadList);
      lllead.setActive(false);
      leadsAssocsToRemove.add(lllead);
    }
    getLeadListLeadDAO().makeTransient(leadsAssocsToRemove);
    // Are there any stale leads to remove?
    List<Lead> leadsToRemove = new ArrayList<Lead>();
    // This pass runs after the links are deleted, so a lead whose email no longer matches any link
    // in any list is picked up here.
    for (Lead lead : leads) {
      List<SearchArgument> searchArguments = new ArrayList<SearchArgument>();
      searchArguments.add(SearchArgument.create("lead.email", SearchArgument.EQUAL, 
          lead.getEmail()));
      List<LeadListLead> leadListLeads = getLeadListLeadDAO().findBySearchArguments(searchArguments);
      if (null == leadListLeads || leadListLeads.size() == 0) {
        // The lead is looked up using its email as the id, marked inactive and queued for
        // deletion.
        Lead leadToRemove = (Lead) getLeadDAO().findById(lead.getEmail());
        leadToRemove.setActive(false);
        leadsToRemove.add(leadToRemove);
      }
    }
    // The lead DAO is called only when at least one lead was left without links.
    if (leadsToRemove.size() > 0) {
      getLeadDAO().makeTransient(leadsToRemove);
    }
  }
  
  /** True when every lead in currentLeads has a matching email among the given leads. */
  private boolean removesAllLeads(List<Lead> currentLeads, List<Lead> leads) {
    // Each current lead needs a match, and the first one without a match returns false; a current
    // lead with a null email never matches, so it alone makes the result false.
    for (Lead current : currentLeads) {
      boolean found = false;
      for (Lead lead : leads) {
        if (lead != null && current.getEmail() != null && current.getEmail().equals(lead.getEmail())) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /** {@inheritDoc} */
  public List<Lead> findLeadsBySearchArguments(List<SearchArgument> searchArguments, LeadList leadList) {

    // Qualify the lead search arguments
    for (SearchArgument searchArg : searchArguments) {
      // Only String sources get the "lead." prefix, so "email" becomes "lead.email" to address the
      // lead inside each link row; the caller's list and arguments are changed in place, so
      // passing them in again prefixes them a second time.
      if (searchArg.getSource() instanceof String) {
        searchArg.setSource("lead." + searchArg.getSource());
      }
    }
    // Add the lead list search argument
    if ((leadList != null) && (leadList.getLeadListId() != null)) {
      SearchArgument searchArg = SearchArgument.create("leadList.leadListId",
          SearchArgument.EQUAL, leadList.getLeadListId());
      searchArguments.add(searchArg);
    }

    // Run the query
    List<LeadListLead> leadListLeads = getLeadListLeadDAO().findBySearchArguments(searchArguments);
    // Extract the leads into their own list
    List<Lead> leadsToReturn = new ArrayList<Lead>();
    for (LeadListLead leadListLead : leadListLeads) {
      Lead leadToAdd = leadListLead.getLead();
      // The link's active flag overwrites the lead's own flag on the returned object.
      leadToAdd.setActive(leadListLead.getActive());
      leadsToReturn.add(leadToAdd);
    }
    return leadsToReturn;
  }
  
  /** {@inheritDoc} */
  public List<Lead> getLeads(LeadList leadList) {

    // Create search argument
    List<SearchArgument> searchArgs = new ArrayList<SearchArgument>();
    // With a null or unsaved list the argument list stays empty, so no list filter reaches the
    // DAO.
    if ((leadList != null) && (leadList.getLeadListId() != null)) {
      SearchArgument searchArg = SearchArgument.create("leadList.leadListId",
          SearchArgument.EQUAL, leadList.getLeadListId());
      searchArgs.add(searchArg);
    }

    // Run query
    List<LeadListLead> leadListLeads = getLeadListLeadDAO().findBySearchArguments(searchArgs);
    // Extract leads
    List<Lead> leadsToReturn = new ArrayList<Lead>();
    for (LeadListLead leadListLead : leadListLeads) {
      Lead leadToReturn = leadListLead.getLead();
      leadToReturn.setActive(leadListLead.getActive());
      leadsToReturn.add(leadToReturn);
    }
    return leadsToReturn;
  }

  /** {@inheritDoc} */
  public Integer getTotalCount() {
    return getLeadListDAO().getTotalCount();
  }
  
  /** {@inheritDoc} */
  public Integer getTotalCountLeads(LeadList leadList) {
    // leadList must not be null, since its id is read here; the count is the number of link rows
    // returned for that id, and a null result counts as 0.
    SearchArgument sa = SearchArgument.create("leadList.leadListId",
        SearchArgument.EQUAL, leadList.getLeadListId());
    List<SearchArgument> argList = new ArrayList<SearchArgument>();
    argList.add(sa);
    List<LeadListLead> joinedResults = getLeadListLeadDAO().findBySearchArguments(argList);
    if (null != joinedResults) {
      return joinedResults.size();
    } else {
      return 0;
    }
  }
  
  /**
   * Returns true when no stored lead list has exactly this name, compared case-sensitively; for
   * example "VIP" against names "VIP" and "All" gives false. All lists are loaded on each call.
   */
  public boolean validateForm(String value) {
    boolean unique = true;
    List<LeadList> leadLists = getAll();
    for(LeadList leadList : leadLists) {
      if(value.equals(leadList.getName())) {
        unique = false;
        break;
      }
    }
    return unique;
  }

  /** standard getter */
  public LeadListDAO getLeadListDAO() {
    return leadListDAO;
  }

  /** standard setter */
  public void setLeadListDAO(LeadListDAO leadListDAO) {
    this.leadListDAO = leadListDAO;
  }

  /** standard getter */
  public LeadListFactory getLeadListFactory() {
    return leadListFactory;
  }

  /** standard setter */
  public void setLeadListFactory(LeadListFactory leadListFactory) {
    this.leadListFactory = leadListFactory;
  }

  /** standard getter */
  public LeadListLeadDAO getLeadListLeadDAO() {
    return leadListLeadDAO;
  }

  /** standard setter */
  public void setLeadListLeadDAO(LeadListLeadDAO leadListLeadDAO) {
    this.leadListLeadDAO = leadListLeadDAO;
  }

  /** standard getter */
  public LeadDAO getLeadDAO() {
    return leadDAO;
  }

  /** standard setter */
  public void setLeadDAO(LeadDAO leadDAO) {
    this.leadDAO = leadDAO;
  }
}
