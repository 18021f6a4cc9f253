/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.va.teamsite;

import com.melvaza.cssdk.workflow.CSTask;

/**
 * Visual annotation review helpers.
 */
public class VAUtil
{
    /**
     * A task is a visual annotation review when its "VisualAnnotate" variable is "true".
     */
    public static boolean isVisualAnnotateTask(CSTask task) throws com.melvaza.cssdk.common.CSException
    {
        return "true".equalsIgnoreCase(task.getVariable("VisualAnnotate"));
    }
}
