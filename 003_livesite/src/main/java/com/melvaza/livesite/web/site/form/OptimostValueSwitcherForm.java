/*
 * Holds a page vpath and a raw collection of components for JSON requests. It hands the base class
 * the JsonConfig defined on SwitcherDataModel instead of one of its own. reset restores an empty
 * vpath and a new empty list.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.business.optimization.SwitcherDataModel;
import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class OptimostValueSwitcherForm extends BaseJsonForm
{
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is a raw Collection with no element type, so the compiler checks nothing about what
     * callers put in or take out.
     */
    private Collection mComponents = new ArrayList();

    public Collection getComponents()
    {
        return mComponents;
    }

    public void setComponents(Collection components)
    {
        mComponents = components;
    }

    private String mVpath = "";

    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath(String vpath)
    {
        mVpath = vpath;
    }

    @Override
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mVpath = "";
        mComponents = new ArrayList();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        // Only the vpath is appended; the components are left out of the text.
        buff.append("mVpath [" + mVpath + "]\n");
        return buff.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseJsonForm#getJsonConfig()
     */
    @Override
    protected JsonConfig getJsonConfig()
    {
        return SwitcherDataModel.JSON_CONFIG;
    }
}
