/*
 * Holds the parameters of a Dcr search in a DcrSearchParameters object, next to the vpath handling
 * inherited from BaseVpathForm.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.business.search.DcrSearchParameters;
import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

public class DcrSearchForm extends BaseVpathForm
{
    private static final long serialVersionUID = 1L;

    // Holds the search parameters.
    protected DcrSearchParameters mParams;

    /**
     * Constructor
     */
    public DcrSearchForm()
    {
       super();
       // Created here so getParams does not return null unless setParams is given null.
       mParams = new DcrSearchParameters();
    }


    public DcrSearchParameters getParams()
    {
        return mParams;
    }


    public void setParams(DcrSearchParameters params)
    {
        this.mParams = params;
    }


    public void reset(HttpServletRequest request)
    {
        super.reset(request);

        // A fresh object replaces the old one, so any parameters object obtained before the reset
        // keeps its values.
        mParams = new DcrSearchParameters();
    }
    
    
}
