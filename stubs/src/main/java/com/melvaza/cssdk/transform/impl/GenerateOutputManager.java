/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.transform.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

/** Where a presentation template compile writes its output: a file of the area, made when missing. */
public class GenerateOutputManager {

    private final CSClient mClient;
    private final CSArea mArea;

    public GenerateOutputManager(CSClient client, int kind, CSArea area) {
        mClient = client;
        mArea = area;
    }

    public CSArea getArea() {
        return mArea;
    }

    private CSDir dir(CSVPath vpath) throws CSException {
        CSFile dir = mClient.getFile(vpath);
        if (dir instanceof CSDir) {
            return (CSDir) dir;
        } else if (vpath.getAreaRelativePath() == null || vpath.getAreaRelativePath().isEmpty()) {
            throw new CSException(1, "no area " + vpath);
        }
        return dir(vpath.getParentPath()).createChildDirectory(vpath.getName());
    }

    /** Writes the content to the file at the vpath, making the folders and the file when missing. */
    public void write(CSVPath vpath, byte[] content) throws CSException {
        CSFile file = mClient.getFile(vpath);
        if (file == null) {
            file = dir(vpath.getParentPath()).createChildSimpleFile(vpath.getName());
        }
        try (java.io.OutputStream out = ((CSSimpleFile) file).getOutputStream(true)) {
            out.write(content);
        } catch (java.io.IOException e) {
            throw new CSException(e);
        }
    }
}
