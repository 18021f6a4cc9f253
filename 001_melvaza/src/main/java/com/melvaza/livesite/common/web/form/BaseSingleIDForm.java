package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

/**
 * Form with a single ID. Override to validate form data.
 */
public class BaseSingleIDForm extends BaseForm {
    /** Identifies the version just in case... */
    private static final long serialVersionUID = 1L;

    /** Unique identifier for this form data. */
    private String mID = "-1";

    /**
     * @return Returns the ID.
     */
    public String getID() {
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
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        super.reset(aRequest);
        // After reset the ID reads "0", while a new instance starts at "-1".
        mID = "0";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        // The reflection dump from BaseForm already lists mID. It is appended again here on its
        // own line.
        buff.append(super.toString());
        buff.append("mID[" + mID + "]\n");
        return buff.toString();
    }
}
