/*
 * Bean holding a recipient's e-mail address, its creation and last-modified dates, and its active
 * and transient flags; every setter stores its value as given, without checks.
 */
package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

import java.util.Date;

/**
 * A campaign recipient, identified by its e-mail address. Campaign templates reach it as
 * $lead (for example $lead.email).
 */
public class Lead extends AbstractSimpleModel {

	private static final long serialVersionUID = 1L;
	private String email;
	private Date creationDate;
	private Date lastModifiedDate;
	/**
	 * A Boolean object rather than a boolean, so null is a third state next to true and false, and
	 * unboxing getActive() while it is unset throws NullPointerException.
	 */
	private Boolean active;
	private Boolean transientt;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Exposes the field transientt under the bean property name transient.
	 */
	public Boolean getTransient() {
		return transientt;
	}

	public void setTransient(Boolean transientt) {
		this.transientt = transientt;
	}
}
