package com.melvaza.livesite.campaign;

/**
 * Collateral of the e-mail channel: the page rendered as the message body (templatePath), the
 * subject (a Velocity template) and the sender address.
 */
public class EmailCollateral extends AbstractCollateral {

	private static final long serialVersionUID = 1L;
	private String templatePath;
	private String subject;
	private String sender;

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
