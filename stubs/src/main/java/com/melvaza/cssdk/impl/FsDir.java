/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSQueryResult;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSSortKey;
import com.melvaza.cssdk.filesys.CSVPath;

/** A folder of an area; in a workarea its children include holes for what was deleted from the staged folder. */
public class FsDir extends FsFile implements CSDir {

    public FsDir(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public CSNode[] getChildren() throws CSException {
        return children().toArray(new CSNode[0]);
    }

    List<CSFile> children() throws CSException {
        List<String> names = Repository.childNames(mFile);
        if (mVPath.getAreaType() == 1) {
            for (String staged : Repository.childNames(Repository.file(stagingVPath()))) {
                if (!names.contains(staged)) {
                    names.add(staged);
                }
            }
            java.util.Collections.sort(names);
        }
        List<CSFile> children = new ArrayList<CSFile>();
        for (String name : names) {
            CSNode child = lookup(mVPath.concat(name));
            if (child instanceof CSFile) {
                children.add((CSFile) child);
            }
        }
        return children;
    }

    @Override
    public CSDir createChildDirectory(String name) throws CSException {
        File dir = new File(mFile, name);
        if (dir.exists()) {
            throw new CSObjectAlreadyExistsException(4, "already exists", mVPath.concat(name));
        }
        if (!dir.mkdirs()) {
            throw new CSException(6, "cannot make " + mVPath.concat(name));
        }
        FsDir child = new FsDir(mClient, mVPath.concat(name));
        child.touched();
        return child;
    }

    @Override
    public CSSimpleFile createChildSimpleFile(String name) throws CSException {
        File file = new File(mFile, name);
        try {
            if (!file.createNewFile()) {
                throw new CSObjectAlreadyExistsException(4, "already exists", mVPath.concat(name));
            }
        } catch (IOException e) {
            throw new CSException(e);
        }
        FsSimpleFile child = new FsSimpleFile(mClient, mVPath.concat(name));
        child.touched();
        return child;
    }

    private static int typeBit(CSFile file) {
        return (file instanceof FsDir) ? 1 : (file instanceof FsHole) ? 2 : 4;
    }

    private void collect(int fileTypes, int nameRegexTypes, String nameRegex, boolean recursive, List<CSFile> found)
            throws CSException {
        for (CSFile child : children()) {
            int bit = typeBit(child);
            if ((fileTypes & bit) != 0
                    && (nameRegex == null || (nameRegexTypes & bit) == 0 || child.getName().matches(nameRegex))) {
                found.add(child);
            }
            if (recursive && child instanceof FsDir) {
                ((FsDir) child).collect(fileTypes, nameRegexTypes, nameRegex, true, found);
            }
        }
    }

    static CSIterator page(List<CSFile> files, int offset, int max) {
        int from = Math.min(Math.max(offset, 0), files.size());
        int to = (max < 0 || max > files.size() - from) ? files.size() : from + max;
        return new CSIterator(new ArrayList<CSFile>(files.subList(from, to)), files.size());
    }

    @Override
    public CSIterator getFiles(int fileTypes, CSSortKey[] sortKeys, int nameRegexTypes, String nameRegex, int offset, int max)
            throws CSException {
        return getFiles(fileTypes, sortKeys, nameRegexTypes, nameRegex, offset, max, false);
    }

    @Override
    public CSIterator getFiles(int fileTypes, CSSortKey[] sortKeys, int nameRegexTypes, String nameRegex, int offset, int max,
            boolean recursive) throws CSException {
        List<CSFile> found = new ArrayList<CSFile>();
        collect(fileTypes, nameRegexTypes, nameRegex, recursive, found);
        Comparator<CSFile> order = null;
        for (CSSortKey key : (sortKeys == null) ? new CSSortKey[] { new CSSortKey(1, true) } : sortKeys) {
            Comparator<CSFile> c = comparator(key.getField());
            c = key.isAscending() ? c : c.reversed();
            order = (order == null) ? c : order.thenComparing(c);
        }
        found.sort(order);
        return page(found, offset, max);
    }

    /** Sort fields: 1 name, 2 modification date, 3 size, 4 kind; anything else sorts by vpath. */
    private static Comparator<CSFile> comparator(int field) {
        switch (field) {
        case 1:
            return Comparator.comparing(f -> ((FsNode) f).getName());
        case 2:
            return Comparator.comparingLong(f -> ((FsNode) f).getFile().lastModified());
        case 3:
            return Comparator.comparingLong(f -> ((FsNode) f).getFile().length());
        case 4:
            return Comparator.comparingInt(f -> ((FsNode) f).getKind());
        default:
            return Comparator.comparing(f -> f.getVPath().toString());
        }
    }

    @Override
    public CSIterator getFiles(String query, int offset, int max) throws CSException {
        return getFiles(query, offset, max, false);
    }

    @Override
    public CSIterator getFiles(String query, int offset, int max, boolean recursive) throws CSException {
        List<CSFile> all = new ArrayList<CSFile>();
        collect(7, 0, null, recursive, all);
        return page(new QueryText(query).select(all), offset, max);
    }

    /** The files below this folder that the query matches. */
    @Override
    public CSQueryResult getRelatedAssets(String query, int offset, int max, boolean parents, boolean recursive)
            throws CSException {
        List<CSFile> found = new ArrayList<CSFile>();
        CSIterator it = getFiles(query, offset, max, recursive);
        while (it.hasNext()) {
            found.add((CSFile) it.next());
        }
        return new CSQueryResult(found);
    }
}
