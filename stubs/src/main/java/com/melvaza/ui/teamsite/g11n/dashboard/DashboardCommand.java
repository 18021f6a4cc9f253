/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.dashboard;

import com.melvaza.ui.base.command.AbstractCommand;

/**
 * Base of the globalization dashboard commands.
 */
public abstract class DashboardCommand extends AbstractCommand
{
    public DashboardCommand()
    {
    }
}
