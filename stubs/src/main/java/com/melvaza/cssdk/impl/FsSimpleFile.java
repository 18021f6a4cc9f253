/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.common.CSNameStatus;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSFileStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

/** A file: content in the file, extended attributes as ea.&lt;name&gt; in its side file. */
public class FsSimpleFile extends FsFile implements CSSimpleFile {

    static final String EA = "ea.";

    public FsSimpleFile(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    FsSimpleFile(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public int getSize() {
        return (int) mFile.length();
    }

    /** 21 for a data content record (it has a TeamSite/Templating/DCR/Type attribute), else 0. */
    @Override
    public int getContentKind() {
        return meta().containsKey(EA + "TeamSite/Templating/DCR/Type") ? 21 : 0;
    }

    @Override
    public InputStream getInputStream(boolean buffered) throws CSException {
        try {
            InputStream in = new FileInputStream(mFile);
            return buffered ? new BufferedInputStream(in) : in;
        } catch (IOException e) {
            throw new CSObjectNotFoundException(5, "cannot read " + mVPath + ": " + e.getMessage());
        }
    }

    @Override
    public BufferedInputStream getBufferedInputStream(boolean lock) throws CSException {
        return (BufferedInputStream) getInputStream(true);
    }

    /** Writes the content of a workarea file; truncate replaces it, else the bytes are appended. */
    @Override
    public OutputStream getOutputStream(boolean truncate) throws CSException {
        if (mVPath.getAreaType() != 1) {
            throw new CSException(6, mVPath + " is not in a workarea");
        }
        checkNotLockedByOther();
        try {
            OutputStream out = new FileOutputStream(mFile, !truncate);
            touched();
            return out;
        } catch (IOException e) {
            throw new CSException(e);
        }
    }

    /** The attribute; its value is null when the file does not have it. */
    @Override
    public CSExtendedAttribute getExtendedAttribute(String name) {
        return new CSExtendedAttribute(name, meta().getProperty(EA + name));
    }

    /** The named attributes that the file has, or all of them for null. */
    @Override
    public CSExtendedAttribute[] getExtendedAttributes(String[] names) {
        Properties meta = meta();
        List<CSExtendedAttribute> eas = new ArrayList<CSExtendedAttribute>();
        for (String key : new TreeSet<String>(meta.stringPropertyNames())) {
            String name = key.substring(key.startsWith(EA) ? EA.length() : 0);
            if (key.startsWith(EA) && (names == null || java.util.Arrays.asList(names).contains(name))) {
                eas.add(new CSExtendedAttribute(name, meta.getProperty(key)));
            }
        }
        return eas.toArray(new CSExtendedAttribute[0]);
    }

    /** The attributes whose names begin with a match of the regular expression. */
    @Override
    public CSNameSizePair[] getExtendedAttributeNames(String pattern) {
        Pattern p = Pattern.compile(pattern);
        List<CSNameSizePair> names = new ArrayList<CSNameSizePair>();
        for (CSExtendedAttribute ea : getExtendedAttributes(null)) {
            if (p.matcher(ea.getName()).lookingAt()) {
                names.add(new CSNameSizePair(ea.getName(), ea.getValue().length()));
            }
        }
        return names.toArray(new CSNameSizePair[0]);
    }

    /** Sets the attributes; one with a null value is deleted. */
    @Override
    public void setExtendedAttributes(CSExtendedAttribute[] attributes) throws CSException {
        checkNotLockedByOther();
        Properties meta = meta();
        for (CSExtendedAttribute ea : attributes) {
            if (ea.getValue() == null) {
                meta.remove(EA + ea.getName());
            } else {
                meta.setProperty(EA + ea.getName(), ea.getValue());
            }
        }
        meta.setProperty("modified", "true");
        Repository.storeMeta(mFile, meta);
    }

    /** Status 0 for each attribute deleted, 1 for one the file did not have. */
    @Override
    public CSNameStatus[] deleteExtendedAttributes(String[] names) throws CSException {
        checkNotLockedByOther();
        Properties meta = meta();
        CSNameStatus[] result = new CSNameStatus[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new CSNameStatus(names[i], (meta.remove(EA + names[i]) != null) ? 0 : 1);
        }
        Repository.storeMeta(mFile, meta);
        return result;
    }

    @Override
    public InputStream getExtendedAttributeInputStream(String name, boolean buffered) throws CSException {
        String value = meta().getProperty(EA + name);
        if (value == null) {
            throw new CSObjectNotFoundException(5, mVPath + " has no attribute " + name);
        }
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The attribute is set when the stream is closed. */
    @Override
    public OutputStream getExtendedAttributeOutputStream(final String name, boolean truncate) throws CSException {
        final String old = truncate ? "" : meta().getProperty(EA + name, "");
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                try {
                    setExtendedAttributes(new CSExtendedAttribute[] { new CSExtendedAttribute(name, old + toString("UTF-8")) });
                } catch (CSException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /** This revision and the kept earlier ones, newest first, at most max (negative: all). */
    @Override
    public CSFile[] getFileRevisionHistory(int max) throws CSException {
        List<CSFile> revisions = new ArrayList<CSFile>();
        String branch = mVPath.getBranch().toString().substring(mVPath.getStore().toString().length());
        for (int r = getRevisionNumber(); r > 0 && (max < 0 || revisions.size() < max); r--) {
            CSFile revision = getFileRevision(branch + "/" + r);
            if (revision != null) {
                revisions.add(revision);
            }
        }
        return revisions.toArray(new CSFile[0]);
    }

    /** The submitted revision this content came from (for unchanged content, the one before), when it is kept. */
    @Override
    public CSFileStatus[] getPredecessors() throws CSException {
        String branch = mVPath.getBranch().toString().substring(mVPath.getStore().toString().length());
        int revision = isModified() ? getRevisionNumber() : getRevisionNumber() - 1;
        CSFile previous = (revision > 0) ? getFileRevision(branch + "/" + revision) : null;
        return (previous == null) ? new CSFileStatus[0] : new CSFileStatus[] { new CSFileStatus(previous) };
    }

    /** Puts back a revision, or with null the staging copy (a file never submitted is deleted). */
    @Override
    public void revert(CSFile revision) throws CSException {
        CSFile source = (revision == null) ? getCorrespondingFile() : revision;
        if (source == null || source instanceof FsHole) {
            delete();
            return;
        }
        int number = source.getRevisionNumber();
        copyTree(((FsNode) source).getFile(), mFile, currentUser());
        setMeta("revision", Integer.toString(number));
        setMeta("modified", (revision == null) ? null : "true");
    }
}
