package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Base form. Includes a method property to identify which method is being processed. Override to
 * validate form data.
 */
public class BaseForm {

    /** Identifies the version just in case. */
    private static final long serialVersionUID = 1L;

    /** Identifies the method this form represents. */
    private String mMethod = "";

    /**
     * @return Returns the Method.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * @param aMethod
     *            The Method to set.
     */
    public void setMethod(final String aMethod) {
        // The stored value is HTML-escaped, so setting "a<b" makes getMethod return "a&lt;b". A
        // null input stays null.
        mMethod = StringEscapeUtils.escapeHtml4(aMethod);
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest
     *            the request
     */
    public void reset(final HttpServletRequest aRequest) {
        mMethod = "";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        // Lists every field by reflection, including fields declared in subclasses.
        return ReflectionToStringBuilder.toString(this);
    }
}
