/*
 * Common base for the optimost data access objects, passing an optional persistent class up to the
 * Hibernate base.
 */
package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

public class AbstractOptimostDao extends BaseHibernateDataAccessObject
{
    public AbstractOptimostDao()
    {
    }

    public AbstractOptimostDao(Class persistentClass)
    {
        super(persistentClass);
    }
}
