/*
 * Lead persistence that stamps audit dates before delegating to the Hibernate base DAO, then sets
 * the transient flag on the entity the base class returns. Saving a lead first looks up any stored
 * lead, using the incoming email as the id. The collection save is a loop over that same per-lead
 * path.
 */
package com.melvaza.livesite.campaign.dao.impl;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.dao.LeadDAO;
import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class LeadDAOImpl extends BaseHibernateDataAccessObject implements LeadDAO
{

    public LeadDAOImpl()
    {
        super();
    }

    public LeadDAOImpl(final Class 	persistentClass)
    {
        super(persistentClass);
    }

    public Object makePersistent(Object entity)
    {   
        // An existing record supplies the original creation date, so re-saving never resets it. A
        // new lead gets the current time. lastModifiedDate is set to now on every save.
        Lead leadExist = (Lead)findById(((Lead)entity).getEmail());
        if (null == leadExist)
        {
            ((Lead)entity).setCreationDate(new Date());
        } 
        else
        {
            ((Lead)entity).setCreationDate(leadExist.getCreationDate());
        }
        ((Lead)entity).setLastModifiedDate(new Date());
        Object o = super.makePersistent(entity);
        ((Lead)o).setTransient(false);
        return o;
    }

    /**
     * Rebuilds the collection in iteration order from the objects each save returns, so callers
     * keep the persisted instances; every element must be a Lead, and the collection must support
     * clear and addAll.
     */
    public void makePersistent(Collection entities)
    {
        Collection tmp = new LinkedList();
        for(Iterator i = entities.iterator(); i.hasNext(); )
        {
            tmp.add(makePersistent(i.next()));
        }
        entities.clear();
        entities.addAll(tmp);
    }

    public Object makeTransient(Object entity)
    {
        Object o = super.makeTransient(entity);
        ((Lead)o).setTransient(true);
        return o;
    }

}
