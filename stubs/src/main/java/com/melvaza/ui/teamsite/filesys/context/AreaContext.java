/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The areas (workareas, staging, editions) that hold the request's vpaths.
 */
public class AreaContext extends VPathContext
{
    private static final long serialVersionUID = 1L;

    private transient CSArea[] mAreas = new CSArea[0];

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        super.create(id, scope);
        Set<CSArea> areas = new LinkedHashSet<CSArea>();
        try
        {
            for (int i = 0; i < mVPaths.length; i++)
            {
                CSNode area = client(scope).getRoot().lookupByVPath(mVPaths[i].getArea());
                if (area instanceof CSArea)
                {
                    areas.add((CSArea) area);
                }
            }
        }
        catch (CSException e)
        {
            throw new ContextValidationException("cannot look up the areas", e);
        }
        mAreas = areas.toArray(new CSArea[areas.size()]);
    }

    public CSArea[] getAreas()
    {
        return mAreas;
    }

    public void setAreas(CSArea[] areas)
    {
        mAreas = areas;
    }
}
