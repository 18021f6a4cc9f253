package com.melvaza.livesite.web.rules.verbalization;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.ui.EditMode;

import javax.servlet.http.HttpServletRequest;

/**
 * {@link VerbalizationForm} carries data for the actions on conditions
 * and/or or actions (like edit, save or get verbalization etc).
 * 
 */

public class VerbalizationForm extends BaseForm {

    /**
     * Both fields are reset to the empty string rather than null, so the controller gets "" when
     * the request does not set them.
     */
    protected String mName;
    protected String mVpath;
    // Default to EDIT mode
    private String mEditMode = EditMode.EDIT.getName();
    /**
     * Defaults to a condition until the request sets it.
     */
    private boolean mIsAction = false;

    /**
     * @return String the name
     */

    public String getName() {
        return mName;
    }

    /**
     * @param name
     *            String
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return String vpath
     */

    public String getVpath() {
        return mVpath;
    }

    /**
     * @param vpath
     *            String
     */
    public void setVpath(String vpath) {
        mVpath = vpath;
    }

    /**
     * @return String edit mode
     */
    public String getEditMode() {
        return mEditMode;
    }

    /**
     * @param editMode
     *            String
     */
    public void setEditMode(String editMode) {
        mEditMode = editMode;
    }

    /**
     * @return boolean true if its an action, false if it is a condition
     */
    public boolean getIsAction() {
        return mIsAction;
    }

    /**
     * @param isAction
     *            boolean true if its an action false if it is a condition
     */
    public void setAction(boolean isAction) {
        mIsAction = isAction;
    }

    /**
     * Reset all properties
     * 
     * @param request
     *            HttpServletRequest
     */
    @Override
    public void reset(HttpServletRequest request) {
        super.reset(request);

        mName = "";
        mVpath = "";
        // Restoring EDIT means a save request that sends no editMode updates the asset instead of
        // inserting one.
        mEditMode = EditMode.EDIT.getName();
        mIsAction = false;
    }
}
