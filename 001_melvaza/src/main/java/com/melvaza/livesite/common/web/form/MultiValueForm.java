package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

/**
 * Multiple value form.
 */
public class MultiValueForm extends BaseForm {
    /** Identifies the version just in case... */
    private static final long serialVersionUID = 1L;

    /** Values being passed. */
    private String[] mValues = new String[0];

    /**
     * @param aValues
     *            array of values passed.
     */
    public void setValues(final String[] aValues) {
        // The caller's array is kept as is, so later changes to it show through getValues.
        mValues = aValues;
    }

    /**
     * @return array of values passed.
     */
    public String[] getValues() {
        return mValues;
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        super.reset(aRequest);
        mValues = new String[0];
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mIDs { ");
        // Each value is followed by one space, e.g. values a and b print as { a b }.
        for (int cnt = 0; cnt < mValues.length; cnt++) {
            buff.append(mValues[cnt] + " ");
        }
        buff.append("}\n");
        return buff.toString();
    }
}
