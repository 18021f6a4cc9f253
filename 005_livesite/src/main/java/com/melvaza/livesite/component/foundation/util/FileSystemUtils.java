package com.melvaza.livesite.component.foundation.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.RequestContext;

import org.dom4j.Document;

/**
 * Reads files of the current site's content through the request's {@link FileDal}.
 */
public final class FileSystemUtils {

    private FileSystemUtils() {
    }

    /**
     * @param context the current request context
     * @param path the file, relative to the root of the request's FileDal (e.g. templatedata/...)
     * @return the file's text (UTF-8), or null when there is no such file
     */
    public static String getFileString(RequestContext context, String path) {
        FileDal dal = context.getFileDal();
        if (null == path) {
            return null;
        }
        String file = dal.getRoot() + dal.getSeparator() + path;
        return dal.exists(file) ? dal.read(file) : null;
    }

    /**
     * @param context the current request context
     * @param path the XML file, relative to the root of the request's FileDal
     * @return the parsed file
     * @throws RuntimeException when the file is missing or is no XML
     */
    public static Document getFileXml(RequestContext context, String path) {
        String xml = getFileString(context, path);
        if (null == xml) {
            throw new RuntimeException("File not found: " + path);
        }
        return Dom4jUtils.newDocument(xml);
    }
}
