/*
 * Campaign data access contract built on the Hibernate base DAO, adding one query driven by a list
 * of search arguments.
 */
package com.melvaza.livesite.campaign.dao;

import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;

import java.util.List;

public interface CampaignDAO extends HibernateDataAccessObject
{
    List getCampaignsWithChannels( List searchArguments );
}
