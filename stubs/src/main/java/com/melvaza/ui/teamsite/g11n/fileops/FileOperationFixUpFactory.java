/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.fileops;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

/**
 * Gives the fix-up of an operation. Before a master file is deleted, its renditions in its
 * workarea are unlinked from it.
 */
public class FileOperationFixUpFactory
{
    private final CSClient mClient;

    protected FileOperationFixUpFactory(CSClient client)
    {
        mClient = client;
    }

    public static FileOperationFixUpFactory getInstance(CSClient client)
    {
        return new FileOperationFixUpFactory(client);
    }

    public FileOperationFixUp getFixUp(Object operation)
    {
        return new FileOperationFixUp()
        {
            public void fixUpFile(CSFile file) throws CSException
            {
                if (!(file instanceof CSSimpleFile) || !(file.getArea() instanceof CSWorkarea))
                {
                    return;
                }
                GlobalizationHelper g11n = GlobalizationHelper.getInstance(mClient);
                for (CSSimpleFile rendition : g11n.getRenditionFiles((CSSimpleFile) file, (CSWorkarea) file.getArea()))
                {
                    g11n.removeLink((CSSimpleFile) file, "rendition", rendition);
                }
            }
        };
    }
}
