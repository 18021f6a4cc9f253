package com.melvaza.livesite.file.impl;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Delegator object for the chain of responsibility pattern, of cascading file DataAccessLayers
 * App behavior is identical to the first of the dal chain.<br/>
 * read data is from the first match found<br/>
 * getChild lists are combined<br/>
 * write is only to the first dal in the chain
 */
public class ChainedFileDal implements FileDal {
    // consts
    protected static final String ELEMENT = "ChainedFileDal";

    // fields
    protected final List<FileDal> mChain = new ArrayList<FileDal>();

    /**
     * Constructor.<br/>
     * If {@link ChainedFileDal#add} is called with a ChainedFileDal object, that object's dals are inserted into
     * the chain of this object.
     * @param dals Dals to manage
     */
    public ChainedFileDal(FileDal... dals) {
        // add never stores a ChainedFileDal itself; a nested chain's members are copied at call
        // time, so later additions to that chain are not seen here.
        for (FileDal dal : dals) {
            add(dal);
        }
    }

    /**
     * Append the argument dal to the end of the chain.
     * @param fileDal File DAL to append to the chain
     */
    public void add(FileDal fileDal) {
        if (fileDal instanceof ChainedFileDal) {
            mChain.addAll(((ChainedFileDal)fileDal).mChain);
        } else {
            mChain.add(fileDal);
        }
    }


    /**
     * e.g. root "/data/wa", separator '/', path "a/b.xml" give "/data/wa/a/b.xml".
     */
    protected String fullPath(FileDal dal, String relativePath) {
        return dal.getRoot() + dal.getSeparator() + relativePath;
    }

    /**
     * Delegate to the sub {@link FileDal} interfaces in the order they were added.
     * Returns true if any dals claim to contain the file.
     */
    public boolean exists(String relativePath) {
        // Chain order decides which dal is asked first; an empty chain returns false.
        for (FileDal dal : mChain) {
            String fullPath = fullPath(dal, relativePath);
            if (dal.exists(fullPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine the unique set of children names under the input relative path from all backing dals.
     * @param directoryRelativePath path to examine
     * @param directories filter only directories if true, otherwise filter only files
     * @return unique immediate child file or directory names under the directory
     */
    protected String[] getChildPaths(String directoryRelativePath, boolean directories) {
        // The set drops names found in several dals; the returned order is unspecified.
        Set<String> paths = new HashSet<String>();
        for (FileDal dal : mChain) {
            String directoryFullPath = fullPath(dal, directoryRelativePath);
            // Dals lacking the directory are skipped; if none has it the result is empty.
            if (dal.exists(directoryFullPath)) {
                String[] children = directories ? dal.getChildDirectories(directoryFullPath) :
                                                  dal.getChildFiles(directoryFullPath);
                // keep the name after the last separator; the dals return bare names
                for (int i=0; i < children.length; ++i) {
                    // Rewrites the array returned by the dal in place.
                    children[i] = children[i].substring(children[i].lastIndexOf(dal.getSeparator()) + 1);
                }
                paths.addAll(Arrays.asList(children));
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Determine the unique set of children directories names under the input relative path from all backing dals.
     * @param directoryRelativePath path to examine
     * @return unique immediate child directory names under the directory
     */
    public String[] getChildDirectories(String directoryRelativePath) {
        return getChildPaths(directoryRelativePath, true);
    }

    /**
     * Determine the unique set of children files names under the input relative path from all backing dals.
     * @param directoryRelativePath path to examine
     * @return unique immediate child file names under the directory
     */
    public String[] getChildFiles(String directoryRelativePath) {
        return getChildPaths(directoryRelativePath, false);
    }

    /**
     * First dal in chain order holding the path; a missing path throws, so isFile, isDirectory,
     * read and the rest throw instead of returning false or null.
     */
    protected FileDal findDal(String relativePath) throws IllegalArgumentException {
        for (FileDal dal : mChain) {
            String fullPath = fullPath(dal, relativePath);
            if (dal.exists(fullPath)) {
                return dal;
            }
        }
        throw new IllegalArgumentException("Unable to locate file: " + relativePath);
    }

    public Date getLastModifiedDate(String relativePath) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.getLastModifiedDate(fullPath);
    }

    /**
     * Root path of the FileDal is always "".
     * @return ""
     */
    public String getRoot() {
        // Joining this root with the separator puts a leading '/' before the relative path.
        return "";
    }

    /**
     * Returns the standard dal separator of "/"
     * @return "/"
     */
    public char getSeparator() {
        return '/';
    }

    public InputStream getStream(String relativePath) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.getStream(fullPath);
    }

    public String getWebRoot(EndUserSite s) {
        // The site path is looked up as a relative path in the chain.
        return findDal(s.getPath()).getWebRoot(s);
    }

    public boolean isDirectory(String relativePath) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.isDirectory(fullPath);
    }

    public boolean isFile(String relativePath) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.isFile(fullPath);
    }

    /**
     * Delegate to the sub {@link FileDal} interfaces in the order they were added.  The first dal that
     * contains the file is the one that is read.
     */
    public String read(String relativePath) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.read(fullPath);
    }

    /**
     * Delegate to the sub {@link FileDal} interfaces in the order they were added.  The first dal that
     * contains the file is the one that is read.
     */
    public String read(String relativePath, String encoding) {
        FileDal dal = findDal(relativePath);
        String fullPath = fullPath(dal, relativePath);
        return dal.read(fullPath, encoding);
    }

    /**
     * Always write is delegated to the first dal in the chain.
     */
    public void write(String relativePath, String data) {
        write(relativePath, data, "UTF-8");
    }

    /**
     * Always write is delegated to the first dal in the chain.
     */
    public void write(String relativePath, String data, String encoding) {
        // Writes go to the first dal even when a later one holds the file, and pass the path
        // without joining it to a root.
        if (!mChain.isEmpty()) {
            mChain.get(0).write(relativePath, data, encoding);
        } else {
            // An empty chain cannot be written to; reads on it throw IllegalArgumentException
            // through findDal.
            throw new IllegalStateException("Can only write to a chained dal with member dals: " + relativePath);
        }
    }

    /**
     * Generates representative xml for this dal, with the sub dals in the order they were added.
     */
    public Element toElement() {
        return toElement("ChainedFileDal");
    }

    /**
     * Generates representative xml for this dal
     * @param elementName name of the root element
     * @return xml representing the state of this object
     */
    public Element toElement(String elementName) {
        Element element = DocumentHelper.createElement(elementName);
        // Each member uses its own default element name, in chain order.
        for (FileDal dal : mChain) {
            element.add(dal.toElement());
        }
        return element;
    }

}
