/*
 * Concrete DAO with no behaviour of its own; both constructors pass straight through to the
 * Hibernate base class.
 */
package com.melvaza.livesite.campaign.dao.impl;

import com.melvaza.livesite.campaign.dao.ChannelReferenceDAO;
import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

public class ChannelReferenceDAOImpl extends BaseHibernateDataAccessObject implements ChannelReferenceDAO
{

    public ChannelReferenceDAOImpl()
    {
        super();
    }

    /**
     * Hands the entity class the base DAO should operate on to the superclass.
     */
    public ChannelReferenceDAOImpl( final Class persistentClass)
    {
        super(persistentClass);
    }

}
