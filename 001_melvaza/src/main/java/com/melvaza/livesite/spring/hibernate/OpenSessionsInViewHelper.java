package com.melvaza.livesite.spring.hibernate;

import java.io.Serializable;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Helper class for open sessions in view functionality.
 *
 */
public class OpenSessionsInViewHelper implements Serializable {

   private static final long serialVersionUID = 1L;

   public final static String BEAN_ID_DEFAULT = "runtime.rendering.OpenSessionsInView";

   protected final Log mLogger = LogFactory.getLog(this.getClass());

   protected boolean mSingleSession = true;

   protected List mSessionFactories;

   /**
    * Entry i is true when a session was already bound for factory i before setup. It is sized from
    * the factory list in setupSessionFactories, so that list must not change between setup and
    * cleanup.
    */
   protected boolean[] mParticipation;

   /**
    * Set whether a single session is bound to the transaction synchronization manager.
    *
    */
   public void setSingleSession(boolean singleSession) {
      mSingleSession = singleSession;
   }

   /**
    * Return whether to potentially create a single Hibernate Session for all
    * calls within a request, binding it to the thread via the
    * TransactionSynchronizationManager.  Default is "true". Turn this flag
    * off to create a new Session for every call.
    *
    */
   protected boolean isSingleSession() {
      return mSingleSession;
   }

   public List getSessionFactories() {
      return mSessionFactories;
   }

   public void setSessionFactories(List sessionFactories) {
      mSessionFactories = sessionFactories;
   }

   /**
    * Setup the session factories.
    */
   public void setupSessionFactories() {
      // Rebuilt on every call; the factory list must be set first or this throws a
      // NullPointerException.
      mParticipation = new boolean[mSessionFactories.size()];
   // Setup session factories
      for (int i = 0; i < mSessionFactories.size(); i++) {
         SessionFactory factory = (SessionFactory) mSessionFactories.get(i);
         mParticipation[i] = setupSessionFactory(factory);
      }
   }

   /**
    * Clean up the session factories. This part closes any open session.
    *
    */
   public void cleanupSessionFactories() {
      // The null checks make cleanup do nothing when setup never ran or no factories were
      // configured.
      for (int i = 0; null != mSessionFactories && null != mParticipation && i < mSessionFactories.size(); i++) {
         SessionFactory sessionFactory = (SessionFactory) mSessionFactories.get(i);
         cleanupSessionFactory(sessionFactory, mParticipation[i]);
      }
   }

   /**
    * Setup a session factory and bind the session facory to the synchronization
    * manager
    * @param sessionFactory
    * @return true if a session was already bound for the factory
    */
   protected boolean setupSessionFactory(SessionFactory sessionFactory) {
      Session session = null;
      boolean participate = false;

      // With single session off nothing is bound and false is returned. If a session is already
      // bound, it is left as it is and the result is true.
      if (isSingleSession()) {
         // single session mode
         if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
            // Do not modify the Session: just mark the request accordingly.
            participate = true;
         } else {
            if (mLogger.isDebugEnabled()) {
               // The data source is looked up only for the debug message, so the lookup is skipped
               // when debug is off.
               DataSource ds = SessionFactoryUtils.getDataSource(sessionFactory);
               mLogger.debug("setupSessionFactory: opening single hibernate session for datasource: " + ds.toString());
            }

            session = getSession(sessionFactory);
            // Bound under the factory itself; cleanup unbinds with the same key.
            TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
         }
      }

      return participate;
   }

   /**
    * Clean up a session factory
    *
    * @param sessionFactory
    * @param participate
    */
   protected void cleanupSessionFactory(SessionFactory sessionFactory, boolean participate) {
      // Taken from the holder bound in setup, only when this helper closes the session.
      Session current = null;
      // Only a session this helper opened and bound is unbound and closed; one that was bound
      // before setup is left to whoever bound it.
      if (!participate && isSingleSession()) {
         // Unbind the session from the thread before closing it.
         current = ((SessionHolder) TransactionSynchronizationManager.unbindResource(sessionFactory)).getSession();

         if (mLogger.isDebugEnabled()) {
            DataSource ds = SessionFactoryUtils.getDataSource(sessionFactory);
            mLogger.debug("doFilterCleanupPerSessionFactory: closing single hibernate session for datasource: " + ds.toString());
         }
         closeSession(current);
      }
   }

   /**
    * Open a session for session factory.
    *
    * @param sessionFactory
    * @return the opened session
    * @throws org.hibernate.HibernateException
    */
   protected Session getSession(SessionFactory sessionFactory) throws HibernateException {
      Session session = sessionFactory.openSession();
      // AUTO lets Hibernate flush pending changes before queries that need them and at commit.
      session.setFlushMode(FlushMode.AUTO);
      return session;
   }

   protected void closeSession(Session session) {
      SessionFactoryUtils.closeSession(session);
   }

}
