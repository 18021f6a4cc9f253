/*
 * Validates every workarea of one branch by handing each one to a single WorkAreaSiteValidator
 * built on the LiveSite context's client. All the errors it returns are gathered into one list.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.teamsite.tools.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BranchSiteValidator {
	private static final Log LOGGER = LogFactory.getLog(BranchSiteValidator.class);
    
	private CSBranch branch;

    private LiveSiteContext liveSiteContext;
    
    private WorkAreaSiteValidator waValidator;

    /**
     * If the LiveSite context cannot be obtained, this throws a RuntimeException, so any
     * constructed validator has its workarea validator set.
     */
    public BranchSiteValidator(CSBranch br){
        branch = br;
        try {
            liveSiteContext = LiveSiteContext.getInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed building Livesite context for branch" + branch, e);
        }
        
        waValidator = new WorkAreaSiteValidator(liveSiteContext.getCSClient());
    }

    public List<ValidationException> validate() throws Exception {
        final List<ValidationException> errors = new ArrayList<ValidationException>();
		CSWorkarea[] was = branch.getWorkareas();
        LOGGER.info(" Total number of workareas in " + branch.getName()+ " is :: "+(was == null ? 0 : was.length));
        
        // A null workarea array is treated as empty and gives an empty list; errors are added in
        // workarea order.
        if (was != null) {
            for (CSWorkarea wa : was) {
                errors.addAll(waValidator.validateWorkArea(wa));
            }
        }
        if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("validate workareas in " + branch.getVPath() + "  returns with error count " + errors.size());
        }
        
        
        return errors;
    }
    
}
