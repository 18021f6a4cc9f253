/*
 * Adds no methods; all behaviour is inherited from the Hibernate data access contract.
 */
package com.melvaza.livesite.campaign.dao;

import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;

public interface LeadListDAO extends HibernateDataAccessObject
{
}
