/*
 * Carries a single id string that starts as null; this class adds no reset or toString of its own.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;

public class OptimostReportingForm extends BaseForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * instance of subject or experiment id.
     */
    protected String mId;

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }
}
