/*
 * Data access contract for LeadListLead entities, adding one lookup that filters by a list of
 * search arguments within a given LeadList.
 */
package com.melvaza.livesite.campaign.dao;

import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.LeadListLead;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;

import java.util.List;

public interface LeadListLeadDAO extends HibernateDataAccessObject
{
    List<LeadListLead> findByLeadListAndSearchArguments(
            List<SearchArgument> pSearchArguments, LeadList pLeadList);

}
