/*
 * LeadList persistence that skips the base save path, working directly on the session factory's
 * current session and returning the same instance it was given.
 */
package com.melvaza.livesite.campaign.dao.impl;

import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.dao.LeadListDAO;
import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

import org.hibernate.Session;

public class LeadListDAOImpl extends BaseHibernateDataAccessObject implements LeadListDAO
{

    public LeadListDAOImpl()
    {
        super();
    }

    public LeadListDAOImpl(final Class 	persistentClass)
    {
        super(persistentClass);
    }


    public Object makePersistent(Object entity)
    {
        final Session sess = getSessionFactory().getCurrentSession();
        // Only entities not yet attached to the session go to saveOrUpdate; attached ones are left
        // for the session to flush. Either way the transient flag is cleared.
        if (!sess.contains(entity))
        {
        	sess.saveOrUpdate(entity);
        } 
        ((LeadList)entity).setTransient(false);
        return entity;
    }

    public Object makeTransient(Object entity)
    {
        Object o = super.makeTransient(entity);
        ((LeadList)o).setTransient(true);
        return o;
    }


}
