/*
 * Holds the username, password and vpath for an analytics single sign-on form, exposing the
 * password under the property name ssoPassword rather than password. reset empties the username
 * and password but keeps the vpath, toString prints the username while masking the password, and
 * getJsonConfig allows only username and ssoPassword.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.web.site.controller.ValidationConstraints;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Size;

public class AnalyticsSsoForm extends BaseJsonForm
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked only when validating under the RequiredConstraint group; the empty default has
     * length 0 and fails, while a null value passes, as Size treats null as valid.
     */
    @Size(min = 1, message = "Global.JavascriptError.required", groups = ValidationConstraints.RequiredConstraint.class)
    private String mUsername = "";
    private String mPassword = "";
    private String mVpath = "";

    public String getVpath() {
        return mVpath;
    }

    public void setVpath(String vpath) {
        this.mVpath = vpath;
    }


    /**
     * The vpath is not cleared here, so it survives a reset.
     */
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mUsername = "";
        mPassword = "";
    }
    
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mUsername [" + mUsername + "]\n");
        buff.append("mPassword [not displayed]\n"); // do not display password
        return buff.toString();
    }

    /**
     * A new JsonConfig is built on each call, so callers cannot alter a shared one.
     */
    protected JsonConfig getJsonConfig()
    {
        JsonConfig config = new JsonConfig();
        config.allow("username");
        config.allow("ssoPassword");
        return config;
    }

    /**
     * Backed by mPassword, so the ssoPassword property and the password field are the same value.
     */
    public String getSsoPassword() {
        return mPassword;
    }

    public void setSsoPassword(String ssoPassword) {
        this.mPassword = ssoPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

}
