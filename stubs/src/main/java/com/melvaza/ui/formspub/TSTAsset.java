/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * A forms asset: the data content record at a vpath.
 */
public class TSTAsset
{
    private final CSVPath mVPath;

    public TSTAsset(CSVPath vpath)
    {
        mVPath = vpath;
    }

    public CSSimpleFile getDCRFile(CSClient client) throws CSException
    {
        CSFile file = client.getFile(mVPath);
        return (file instanceof CSSimpleFile) ? (CSSimpleFile) file : null;
    }
}
