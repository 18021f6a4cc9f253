package com.melvaza.livesite.deployment.model;

import com.melvaza.livesite.common.util.PatternWrapper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * Represents a target for a deployment.  For copy style deployments, a
 * target represents the self node, plus possible 0..n other servers to
 * which content must be deploying (usually, in the case of two stage 
 * setups, to the production server).
 */
public class DeploymentTarget
{
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    private List<PatternWrapper> mFilterPatterns;

    private String mTargetDirectory;
    private String mTargetName;
    private String mTargetNode;

    public List<PatternWrapper> getFilterPatterns()
    {
        return mFilterPatterns;
    }

    public void setFilterPatterns(List<PatternWrapper> patterns)
    {
        mFilterPatterns = patterns;
    }

    public String getTargetDirectory()
    {
        return mTargetDirectory;
    }

    public void setTargetDirectory(String absoluteFileSystemPath)
    {
        mTargetDirectory = absoluteFileSystemPath;
    }

    public String getTargetNode()
    {
        return mTargetNode;
    }

    public void setTargetNode(String node)
    {
        mTargetNode = node;
    }

    public String getTargetName()
    {
        return mTargetName;
    }

    public void setTargetName(String name)
    {
        this.mTargetName = name;
    }

    /**
     * True when both have equal non-null filter patterns, or both lack patterns and have equal
     * non-null directories, or both lack directories and have equal non-null nodes, or both lack
     * nodes. Target name is never compared.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof DeploymentTarget)
        {
            DeploymentTarget that = (DeploymentTarget ) obj;
            return (getFilterPatterns() != null && that.getFilterPatterns() != null &&
                    getFilterPatterns().equals(that.getFilterPatterns())) ||
                    (getFilterPatterns() == null && that.getFilterPatterns() == null &&
                    getTargetDirectory() != null && that.getTargetDirectory() != null &&
                    getTargetDirectory().equals(that.getTargetDirectory())) ||
                    (getTargetDirectory() == null && that.getTargetDirectory() == null &&
                    getTargetNode() != null && that.getTargetNode() != null &&
                    getTargetNode().equals(that.getTargetNode())) ||
                    (getTargetNode() == null && that.getTargetNode() == null);
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // A constant: equals can match targets that differ in any one of the three fields (any
        // two targets without a node are equal), so no field may feed the hash. Target name is
        // left out.
        return 0;
    }
}
