/*
 * Holds per-request state for an integrated edit/preview view as a context bean: preview mode and
 * URL, a success flag, a popup flag, an operation id, an edit permission code, a menu layout, a
 * lock flag, a vpath and a template flag. getNeededProperties names the two parameters this
 * context asks for, while create and doBeanInitialize do no work of their own. Most other members
 * only store and return a value with no checks. getErrorMsg is separate from that state and
 * flattens the messages of a given ErrorContext into one string.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.ui.base.context.AbstractContext;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.context.ParamProperty;

import java.util.Locale;

public class IntegratedEditPreviewContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    /**
     * Used twice in getNeededProperties, both as the parameter name and as the property name, so
     * renaming it changes both sides of that pairing.
     */
    public static final String PARAM_EDIT_PREVIEW_MODE = "previewEditMode";
    public static final String PARAM_IS_TEMPLATE = "isTemplate";

    private String mPreviewEditMode = null;
    private String mPreviewURL = null;
    /**
     * Success and popup both start as true, so a caller that never sets them sees the positive
     * case.
     */
    private boolean mSuccess = true;
    private boolean mPopwindow = true;
    private String mOpId = null;
    /**
     * Starts at 3 until setEditPermission replaces it; the code attaches no meaning to the number.
     */
    private int mEditPermission = 3;
    private String mPreviewMenuLayout;
    private boolean mLockedByOther = false;
    private String mVpath = null;
    private boolean mIsTemplate = false;

    /**
     * The body is empty, so creation never throws the declared ContextValidationException and
     * leaves every field at its initial value.
     */
    public void create(String id, final Context.ScopeAccess scope)
            throws ContextValidationException {
    }

    public ParamProperty[] getNeededProperties() {
        // A new array is built on each call; each entry pairs one parameter name with a property
        // of the same name.
        return (new ParamProperty[] {
                new ParamProperty(PARAM_EDIT_PREVIEW_MODE, PARAM_EDIT_PREVIEW_MODE),
                new ParamProperty(PARAM_IS_TEMPLATE, PARAM_IS_TEMPLATE)
        });
    }

    public boolean doBeanInitialize() {
        // Always reports success without touching any field.
        return true;
    }

    public void setPreviewEditMode(String mode) {
        mPreviewEditMode = mode;
    }

    public String getPreviewEditMode() {
        return mPreviewEditMode;
    }

    public void setPreviewURL(String url) {
        mPreviewURL = url;
    }

    public String getPreviewURL() {
        return mPreviewURL;
    }

    public void setSuccess(boolean isSuccess) {
        mSuccess = isSuccess;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public String getErrorMsg(ErrorContext errorCtx, Locale locale) {
        // Messages are joined in array order with no separator, so errors reading "A" and "B" give
        // "AB", and an empty error array gives "".
        String msg = "";
        ErrorContext.Error errors[] = errorCtx.getErrors();
        for (int i = 0; i < errors.length; i++)
            msg += errors[i].getMessage(locale);

        return msg;
    }

    public void setPopwindow(String popWindow) {
        // Only the text "false", in any letter case, turns the popup off: "FALSE" gives false,
        // while "no" or "" give true. A null argument throws NullPointerException.
        mPopwindow = !popWindow.equalsIgnoreCase("false");
    }

    public boolean getPopwindow() {
        return mPopwindow;
    }

    public String getCheckOpId() {
        return mOpId;
    }

    public void setCheckOpId(String opId) {
        mOpId = opId;
    }

    public void setEditPermission(int permissionCode) {
        mEditPermission = permissionCode;
    }

    public int getEditPermission() {
        return mEditPermission;
    }

    /**
     * @return the previewMenuLayout
     */
    public String getPreviewMenuLayout() {
        return mPreviewMenuLayout;
    }

    /**
     * @param previewMenuLayout the previewMenuLayout to set
     */
    public void setPreviewMenuLayout(String previewMenuLayout) {
        this.mPreviewMenuLayout = previewMenuLayout;
    }

    /**
     * @param lockedByOther - indicates if file is locked or not
     */
    public void setLockedByOther(boolean lockedByOther) {
        mLockedByOther = lockedByOther;
    }

    /**
     * @return mLockedByOther -indicates whether file is locked or not
     */
    public boolean getLockedByOther() {
        return mLockedByOther;
    }

    public String getVpath() {
        return mVpath;
    }

    public void setVpath(String vpath) {
        mVpath = vpath;
    }

    public void setIsTemplate(boolean isTemplate) {
        mIsTemplate = isTemplate;
    }

    public boolean getIsTemplate() {
        return mIsTemplate;
    }
}
