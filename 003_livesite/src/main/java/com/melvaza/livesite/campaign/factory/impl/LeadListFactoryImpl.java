/*
 * Builds LeadList objects from a Spring bean whose id is injected via setLeadListBeanId, flagging
 * each one as transient before handing it out. The application context arrives through
 * ApplicationContextAware. getInstance and getLeadListClass both depend on the context and the
 * bean id having been set first. init does nothing but log at info level.
 */
package com.melvaza.livesite.campaign.factory.impl;

import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.factory.LeadListFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LeadListFactoryImpl implements LeadListFactory, ApplicationContextAware
{
    private static final Log LOGGER = LogFactory.getLog(LeadListFactoryImpl.class);
	/**
	 * Bean id looked up on every call; the error message in getInstance expects it to name a
	 * prototype bean, so lead lists are not shared.
	 */
	private String leadListBeanId;
	private ApplicationContext applicationContext; 
	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadListFactory#init()
	 */
	public void init() 
	{
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("init: successfully initialized LeadListFactory.");	
		}
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadListFactory#getInstance()
	 */
	public LeadList getInstance()
    {
	    LeadList leadList = (LeadList)getApplicationContext().getBean(getLeadListBeanId());
        // A singleton-scoped bean is reported in the error log but still returned.
        if (getApplicationContext().isSingleton(getLeadListBeanId())) {
            LOGGER.error(getLeadListBeanId() + " is set to singleton should be prototype");
        }
	    // New lead lists start transient; LeadListDAOImpl.makePersistent clears the flag once the
	    // list is saved.
	    leadList.setTransient(true);
		return leadList;
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadListFactory#getLeadListClass()
	 */
	public Class getLeadListClass() 
	{
		// Obtains a bean only to report its class, so each call may create an instance.
		return getApplicationContext().getBean(getLeadListBeanId()).getClass();
	}
	
	
	/**
	 * @return Returns the leadListBeanId.
	 */
	public String getLeadListBeanId() {
		return this.leadListBeanId;
	}
	/**
	 * @param leadListBeanId The leadListBeanId to set.
	 */
	public void setLeadListBeanId(String leadListBeanId) {
		this.leadListBeanId = leadListBeanId;
	}

	/**
	 * @return Returns the applicationContext.
	 */
	public ApplicationContext getApplicationContext() 
	{
		return this.applicationContext;
	}
	/**
	 * @param applicationContext The applicationContext to set.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) 
	{
		this.applicationContext = applicationContext;
	}

}
