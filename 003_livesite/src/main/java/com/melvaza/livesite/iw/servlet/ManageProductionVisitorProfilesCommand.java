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
 * targeting and a valid production profile database is available.
 */
public class ManageProductionVisitorProfilesCommand extends AbstractCommand 
{
    protected DataAccessObjectFactory mDaoFactory = null;
	protected boolean mInitialized = false;

    protected void init()
    {
        if( RequestUtils.isDatabaseEnabled() ) {
            mDaoFactory = (DataAccessObjectFactory) WebApplicationContextUtils.getBean("dao.DataAccessObjectFactory");
		}
		mInitialized = true;
    }
	
    /**
     * Checks the targeting license and the profile database before
     * deferring to the default check.
     */
    public int isAllowed(ContextSet contextSet, Object node)
    {
		// Lazy init on the first check. mDaoFactory stays null when the database is disabled, so
		// the database test must stay ahead of mDaoFactory.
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
				mDaoFactory.isValid( UserProfile.class, "production") )
			{
			    // Only the "production" profile store is checked here, not the development one.
			    return super.isAllowed( contextSet, node );
			}
			else
			{
			    return NOT_ALLOWED;
			}
		}
    }
    
    /**
     * Checks the targeting license and the profile database before
     * deferring to the default check.
     */
    public int isAllowedOnContainer(ContextSet contextSet, Object node)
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
				mDaoFactory.isValid( UserProfile.class, "production") )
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
     * This method only exists so the command will display on menus.
     */
	public CommandForward execute(ContextSet contextSet)
	    throws Exception
	{
	    return CommandForward.SUCCESS;        
	}

    /**
     * This method only exists so the command will display on menus.
     */
	public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[0];
    }
}
