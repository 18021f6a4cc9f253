/*
 * Base for deployment audits: holds the file the audit belongs to and a flag that tells whether
 * the audit is new, which subclasses set directly through the protected field.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.cssdk.filesys.CSFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDeploymentAudit implements DeploymentAudit
{
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    public AbstractDeploymentAudit(CSFile file)
    {
        super();
        mFile = file;
    }

    protected CSFile mFile;

    public CSFile getFile()
    {
        return mFile;
    }

    public void setFile(CSFile file)
    {
        mFile = file;
    }

    protected boolean mIsNew;

    public boolean isNew()
    {
        return mIsNew;
    }

    public void setIsNew(boolean flag)
    {
        mIsNew = flag;
    }
}
