/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A data type of the templating configuration with its data capture template (DCT) locations
 * and its presentation template (PT).
 */
public class TemplateCategoryDataType
{
    private String mCategoryName;
    private String mTypeName;
    private String mDcrType;
    private String mPTName;
    private String mPtExtension;
    private boolean mPtFullPage;
    private String mPtCompiler;
    private List<TemplateDataTypeLocationBranch> mPtLocations = new ArrayList<TemplateDataTypeLocationBranch>();
    private List<String> mDctLocations = new ArrayList<String>();

    public TemplateCategoryDataType()
    {
    }

    public String getCategoryName() { return mCategoryName; }
    public void setCategoryName(String v) { mCategoryName = v; }
    public String getTypeName() { return mTypeName; }
    public void setTypeName(String v) { mTypeName = v; }
    public String getDcrType() { return mDcrType; }
    public void setDcrType(String v) { mDcrType = v; }
    public String getPTName() { return mPTName; }
    public void setPTName(String v) { mPTName = v; }
    public String getPtExtension() { return mPtExtension; }
    public void setPtExtension(String v) { mPtExtension = v; }
    public boolean isPtFullPage() { return mPtFullPage; }
    public void setPtFullPage(boolean v) { mPtFullPage = v; }
    public String getPtCompiler() { return mPtCompiler; }
    public void setPtCompiler(String v) { mPtCompiler = v; }
    public List<TemplateDataTypeLocationBranch> getPtLocations() { return mPtLocations; }
    public void setPtLocations(List v) { mPtLocations = v; }
    public List<String> getDctLocations() { return mDctLocations; }
    public void setDctLocations(List v) { mDctLocations = v; }
}
