/*
 * Serves files from the local file system for the FileDal contract and holds one root path. Reads,
 * existence checks, listings, streams and dates use the path argument as given, so callers such as
 * ChainedFileDal pass the root, the separator and the relative path joined together. Only write
 * prepends the stored root itself. I/O failures surface as unchecked RuntimeExceptions that wrap
 * the IOException.
 */
package com.melvaza.livesite.file.impl;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FileSystemDal implements FileDal, Serializable {
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Default element name for toElement(); the root path becomes that element's CDATA text.
     */
    public static final String ELEMENT = "RootPath";
    private String mRoot = null;

    public FileSystemDal(String root) {
        mRoot = root;
    }

    public boolean exists(String path) {
        return new File(path).exists();
    }
    public boolean isFile(String path) {
        File f = new File(path);
        return (f.exists() && f.isFile());
    }
    public boolean isDirectory(String path) {
        File f = new File(path);
        return (f.exists() && f.isDirectory());
    }

    public String read(String path) {
        return read(path, "UTF-8");
    }
    public String read(String path, String encoding) {
        FileInputStream fin = null;
        try {
            StringBuffer data = new StringBuffer();
            // The charset is looked up by name; an unknown name throws
            // UnsupportedEncodingException, which is an IOException, so it is wrapped below.
            fin = new FileInputStream(new File(path));
            InputStreamReader in = new InputStreamReader(fin, encoding);
            // Reads in 1024-char chunks until read() returns -1, appending only the c chars
            // actually filled; a 2500-char file arrives as 1024, 1024 and 452.
            char[] buff = new char[1024];
            for (int c = in.read(buff); c != -1; c = in.read(buff)) {
                data.append(buff, 0, c);
            }
            in.close();
            return data.toString();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get data " + path, e);
        } finally {
            // The raw stream is also closed here so it is released when reading fails midway; on
            // the success path it was already closed through the reader.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    // already closed or unrecoverable; nothing more to release
                }
            }
        }
    }

    public void write(String relativePath, String data) {
        write(relativePath, data, "UTF-8");
    }
    public void write(String relativePath, String data, String encoding) {
        OutputStreamWriter out = null;
        try {
            // Unlike the other methods, this one joins the path to mRoot: root /srv/site and
            // a/b.xml give /srv/site/a/b.xml on Unix.
            File f = new File(mRoot + File.separator + relativePath);
            File p = f.getParentFile();
            if (p != null && !p.exists()) {
                // A failed mkdirs is only reported on stderr; writing continues, and any later I/O
                // error is wrapped below.
                if (!p.mkdirs()) {
                    System.err.print("failed to create directory " + p.getAbsolutePath());
                }
            }
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    throw new RuntimeException("failed to create file " + relativePath);
                }
            }
            // FileOutputStream opened without append truncates an existing file, so data replaces
            // its whole content.
            out = new OutputStreamWriter(new FileOutputStream(f), encoding);
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write data " + relativePath, e);
        } finally {
            if (out != null) {
                try {
                    // Closing flushes the writer's buffer, so an encoding or disk error can first
                    // appear here, and it is rethrown.
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to close " + relativePath, e);
                }
            }
        }
    }

    public String[] getChildFiles(String path) {
    	File[] fs = FileUtil.getFiles(new File(path));
    	// Keeps only bare names and drops the parent path of each File.
    	String[] names = new String[fs.length];
    	for (int cnt=0; cnt < fs.length; cnt++) {
    		names[cnt] = fs[cnt].getName();
    	}

    	return names;
    }
    public String[] getChildDirectories(String path) {
    	File[] fs = FileUtil.getDirectories(new File(path));
    	String[] names = new String[fs.length];
    	for (int cnt=0; cnt < fs.length; cnt++) {
    		names[cnt] = fs[cnt].getName();
    	}

    	return names;
    }
    public String getWebRoot(EndUserSite s) {
        return FileUtil.getAncestor(s.getPath(), 2);
    }

    /**
     * Get a read stream of the requested path.
     * @param path Path to open stream on.
     * @return InputStream from the given file path.
     * @throws RuntimeException
     */
    public InputStream getStream(String path) {
        try {
            return new FileInputStream(new File(path));
        } catch (IOException e) {
            throw new RuntimeException("Failed to get data " + path, e);
        }
    }

    /**
     * Returns the internal root path.
     * @return String representing internal path.
     */
    public String getRoot() {
        return mRoot;
    }

    public char getSeparator() {
        // Platform-dependent: '/' on Unix and '\' on Windows; ChainedFileDal uses it to join paths
        // and to strip child names.
        return File.separatorChar;
    }

    /**
     * Get the last modified {@code java.util.Date} from the {@code path}.
     * @param path the path to examine
     * @return last modified Date object.
     */
    public Date getLastModifiedDate(String path) {
        // File.lastModified returns 0 for a missing file, which gives a Date at the epoch rather
        // than an error.
        return new Date(new File(path).lastModified());
    }

    public Element toElement() {
        return toElement(ELEMENT);
    }

    public Element toElement(String elementName) {
        Element rootPath = DocumentHelper.createElement(elementName);
        rootPath.addAttribute("Class", getClass().getName());
        // A null root is written as the text "null", so the element always has content.
        rootPath.addCDATA(StringUtils.defaultString(mRoot, "null"));
        return rootPath;
    }
}
