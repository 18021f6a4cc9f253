package com.melvaza.livesite.hibernate.p13n.dao.impl;

import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;
import com.melvaza.livesite.p13n.dao.UserProfileDAO;
import com.melvaza.livesite.p13n.model.UserProfile;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Provides database access methods for managing
 * {@link UserProfile} persistables.
 *
 */
public class HibernateUserProfileDAO extends BaseHibernateDataAccessObject implements UserProfileDAO {

    private static final String COLUMN_USER_NAME = "userName";
    private static final String COLUMN_PASSWORD = "password";

    /**
     * Unparameterized constructor. See
     * {@link BaseHibernateDataAccessObject#BaseHibernateDataAccessObject()}
     * for details.
     */
	public HibernateUserProfileDAO() {
        super();
	}
 
    /**
     * Parameterized constructor. See
     * {@link BaseHibernateDataAccessObject#BaseHibernateDataAccessObject(Class)}
     * for details.
     * @param persistentClass The persistent class to use.
     */
 	public HibernateUserProfileDAO(Class persistentClass) {
		super(persistentClass);
	}

    /**
     * Finds a single user by the name used to login.
     * @param login
     * @return the matching profile or <code>null</code>
     */
    public UserProfile findByLogin(String login) {
        return findByLogin(login, null);
    }

    public UserProfile findByLogin(String login, String password) {
        Criteria c = getSessionFactory().getCurrentSession().createCriteria(getPersistentClass());
        c.add(Restrictions.eq(COLUMN_USER_NAME, login));
        if (null != password) {
            c.add(Restrictions.eq(COLUMN_PASSWORD, password));
        }
        return (UserProfile)c.uniqueResult();
    }

    /**
     * Finds the user profiles available for the site based
     * ID passed to this method.
     * @param siteId
     * @return the matching user profiles
     */
    public List findBySite(String siteId) {
        Criteria c = getSessionFactory().getCurrentSession().createCriteria(getPersistentClass());
        Criteria sites = c.createCriteria("sites");
        Criterion where = Restrictions.eq("id", siteId);
        sites.add(where);
        return c.list();
    }

    @Override
    public Object makePersistent(Object o) {
        o = super.makePersistent(o);
        ((UserProfile)o).setTransient(false);
        return o;
    }

    @Override
    public Object makeTransient(Object o) {
        o = super.makeTransient(o);
        ((UserProfile)o).setTransient(true);
        return o;
    }

}
