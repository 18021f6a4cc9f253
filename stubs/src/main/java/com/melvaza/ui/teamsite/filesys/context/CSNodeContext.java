/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.filesys.PhantomNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes at the request's vpaths, looked up with the signed-in user's client. A vpath with
 * no node gives a null node.
 */
public class CSNodeContext extends VPathContext
{
    private static final long serialVersionUID = 1L;

    protected transient CSClient mClient;
    protected transient CSNode[] mNodes = new CSNode[0];

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        super.create(id, scope);
        mClient = client(scope);
        lookup();
    }

    protected void lookup()
    {
        CSNode[] nodes = new CSNode[mVPaths.length];
        try
        {
            for (int i = 0; i < mVPaths.length; i++)
            {
                nodes[i] = mClient.getRoot().lookupByVPath(mVPaths[i]);
            }
        }
        catch (CSException e)
        {
            throw new ContextValidationException("cannot look up " + java.util.Arrays.asList(mVPaths), e);
        }
        mNodes = nodes;
    }

    public void setVPaths(CSVPath[] vpaths)
    {
        super.setVPaths(vpaths);
        if (mClient != null)
        {
            lookup();
        }
    }

    public CSNode[] getNodes()
    {
        return mNodes;
    }

    public void setNodes(CSNode[] nodes)
    {
        mNodes = nodes;
        CSVPath[] vpaths = new CSVPath[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            vpaths[i] = (nodes[i] == null) ? null : nodes[i].getVPath();
        }
        mVPaths = vpaths;
    }

    /**
     * Drops the vpaths that have no node.
     */
    public void filterOutNullNodes()
    {
        List<CSNode> nodes = new ArrayList<CSNode>();
        for (CSNode n : mNodes)
        {
            if (n != null)
            {
                nodes.add(n);
            }
        }
        setNodes(nodes.toArray(new CSNode[nodes.size()]));
    }

    /**
     * Puts a PhantomNode where a vpath has no node.
     */
    public void replaceNullNodesWithPhantoms()
    {
        for (int i = 0; i < mNodes.length; i++)
        {
            if (mNodes[i] == null)
            {
                mNodes[i] = new PhantomNode(mVPaths[i]);
            }
        }
    }
}
