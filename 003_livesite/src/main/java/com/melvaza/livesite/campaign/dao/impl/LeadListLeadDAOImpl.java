/*
 * LeadListLead persistence that delegates saving and removal to the Hibernate base DAO, then sets
 * the transient flag on the object the base class returns: false after makePersistent, true after
 * makeTransient.
 */
package com.melvaza.livesite.campaign.dao.impl;

import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.LeadListLead;
import com.melvaza.livesite.campaign.dao.LeadListLeadDAO;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

import java.util.List;

public class LeadListLeadDAOImpl extends BaseHibernateDataAccessObject implements LeadListLeadDAO
{

    public LeadListLeadDAOImpl()
    {
        super();
    }

    public LeadListLeadDAOImpl(final Class persistentClass)
    {
        super(persistentClass);
    }

    public Object makePersistent(Object entity)
    {
        final Object o = super.makePersistent(entity);
        ((LeadListLead)o).setTransient(false);
        return o;
    }


    public Object makeTransient(final Object entity)
    {
        final Object o = super.makeTransient(entity);
        ((LeadListLead)o).setTransient(true);
        return o;
    }

	@Override
	public List<LeadListLead> findByLeadListAndSearchArguments(List<SearchArgument> pSearchArguments, LeadList pLeadList) {
		return null;
	}
}
