package com.melvaza.livesite.file;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.EndUserSite;

import java.io.InputStream;
import java.util.Date;

/**
 * File Data Access Layer. Items open for discussion follow:
 * <ul>
 *     <li>getChild* methods are implementation dependent on whether they are absolute (zero based) or relative</li>
 * </ul>
 */
public interface FileDal extends FileDALIfc, XmlEmittable {
    /**
     * Every method repeats FileDALIfc with the same signature, so a signature change must be made
     * in both types.
     */
    public boolean exists(String relativePath);
    public boolean isFile(String relativePath);
    public boolean isDirectory(String relativePath);
    public String read(String relativePath);
    public String read(String relativePath, String encoding);
    public void write(String relativePath, String data);
    public void write(String relativePath, String data, String encoding);
    public String[] getChildFiles(String directoryRelativePath);
    public String[] getChildDirectories(String directoryRelativePath);
    public String getWebRoot(EndUserSite site);
    /**
     * Callers join getRoot(), getSeparator() and a relative path to form the path handed to the
     * other methods.
     */
    public String getRoot();
    public InputStream getStream(String relativePath);
    public char getSeparator();
    public Date getLastModifiedDate(String relativePath);
}
