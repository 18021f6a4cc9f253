package com.melvaza.livesite.spring.hibernate;

import java.io.Serializable;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The Class OpenSessionsInViewHelper.
 */
public class OpenSessionsInViewHelper implements Serializable {
	
	/** Default serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** Default  BEAN_ID. */
	public static final String BEAN_ID_DEFAULT = "runtime.rendering.OpenSessionsInView";

	/** Logger. */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/** flag to indicate using single session per session factory. */
	protected boolean mSingleSession = true;

	/** List with any referenced sessionFactories. */
	protected List mSessionFactories;

	/** Array of booleans which indicates whether session factory session existed before or not. */
	protected boolean[] mParticipation;

	/**
	 * Sets the single session.
	 * 
	 * @param singleSession
	 *            the new single session
	 */
	public void setSingleSession(boolean singleSession) {
		mSingleSession = singleSession;
	}

	/**
	 * Checks if is single session.
	 * 
	 * @return true, if is single session
	 */
	protected boolean isSingleSession() {
		return mSingleSession;
	}

	/**
	 * Returns the sessionFactories.
	 * 
	 * @return the sessionFactories
	 */
	public List getSessionFactories() {
		return mSessionFactories;
	}

	/**
	 * Sets the sessionFactories.
	 * 
	 * @param sessionFactories
	 *            the sessionFactories to set
	 */
	public void setSessionFactories(List sessionFactories) {
		this.mSessionFactories = sessionFactories;
	}

	/**
	 * Sets the up session factories.
	 */
	public void setupSessionFactories() {

		// One flag per factory, at the same index as in mSessionFactories. Cleanup reads by index,
		// so the list must not change between setup and cleanup, and setup must run first.
		mParticipation = new boolean[mSessionFactories.size()];
		for (int i = 0; i < mSessionFactories.size(); i++) {
			SessionFactory factory = (SessionFactory) mSessionFactories.get(i);
			mParticipation[i] = setupSessionFactory(factory);
		}
	}

	/**
	 * Cleanup session factories.
	 */
	public void cleanupSessionFactories() {
		for (int i = 0; i < mSessionFactories.size(); i++) {
			SessionFactory sessionFactory = (SessionFactory) mSessionFactories
					.get(i);
			cleanupSessionFactory(sessionFactory, mParticipation[i]);
		}
	}

	/**
	 * Setup session factory.
	 * 
	 * @param sessionFactory
	 *            the session factory
	 * @return true, if an existing session or deferred close was already
	 *         active and is only participated in
	 */
	protected boolean setupSessionFactory(SessionFactory sessionFactory) {

		Session session = null;
		boolean participate = false;

		// Single-session mode binds one session to the thread. Otherwise Spring's deferred close
		// collects sessions and closes them at cleanup.
		if (isSingleSession()) {
			// single session mode
			if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
				// do not modify the Session: just set the participate flag
				participate = true;
			} else {

				if (mLogger.isDebugEnabled()) {
					DataSource ds = SessionFactoryUtils
							.getDataSource(sessionFactory);
					mLogger
							.debug("setupSessionFactory: opening single hibernate session for datasource: "
									+ ds.toString());
				}

				// Opened only when nothing is bound yet. This holder is what cleanup later unbinds
				// and closes.
				session = getSession(sessionFactory);
				TransactionSynchronizationManager
						.bindResource(sessionFactory, new SessionHolder(
								session));
			}
		} else {
			// deferred close mode
			if (SessionFactoryUtils.isDeferredCloseActive(sessionFactory)) {

				// do not modify deferred close: just set the participate flag
				participate = true;
			} else {
				SessionFactoryUtils.initDeferredClose(sessionFactory);
			}
		}

		// True means an outer scope already owns the session or deferred close, so cleanup must
		// leave it untouched.
		return participate;
	}

	/**
	 * Cleanup session factory.
	 * 
	 * @param sessionFactory
	 *            the session factory
	 * @param participate
	 *            the participate
	 */
	protected void cleanupSessionFactory(SessionFactory sessionFactory,
			boolean participate) {

		// Taken before the unbind below, while the session opened in setup is still bound to the
		// thread.
		Session current = (isSingleSession() && !participate) ? sessionFactory.getCurrentSession() : null;

		// Participating factories are skipped, so only the scope that opened a session closes it.
		if (!participate) {
			if (isSingleSession()) {
				// single session mode
				TransactionSynchronizationManager.unbindResource(sessionFactory);

				if (mLogger.isDebugEnabled()) {
					DataSource ds = SessionFactoryUtils
							.getDataSource(sessionFactory);
					mLogger
							.debug("doFilterCleanupPerSessionFactory: closing single hibernate session for datasource: "
									+ ds.toString());
				}

				closeSession(current, sessionFactory);
			} else {
				// Closes every session collected since initDeferredClose in setup.
				SessionFactoryUtils.processDeferredClose(sessionFactory);

			}
		}

	}

	/**
	 * Default implementation that opens a Session on the underlying
	 * SessionFactory. Can be overridden to use custom strategies that return a
	 * Session instead.
	 * 
	 * @param sessionFactory
	 *            the session factory
	 * @return the session
	 * @throws DataAccessResourceFailureException
	 *             the data access resource failure exception
	 */
	protected Session getSession(SessionFactory sessionFactory)
			throws DataAccessResourceFailureException {
		// this will inherit the datasource that was set on the sessionFactory
		// xml
		Session session = SessionFactoryUtils.getSession(sessionFactory, true);
		// The session never flushes on its own. Changes reach the database only through an
		// explicit flush.
		session.setFlushMode(FlushMode.NEVER);
		return session;
	}

	/**
	 * Default implementation that closes the given Session. Can be overridden
	 * to use custom strategies for closing.
	 * 
	 * @param session
	 *            the session to close
	 * @param sessionFactory
	 *            the session factory
	 */
	protected void closeSession(Session session, SessionFactory sessionFactory) {
		SessionFactoryUtils.closeSession(session);
	}

}
