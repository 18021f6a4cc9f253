/*
 * Produces Campaign objects by asking the Spring application context for a bean whose id is set
 * through a setter, marking each one transient before returning it. Spring injects the context
 * through ApplicationContextAware. Both the context and the bean id must be set before getInstance
 * or getCampaignClass is called, because both methods look the bean up by that id. init only logs
 * at info level.
 */
package com.melvaza.livesite.campaign.factory.impl;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.factory.CampaignFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Default instantiation of Campaign
 * 
 */
public class CampaignFactoryImpl implements CampaignFactory, ApplicationContextAware
{
    private static final Log LOGGER = LogFactory.getLog(CampaignFactoryImpl.class);
	/**
	 * Id of the Campaign bean in the application context; getInstance expects a prototype-scoped
	 * bean, so that each call yields a new object.
	 */
	private String campaignBeanId;
	private ApplicationContext applicationContext;

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.CampaignFactory#init()
	 */
	public void init() 
	{
		if (LOGGER.isInfoEnabled()) 
		{
			LOGGER.info("init: successfully initialized CampaignFactory.");
		}
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.CampaignFactory#getInstance()
	 */
	public Campaign getInstance() 
	{
	    Campaign campaign = (Campaign)getApplicationContext().getBean(getCampaignBeanId());
        // The scope check only writes an error log; the bean obtained above is returned either
        // way.
        if (getApplicationContext().isSingleton(getCampaignBeanId())) {
            LOGGER.error(getCampaignBeanId() + " is set to singleton should be prototype");
        }
	    // Every produced campaign starts transient; CampaignDAOImpl clears the flag on the merged
	    // copy when it saves.
	    campaign.setTransient(true);
		return campaign;
	}

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.campaign.factory.CampaignFactory#getCampaignClass()
	 */
	public Class getCampaignClass() 
	{
		// Fetches a bean only to read its runtime class; with prototype scope, each call builds a
		// throwaway instance.
		return getApplicationContext().getBean(getCampaignBeanId()).getClass();
	}
	
	
	/**
	 * @return Returns the campaignBeanId.
	 */
	public String getCampaignBeanId() 
	{
		return this.campaignBeanId;
	}
	/**
	 * @param campaignBeanId The campaignBeanId to set.
	 */
	public void setCampaignBeanId(String campaignBeanId) 
	{
		this.campaignBeanId = campaignBeanId;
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
