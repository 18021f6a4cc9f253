package com.melvaza.livesite.optimost;

import com.melvaza.livesite.common.service.Service;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.optimost.OptimostTicket;
import com.melvaza.optimost.util.AccountMcaEnablePair;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.Collection;
import java.util.Map;

/**
 * Optimost functions required by the OPL.
 */
public interface OptimostService extends Service {

    /**
     * App Context Id
     */
    public static final String APP_CONTEXT_ID = "optimost.OptimostService";
    
    /**
     * True if Optimost features are enabled for LiveSite, false otherwise.
     */
    public boolean isEnabled();
    
    /**
     * True if Optimost services are available to use, false otherwise.
     */
    public boolean isAvailable();
    
    /**
     * Verify that the LS Service URL, account, and user pair provided in LS configuration is valid.
     * Returns true if valid. Throws an exception if not valid.
     * @return true.
     * @throws OptimostAuthenticationException
     */
    public boolean validateSystemCredentials() throws OptimostAuthenticationException;
    
    /**
     * Get the description of the configured Optimost account/MCA pair.
     * @return The account/MCA pair description.
     * @throws OptimostAuthenticationException
     */
    public AccountMcaEnablePair getOptimostAPIJson() 
        throws OptimostAuthenticationException;
    
    /**
     * Authenticate to Optimost and return a ticket that may be passed to other methods.
     * The configured user credentials will be used.
     * @param context
     * @return A new or previously returned ticket that represents the credentials provided.
     * @throws OptimostAuthenticationException
     */
    public OptimostTicket authenticate(LiveSiteContextService context) 
        throws OptimostAuthenticationException;
    
    /**
     * Authenticate to Optimost and return a ticket that may be passed to other methods.
     * If force = true, user credentials must be configured in LS.
     * @param context
     * @param force
     * @return A new or previously returned ticket that represents the credentials provided.
     * @throws OptimostAuthenticationException
     */
    public OptimostTicket authenticate(LiveSiteContextService context, boolean force) 
        throws OptimostAuthenticationException;
    
    /**
     * Authenticate to Optimost with the user credentials provided and return a ticket that may be passed to other methods.
     * 
     * @param context
     * @param userName
     * @param password
     * @return A new or previously returned ticket that represents the credentials provided.
     * @throws OptimostAuthenticationException
     */
    public OptimostTicket authenticate(LiveSiteContextService context, String userName, String password) 
        throws OptimostAuthenticationException;
    
    /**
     * Get the Counter that corresponds to the ID provided.
     * @param ticket
     * @param id
     * @return
     */
    public Counter getCounter(OptimostTicket ticket, String id);
    
    /**
     * Get the Experiment that corresponds to the ID provided.
     * @param id
     * @return
     */
    public Experiment getExperiment(String id);

    /**
     * Lookup a collection of experiments by ID
     * @param ids
     * @return
     */
    public Collection<Experiment> getExperiments(Collection<String> ids);

    /**
     * Get all known counters
     * @return
     */
    public Collection<Counter> getCounters();

    /**
     * Lookup a collection of counters by ID
     * @param ids
     * @return
     */
    public Collection<Counter> getCounters(Collection<String> ids);

    /**
     * Save the counter provided. Will create the counter if it doesn't exist.  If ticket is null, will authenticate as usual.
     * @param ticket
     * @param counter
     * @return
     */
    public Counter saveCounter(OptimostTicket ticket, Counter counter);
    

    /**
     * Remove the counter provided. Does not remove any tests referenced by the counter, but removes the portion of the test used by the counter. 
     * If ticket is null, will authenticate as usual.
     * @param ticket
     * @param counterId
     * @return
     * @throws OptimostConstraintException
     */
    public Counter removeCounter(OptimostTicket ticket, String counterId)
        throws OptimostConstraintException;

    /**
     * Get the JavaScript used to set up the page.
     * @param ticket
     * @return
     */
    public String getPageCode(OptimostTicket ticket);

    /**
     * Get the JavaScript used to set up the tests.
     * @param ticket
     * @param experiments
     * @return
     */
    public Map<Long, String> getTrialCode(OptimostTicket ticket, Collection<Experiment> experiments);

    /** 
     * Get the JavaScript used to set up the counters.
     * @param ticket
     * @param counter
     * @return
     */
    public Map<Long, String> getCounterCode(OptimostTicket ticket, Collection<Counter> counter);

    /**
     * Lookup experiments based on path, generally a page vpath.
     * @param optimostPaths
     * @return The experiments that use the optimost path values provided.
     */
    public Collection<Experiment> getExperimentsByVpath(Collection<String> optimostPaths);
    
    /**
     * Save the Experiment provided and return the experiment provided.
     * @param experiment
     * @return
     */
    public Experiment saveExperiment(Experiment experiment);
    
    /**
     * Create the test for the experiment provided. Returns the experiment, updated with the Optimost values (branch, URL, etc.)
     * @param ticket
     * @param experiment
     * @param page
     * @return
     */
    public Experiment registerExperiment(OptimostTicket ticket, Experiment experiment, Page page);    
    
    /** 
     * Remove the experiment provided.
     * @param ticket
     * @param experimentId
     * @return
     */
    public Experiment removeExperiment(OptimostTicket ticket, String experimentId);

    /**
     * Get the Portfolio that corresponds to the ID provided.
     * 
     * @param id The vPath of the portfolio to retrieve.
     * 
     * @return The portfolio identified by the specified ID.
     */
    public Portfolio getPortfolio(String id);

    /**
     * Get the Portfolio that corresponds to the vpath branch provided, or null if none exist.
     * 
     * @param portfolioBranch The vPath to the portfolio to retrieve.
     * 
     * @return The portfolio identified by the specified branch.
     */
    public Portfolio getPortfolioByBranch(String portfolioBranch);

    /**
     * Remove the portfolio provided, and all branches below it.
     * 
     * @param ticket The ticket to use in the portfolio removal operation.
     * @param branch The branch of the portfolio to be removed.
     */
    public Portfolio removePortfolio(OptimostTicket ticket, final String branch);  
    
    /**
     * @param portfolio
     * @param ticket
     * @return
     */
    public Portfolio savePortfolio(Portfolio portfolio, final OptimostTicket ticket);
    
    /**
     * Save the changes to the portfolio provided to Optimost, authenticating as the current user (if required).
     */
    public Portfolio savePortfolio(Portfolio portfolio);
    
    /**
     * Make the fetch recipes (preview) call to Optimost.
     * 
     * @param ticket
     * @param experiment
     * @param page
     * @return The experiment that was obtained via the fetch recipe call.
     */
    public Experiment getRecipes(OptimostTicket ticket, Experiment experiment, Page page);
    
    /**
     * Register the current creatives to make them ready for publishing. Necessary to register creatives before they can be fetched.
     * @param ticket
     * @param experiment
     * @return 
     */
    public Experiment registerCreatives(OptimostTicket ticket, Experiment experiment);

    /**
     * Activate the current experiment to make it live.
     * @param ticket
     * @param experiment The experiment to activate.
     * @return 
     */
    public Experiment activateExperiment(OptimostTicket ticket, Experiment experiment);
    
}
