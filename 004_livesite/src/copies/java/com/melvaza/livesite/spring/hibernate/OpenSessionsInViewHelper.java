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
 * A helper class for standardizing the configuration of Hibernate session
 * filtering across a list of Session Factories, either with a single session
 * per factory or in deferred close mode.
 */
public class OpenSessionsInViewHelper implements Serializable {

	private static final long serialVersionUID = 1;

	public static final String BEAN_ID_DEFAULT = "runtime.rendering.OpenSessionsInView";


    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Use single session. Defaults to <b>true</b>.
     */
    protected boolean mSingleSession = true;

    /**
     * The list of Session Factories (List<SessionFactory>) to filter/manage.
     */
    protected List mSessionFactories;

    /**
     * Remember setup state.
     */
    protected boolean [] mParticipation;


	/**
	 * Create a default instance.
	 */
	public OpenSessionsInViewHelper() {
	}

	public void setSingleSession(boolean singleSession) {
		this.mSingleSession = singleSession;
	}

	protected boolean isSingleSession() {
		return mSingleSession;
	}

	public List getSessionFactories() {
		return this.mSessionFactories;
	}

	public void setSessionFactories( List sessionFactories ) {
		this.mSessionFactories = sessionFactories;
	}

	/**
	 * mSessionFactories must be set before this call. mParticipation[i] holds the result for the
	 * factory at index i, so the list must keep its size and order until cleanupSessionFactories
	 * runs.
	 */
	public void setupSessionFactories() {
		mParticipation = new boolean[ mSessionFactories.size() ];
		for ( int i=0; i< mSessionFactories.size(); i++ ) {
			SessionFactory sf = (SessionFactory) mSessionFactories.get(i);
			mParticipation[i] = setupSessionFactory( sf );
		}
	}

	/**
	 * Does nothing when no factories are set or setup has not run. mParticipation keeps only the
	 * latest setup, so each setup must be followed by its cleanup before the next setup on this
	 * instance.
	 */
	public void cleanupSessionFactories() {
		for ( int index=0; null!=mSessionFactories && null != mParticipation && index<mSessionFactories.size(); index++ ) {
			SessionFactory sf = (SessionFactory)mSessionFactories.get(index);
			cleanupSessionFactory( sf, mParticipation[index] );
		}
	}

	protected boolean setupSessionFactory( SessionFactory sessionFactory ) {

		Session session = null;
		// True means a session or deferred close was already in place for this factory, so cleanup
		// must leave it for whoever set it up.
		boolean participate = false;

		if (isSingleSession()) {
			// single session mode
			if ( TransactionSynchronizationManager.hasResource(sessionFactory) ) {
				// Do not modify the Session: just set the participate flag.
				participate = true;
			}
			else {
				// The data source is looked up only when debug logging is on.
				if ( mLogger.isDebugEnabled() ) {
					DataSource ds = SessionFactoryUtils.getDataSource( sessionFactory );
					mLogger.debug("setupSessionFactory: opening single hibernate session for datasource: "+ds.toString() );
				}
		    	session = getSession( sessionFactory );
		    	// Binding the holder makes this session the one SessionFactoryUtils returns for
		    	// this factory on the current thread, until cleanup unbinds it.
		    	TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
			}
		}
		else {
			// deferred close mode
			if ( SessionFactoryUtils.isDeferredCloseActive(sessionFactory) ) {
				// Do not modify deferred close: just set the participate flag.
				participate = true;
			}
			else {
				SessionFactoryUtils.initDeferredClose(sessionFactory);
			}
		}

		return participate;
	}

	protected void cleanupSessionFactory( SessionFactory sessionFactory, boolean participate ) {

		Session session = (isSingleSession() && !participate) ? sessionFactory.getCurrentSession() : null;
		// Only a setup that opened the session or started deferred close undoes it here.
		if ( !participate ) {
			if (isSingleSession()) {
				// single session mode
				TransactionSynchronizationManager.unbindResource(sessionFactory);

				if ( mLogger.isDebugEnabled() ) {
					DataSource ds = SessionFactoryUtils.getDataSource( sessionFactory );
					mLogger.debug("doFilterCleanupPerSessionFactory: closing single hibernate session for datasource: "+ds.toString() );
				}
				// The resource is unbound before the session is closed, so the thread is never
				// left holding a closed session.
				closeSession(session, sessionFactory);
			}
			else {
				// deferred close mode
				SessionFactoryUtils.processDeferredClose(sessionFactory);
			}
		}
	}

	/**
	 * Open a Session for the given factory with flush mode NEVER.
	 */
    protected Session getSession(SessionFactory sessionFactory) throws DataAccessResourceFailureException {
		Session session = SessionFactoryUtils.getSession(sessionFactory, true);
		// With FlushMode.NEVER the session does not flush by itself. Changes reach the database
		// only through an explicit flush.
		session.setFlushMode(FlushMode.NEVER);
		return session;
	}

    /**
     * Close the given Session.
     * May be overridden in subclasses.
     * @param session the Hibernate Session to close
     */
    protected void closeSession( Session session, SessionFactory sessionFactory ) {
    	SessionFactoryUtils.closeSession(session);
    }
}
