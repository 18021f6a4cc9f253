package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Form bean used when working with query string
 */
public class QueryStringForm extends BaseVpathForm {

    /**
     * The serialVersionUID stays fixed so that serialized instances of this form stay compatible
     * while its fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    // Query string to apply to context
    private String mQueryString = "";

    /** @return mQueryString */
    public String getQueryString() {

        return mQueryString;
    }

    /** @param queryString The query string to set. */
    public void setQueryString(String queryString) {

        mQueryString = queryString;
    }

    /** See base class for details */
    @Override
    public void reset(HttpServletRequest request) {

        super.reset(request);
        // The query string goes back to empty, matching its initializer, after the base class has
        // reset its own state.
        mQueryString = "";
    }

    /**
     * Override toString to display member variables
     *
     * @return formated string displaying content form content of the bean
     */
    @Override
    public String toString() {

        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());

        // Appends this form's only field after the base class output.
        buff.append("mQueryString [" + mQueryString + "]\n");
        return buff.toString();
    }
}
