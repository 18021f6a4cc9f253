/*
 * Connects a local data store, reached through DAOs, with a remote experiment service, reached
 * through sessions opened by a session factory. Users are signed in through authenticate, which
 * reuses a ticket kept in the context's session scope. It reopens that ticket when it is older
 * than the TTL or a refresh is asked for, and otherwise builds a new ticket from the user
 * credentials in business preferences. Most remote operations open a session from a ticket,
 * convert the local model to the remote model, call the remote API, copy the returned ids or
 * fields back, and then persist locally. The service observes its system credentials, so changes
 * to their service URL or enabled flag reconfigure the session factory and mEnabled. Set the
 * credentials and the session factory before calling initService.
 */
package com.melvaza.livesite.optimost.impl;

import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.optimost.CounterDao;
import com.melvaza.livesite.optimost.ExperimentDao;
import com.melvaza.livesite.optimost.OptimostAuthenticationException;
import com.melvaza.livesite.optimost.OptimostAuthenticationException.AuthenticationError;
import com.melvaza.livesite.optimost.OptimostConstraintException;
import com.melvaza.livesite.optimost.OptimostService;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.OptimostAuthentication;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.ToLiveSiteModelConverter;
import com.melvaza.livesite.optimost.model.ToOptimostModelConverter;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.system.Version;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.optimost.Configuration;
import com.melvaza.optimost.OptimostSession;
import com.melvaza.optimost.OptimostSessionFactory;
import com.melvaza.optimost.OptimostTicket;
import com.melvaza.optimost.client.OptimostClientException;
import com.melvaza.optimost.client.OptimostClientResponse.Message;
import com.melvaza.optimost.util.AccountMcaEnablePair;
import com.melvaza.optimost.util.KeySecretPair;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Core Optimost Service logic.
 */
public class BaseOptimostService extends AbstractService implements OptimostService, Observer
{
	/** commons-logging logger instance */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/** Time-to-live for Optimost sessions */
	private long mOptimostSessionTtlMillis = 28800000L; // 8 hours

	/** The system credentials for access to the optimost service. */
	protected OptimostAuthentication mSystemCredentials;

	/**
	 * Fetches the DAO factory bean from the application context, then calls update with the system
	 * credentials as the Observable. This pushes their current URL and enabled flag into the
	 * session factory once at start-up, which adding this service as an observer does not do.
	 * mSystemCredentials must already be set, because update calls equals on it.
	 */
	public void initService()
	{
		// Replaces any factory injected earlier through setDaoFactory.
		mDaoFactory = (DataAccessObjectFactory) ApplicationContextUtils.getBean("dao.DataAccessObjectFactory");
		update(mSystemCredentials, null);
	}

	public String getServiceDescription()
	{
		return "SitePublisher Optimost Service v" + Version.getProductVersion();
	}

	@Override
	public void destroyService()
	{
		// Detaches from the credentials after the base shutdown, so later credential changes no
		// longer reconfigure a destroyed service.
		super.destroyService();
		if (mSystemCredentials != null)
		{
			mSystemCredentials.deleteObserver(this);
		}
	}

	/**
	 * Reads the ticket stored in the session scope under the ticket class name. Returns null when
	 * the context has no scope or nothing has been stored yet.
	 */
	protected OptimostTicket getSessionTicket(LiveSiteContextService context)
	{
		OptimostTicket ot = null;

		if (context.getScope() != null)
		{
			ot = (OptimostTicket) context.getScope().getSessionScope().getAttribute(OptimostTicket.class.getName());
		}

		return ot;
	}

	/**
	 * Stores under the same key that getSessionTicket reads. Without a scope nothing is stored, so
	 * the next authenticate call builds a ticket from credentials again.
	 */
	protected void setSessionTicket(LiveSiteContextService context, OptimostTicket ticket)
	{
		if (context.getScope() != null)
		{
			context.getScope().getSessionScope().setAttribute(OptimostTicket.class.getName(), ticket);
		}
	}

	/**
	 * Fetches account data for the system account pair. On a client exception it logs the response
	 * status, or null when there is no response, and returns an empty pair instead of throwing.
	 * Callers therefore see a failure only as an empty result.
	 */
	public AccountMcaEnablePair getOptimostAPIJson() throws OptimostAuthenticationException
	{
		// Default returned unchanged when the remote call fails.
		AccountMcaEnablePair accountMcaEnabledPair = new AccountMcaEnablePair();
		try
		{
			accountMcaEnabledPair = mSessionFactory.getOptimostAPIJson(this.mSystemCredentials.getAccountPair());
		} catch (OptimostClientException ce)
		{
			if (mLogger.isErrorEnabled())
			{
				mLogger.error("validateSystemCredentials: unknown error code: " + (ce.getResponse() != null ? ce.getResponse().getStatus() : null));
			}
		}
		return accountMcaEnabledPair;

	}

	/**
	 * Returns true on success and throws on failure, so it never returns false. The first message
	 * of the error response picks the error type. With no response or an empty body, the error
	 * stays INVALID_SERVICE_URL. Code 402 gives INVALID_ACCOUNT_PAIR. Code 400 keeps
	 * INVALID_SERVICE_URL but uses the server's localized text. Any other code, or a body with no
	 * messages, gives UNKNOWN_ERROR.
	 */
	public boolean validateSystemCredentials() throws OptimostAuthenticationException
	{
		boolean accountValid = false;

		try
		{
			mSessionFactory.validateAccount(this.mSystemCredentials.getAccountPair());
			accountValid = true;

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("validateSystemCredentials: system credentials are valid.");
			}
		}
		catch (OptimostClientException oce)
		{
			String message = "Invalid service URL: " + mSessionFactory.getConfiguration().getServiceUrl();
			AuthenticationError error = AuthenticationError.INVALID_SERVICE_URL;
			if ((oce.getResponse() != null) && !StringUtils.isEmpty(oce.getResponse().getResponseBody()))
			{
				List<Message> messages = oce.getResponse().getMessages();
				if (messages.size() > 0)
				{
					Message msg = messages.get(0);
					message = msg.getLocalizedMessage();

					// Example: a first message with code 402 yields its localized text together
					// with INVALID_ACCOUNT_PAIR.
					if (msg.getCode() == 402)
					{
						error = AuthenticationError.INVALID_ACCOUNT_PAIR;
					}
					else if (msg.getCode() != 400)
					{
						if (mLogger.isErrorEnabled())
						{
							mLogger.error("validateSystemCredentials: unknown error code: " + oce.getResponse().getStatus());
						}
						message = "An unknown error has occurred.";
						error = AuthenticationError.UNKNOWN_ERROR;
					} 
				}		   
				else
				{
					message = "An unknown error has occurred.";
					error = AuthenticationError.UNKNOWN_ERROR;
				}
			}

			// The cause is not chained, so only the mapped message and error type reach the
			// caller.
			throw new OptimostAuthenticationException(message, null, error);
		}

		return accountValid;
	}

	/**
	 * Passes refreshTicket false, so an unexpired cached ticket is reused and only its access time
	 * is bumped.
	 */
	public OptimostTicket authenticate(LiveSiteContextService context) throws OptimostAuthenticationException 
	{
		return authenticate(context, false);
	}

	/**
	 * Uses the same mapping as validateSystemCredentials, except that code 402 is split by the
	 * message text. Text containing "Invalid user" gives INVALID_USER_PAIR, and anything else
	 * gives INVALID_ACCOUNT_PAIR. It returns the exception rather than throwing, so the
	 * authenticate paths can throw it from their catch blocks.
	 */
	private OptimostAuthenticationException getOptimostAuthenticationException(OptimostClientException oce) 
	{
		String message = "Invalid service URL: " + mSessionFactory.getConfiguration().getServiceUrl();
		AuthenticationError error = AuthenticationError.INVALID_SERVICE_URL;
		if ((oce.getResponse() != null) && !StringUtils.isEmpty(oce.getResponse().getResponseBody()))
		{
			List<Message> messages = oce.getResponse().getMessages();
			if (messages.size() > 0)
			{
				Message msg = messages.get(0);
				message = msg.getLocalizedMessage();

				if (msg.getCode() == 402)
				{
					if (msg.getMessage() != null && msg.getMessage().indexOf("Invalid user") >= 0)
					{
						error = AuthenticationError.INVALID_USER_PAIR;
					} else
					{
						error = AuthenticationError.INVALID_ACCOUNT_PAIR;
					}
				} 
				else if (msg.getCode() != 400)
				{
					if (mLogger.isErrorEnabled())
					{
						mLogger.error("validateSystemCredentials: unknown error code: " + oce.getResponse().getStatus());
					}
					message = "An unknown error has occurred.";
					error = AuthenticationError.UNKNOWN_ERROR;
				}
			}		   
			else
			{
				message = "An unknown error has occurred.";
				error = AuthenticationError.UNKNOWN_ERROR;
			}
		}

		return new OptimostAuthenticationException(message, null, error) ;
	}
	
	/**
	 * Checks the system account pair first, then the cached ticket, then stored preferences. When
	 * no ticket is cached and preferences hold no valid user pair, it logs and returns null
	 * without throwing, so callers must check for null. Each newly opened ticket replaces the
	 * session attribute.
	 */
	public OptimostTicket authenticate(LiveSiteContextService context, boolean refreshTicket) throws OptimostAuthenticationException
	{
		if ((mSystemCredentials.getAccountPair() == null) || !mSystemCredentials.getAccountPair().isValid())
		{
			throw new OptimostAuthenticationException("Invalid account pair", null, AuthenticationError.INVALID_ACCOUNT_PAIR);
		}

		OptimostTicket ticket = getSessionTicket(context);
		
		if (ticket != null)
		{
			// Example: with the default 8-hour TTL, a ticket last used 9 hours ago is expired and
			// is reopened. Passing refreshTicket true forces a reopen at any age.
			if (isExpired(ticket) || refreshTicket)
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("authenticate: ticket is expired, attemping to reauthenticate.");
				}

				try
				{
					// Reopens with the user pair from the old ticket rather than from preferences,
					// so the same user is signed in again.
					OptimostSession session = mSessionFactory.openSession(mSystemCredentials.getAccountPair(), ticket.getUserPair());
					ticket = session.getTicket();
					setSessionTicket(context, ticket);					
				}
				catch (OptimostClientException oce)
				{
					throw getOptimostAuthenticationException(oce); 
				}
			}
			else
			{
				// only need to update the last-access time in order to determine whether the session has expired
				ticket.setLastAccessedTime(System.currentTimeMillis());
			}
		}

		// Falls back to the credentials saved in business preferences when there is still no
		// ticket.
		if (ticket == null)
		{
			BusinessPreferences biz = new BusinessPreferences(context);
			KeySecretPair userPair = biz.getOptimostCredentials();

			// A missing or invalid user pair is only logged, so the ticket stays null.
			if ((userPair == null) || !userPair.isValid())
			{
				if (mLogger.isErrorEnabled())
				{
					mLogger.error("authenticate: attempt to authenticate user failed; user information not found in entity database / user preferences.");
				}
			}
			else
			{
				try
				{
					OptimostSession session = mSessionFactory.openSession(mSystemCredentials.getAccountPair(), userPair);
					ticket = session.getTicket();
					setSessionTicket(context, ticket);
				}
				catch (OptimostClientException oce)
				{
					throw getOptimostAuthenticationException(oce); 
				}
			}
		}

		return ticket;
	}
	
	/**
	 * Signs in with a username and password. On success it saves the returned secret with the
	 * username in business preferences, so later authenticate(context) calls can rebuild a ticket
	 * without a password. The ticket is then cached in the session. A client failure becomes an
	 * exception carrying the client's message and a null error type, unlike the mapped errors used
	 * elsewhere.
	 */
	public OptimostTicket authenticate(LiveSiteContextService context, String optimostUserName, String optimostPassword) throws OptimostAuthenticationException
	{
		if ((mSystemCredentials.getAccountPair() == null) || !mSystemCredentials.getAccountPair().isValid())
		{
			throw new OptimostAuthenticationException("Invalid account pair", null, AuthenticationError.INVALID_ACCOUNT_PAIR);
		}

		OptimostTicket ticket = null;
		BusinessPreferences biz = new BusinessPreferences(context);

		try
		{
			// Uses the system account pair checked above together with the given login, and the
			// session hands back a ticket holding the user pair.
			OptimostSession session = mSessionFactory.openSession(mSystemCredentials.getAccountPair(), optimostUserName, optimostPassword);
			ticket = session.getTicket();

			KeySecretPair userPair = ticket.getUserPair();

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("authenticate: updating preferences for user: " + context.getCSClient().getCurrentUser().getName() + ", optimostUserName: " + optimostUserName);
			}

			// Saving preferences happens before caching the ticket, so an unchecked exception from
			// this update leaves the session without a ticket.
			biz.updateOptimostCredentials(optimostUserName, userPair.getSecret());

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("authenticate: successfully updated preferences for user: " + context.getCSClient().getCurrentUser().getName());
			}

			setSessionTicket(context, ticket);
		}
		catch (OptimostClientException oce)
		{
			throw new OptimostAuthenticationException(oce.getMessage(), null, null); }

		return ticket;
	}

	/**
	 * Local lookup only; the remote service is not contacted.
	 */
	public Portfolio getPortfolio(String id)
	{
		return (Portfolio) mDaoFactory.getInstance(Portfolio.class).findById(id);
	}

	/**
	 * Returns the portfolio only when exactly one matches the branch. No match returns null
	 * silently. Several matches are logged as an error and also return null, so callers treat
	 * duplicates the same as no match.
	 */
	public Portfolio getPortfolioByBranch(String branch)
	{
		List<SearchArgument> args = new ArrayList<SearchArgument>(1);
		args.add(SearchArguments.eq("branch", branch));
		List<Portfolio> portfolios = mDaoFactory.getInstance(Portfolio.class).findBySearchArguments(args);
		int size = portfolios.size();
		if (size == 1)
		{
			return portfolios.get(0);
		}

		if ((size > 0) && mLogger.isErrorEnabled())
		{
			mLogger.error("getPortfolioByBranch: found " + size + " portfolios for branch: " + branch + ", this should not happen.");
		}
		return null;
	}

	/**
	 * Deletes a portfolio remotely first, then locally. A portfolio with a remote id and attached
	 * experiments is refused with a constraint exception naming "experiments" and listing them as
	 * foreign keys, and nothing is deleted. A remote id of 0 skips the remote step. If the remote
	 * delete returns null, that is only logged and local removal still goes ahead. An unknown id
	 * logs a warning and returns null.
	 */
	public Portfolio removePortfolio(OptimostTicket ticket, String portfolioId) throws OptimostConstraintException
	{
		Portfolio result = null;
		DataAccessObject dao = mDaoFactory.getInstance(Portfolio.class);
		Portfolio persistent = (Portfolio) dao.findById(portfolioId);

		if (persistent != null)
		{
			if (persistent.getOptimostId() != 0L)
			{
				Collection<Experiment> experiments = persistent.getExperiments();

				if (experiments.size() > 0)
				{
					OptimostConstraintException ex = new OptimostConstraintException("Unable to delete portfolios that are associated with experiments.", persistent);
					ex.setConstraint("experiments");
					ex.setForeignKeys(experiments);
					throw ex;
				}

				// Opened only after the constraint check, so a refused delete makes no remote
				// call.
				OptimostSession session = mSessionFactory.openSession(ticket);
				com.melvaza.optimost.model.Portfolio tmp = session.deletePortfolio(persistent.getOptimostId());

				if (tmp != null)
				{
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug("removePortfolio: removed portfolio: " + persistent + ", from Optimost.");
					}
				}
				else if (mLogger.isDebugEnabled())
				{
					mLogger.debug("removePortfolio: portfolio not found in Optimost: " + persistent);
				}
			}
			else if (mLogger.isDebugEnabled())
			{
				mLogger.debug("removePortfolio: portfolio did not have optimostId, skipping optimost service removal.");
			}

			// Returns whatever makeTransient returns for the removed record.
			result = (Portfolio) dao.makeTransient(persistent);
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("removePortfolio: removed portfolio from data dictionary: " + result);
			}

		}
		else if (mLogger.isWarnEnabled())
		{
			mLogger.warn("removePortfolio: portfolio id: " + portfolioId + " not found in dictionary, nothing to remove.");
		}
		return result;
	}

	/**
	 * Local-only save, used by saveExperiment for portfolios missing from the store; nothing is
	 * sent to the remote service.
	 */
	public Portfolio savePortfolio(Portfolio portfolio)
	{
		return (Portfolio) mDaoFactory.getInstance(Portfolio.class).makePersistent(portfolio);
	}

	/**
	 * Saves remotely first and copies the remote result, such as its assigned id, into the local
	 * object before persisting it. The local row therefore carries the remote id.
	 */
	public Portfolio savePortfolio(Portfolio portfolio, OptimostTicket ticket)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		ToLiveSiteModelConverter.copy(session.savePortfolio(ToOptimostModelConverter.toPortfolio(portfolio)), portfolio);
		return (Portfolio) mDaoFactory.getInstance(Portfolio.class).makePersistent(portfolio);
	}

	/**
	 * Same remote-then-local pattern for counters. If the remote service returns null, a
	 * RuntimeException is thrown and nothing is persisted locally.
	 */
	public Counter saveCounter(OptimostTicket ticket, Counter counter)
	{
		Counter result = null;
		OptimostSession session = mSessionFactory.openSession(ticket);
		com.melvaza.optimost.model.Counter tmp = new com.melvaza.optimost.model.Counter();
		ToOptimostModelConverter.copy(counter, tmp);
		tmp = session.saveCounter(tmp);

		if (tmp != null)
		{
			ToLiveSiteModelConverter.copy(tmp, counter);
			result = (Counter) mDaoFactory.getInstance(Counter.class).makePersistent(counter);
		}
		else
		{
			throw new RuntimeException("Unable to save counter: " + counter.toString());
		}
		return result;
	}

	/**
	 * Mirrors removePortfolio: counters tied to experiments are refused, the remote delete runs
	 * only for a nonzero remote id, and the local row is then made transient.
	 */
	public Counter removeCounter(OptimostTicket ticket, String counterId) throws OptimostConstraintException
	{
		Counter result = null;
		DataAccessObject dao = mDaoFactory.getInstance(Counter.class);
		Counter persistent = (Counter) dao.findById(counterId);

		if (persistent != null)
		{
			if (persistent.getOptimostId() != 0L)
			{
				Collection<Experiment> experiments = persistent.getExperiments();

				if (experiments.size() > 0)
				{
					OptimostConstraintException ex = new OptimostConstraintException("Unable to delete counters that are associated with experiments.", persistent);
					ex.setConstraint("experiments");
					ex.setForeignKeys(experiments);
					throw ex;
				}

				OptimostSession session = mSessionFactory.openSession(ticket);
				com.melvaza.optimost.model.Counter tmp = session.deleteCounter(persistent.getOptimostId());
				if (tmp != null)
				{
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug("removeCounter: removed counter: " + persistent + ", from Optimost.");
					}
				}
				else if (mLogger.isDebugEnabled())
				{
					mLogger.debug("removeCounter: counter not found in Optimost: " + persistent);
				}
			}
			else if (mLogger.isDebugEnabled())
			{
				mLogger.debug("removeCounter: counter did not have optimostId, skipping optimost service removal.");
			}

			result = (Counter) dao.makeTransient(persistent);
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("removeCounter: removed counter from data dictionary: " + result);
			}

		}
		else if (mLogger.isWarnEnabled())
		{
			mLogger.warn("removeCounter: counter id: " + counterId + " not found in dictionary, nothing to remove.");
		}
		return result;
	}

	/**
	 * Loads the local counter and overlays the remote fields onto that same persistent instance.
	 * Returns null when the counter is not stored locally, has no remote id, or the remote map
	 * does not hold exactly one entry.
	 */
	public Counter getCounter(OptimostTicket ticket, String counterId)
	{
		Counter result = null;
		DataAccessObject dao = mDaoFactory.getInstance(Counter.class);
		Counter persistent = (Counter) dao.findById(counterId);

		if (persistent != null)
		{
			if (persistent.getOptimostId() != 0L)
			{
				OptimostSession session = mSessionFactory.openSession(ticket);
				Collection<Long> ids = new ArrayList<Long>(1);
				ids.add(persistent.getOptimostId());
				// Example: remote id 42 is requested as [42]; a reply of {42: c} copies c into the
				// persistent counter.
				Map<Long, com.melvaza.optimost.model.Counter> idCounterMap = session.getCounter(ids);

				// Takes the single value without checking its key against the requested id.
				if (idCounterMap.size() == 1)
				{
					com.melvaza.optimost.model.Counter tmp = idCounterMap.values().iterator().next();
					result = persistent;
					ToLiveSiteModelConverter.copy(tmp, result);
				}
			}
			else if (mLogger.isDebugEnabled())
			{
				mLogger.debug("getCounter: counter id: " + counterId + ", did not have an optimost id, skipping merge with optimost counter.");
			}
		}
		else if (mLogger.isDebugEnabled())
		{
			mLogger.debug("getCounter: counter id: " + counterId + " not found in dictionary.");
		}
		return result;
	}

	public Collection<Counter> getCounters()
	{
		return mDaoFactory.getInstance(Counter.class).findAll();
	}

	/**
	 * Delegates to the counter DAO's page-path query, so the factory must return a CounterDao for
	 * counters.
	 */
	public Collection<Counter> getCounters(Collection<String> pageVpaths)
	{
		CounterDao dao = (CounterDao) mDaoFactory.getInstance(Counter.class);
		return dao.findByPageVpaths(pageVpaths);
	}

	public Experiment getExperiment(String experimentId)
	{
		DataAccessObject dao = mDaoFactory.getInstance(Experiment.class);
		return (Experiment) dao.findById(experimentId);
	}

	/**
	 * A null or empty id collection returns an empty list without querying, so no "in" argument
	 * with no values is ever built.
	 */
	public Collection<Experiment> getExperiments(Collection<String> ids)
	{
		if ((ids != null) && (ids.size() > 0))
		{
			DataAccessObject dao = mDaoFactory.getInstance(Experiment.class);
			List<SearchArgument> args = new ArrayList<SearchArgument>(1);
			args.add(SearchArguments.in("id", ids));
			return dao.findBySearchArguments(args);
		}

		return new ArrayList<Experiment>(0);
	}

	@Override
	public Collection<Experiment> getExperimentsByVpath(Collection<String> pageVpaths)
	{
		// Casts the experiment DAO to ExperimentDao for its page-path query.
		ExperimentDao dao = (ExperimentDao) mDaoFactory.getInstance(Experiment.class);
		return dao.getExperiments(pageVpaths);
	}

	@Override
	public Experiment saveExperiment(Experiment experiment)
	{
		// Saves into the environment named "default".
		return saveExperiment(experiment, "default");
	}

	/**
	 * Normalizes an experiment and persists it through the DAO for targetEnvironment. The steps
	 * are: resolve or insert its portfolio, bind subjects to it, recompute the two
	 * incomplete-component flags, reload counters from the target environment, adjust the publish
	 * action when errors remain, then persist. The order matters because the publish action
	 * depends on the flags set before it.
	 */
	protected Experiment saveExperiment(Experiment experiment, String targetEnvironment)
	{
		Portfolio experimentPortfolio = experiment.getPortfolio();
		// A non-blank id looks the portfolio up by id; otherwise it is looked up by branch.
		Portfolio p = StringUtils.isNotBlank(experimentPortfolio.getId()) ? getPortfolio(experimentPortfolio.getId()) : getPortfolioByBranch(experimentPortfolio.getBranch());

		if (p == null)
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("saveExperiment: experiment: " + experiment.getName() + ", portfolio not found in database for branch: " + experimentPortfolio.getBranch()
						+ ", inserting...");
			}

			// The missing portfolio is inserted locally only, without a remote id.
			p = savePortfolio(experimentPortfolio);
		}

		// Copies the stored id and remote id back, so the experiment's portfolio points at the
		// stored row.
		experimentPortfolio.setId(p.getId());
		experimentPortfolio.setOptimostId(p.getOptimostId());
		boolean noComponents = false;
		for (Iterator<com.melvaza.livesite.optimost.model.Subject> subIter = experiment.getSubjects().iterator(); subIter.hasNext();)
		{
			Subject sub = subIter.next();

			// Claims subjects that have no experiment yet. A subject owned by a different
			// experiment aborts with a RuntimeException before anything is persisted.
			if (sub.getExperiment() == null)
			{
				sub.setExperiment(experiment);
			}
			else if (!sub.getExperiment().equals(experiment))
			{
				throw new RuntimeException("Cannot save experiment name: " + experiment.getName() + ", subject: " + sub.getName() + ", is already part of experiment: "
						+ sub.getExperiment().getName());
			}

			// A single subject without modules is enough to flag the whole experiment.
			if (sub.getModules().size() == 0)
			{
				noComponents = true;
			}
		}

		if (noComponents)
		{
			experiment.getErrors().add(com.melvaza.livesite.optimost.model.Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);
		}
		else
		{
			experiment.getErrors().remove(com.melvaza.livesite.optimost.model.Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);
		}

		// Reload each counter from the target environment and link it to this experiment.
		ArrayList<Counter> oldCounters = new ArrayList<Counter>(experiment.getCounters());
		// Counters are swapped for the instances loaded from the target environment. Each reloaded
		// counter gets this experiment added to its own experiments, keeping both sides of the
		// link.
		experiment.getCounters().clear();
		for (Counter oldCounter: oldCounters)
		{
			Counter newCounter = (Counter) mDaoFactory.getInstance(Counter.class, targetEnvironment).findById(oldCounter.getId());
			newCounter.getExperiments().add(experiment);
			experiment.getCounters().add(newCounter);
		}

		if (experiment.getCounters().size() == 0)
		{
			experiment.getErrors().add(com.melvaza.livesite.optimost.model.Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);
		}
		else
		{
			experiment.getErrors().remove(com.melvaza.livesite.optimost.model.Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);
		}

		// Runs only when errors remain. A RUNNING experiment is set to STOP_EXPERIMENT, while
		// NOT_STARTED or STOPPED gets NO_ACTION, and any other status keeps its action. Example: a
		// running experiment with no counters ends with STOP_EXPERIMENT.
		if (experiment.getErrors().size() > 0)
		{
			if (experiment.getStatus() == com.melvaza.livesite.optimost.model.Experiment.Status.RUNNING)
			{
				experiment.setPublishAction(com.melvaza.livesite.optimost.model.Experiment.PublishAction.STOP_EXPERIMENT);
			}

			if ((experiment.getStatus() == com.melvaza.livesite.optimost.model.Experiment.Status.NOT_STARTED) || (experiment.getStatus() == com.melvaza.livesite.optimost.model.Experiment.Status.STOPPED))
			{
				experiment.setPublishAction(com.melvaza.livesite.optimost.model.Experiment.PublishAction.NO_ACTION);
			}
		}

		Experiment e = (Experiment) mDaoFactory.getInstance(Experiment.class, targetEnvironment).makePersistent(experiment);
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug(e);
		}
		return e;
	}

	/**
	 * Registers an experiment with the remote service for one page. When the experiment has no
	 * portfolio, or its portfolio has no remote id, the portfolio for the page's branch is looked
	 * up and used if found. After registration, the subject for the page gets the default segment
	 * for rule "0" if it lacks one. It also gets a fresh "Wave 1" when its current wave is missing
	 * or active. The registration date is stamped, the remote ids are copied back, and the
	 * experiment is persisted through the DAO without an environment argument.
	 */
	public Experiment registerExperiment(OptimostTicket ticket, Experiment experiment, Page page)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		
		if (experiment.getPortfolio() == null || experiment.getPortfolio().getOptimostId() == 0L)
		{			
			VPathHelper helper = VPathHelper.getInstance();
			// The branch path is derived from the page path with VPathHelper.
			String branchVpath = helper.getBranchVPath(page.getVPath());
			
			Portfolio p = getPortfolioByBranch(branchVpath);
			
			if (p != null) { experiment.setPortfolio(p); }			
		}

		com.melvaza.optimost.model.Experiment optimostExperiment = ToOptimostModelConverter.toExperiment(experiment, page);
		session.registerExperiment(optimostExperiment);

		Subject subject = experiment.getSubjectByPageVpath(page.getVPath());
		Segment segment = subject.getSegmentByRuleId("0");

		if (segment == null)
		{
			segment = new Segment();
			segment.setName(com.melvaza.livesite.model.rule.Segment.DEFAULT.getName());
			segment.setRuleSegmentId(com.melvaza.livesite.model.rule.Segment.DEFAULT.getId());
			subject.getSegments().add(segment);
		}

		Wave wave = subject.getCurrentWave("0");

		// An active wave is replaced rather than re-stamped, so registration never changes the
		// dates of a running wave.
		if ((wave == null) || wave.isActive())
		{
			wave = new Wave();
			wave.setName("Wave 1");
			subject.setCurrentWave("0", wave);
		}

		wave.setRegistrationDate(new Date());
		// Copies the remote ids from the converted experiment into the local one before
		// persisting.
		ToLiveSiteModelConverter.copyExperimentIds(optimostExperiment, experiment);
		Experiment e = (Experiment) mDaoFactory.getInstance(Experiment.class).makePersistent(experiment);
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug(e);
		}
		return e;
	}

	/**
	 * Removes the experiment from the local store only; this method makes no remote delete call.
	 * Before makeTransient it unlinks the experiment from its portfolio, clears each subject's
	 * back-reference and removes it from every counter. This undoes the links saveExperiment
	 * creates. An unknown id logs a warning and returns null.
	 */
	public Experiment removeExperiment(OptimostTicket ticket, String experimentId)
	{
		Experiment result = null;
		DataAccessObject dao = mDaoFactory.getInstance(Experiment.class);
		Experiment persistent = (Experiment) dao.findById(experimentId);

		if (persistent != null)
		{
			// The remote id check only decides the debug message.
			if (persistent.getOptimostId() == 0L)
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("removeExperiment: experiment did not have optimostId, skipping optimost service removal.");
				}
			}

			Portfolio portfolio = persistent.getPortfolio();

			if (portfolio != null)
			{
				portfolio.removeExperiment(persistent);
			}

			for (Iterator<com.melvaza.livesite.optimost.model.Subject> subIter = persistent.getSubjects().iterator(); subIter.hasNext();)
			{
				Subject subject = subIter.next();
				subject.setExperiment(null);
			}

			for (Iterator<com.melvaza.livesite.optimost.model.Counter> counterIter = persistent.getCounters().iterator(); counterIter.hasNext();)
			{
				Counter counter = counterIter.next();
				counter.removeExperiment(persistent);
			}

			result = (Experiment) dao.makeTransient(persistent);
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("removeExperiment: removed experiment from data dictionary: " + result);
			}

		}
		else if (mLogger.isWarnEnabled())
		{
			mLogger.warn("removeExperiment: experiment id: " + experimentId + " not found in dictionary, nothing to remove.");
		}
		return result;
	}

	/**
	 * Converts the experiment for the page, asks the remote service for recipes and copies the
	 * current waves back into the same instance. Nothing is persisted, and the argument itself is
	 * returned.
	 */
	public Experiment getRecipes(OptimostTicket ticket, Experiment experiment, Page page)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		com.melvaza.optimost.model.Experiment optimostExperiment = ToOptimostModelConverter.toExperiment(experiment, page);
		session.getRecipes(optimostExperiment);
		ToLiveSiteModelConverter.setCurrentWaves(optimostExperiment, experiment);
		return experiment;
	}

	/**
	 * Converts without a page, registers the recipes remotely, copies the wave ids back, then
	 * saves through the default environment.
	 */
	public Experiment registerCreatives(OptimostTicket ticket, Experiment experiment)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		com.melvaza.optimost.model.Experiment optimostExperiment = ToOptimostModelConverter.toExperiment(experiment, null);
		session.registerRecipes(optimostExperiment);
		ToLiveSiteModelConverter.copyWaveIds(optimostExperiment, experiment);
		return saveExperiment(experiment);
	}

	/**
	 * Advances the wave remotely, then stamps one shared activation date on the current wave of
	 * every segment in every subject. The experiment is then saved to the default environment.
	 */
	public Experiment activateExperiment(OptimostTicket ticket, Experiment experiment)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		com.melvaza.optimost.model.Experiment optimostExperiment = ToOptimostModelConverter.toExperiment(experiment, null);
		session.iterateWave(optimostExperiment);
		Date activationDate = new Date();

		for (Iterator<com.melvaza.livesite.optimost.model.Subject> subIter = experiment.getSubjects().iterator(); subIter.hasNext();)
		{
			Subject subject = subIter.next();

			for (Iterator<com.melvaza.livesite.optimost.model.Segment> segIter = subject.getSegments().iterator(); segIter.hasNext();)
			{
				Segment segment = segIter.next();
				segment.getCurrentWave().setActivationDate(activationDate);
			}
		}

		Experiment defaultExperiment = saveExperiment(experiment);

		return defaultExperiment;
	}

	/**
	 * Collects the remote ids of all counters. Any counter with an id of 0 or less throws
	 * IllegalArgumentException before code is requested. The result is keyed by remote id and may
	 * hold fewer entries than requested; a mismatch is logged, not thrown. Example: ids [5, 7]
	 * with a reply of {5} is logged and returned as is.
	 */
	public Map<Long, String> getCounterCode(OptimostTicket ticket, Collection<Counter> counters)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		Collection<Long> ids = new ArrayList<Long>(counters.size());

		for (Iterator<Counter> counterIter = counters.iterator(); counterIter.hasNext();)
		{
			Counter c = counterIter.next();

			if (c.getOptimostId() > 0L)
			{
				ids.add(c.getOptimostId());
			}
			else
			{
				throw new IllegalArgumentException("Counter has no optimost id; cannot retrieve counter javascript: " + c);
			}
		}

		Map<Long, String> idCodeMap = session.getCounterCode(ids);

		if ((idCodeMap.size() != ids.size()) && (mLogger.isErrorEnabled()))
		{
			mLogger.error("getCounterCode: one or more counter ids were invalid; ids: " + ids + ", matched ids: " + idCodeMap.keySet());
		}

		return idCodeMap;
	}

	public String getPageCode(OptimostTicket ticket)
	{
		// Opens a session from the ticket only to fetch the page code.
		return mSessionFactory.openSession(ticket).getPageCode();
	}

	/**
	 * Gathers the trial ids of every subject in every experiment. A subject without a positive
	 * trial id throws IllegalArgumentException before the remote call. The list grows past its
	 * initial size when experiments have several subjects, and a short result is only logged.
	 */
	public Map<Long, String> getTrialCode(OptimostTicket ticket, Collection<Experiment> experiments)
	{
		OptimostSession session = mSessionFactory.openSession(ticket);
		Collection<Long> ids = new ArrayList<Long>(experiments.size());

		for (Iterator<Experiment> exIter = experiments.iterator(); exIter.hasNext();)
		{
			Experiment ex = exIter.next();

			for (Iterator<com.melvaza.livesite.optimost.model.Subject> subjectIter = ex.getSubjects().iterator(); subjectIter.hasNext();)
			{
				Subject s = subjectIter.next();

				if (s.getTrialId() > 0L)
				{
					ids.add(s.getTrialId());
				}
				else
				{
					throw new IllegalArgumentException("Subject has no trial id; cannot retrieve trial javascript: " + s);
				}
			}
		}

		Map<Long, String> idCodeMap = session.getTrialCode(ids);

		if ((idCodeMap.size() != ids.size()) && (mLogger.isErrorEnabled()))
		{
			mLogger.error("getTrialCode: one or more trials ids were invalid; ids: " + ids + ", matched trials: " + idCodeMap.keySet());
		}

		return idCodeMap;
	}

	/**
	 * Reacts only to notifications from the current system credentials. The factory is
	 * reconfigured only when the service URL actually differs, compared null-safely. The enabled
	 * flag is copied from the credentials, so a value set through setEnabled is overwritten by the
	 * next notification.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		if (o.equals(mSystemCredentials))
		{
			Configuration config = mSessionFactory.getConfiguration();

			if (!StringUtils.equals(config.getServiceUrl(), mSystemCredentials.getServiceUrl()))
			{
				config.setServiceUrl(mSystemCredentials.getServiceUrl());
				mSessionFactory.configure(config);
			}

			if (mSystemCredentials.isServiceEnabled() != mEnabled)
			{
				mEnabled = mSystemCredentials.isServiceEnabled();
			}
		}
	}

	/**
	 * Checks whether the ticket was last accessed longer ago than the session TTL.
	 */
	private boolean isExpired(OptimostTicket ticket)
	{
		// Expiry is sliding, because authenticate bumps the last access time on each reuse.
		// Example: with 28,800,000 ms (8 × 60 × 60 × 1000), a gap of 28,800,001 ms is expired,
		// while a gap of exactly 28,800,000 ms is not.
		return (System.currentTimeMillis() - ticket.getLastAccessedTime()) > mOptimostSessionTtlMillis;
	}

	public OptimostAuthentication getSystemCredentials()
	{
		return mSystemCredentials;
	}

	/**
	 * Moves the observer registration from the old credentials to the new ones; null detaches and
	 * clears. It does not call update itself, so the new URL and enabled flag apply only on the
	 * next notification or on initService.
	 */
	public void setSystemCredentials(OptimostAuthentication systemCreds)
	{
		if (systemCreds == null)
		{
			if (mSystemCredentials != null)
			{
				mSystemCredentials.deleteObserver(this);
				mSystemCredentials = null;
			}
		}
		else
		{
			if (mSystemCredentials != null)
			{
				mSystemCredentials.deleteObserver(this);
			}

			mSystemCredentials = systemCreds;
			systemCreds.addObserver(this);
		}
	}

	/** Enable / disable execution of these services */
	protected boolean mEnabled = false;

	@Override
	public boolean isEnabled()
	{
		// Reflects whichever came last: setEnabled or the enabled flag pushed from the credentials
		// in update.
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public boolean isAvailable()
	{
		// Availability is decided entirely by the session factory.
		return mSessionFactory.isAvailable();
	}
	
	/** Factory for Optimost service API integration */
	protected OptimostSessionFactory mSessionFactory;

	public OptimostSessionFactory getSessionFactory()
	{
		return mSessionFactory;
	}

	public void setSessionFactory(OptimostSessionFactory factory)
	{
		// Must be set before initService, because update reads and reconfigures this factory.
		mSessionFactory = factory;
	}
	
	/** Data access object factory */
	protected DataAccessObjectFactory mDaoFactory;

	public DataAccessObjectFactory getDaoFactory()
	{
		return mDaoFactory;
	}

	public void setDaoFactory(DataAccessObjectFactory factory)
	{
		// initService later replaces this with the bean from the application context.
		this.mDaoFactory = factory;
	}

	/** Getter for the authenticated Optimost session TTL */
	public long getOptimostSessionTtlMillis()
	{
		return mOptimostSessionTtlMillis;
	}

	/**
	 * Setter for the Optimost session TTL
	 * 
	 * @param optimostSessionTtlMillis
	 *            Optimost TTL time in millis
	 */
	public void setOptimostSessionTtlMillis(long optimostSessionTtlMillis)
	{
		// Also applies to tickets already cached, because isExpired reads this field on every
		// check.
		this.mOptimostSessionTtlMillis = optimostSessionTtlMillis;
	}

}
