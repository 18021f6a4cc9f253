/*
 * Looks up user profiles with Hibernate Criteria queries on the session factory's current session.
 * Login lookups match userName and, when one is given, password; site lookups join the profile's
 * sites association. The persist and remove overrides set each profile's transient flag after the
 * base DAO has done its work.
 */
package com.melvaza.livesite.hibernate.p13n.dao.impl;

import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;
import com.melvaza.livesite.p13n.dao.UserProfileDAO;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateUserProfileDAO extends BaseHibernateDataAccessObject implements UserProfileDAO {

    private static final String COLUMN_USER_NAME = "userName";
    private static final String COLUMN_PASSWORD = "password";

    public HibernateUserProfileDAO() {
        super();
    }

    public HibernateUserProfileDAO(Class persistentClass) {
        super(persistentClass);
    }

    /**
     * @see com.melvaza.livesite.p13n.dao.UserProfileDAO#findByLogin(java.lang.String)
     * @return null or a UserProfile
     */
    public UserProfile findByLogin(String login) {
        // A null password drops the password restriction, so this matches on user name alone.
        return findByLogin(login, null);
    }

    /**
     * @see com.melvaza.livesite.p13n.dao.UserProfileDAO#findByLogin(java.lang.String,
     *      java.lang.String)
     * @return null or a UserProfile
     */
    public UserProfile findByLogin(String login, String password) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(
                getPersistentClass());
        criteria.add(Restrictions.eq(COLUMN_USER_NAME, login));
        if (password != null) {
            criteria.add(Restrictions.eq(COLUMN_PASSWORD, password));
        }
        // uniqueResult returns null when no row matches and throws when more than one does, so
        // each user name must map to at most one profile.
        return (UserProfile) criteria.uniqueResult();
    }

    /**
     * @see com.melvaza.livesite.p13n.dao.UserProfileDAO#findBySite(java.lang.String)
     */
    public List findBySite(String siteId) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(
                getPersistentClass());
        // The nested criteria joins the sites association and filters on the joined site's id, so
        // it returns every profile linked to that site.
        criteria.createCriteria("sites").add(Restrictions.eq("id", siteId));
        return criteria.list();
    }

    /**
     * @see com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject#makePersistent(java.lang.Object)
     */
    @Override
    public Object makePersistent(Object entity) {
        // The flag is set on the object the superclass returns, and the cast fails unless that
        // object is a UserProfile.
        Object o = super.makePersistent(entity);
        ((UserProfile) o).setTransient(false);
        return o;
    }

    /**
     * @see com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject#makeTransient(java.lang.Object)
     */
    @Override
    public Object makeTransient(Object entity) {
        Object o = super.makeTransient(entity);
        ((UserProfile) o).setTransient(true);
        return o;
    }
}
