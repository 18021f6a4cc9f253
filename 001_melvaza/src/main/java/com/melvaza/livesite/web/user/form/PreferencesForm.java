/*
 * Exposes the fields of one Preferences object as flat getter and setter pairs on a form, so form
 * fields read and write straight through to that object without copying anything. Every accessor
 * delegates to mPreferences, so whichever instance setPreferences installs is the one later setter
 * calls change. reset first runs the superclass reset and then swaps in a fresh Preferences, which
 * discards values set earlier.
 */
package com.melvaza.livesite.web.user.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.Preferences;

import javax.servlet.http.HttpServletRequest;

/**
 * User preferences form.
 *
 */
public class PreferencesForm extends BaseForm {

    private static final long serialVersionUID = 1L;


    /**
     * Starts non-null so accessors work before setPreferences or reset is ever called; every
     * accessor dereferences this field, so passing null to setPreferences makes them throw
     * NullPointerException.
     */
    private Preferences mPreferences = new Preferences();


    public Preferences getPreferences() {
        return mPreferences;
    }

    /**
     * Stores the caller's reference itself, so later setter calls on this form modify the caller's
     * object too.
     */
    public void setPreferences(Preferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Grid size travels as a long and the show and snap options as booleans. The textarea sizes,
     * frame sizes and the console and lock values below pass through as Strings exactly as
     * Preferences holds them, with no parsing or range check here.
     */
    public long getGridSize() {
        return mPreferences.getGridSize();
    }

    public void setGridSize(long gridSize) {
        mPreferences.setGridSize(gridSize);
    }

    public boolean getShowGrid() {
        return mPreferences.getShowGrid();
    }

    public void setShowGrid(boolean showGrid) {
        mPreferences.setShowGrid(showGrid);
    }

    public boolean getSnapComponentsToGrid() {
        return mPreferences.getSnapComponentsToGrid();
    }

    public void setSnapComponentsToGrid(boolean snapComponentsToGrid) {
        mPreferences.setSnapComponentsToGrid(snapComponentsToGrid);
    }

    public boolean getShowResolutionGuideLines() {
        return mPreferences.getShowResolutionGuideLines();
    }

    public void setShowResolutionGuideLines(boolean showResolutionGuideLines) {
        mPreferences.setShowResolutionGuideLines(showResolutionGuideLines);
    }

    public String getComponentXSLTextareaRows() {
        return mPreferences.getComponentXSLTextareaRows();
    }

    public void setComponentXSLTextareaRows(String componentXSLTextareaRows) {
        mPreferences.setComponentXSLTextareaRows(componentXSLTextareaRows);
    }

    public String getComponentXSLTextareaColumns() {
        return mPreferences.getComponentXSLTextareaColumns();
    }

    public void setComponentXSLTextareaColumns(String componentXSLTextareaColumns) {
        mPreferences.setComponentXSLTextareaColumns(componentXSLTextareaColumns);
    }

    public String getPropertiesXMLTextareaRows() {
        return mPreferences.getPropertiesXMLTextareaRows();
    }

    public void setPropertiesXMLTextareaRows(String propertiesXMLTextareaRows) {
        mPreferences.setPropertiesXMLTextareaRows(propertiesXMLTextareaRows);
    }

    public String getPropertiesXMLTextareaColumns() {
        return mPreferences.getPropertiesXMLTextareaColumns();
    }

    public void setPropertiesXMLTextareaColumns(String propertiesXMLTextareaColumns) {
        mPreferences.setPropertiesXMLTextareaColumns(propertiesXMLTextareaColumns);
    }

    public String getDataXMLTextareaRows() {
        return mPreferences.getDataXMLTextareaRows();
    }

    public void setDataXMLTextareaRows(String dataXMLTextareaRows) {
        mPreferences.setDataXMLTextareaRows(dataXMLTextareaRows);
    }

    public String getDataXMLTextareaColumns() {
        return mPreferences.getDataXMLTextareaColumns();
    }

    public void setDataXMLTextareaColumns(String dataXMLTextareaColumns) {
        mPreferences.setDataXMLTextareaColumns(dataXMLTextareaColumns);
    }

    public String getComponentFrameHeight() {
        return mPreferences.getComponentFrameHeight();
    }

    public void setComponentFrameHeight(String componentFrameHeight) {
        mPreferences.setComponentFrameHeight(componentFrameHeight);
    }

    public String getComponentDataFrameWidth() {
        return mPreferences.getComponentDataFrameWidth();
    }

    public void setComponentDataFrameWidth(String componentDataFrameWidth) {
        mPreferences.setComponentDataFrameWidth(componentDataFrameWidth);
    }

    /**
     * Despite the flag-like name, this value is a String passed through unchanged, unlike the
     * boolean show-grid accessors above.
     */
    public String getShowPageManagementConsole() {
        return mPreferences.getShowPageManagementConsole();
    }

    public void setShowPageManagementConsole(String showPageManagementConsole) {
        mPreferences.setShowPageManagementConsole(showPageManagementConsole);
    }

    public String getLockContainers() {
        return mPreferences.getLockContainers();
    }

    public void setLockContainers(String lockContainers) {
        mPreferences.setLockContainers(lockContainers);
    }



    /**
     * Reset the form to fresh preferences.
     *
     * @param request Request.
     */
    @Override
    public void reset(HttpServletRequest request) {
        // The superclass reset must run before the replacement. Once replaced, an instance
        // previously given to setPreferences is no longer touched by this form.
        super.reset(request);
        mPreferences = new Preferences();
    }

    /**
     * To String.
     * @return To String.
     */
    @Override
    public String toString() {
        // Appends this class name and the Preferences text after the superclass output, each on
        // its own line; string concatenation prints a null mPreferences as "null" instead of
        // throwing.
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("[" + this.getClass().getName() + "]\n");
        buff.append("mPreferences[" + mPreferences + "]\n");
        return buff.toString();
    }

}
