/*
 * Holds a new directory name, an old directory name and a parent vpath for directory requests, all
 * starting as empty strings. The accessors store and return values as given, and reset empties the
 * new name and parent vpath.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;

import javax.servlet.http.HttpServletRequest;

/**
 * A Form used by the Dir Controller
 */
public class DirForm extends BaseForm
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Empty-string defaults mean the getters return "" rather than null until a setter stores
     * null.
     */
    private String mNewDirName = "";
    private String mOldDirName = "";
    private String mParentVpath = "";

    public DirForm()
    {
        super();
    }


    public String getNewDirName()
    {
        return mNewDirName;
    }

    
    public void setNewDirName(String newDirName)
    {
        this.mNewDirName = newDirName;
    }
    
    public String getOldDirName()
    {
        return mOldDirName;
    }

    
    public void setOldDirName(String oldDirName)
    {
        this.mOldDirName = oldDirName;
    }
    
    public String getParentVpath()
    {
        return mParentVpath;
    }

    
    public void setParentVpath(String parentVpath)
    {
        this.mParentVpath = parentVpath;
    }
    
    
    /**
     * mOldDirName is not cleared here and keeps whatever value it held before the reset.
     */
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mNewDirName = "";
        mParentVpath = "";
    }
    

}
