package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LeadListLead extends AbstractSimpleModel {
	
	private static final long serialVersionUID = 1L;
	private LeadList leadList;
	private Lead lead;
	
	private String leadListId;
	private String leadId;
	private Boolean active;
	private Boolean transientt;
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	public LeadList getLeadList() {
		return leadList;
	}
	public void setLeadList(LeadList leadList) {
		this.leadList = leadList;
		this.leadListId = leadList.getLeadListId();
	}
	
	public Lead getLead() {
		return lead;
	}

	/**
	 * Sets the Lead; its e-mail address becomes the lead id.
	 * 
	 * @param lead - the Lead to set
	 */
	public void setLead(Lead lead) {
		this.lead = lead;
		this.leadId = lead.getEmail();
	}

	public Boolean getTransient() {
		return transientt;
	}

	public void setTransient(Boolean transientt) {
		this.transientt = transientt;
	}
	
	/* -------------------------------- */
	/* --- State management methods --- */
	/* -------------------------------- */
	
	/**
	 * @return the leadListId
	 */
	protected String getLeadListId() {
		return leadListId;
	}
	
	/**
	 * @param leadListId the leadListId to set
	 */
	protected void setLeadListId(String leadListId) {
		this.leadListId = leadListId;
	}
	
	/**
	 * @return the leadId
	 */
	protected String getLeadId() {
		return leadId;
	}
	
	/**
	 * @param leadId the leadId to set
	 */
	protected void setLeadId(String leadId) {
		this.leadId = leadId;
	}
	
	/**
	 * @return the active
	 */
	public Boolean getActive() {
		return active;
	}
	
	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}
}
