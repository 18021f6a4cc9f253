/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.tools.migration.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.teamsite.tools.migration.MigrationException;
import com.melvaza.ui.teamsite.util.FormsPubUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the dependencies of every data content record of a workarea (see {@link MigrateDCR});
 * gives the records that failed.
 */
public class WorkAreaMigrator
{
    private final CSClient mClient;

    public WorkAreaMigrator(CSClient client)
    {
        mClient = client;
    }

    public List<MigrationException> migrateWorkArea(CSVPath workarea) throws CSException
    {
        return migrateWorkArea(mClient.getWorkarea(workarea, false));
    }

    public List<MigrationException> migrateWorkArea(CSWorkarea workarea) throws CSException
    {
        List<MigrationException> errors = new ArrayList<MigrationException>();
        CSDir root = workarea.getRootDir();
        MigrateDCR migrator = new MigrateDCR(mClient);
        CSIterator files = root.getFiles(4, null, 0, null, 0, -1, true);
        while (files.hasNext())
        {
            CSSimpleFile file = (CSSimpleFile) files.next();
            try
            {
                if (FormsPubUtils.isFileDCR(file))
                {
                    migrator.migrate(file);
                }
            }
            catch (Exception e)
            {
                errors.add(new MigrationException(e.getMessage(), e, file.getVPath()));
            }
        }
        return errors;
    }
}
