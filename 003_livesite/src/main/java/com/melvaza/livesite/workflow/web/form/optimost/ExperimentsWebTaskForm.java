package com.melvaza.livesite.workflow.web.form.optimost;

import com.melvaza.livesite.workflow.web.form.JsonWebTaskForm;

import java.util.HashMap;
import java.util.Map;

/**
 * Declares a form object to maintain a map of experiments and their assigned
 * treatments.
 */
public class ExperimentsWebTaskForm extends JsonWebTaskForm
{
    //<editor-fold defaultstate="collapsed" desc="Property: experiments">
    // holds assigned experiments and treatments
    protected Map mExperiments = new HashMap();

    public Map getExperiments()
    {
        return mExperiments;
    }

    public void setExperiments(Map experiments)
    {
        mExperiments = experiments;
    }
    //</editor-fold>
}
