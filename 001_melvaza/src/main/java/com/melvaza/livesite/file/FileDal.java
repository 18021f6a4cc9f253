/*
 * Declares a file access layer addressed by virtual paths. It covers existence and type checks,
 * text reads and writes with an optional charset or encoding, and listings of child files and
 * directories. It also provides the root and a site's web root, raw streams, the path separator
 * and modification dates, and implementations can emit themselves as XML.
 */
package com.melvaza.livesite.file;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.EndUserSite;

import java.io.InputStream;
import java.util.Date;

/**
 * Interface for file based data access layer.
 */
public interface FileDal extends FileDALIfc, XmlEmittable {

    boolean exists(String vPath);

    boolean isFile(String vPath);

    boolean isDirectory(String vPath);

    String read(String vPath);

    String read(String vPath, String desiredCharset);

    void write(String vPath, String contents);

    void write(String vPath, String contents, String encoding);

    String[] getChildFiles(String dirPath);

    String[] getChildDirectories(String dirPath);

    String getWebRoot(EndUserSite site);

    String getRoot();

    InputStream getStream(String vPath);

    char getSeparator();

    Date getLastModifiedDate(String vPath);
}
