package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Form bean for perform Get Latest functionality
 */
public class GetLatestForm extends BaseForm
{
    private static final long serialVersionUID = 1L;

    /** Scope setting to get latest on all content **/
    public static final int SCOPE_BOTH = -1;
    /** Scope setting to get latest on components only **/
    public static final int SCOPE_COMPONENTS = 0;
    /** Scope setting to get latest on templates only **/
    public static final int SCOPE_TEMPLATES = 1;

    /** A list of checkboxes to gather list of selected IDs from **/
    private String[] mSelectionGroups = null;
    /** select items names to be selected using the get latest dialog **/
    private String[] mUpdateIDs = null;
    /** select items names to be selected using the get latest dialog **/
    private String[] mTemplateUpdateIDs = null;
    /** select items names to be selected using the get latest dialog **/
    private String[] mComponentUpdateIDs = null;
    /** the vpath that should get latest content **/
    private String[] mVpath = null;
    /** Whether existing content should be overwritten **/
    private boolean mOverwrite = false;
    /** Which type of content to get latest on (templates, components or both) **/
    private int mScope = SCOPE_BOTH;

    /**
     * Default Constructor
     */
    public GetLatestForm()
    {
        super();
    }

    /**
     * These are request parameter names, and setUpdateIDs(request) reads them, so they must be set
     * first.
     */
    public void setSelectionGroups(String[] names)
    {
        mSelectionGroups = names;
    }

    /**
     * Gets the selects item ids associated with the selection groups
     * @return the selected items
     */
    public String[] getUpdateIDs()
    {
        return mUpdateIDs;
    }

    /**
     * Sets the selected item ids associated with the selection groups
     * @param request the current request
     */
    public void setUpdateIDs(HttpServletRequest request)
    {
        // create temporary list to hold ids and add to it
        List updateList = new ArrayList();
        String[] ids;
        // A null group array gives an empty result, not null. Groups absent from the request are
        // skipped and duplicates kept: groups {a, b} with a=1&a=2 and no b give {1, 2}.
        for(int i=0; mSelectionGroups != null && i<mSelectionGroups.length; i++)
        {
            ids = request.getParameterValues(mSelectionGroups[i]);
            if(ids != null)
                updateList.addAll(Arrays.asList(ids));
        }

        // copy ids from temporary list to class variable
        mUpdateIDs = (String[])updateList.toArray(new String[updateList.size()]);
    }

    /**
     * This overload stores the array as given, so null is possible here, unlike the request-based
     * overload.
     */
    public void setUpdateIDs(String[] ids)
    {
        mUpdateIDs = ids;
    }

    public String[] getComponentUpdateIDs()
    {
        return mComponentUpdateIDs;
    }

    public void setComponentUpdateIDs(String[] componentUpdateIDs)
    {
        this.mComponentUpdateIDs = componentUpdateIDs;
    }

    public String[] getTemplateUpdateIDs()
    {
        return mTemplateUpdateIDs;
    }

    public void setTemplateUpdateIDs(String[] templateUpdateIDs)
    {
        this.mTemplateUpdateIDs = templateUpdateIDs;
    }

    /**
     * Null until set; ValidationController reads element 0, so it must hold at least one vpath
     * there.
     */
    public String[] getVpath()
    {
        return mVpath;
    }

    public void setVpath(String[] vpath)
    {
        this.mVpath = vpath;
    }

    public boolean getOverwrite()
    {
        return mOverwrite;
    }

    public void setOverwrite(boolean overwrite)
    {
        mOverwrite = overwrite;
    }

    public int getScope()
    {
        return mScope;
    }

    public void setScope(int scope)
    {
        mScope = scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(HttpServletRequest request)
    {
        // Template and component update ids are not cleared; scope returns to SCOPE_BOTH.
        super.reset(request);
        mSelectionGroups = null;
        mUpdateIDs = null;
        mVpath = null;
        mOverwrite = false;
        mScope = SCOPE_BOTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString()).append("\n\n");
        buff.append("mOverwrite["+mOverwrite+"]\n");
        // Arrays are printed through Arrays.asList only when non-null, since the fields start as
        // null.
        buff.append("mSelectionGroups["+ (mSelectionGroups == null ? null : Arrays.asList(mSelectionGroups))+"]\n");
        buff.append("mUpdateIDs["+ (mUpdateIDs == null ? null : Arrays.asList(mUpdateIDs))+"]\n");
        buff.append("mVpath["+ (mVpath == null ? null : Arrays.asList(mVpath))+"]\n");
        return buff.toString();
    }
}
