package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

/**
 * Status form.
 */
public class StatusForm extends BaseForm {
    /** Identifies the version just in case... */
    private static final long serialVersionUID = 1L;

    /** Status ID. */
    private String mID = "";

    /** Status result. */
    private boolean mStatus = false;

    /**
     * @return Returns the ID.
     */
    public String getID() {
        // The ID defaults to an empty string and the status to false.
        return mID;
    }

    /**
     * @param aID
     *            The ID to set.
     */
    public void setID(final String aID) {
        mID = aID;
    }

    /**
     * @return The status result.
     */
    public boolean getStatus() {
        return mStatus;
    }

    /**
     * @param aStatus
     *            The status result.
     */
    public void setStatus(final boolean aStatus) {
        mStatus = aStatus;
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        // Reset clears the ID and, through BaseForm, the method. mStatus keeps its current value.
        super.reset(aRequest);
        mID = "";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mID[" + mID + "]\n");
        // Printed as the boolean literal, true or false.
        buff.append("mStatus[" + mStatus + "]\n");
        return buff.toString();
    }
}
