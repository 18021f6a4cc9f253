/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a presentation template of a data type applies: a branch, the directory patterns in
 * it, and the folder its previews are written to.
 */
public class TemplateDataTypeLocationBranch
{
    private final String mBranch;
    private String mPreviewDir;
    private final List<String> mDirectoryPatterns = new ArrayList<String>();

    public TemplateDataTypeLocationBranch(String branch)
    {
        mBranch = branch;
    }

    public String getBranch()
    {
        return mBranch;
    }

    public String getPreviewDir()
    {
        return mPreviewDir;
    }

    public void setPreviewDir(String previewDir)
    {
        mPreviewDir = previewDir;
    }

    public List<String> getDirectoryPatterns()
    {
        return mDirectoryPatterns;
    }

    public void addDirectoryPattern(String pattern)
    {
        mDirectoryPatterns.add(pattern);
    }
}
