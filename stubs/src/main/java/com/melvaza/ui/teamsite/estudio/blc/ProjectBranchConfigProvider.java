/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.estudio.blc;

import com.melvaza.cssdk.filesys.CSBranch;

/**
 * The project settings of a branch: its project name and the workarea of the project.
 */
public interface ProjectBranchConfigProvider
{
    String getEstudioProjectName(CSBranch branch);

    String getProjectWorkAreaName(CSBranch branch);
}
