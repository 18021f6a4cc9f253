package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

/**
 * This class is used for menu contributions.
 * 
 * The command is only allowed when the product is licensed for
 * targeting and a valid development profile database is available.
 */
public class ManageDevelopmentVisitorProfilesCommand extends AbstractCommand 
{
    protected DataAccessObjectFactory mDaoFactory = null;
	protected boolean mInitialized = false;

    protected void init()
    {
        if(RequestUtils.isDatabaseEnabled()) {
            mDaoFactory = (DataAccessObjectFactory) WebApplicationContextUtils.getBean("dao.DataAccessObjectFactory");
		}
		mInitialized = true;
    }
	
	/**
     * Method to see if this command is allowed to execute.
     * 
     * @param contextSet The contextSet passed in by the system when
     *                   this method was invoked.
     * @param node The node that was used to trigger the isAllowed
     *             method.
     * @return Integer that determines if the command can execute
     *         (ALLOWED, CHECKOUT_REQUIRED, NOT_ALLOWED)
     */
    public int isAllowed( ContextSet contextSet, Object node )
    {	
		// init runs on the first check only. When the database is disabled it leaves mDaoFactory
		// null, which is why isDatabaseEnabled is tested before mDaoFactory below.
		if( !mInitialized )
		{
			init();
		}
		
		//First check if the product is licensed for visitor profiles.
		if( !TeamSiteLicenseUtils.isLicensedForTargeting() )
		{
			return NOT_ALLOWED;
		}
		else
		{
			//Next check if the system has a database connected.
			if( RequestUtils.isDatabaseEnabled() && 
				mDaoFactory.isValid(UserProfile.class, "development") )
			{
		        // Once the targeting license and the "development" profile store pass, the base
		        // AbstractCommand rules decide.
		        return super.isAllowed(contextSet, node);
			}
			else
			{
			    return NOT_ALLOWED;
			}
		}
    }

    /**
     * Method to see if this command is allowed to execute.
     * 
     * @param contextSet The contextSet passed in by the system when
     *                   this method was invoked.
     * @param node The node that was used to trigger the isAllowedOnContainer
     *             method.
     * @return Integer that determines if the command can execute
     *         (ALLOWED, CHECKOUT_REQUIRED, NOT_ALLOWED)
     */
    public int isAllowedOnContainer( ContextSet contextSet, Object node )
    {	
		// Same lazy init as isAllowed, since either check may come first.
		if( !mInitialized )
		{
			init();
		}
		
		//First check if the product is licensed for visitor profiles.
		if( !TeamSiteLicenseUtils.isLicensedForTargeting() )
		{
			return NOT_ALLOWED;
		}
		else
		{
			//Next check if the system has a database connected.
			if( RequestUtils.isDatabaseEnabled() && 
				mDaoFactory.isValid( UserProfile.class, "development") )
			{
			    return super.isAllowedOnContainer(contextSet, node);
			}
			else
			{
			    return NOT_ALLOWED;
			}
		}
    }
    
    /**
     * The execute method does the actual work and
     * returns SUCCESS when the command has finished executing.
     *
     * @param contextSet The contextSet passed in by the system.
     * @return CommandForward that may be forwarded to another
     *         command.
     */
	public CommandForward execute( ContextSet contextSet )
	    throws Exception
	{
	    // Nothing is done here; the command is only shown on menus.
	    return CommandForward.SUCCESS;        
	}

    /**
     * This method returns an empty array right now.
     */
	public CommandContextDescriptor[] getNeededContexts()
    {
        // An empty array, so the command asks for no contexts.
        return new CommandContextDescriptor[0];
    }
}
