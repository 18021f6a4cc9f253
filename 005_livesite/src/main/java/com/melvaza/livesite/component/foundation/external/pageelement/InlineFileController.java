/*
 * Builds an XML document whose Data element holds the text of the file named by the request's File
 * parameter, read through the context's file DAL from its root; a name with a parent segment gets
 * an empty Data element.
 */
package com.melvaza.livesite.component.foundation.external.pageelement;

import com.melvaza.livesite.common.io.StreamUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;

public class InlineFileController {

    public Document handleRequest(RequestContext context) {
        Document rval = Dom4jUtils.newDocument();
        Element dataElem = rval.addElement("Data");

        String file = context.getParameterString("File");
        // A value such as a/../b splits into a, .., b and returns the document with Data still
        // empty.
        if (file != null && hasParentSegment(file)) {
            return rval;
        }
        try {
            InputStream in = new BufferedInputStream(context.getFileDal().getStream(
                    context.getFileDal().getRoot() + context.getFileDal().getSeparator() + file));
            try {
                dataElem.setText(StreamUtil.read(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so no partial document is returned.
            throw new RuntimeException(e);
        }
        return rval;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on forward or back slashes, and the trim lets a padded " .. " segment also count.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
}
