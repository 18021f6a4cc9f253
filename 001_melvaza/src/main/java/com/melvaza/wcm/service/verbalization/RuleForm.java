/*
 * Holds the state of a rule editor form: the rule's vpath, the resource root, the edit mode name,
 * the Rule being edited and a flag for enabling segments. RuleServiceImpl fills and reads it: load
 * sets the resource root and rule, and save binds JSON onto it. reset returns every field to the
 * same defaults as the field initializers, except the rule.
 */
package com.melvaza.wcm.service.verbalization;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.ui.EditMode;

import javax.servlet.http.HttpServletRequest;

public class RuleForm extends BaseForm
{
    private String mVpath         = "";
    private String mResourceRoot  = "";
    private String mEditMode      = EditMode.EDIT.getName();
    private Rule mRule;
    private boolean mCanEnableSegment = true;

    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath(final String vpath)
    {
        mVpath = vpath;
    }

    public String getResourceRoot()
    {
        return mResourceRoot;
    }

    public void setResourceRoot(final String resourceRoot)
    {
        mResourceRoot = resourceRoot;
    }

    public Rule getRule()
    {
        return mRule;
    }

    public void setRule(final Rule rule)
    {
        mRule = rule;
    }

    public String getEditMode()
    {
        return mEditMode;
    }

    public void setEditMode(final String editMode)
    {
        mEditMode = editMode;
    }

    public boolean isCanEnableSegment()
    {
        return mCanEnableSegment;
    }

    public void setCanEnableSegment(final boolean canEnableSegment)
    {
        mCanEnableSegment = canEnableSegment;
    }

    @Override
    public void reset(final HttpServletRequest httpServletRequest)
    {
        super.reset(httpServletRequest);

        // A fresh instance starts with a null rule, but after reset getRule returns an empty Rule
        // instead.
        mRule = new Rule();
        mVpath = "";
        mResourceRoot = "";
        mEditMode = EditMode.EDIT.getName();
        mCanEnableSegment = true;
    }

}
