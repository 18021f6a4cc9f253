package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

import java.util.Date;
import java.util.List;

/**
 * A marketing campaign: the channels it is published through (each with its lead lists and
 * collateral) and when it was last published.
 */
public class Campaign extends AbstractSimpleModel {

	private static final long serialVersionUID = 1L;
	private String campaignId;
	private String name;
	private List<CampaignChannel> selectedChannels;
	private Date lastPublishDate;
	private Boolean transientt;

	/**
	 * @return the campaignId, null until the campaign is stored
	 */
	public String getCampaignId() {
		return campaignId;
	}

	/**
	 * @param campaignId the campaignId to set
	 */
	protected void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CampaignChannel> getSelectedChannels() {
		return selectedChannels;
	}

	public void setSelectedChannels(List<CampaignChannel> selectedChannels) {
		this.selectedChannels = selectedChannels;
	}

	public Date getLastPublishDate() {
		return lastPublishDate;
	}

	public void setLastPublishDate(Date lastPublishDate) {
		this.lastPublishDate = lastPublishDate;
	}

	public Boolean getTransient() {
		return transientt;
	}

	public void setTransient(Boolean transientt) {
		this.transientt = transientt;
	}
}
