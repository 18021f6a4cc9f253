/*
 * Holds a service URL, account key and account secret as plain string properties, each with its
 * own getter and setter, and supplies the JSON configuration that BaseJsonForm asks subclasses
 * for.
 */
package com.melvaza.livesite.optimost.web.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;

public class OptimostAdminForm extends BaseJsonForm {
    private static final long serialVersionUID = 1L;

    private String mServiceUrl = null;
    private String mAccountKey;
    private String mAccountSecret;
	
	public String getServiceUrl() {
		return mServiceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		mServiceUrl = serviceUrl;
	}
	public String getAccountKey() {
		return mAccountKey;
	}
	public void setAccountKey(String key) {
		mAccountKey = key;
	}
	public String getAccountSecret() {
		return mAccountSecret;
	}
	public void setAccountSecret(String secret) {
		mAccountSecret = secret;
	}
	
	@Override
    protected JsonConfig getJsonConfig() {
        JsonConfig config = new JsonConfig();
        config.allow( "serviceUrl" );
        config.allow( "accountKey" );
        config.allow( "accountSecret" );
        return config;
    }
}
