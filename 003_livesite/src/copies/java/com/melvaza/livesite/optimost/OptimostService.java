package com.melvaza.livesite.optimost;

import com.melvaza.livesite.common.service.Service;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.optimost.OptimostTicket;
import com.melvaza.optimost.util.AccountMcaEnablePair;

import java.util.Collection;
import java.util.Map;

/**
 * <p/>
 * OptimostService is the Live Site side Optimost services interface.  Use the instance provided by LiveSiteContext to
 * access Optimost functions.
 *
 */
public interface OptimostService extends Service
{
    /**
     * Lookup key for this service, in the same "optimost."-prefixed form as the authentication
     * config bean name used by OptimostAdminAction. Any registration or lookup that spells the
     * literal out instead of using this constant must change with it.
     */
    public static final String APP_CONTEXT_ID = "optimost.OptimostService";

    /**
     * Tests for the minimum of Optimost credentials.
     *
     * @return true if there are credentials configured on Live Site
     */
    public boolean isEnabled();

    /**
     * Tests for Optimost availability.  The name of the method is somewhat misleading.  Use
     * <code>validateSystemCredentials()</code> to determine if the configured credentials will work.
     *
     * @return true if the Optimost web service is available
     */
    public boolean isAvailable();

    /**
     * Uses the configured Live Site credentials to test authentication against the Optimost server.
     *
     * @return true if the configured credentials  will work to access the Optimost server
     * @throws com.melvaza.livesite.optimost.OptimostAuthenticationException since OptimostService does not
     * hides specific error codes of Optimost permission, it is up to the caller to act on authentication failures.
     */
    public boolean validateSystemCredentials() throws OptimostAuthenticationException;

    /**
     * Use the configured Live Site credentials to retrieve a JSON object containing account details.
     *
     * @return the account details
     * @throws OptimostAuthenticationException in the event of permission failure
     */
    public AccountMcaEnablePair getOptimostAPIJson() throws OptimostAuthenticationException;

    /**
     * Authenticate to the Optimost server using the configured Live Site credentials and return the resulting ticket.
     *
     * @param context the Live Site context
     * @return an authorization ticket for access to the Optimost server
    * @throws com.melvaza.livesite.optimost.OptimostAuthenticationException since OptimostService does not
    * hides specific error codes of Optimost permission, it is up to the caller to act on authentication failures.
     */
    public OptimostTicket authenticate(LiveSiteContext context) throws OptimostAuthenticationException;

    /**
     * Authenticate to the Optimost server using the configured Live Site credentials and return the resulting ticket.
     *
     * @param context the Live Site context
     * @param isRefresh if true refresh the session
     * @return an authorization ticket for access to the Optimost server
    * @throws com.melvaza.livesite.optimost.OptimostAuthenticationException since OptimostService does not
    * hides specific error codes of Optimost permission, it is up to the caller to act on authentication failures.
     */
    public OptimostTicket authenticate(LiveSiteContext context, boolean isRefresh) throws
            OptimostAuthenticationException;


    /**
     * Authenticate to the Optimost server using the credentials provided and return the resulting ticket. The
     * credentials are encrypted by the calling layer.  The authentication is not persisted into the LiveSiteContext.
     *
     * @param context the Live Site context
     * @param username the username
     * @param password the password
     * @return an authorization ticket for access to the Optimost server
     * @throws OptimostAuthenticationException in the event of permission failure
     */
    public OptimostTicket authenticate(LiveSiteContext context, String username, String password) throws
            OptimostAuthenticationException;

    /**
     * Get an Optimost counter
     *
     * @param ticket the Optimost ticket
     * @param counterName the counter name to return
     * @return the counter or null if not found
     */
    public Counter getCounter(OptimostTicket ticket, String counterName);

    /**
     * Get an Optimost experiment
     *
     * @param experimentId the experiment id
     * @return the experiment or null if not found
     */
     public Experiment getExperiment(String experimentId);

    /**
     * Get a set of Optimost experiments
     *
     * @param experiments a collection of experiment ids
     * @return a collection of experiments and where an object is not found, it will be null in the collection
     */
     public Collection<Experiment> getExperiments(Collection<String> experiments);

    /**
     * Get all Optimost counters
     *
     * @return the collection of Optimost counters
     */
    public Collection<Counter> getCounters();

    /**
     * Get a set of named Optimost counters
     *
     * @param counters the named counters to return
     * @return a collection of counters
     */
    public Collection<Counter> getCounters(Collection<String> counters);

    /**
     * Save an Optimost counter if it does not already exist.  If counter has changed on the Optimost side then
     * this method will throw an OptimostConstraintException.
     *
     * @param ticket the Optimost ticket
     * @param counter the counter
     * @return the object updated with its referring CMS vpath
     * @throws com.melvaza.livesite.optimost.OptimostServiceException in the case that the remote call failed
     */
    public Counter saveCounter(OptimostTicket ticket, Counter counter) ;

    /**
     * Remove a counter if it exists on the Optimost side and is unused
     *
     * @param ticket the Optimost ticket
     * @param counterName the named counter to remove
     * @return the object updated with its referring CMS vpath
     * @throws OptimostConstraintException if the object is in use
     */
    public Counter removeCounter(OptimostTicket ticket, String counterName) throws
        OptimostConstraintException ;

    /**
     * Returns either the empty string '' if no accounts match the retrieved MCA Ids or the Languishing Code String
     * for the retrieve MCA Id
     *
     * @param ticket the Optimost ticket
     * @return the languishing Code String
     */
    public String getPageCode(OptimostTicket ticket);

    /**
     * Returns a list of trial codes associated with the set of included and excluded variant ids.
     *
     * @param ticket the Optimost ticket
     * @param experiments the Experiment list
     * @return the list of trial codes
     */
    public Map<Long, String> getTrialCode(final OptimostTicket ticket, Collection<Experiment> experiments);

    /**
     * Returns the JavaScript that configures the Optimost client to record when a particular counter
     * is reached for the listed accounts.
     *
     * @param ticket the Optimost ticket
     * @param counters to generate code for
     * @return the JavaScript
     */
    public Map<Long, String> getCounterCode(OptimostTicket ticket, Collection<Counter> counters);

    /**
     * <p>This method retrieves the Optimost Experiment objects related to a set of vpaths
     *
     * @param vpaths a collection of Live Site vpaths
     * @return an array of Experiment objects
     * @throws com.melvaza.livesite.optimost.OptimostServiceException in the case that the remote call failed
     */
    public Collection<Experiment> getExperimentsByVpath(Collection<String> vpaths);

    /**
     * Save an experiment object
     *
     * <p>If there are changes this method performs a save and if unchanged performs a cache touch.  The method can be
     * used to update the timestamp of a cached experiment for recent use purposes.</p>
     *
     * @return the updated experiment
     */
    public Experiment saveExperiment(Experiment experiment);

     /**
     * Register a new Experiment
     *
     * <p>Register a new experiment in the Optimost system</p>
     *  
     * @param ticket the Optimost ticket
     * @param experiment the experiment to register
     * @return the updated experiment
     * @throws OptimostServiceException in the case that the remote call failed
     */
    public Experiment registerExperiment(OptimostTicket ticket, Experiment experiment, Page page);

    /**
     * Remove an Experiment
     *
     * <p>Remove an experiment from the Optimost system</p>
     *
     * @param ticket the Optimost ticket
     * @param experimentId the id of the experiment to remove
     * @return the experiment that was removed
     */
    public Experiment removeExperiment(OptimostTicket ticket, String experimentId);

    /**
     * Retrieve an Optimost portfolio by id
     *
     * @param id the id of the object
     * @return the object or null if the object with that id does not exists
     */
    public Portfolio getPortfolio(String id);

    /**
     * Retrieve an Optimost portfolio by its branch v-path
     *
     * @param branchVPath the branch v-path of the object
     * @return the object or null if the object with that id does not exists
     */
    public Portfolio getPortfolioByBranch(String branchVPath);

    /**
     * Remove an Optimost portfolio
     *
     * @param ticket the Optimost ticket
     * @param id the id of the object to remove
     * @return the object or null if the remove operation did not proceed
     */
    public Portfolio removePortfolio(OptimostTicket ticket, String id);

    /**
     * Save a portfolio object
     *
     * <p>If there are changes this method performs a save and if unchanged performs a cache touch.  The method can be
     * used to update the timestamp of a cached portfolio for recent use purposes.</p>
     *
     * @param portfolio the portfolio object
     * @param ticket the Optimost ticket
     *
     * @return the saved portfolio with key attributes
     * @throws com.melvaza.livesite.optimost.OptimostServiceException in the case that the remote call failed
     * @throws com.melvaza.livesite.optimost.OptimostConstraintException in the case that the constraints were not met
     */
    public Portfolio savePortfolio(Portfolio portfolio, OptimostTicket ticket);

    /**
     * Save a portfolio.
     *
     * <p>This method saves the portfolio but does not update Optimost with recipe changes and does not perform a retry
     * on failure.  The method is intended to be used for field by field updates that are not destructive, such as
     * local lastSync time updating.</p>
     *
     * @param portfolio the portfolio object to save
     * @return the saved portfolio with key attributes
     * @see #savePortfolio(com.melvaza.livesite.optimost.model.Portfolio, com.melvaza.optimost.OptimostTicket)
     */
    public Portfolio savePortfolio(Portfolio portfolio);

    /**
     * Synchronize the local CMS version of an experiment with the Optimost version.  This method cannot be used to
     * add recipes to the Optimost experiment or to otherwise identify which of multiple CMS experiments is owned
     * by an experiment.
     * 
     * @param ticket the Optimost ticket
     * @param experiment the current CMS experiment to be synchronized
     *
     * @return the updated experiment
     */
    public Experiment getRecipes(OptimostTicket ticket, Experiment experiment, Page page);

    /**
     * Register creatives
     *
     * <p>Registers creative recipes with the current experiment</p>
     *
     * @param ticket the Optimost ticket
     * @param experiment the experiment
     * @return the updated experiment
     * @throws com.melvaza.livesite.optimost.OptimostServiceException in the case that the remote call failed
     */
    public Experiment registerCreatives(OptimostTicket ticket, Experiment experiment);

    /**
     * Activate an experiment
     *
     * <p>Activates and Optimost experiment</p>
     *  
     * @param ticket the Optimost ticket
     * @param experiment the experiment to activate
     * @return the updated experiment
     * @throws OptimostServiceException in the case that the remote call failed
     */
    public Experiment activateExperiment(OptimostTicket ticket,Experiment experiment);

 }
