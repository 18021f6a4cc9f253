package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

/**
 * A named list of leads; a campaign channel with an audience sends to its selected lead lists.
 * The leads themselves are joined to the list through {@link LeadListLead}.
 */
public class LeadList extends AbstractSimpleModel {

	private static final long serialVersionUID = 1L;
	private String leadListId;
	private String name;
	private Boolean active;
	private Boolean transientt;

	/**
	 * @return the leadListId, null until the list is stored
	 */
	public String getLeadListId() {
		return leadListId;
	}

	/**
	 * @param leadListId the leadListId to set
	 */
	protected void setLeadListId(String leadListId) {
		this.leadListId = leadListId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getTransient() {
		return transientt;
	}

	public void setTransient(Boolean transientt) {
		this.transientt = transientt;
	}
}
