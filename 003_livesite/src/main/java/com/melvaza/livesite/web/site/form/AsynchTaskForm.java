package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;

import javax.servlet.http.HttpServletRequest;

/**
 * A Form used by the AsynchTask Controller: the id of the asynchronous task whose status is asked for.
 */
public class AsynchTaskForm extends BaseForm
{
    private static final long serialVersionUID = 1L;

    private long mId = -1;

    public AsynchTaskForm()
    {
        super();
    }

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        this.mId = id;
    }

    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mId = -1;
    }
}
