/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.fileops;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;

/**
 * Keeps the globalization attributes right around a file operation.
 */
public interface FileOperationFixUp
{
    void fixUpFile(CSFile file) throws CSException;
}
