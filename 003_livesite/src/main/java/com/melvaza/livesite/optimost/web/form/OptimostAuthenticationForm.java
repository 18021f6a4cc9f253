/*
 * Holds the Optimost user name and password entered in the login dialog as plain form bean
 * properties; neither setter checks or changes its value.
 */
package com.melvaza.livesite.optimost.web.form;

import com.melvaza.livesite.common.web.form.BaseForm;

/**
 * The Optimost user name and password of the login dialog.
 */
public class OptimostAuthenticationForm extends BaseForm {
    private static final long serialVersionUID = 1L;

    private String mUsername;
    private String mPassword;

	public String getUsername() {
		return mUsername;
	}
	public void setUsername(String username) {
		mUsername = username;
	}
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String password) {
		mPassword = password;
	}
}
