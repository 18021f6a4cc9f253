package com.melvaza.livesite.campaign;

import java.util.List;

public class CampaignChannel extends AbstractChannel {

	private static final long serialVersionUID = 1L;
	private String campaignChannelId;
	private List<LeadList> selectedLeadLists;
	private CampaignCollateral selectedCollateral;
	private ChannelReference channelReference;
	private byte[] collateralInstanceSerialized;

	public byte[] getCollateralInstanceSerialized() {
		return collateralInstanceSerialized;
	}

	public void setCollateralInstanceSerialized(byte[] collateralInstanceSerialized) {
		this.collateralInstanceSerialized = collateralInstanceSerialized;
	}

	public CampaignChannel(ChannelReference reference) {
		super.setProperties(reference);
		setChannelReference(reference);
	}
	
	public void setSuperProperties() {
		if(null!=channelReference) {
			super.setProperties(channelReference);			
		}
	}
	
	protected CampaignChannel() {}

	/**
	 * @return the selectedLeadLists
	 */
	public List<LeadList> getSelectedLeadLists() {
		return selectedLeadLists;
	}
	
	/**
	 * @param selectedLeadLists the selectedLeadLists to set
	 */
	public void setSelectedLeadLists(List<LeadList> selectedLeadLists) {
		this.selectedLeadLists = selectedLeadLists;
	}
	
	/**
	 * @return the selectedCollateral
	 */
	public CampaignCollateral getSelectedCollateral() {
		return selectedCollateral;
	}
	
	/**
	 * @param collateral the collateral to select; ignored unless it has a class name
	 */
	public void setSelectedCollateral(CampaignCollateral collateral) {
		if (collateral!=null && collateral.getCollateralClassName() != null) {
			this.selectedCollateral = collateral;
		}
	}

	/**
	 * @return the campaignChannelId
	 */
	public String getCampaignChannelId() {
		return campaignChannelId;
	}

	/**
	 * @param campaignChannelId the campaignChannelId to set
	 */
	protected void setCampaignChannelId(String campaignChannelId) {
		this.campaignChannelId = campaignChannelId;
	}
	
	/**
	 * @return the channelReference
	 */
	protected ChannelReference getChannelReference() {
		return channelReference;
	}

	/**
	 * @param channelReference the channelReference to set
	 */
	protected void setChannelReference(ChannelReference channelReference) {
		this.channelReference = channelReference;
	}
}
