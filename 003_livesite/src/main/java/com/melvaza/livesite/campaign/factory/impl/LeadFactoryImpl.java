package com.melvaza.livesite.campaign.factory.impl;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.factory.LeadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Default Factory implementation to return an instance of Lead.
 * 
 */
public class LeadFactoryImpl implements LeadFactory, ApplicationContextAware
{
    /**
     * Logs through Commons Logging; init only reports that the factory is ready.
     */
    private static final Log LOGGER = LogFactory.getLog(LeadFactoryImpl.class);
	private String leadBeanId;
	private ApplicationContext applicationContext;

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadFactory#init()
	 */
	public void init() {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("init: successfully initialized LeadFactory.");	
		}
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadFactory#getInstance()
	 */
	public Lead getInstance() {
	    // Each call must get a fresh bean. A singleton would return one shared lead, so every
	    // caller would reset the same transient flag. The scope is only logged, not enforced.
	    Lead lead = (Lead)getApplicationContext().getBean(getLeadBeanId());
        if (getApplicationContext().isSingleton(getLeadBeanId())) {
            LOGGER.error(getLeadBeanId() + " is set to singleton should be prototype");
        }
	    // New leads start transient until a DAO persists them.
	    lead.setTransient(true);
		return lead;
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.LeadFactory#getLeadClass()
	 */
	public Class getLeadClass() {
		// Fetches a bean just to read its class. With prototype scope, this creates an extra
		// instance on every call.
		return getApplicationContext().getBean(getLeadBeanId()).getClass();
	}

	/**
	 * @return Returns the leadBeanId.
	 */
	public String getLeadBeanId() {
		return this.leadBeanId;
	}
	/**
	 * @param leadBeanId The leadBeanId to set.
	 */
	public void setLeadBeanId(String leadBeanId) {
		this.leadBeanId = leadBeanId;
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
