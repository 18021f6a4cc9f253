/*
 * Adds a creative id string and an allow-publish flag to the vpath form. reset returns both to
 * their starting values: an empty id and true.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

public class OptimostKaleidoscopeForm extends BaseVpathForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * instance of client side id of Optimost Kaleidoscope control.
     */
    private String mCreativeId = "";

    public String getCreativeId()
    {
        return mCreativeId;
    }

    public void setCreativeId(String creativeId)
    {
        mCreativeId = creativeId;
    }

    /**
     * Starts true, and reset sets it back to true, so publishing stays allowed unless a request
     * sets it to false.
     */
    private boolean mAllowPublish = true;

    public boolean getAllowPublish()
    {
        return mAllowPublish;
    }

    public void setAllowPublish(boolean allowPublish)
    {
        this.mAllowPublish = allowPublish;
    }

    @Override
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mCreativeId = "";
        mAllowPublish = true;
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseForm#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mCreativeId[" + mCreativeId + "]\n");
        // In log output the publish flag appears under the label mAllowSubmit.
        buff.append("mAllowSubmit[" + mAllowPublish + "]\n");
        return buff.toString();
    }
}
