/*
 * Declares the same fourteen file-access operations that FileDal redeclares when it extends this
 * interface, and extends XmlEmittable so each access layer can describe itself as XML.
 */
package com.melvaza.livesite.file;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.EndUserSite;

import java.io.InputStream;
import java.util.Date;

public interface FileDALIfc extends XmlEmittable {
    /**
     * FileSystemDal uses the path passed to these methods as-is; only its write method prepends
     * its root.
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
    public String getRoot();
    public InputStream getStream(String relativePath);
    public char getSeparator();
    public Date getLastModifiedDate(String relativePath);
}
