package com.melvaza.livesite.campaign.dao;

import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;

/**
 * Data access object for Lead.
 * 
 */
public interface LeadDAO extends HibernateDataAccessObject
{

}
