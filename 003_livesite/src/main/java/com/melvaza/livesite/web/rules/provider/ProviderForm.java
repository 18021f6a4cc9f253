package com.melvaza.livesite.web.rules.provider;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * A Form used by the Provider Controller: the name of the rules provider to run, the parent node
 * it expands and (as vpath) the area it runs in.
 */
public class ProviderForm extends BaseVpathForm
{
    private static final long serialVersionUID = 1L;

    private String mName = "";
    private String mParent = "";

    public ProviderForm()
    {
        super();
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public String getParent()
    {
        return mParent;
    }

    public void setParent(String parent)
    {
        this.mParent = parent;
    }

    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mName = "";
        mParent = "";
    }
}
