package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

/**
 * Login form.
 */
public class LoginForm {
    /** Identifies the version just in case. */
    private static final long serialVersionUID = 1L;

    /** The user name for logging into CS. */
    private String mUserName = "";

    /** The password for logging into CS. */
    private String mPassword = "";

    /** The number of attemps to log in. */
    private int mAttempts = 0;

    /**
     * @param aUserName
     *            the user name.
     */
    public void setUserName(final String aUserName) {
        mUserName = aUserName;
    }

    /**
     * @return the user name.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * @param aPassword
     *            the password.
     */
    public void setPassword(final String aPassword) {
        mPassword = aPassword;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @param aAttempts
     *            the number of attempts made to log in.
     */
    public void setAttempts(final int aAttempts) {
        // The count is stored as given; no bounds are applied here.
        mAttempts = aAttempts;
    }

    /**
     * @return the number of attempts made to log in.
     */
    public int getAttempts() {
        return mAttempts;
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest
     *            the request
     */
    public void reset(final HttpServletRequest aRequest) {
        // This class does not extend BaseForm, so reset clears only these three fields.
        mUserName = "";
        mPassword = "";
        mAttempts = 0;
    }

    /**
     * Returns a printable String object representing this form. The password is masked.
     * 
     * @return the debug string.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getName() + "\n");
        buff.append("mUserName [" + mUserName + "]\n");
        // The password is never written out. A fixed mask stands in for it whatever its length, so
        // debug output does not carry it.
        buff.append("mPassword [****]\n");
        buff.append("mAttempts [" + mAttempts + "]\n");
        return buff.toString();
    }

}
