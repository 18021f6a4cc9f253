/*
 * Returns the XML of the data file whose path the request URL names, but only for runtime requests
 * and only when that path resolves inside templatedata; every other case yields an empty document.
 * getDCRContent reads the path from the URL parser, checks it with isUnderTemplateData, then reads
 * the file through the DAL.
 */
package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;

import org.dom4j.Document;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DynamicDCRComponentExternal {
    public static final String TEMPLATE_DATA = "templatedata";

    public DynamicDCRComponentExternal() {
    }

    public Document getDCRContent(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();

        // Non-runtime contexts stop here, which the cast below depends on.
        if (!context.isRuntime()) {
            return doc;
        }

        // Cast to the runtime context
        RuntimeRequestContext runtimeContext = (RuntimeRequestContext) context;

        String dcrPath = runtimeContext.getUrlParser().getDCRPath();

        // Validate the path
        if ((dcrPath == null) || (dcrPath.length() == 0) || !isUnderTemplateData(dcrPath)) {
            return doc;
        }

        // Get the document
        Document dcrDoc = runtimeContext.getLiveSiteDal().readXmlFile(dcrPath);
        if (dcrDoc == null) {
            return doc;
        }

        return dcrDoc;
    }

    private static boolean isUnderTemplateData(String dcrPath) {
        // Backslashes become slashes and leading slashes are dropped, so "/templatedata/a.xml"
        // becomes "templatedata/a.xml".
        String relative = dcrPath.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        try {
            // normalize collapses "..", so "templatedata/../x" becomes "x" and fails; startsWith
            // compares whole path elements, so "templatedataX" fails too.
            Path normalized = Paths.get(relative).normalize();
            return !normalized.isAbsolute() && normalized.startsWith(Paths.get(TEMPLATE_DATA));
        } catch (InvalidPathException e) {
            return false;
        }
    }


}
