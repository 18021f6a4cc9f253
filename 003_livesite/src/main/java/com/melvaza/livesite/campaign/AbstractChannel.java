package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class AbstractChannel extends AbstractSimpleModel {

	private static final long serialVersionUID = 1L;
	private String channelReferenceId;
	private String name;
	private String publishTaskBeanId;
	private Boolean hasAudience;
	
	private CollateralReference availableCollateralReference;
	
	protected final Log logger = LogFactory.getLog(getClass());

	protected AbstractChannel() {}

	protected void setProperties(ChannelReference reference) {
		try {
			setAvailableCollateralReference(reference.getAvailableCollateralReference());
			setAvailableCollateral(reference.getAvailableCollateral());
			setChannelReferenceId(reference.getChannelReferenceId());
			setHasAudience(reference.getHasAudience());
			setName(reference.getName());			
			setPublishTaskBeanId(reference.getPublishTaskBeanId());
		} catch (Exception e) {
			logger.error("Cannot copy properties of reference argument to destination ChannelReference", e);
		}
	}
		
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	protected void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the publishTaskBeanId
	 */
	public String getPublishTaskBeanId() {
		return publishTaskBeanId;
	}
	/**
	 * @param publishTaskBeanId the publishTaskBeanId to set
	 */
	protected void setPublishTaskBeanId(String publishTaskBeanId) {
		this.publishTaskBeanId = publishTaskBeanId;
	}
	/**
	 * @return the channelReferenceId
	 */
	public String getChannelReferenceId() {
		return channelReferenceId;
	}
	/**
	 * @param channelReferenceId the channelReferenceId to set
	 */
	protected void setChannelReferenceId(String channelReferenceId) {
		this.channelReferenceId = channelReferenceId;
	}
	/**
	 * @return the hasAudience
	 */
	public Boolean getHasAudience() {
		return hasAudience;
	}
	/**
	 * @param hasAudience the hasAudience to set
	 */
	protected void setHasAudience(Boolean hasAudience) {
		this.hasAudience = hasAudience;
	}
	/**
	 * @return the availableCollateralReference
	 */
	protected CollateralReference getAvailableCollateralReference() {
		return availableCollateralReference;
	}

	/**
	 * @param availableCollateralReference the availableCollateralReference to set
	 */
	protected void setAvailableCollateralReference(
			CollateralReference availableCollateralReference) {
		this.availableCollateralReference = availableCollateralReference;
	}

	/**
	 * @return the availableCollateral
	 */
	public CampaignCollateral getAvailableCollateral() {
		return new CampaignCollateral(availableCollateralReference);
	}

	/**
	 * @param availableCollateral the availableCollateral to set
	 */
	protected void setAvailableCollateral(CampaignCollateral availableCollateral) {
		this.availableCollateralReference = availableCollateral;
	}
}
