/*
 * Holds a verbalization form's name, vpath, edit mode and action flag. The edit mode defaults to
 * EDIT and the action flag to false; reset restores these and empties the name and vpath.
 */
package com.melvaza.wcm.service.verbalization;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.ui.EditMode;

import javax.servlet.http.HttpServletRequest;

public class VerbalizationForm extends BaseForm
{
    protected String mName;
    protected String mVpath;
    private String mEditMode = EditMode.EDIT.getName();
    private boolean mIsAction = false;

    public String getName()
    {
        return mName;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath(final String vpath)
    {
        mVpath = vpath;
    }

    public String getEditMode()
    {
        return mEditMode;
    }

    public void setEditMode(final String editMode)
    {
        mEditMode = editMode;
    }

    public boolean getIsAction(){
        return mIsAction;
    }

    public void setAction(boolean isAction){
        mIsAction = isAction;
    }

    @Override
    public void reset(final HttpServletRequest httpServletRequest)
    {
        super.reset(httpServletRequest);
        // Name and vpath start as null, but after reset they are empty strings.
        mName = "";
        mVpath = "";
        mEditMode = EditMode.EDIT.getName();
        mIsAction = false;
    }

}
