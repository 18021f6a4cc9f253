/*
 * Validates every branch of a store by walking the branch tree depth first. It runs a
 * BranchSiteValidator on each branch before its sub-branches and concatenates all their errors
 * into one list.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.ui.teamsite.tools.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoreSiteValidator
{
    private static final Log LOGGER = LogFactory.getLog(StoreSiteValidator.class);
    private CSStore store;
    /**
     * Replaced for each branch visited; after a run it holds the validator of the last branch.
     */
    private BranchSiteValidator branchValidator;
    
    public StoreSiteValidator(CSStore st)
    {
        this.store = st;
    }
    
    public List<ValidationException> validate()
    	throws Exception
    {
        LOGGER.info(" Processing Store :: "+store.getName());
        List<ValidationException> errors =
            new ArrayList<ValidationException>();
        CSBranch[] branches = store.getBranches();
        LOGGER.info(" Total number of branches in "+store.getName()+" is :: "+branches.length);
        errors.addAll(recurseBranches(branches));
        return errors;
    }
    
    /**
     * An exception from any branch validator is not caught, so it ends the whole walk and the
     * errors gathered so far are not returned.
     */
    List<ValidationException> recurseBranches(CSBranch[] branches)
    	throws Exception 
    {
        List<ValidationException> errors =
            new ArrayList<ValidationException>();
        for(CSBranch branch:branches) {
                LOGGER.info(" Processing Branch: "+branch.getVPath().toString());
        		branchValidator = new BranchSiteValidator(branch);
                errors.addAll(branchValidator.validate());
                errors.addAll(recurseBranches(branch.getSubBranches()));
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("recurseBranches: returns with error count " + errors.size());
        }
        return errors;
    }
}
