/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.estudio.blc;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.impl.Repository;

/**
 * Reads the project settings from the side file of the branch folder in the content server
 * stand-in (estudio.projectName, estudio.projectWorkarea); null where unset.
 */
public class ProjectBranchConfigProviderImpl implements ProjectBranchConfigProvider
{
    public ProjectBranchConfigProviderImpl()
    {
    }

    public String getEstudioProjectName(CSBranch branch)
    {
        return Repository.meta(Repository.file(branch.getVPath())).getProperty("estudio.projectName");
    }

    public String getProjectWorkAreaName(CSBranch branch)
    {
        return Repository.meta(Repository.file(branch.getVPath())).getProperty("estudio.projectWorkarea");
    }
}
