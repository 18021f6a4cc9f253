package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Provides functions for converting java data to xml, for use by the presentation layers of the pages.
 */
public class Livesite {
    /**
     * Admin console edit action; the URL-encoded page name is appended after the trailing '='.
     */
    private static final String EDIT_URL = "/iw-cc/Site/LivePage.do?method=editLivePage&vpath=";


    /**
     * Builds a document with a 'Page/Link' element which contains a CDATA section populated with
     * the edit link for the current page.
     * @param context the current {@link RequestContext}
     * @return a {@link Document} that contains the edit link
     */
    public Document getLivePageEditLink(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        // The link goes into a CDATA section, so characters such as '&' in its query string need
        // no XML escaping.
        doc.addElement("Page").addElement("Link").addCDATA(context.getEditLink(context.getPageName()));
        return doc;
    }

    /**
     * Adds an element holding a JavaScript-escaped admin console edit url for the current page.
     * @param context
     * @param eBase
     * @param elementName
     */
    protected void getLivePageEditLinkElement(RequestContext context, Element eBase, String elementName) {
        ParameterHash parameterHash = context.getParameters();
        // Nothing is added when the request carries no parameters.
        if (null != parameterHash) {
            String siteBranch = context.getSite().getBranch();
            String adminServer = context.getSite().getAdminServer();
            // Drops the first '//' and the name after it up to the next '/', e.g.
            // "//host/default/main/site" becomes "/default/main/site".
            siteBranch = siteBranch.replaceFirst("//[^/]*", "");
            if (!adminServer.startsWith("http://") && !adminServer.startsWith("https://")) {
                adminServer = "http://" + adminServer;
            }
            String url;
            try {
                url = adminServer + EDIT_URL + URLEncoder.encode(parameterHash.getPageName(), "UTF-8") +
                    "&siteName=" + URLEncoder.encode(context.getSite().getName(), "UTF-8") +
                    "&siteBranch=" + URLEncoder.encode(siteBranch, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Error("JVM must support UTF-8");
            }
            // Escaped for a JavaScript string literal, so quotes or backslashes in site or page
            // names cannot end the literal.
            url = StringEscapeUtils.escapeJavaScript(url);
            eBase.addElement(elementName).addCDATA(url);
        }
    }


    /**
     * Getter for the list of files.
     * @param context The current request context.<br/>
     * Accepted parameters:<br/>
     * 1.  <tt>File Types to Include</tt>.  List.  These are the extensions to be included in the list.
     * The default is all files.
     * 2.  <tt>Directory Path (relative from workarea)</tt>.  String.  This is the workarea root relative path.
     * default is current path.<br/>
     * <li><tt>Max Depth</tt>.  Number.  Defaults to 0.</li>
     * @return A Document list of the files under the directory
     */
    public Document getFileList(RequestContext context) {
        Document doc = Dom4jUtils.newDocument();
        ParameterHash params = context.getParameters();
        try {
            List types = (List)params.get("File Types to Include");
            String rootDir = (String)params.get("Directory Path (relative from workarea)");
            // With depth 0, the root's files are listed and its subdirectories appear with Path
            // and child-count only, without their files.
            int maxDepth = StringUtil.toInt((String)params.get("Max Depth"), 0);

            // Null and "." both mean the workarea root, which is the path "".
            rootDir = (null == rootDir || ".".equals(rootDir)) ? "" : rootDir;
            // Refused before any listing, e.g. "a/../../x"; the exception becomes the error
            // document below.
            if (escapesBase(rootDir)) {
                throw new IllegalArgumentException("Directory path must stay within the workarea: " + rootDir);
            }

            // Without a type list every file name matches.
            String typesRegEx = ".*";
            if (types != null) {
                String[] arr = new String[types.size()];
                int cnt = 0;
                for (Iterator i = types.iterator(); i.hasNext();) {
                    arr[cnt++] = (String)i.next();
                }
                // e.g. types [xml, html] give ".*\.(xml|html)$"; each type is used as a regex
                // fragment as it stands.
                typesRegEx = ".*\\.(" + StringUtil.join("|", arr) + ")$";
            }

            doc.addElement("FileList");
            FileDal fileDal = context.getFileDal();
            addFileListDirectory(doc.getRootElement(), rootDir, typesRegEx, 0, maxDepth, fileDal);
            return doc;
        } catch (Exception e) {
            return ExternalUtils.newErrorDocument(e);
        }
    }

    /**
     * Determines whether a relative path climbs above its starting directory through '..' segments.
     * @param relativePath the path to examine
     * @return true if the path leads outside of the directory it is relative to
     */
    private static boolean escapesBase(String relativePath) {
        // Both '/' and '\' separate segments; empty and "." segments leave depth unchanged.
        // "a/../.." reaches -1 and escapes; "a/b/../c" does not.
        int depth = 0;
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    return true;
                }
            } else if (segment.length() > 0 && !".".equals(segment)) {
                depth++;
            }
        }
        return false;
    }

    /**
     * Handles the recursive addition of directories
     * @param eBase The element that the directory is being added to
     * @param workareaRelativePath The path to add
     * @param typesRegEx The file types to be included
     * @param currentDepth How many levels are currently being traversed
     * @param maxDepth How deep you want to travel with this recursion
     */
    protected void addFileListDirectory(
        Element eBase,
        String workareaRelativePath,
        String typesRegEx,
        int currentDepth,
        int maxDepth,
        FileDal fileDal
    ) {
        // child-count is set last, once files and subdirectories have been counted.
        Element directory = eBase.addElement("Directory");
        directory.addElement("Path").addText(workareaRelativePath);

        String webRootPath = fileDal.getRoot();
        String fullVPath = webRootPath + fileDal.getSeparator() + workareaRelativePath;

        // first the files
        String[] files = fileDal.getChildFiles(fullVPath);
        // A null listing is treated as empty.
        files = (files == null) ? new String[0] : files;
        int childCount = 0;
        for (int i=0; i < files.length; i++) {
            // Matching files count toward child-count even at depths where they are not emitted.
            if (files[i].matches(typesRegEx)) {
                childCount++;
                if (currentDepth <= maxDepth) {
                    Element file = directory.addElement("File");
                    file.addElement("Name").addText(new File(files[i]).getName());
                }
            }
        }

        // then directories
        String[] dirs = fileDal.getChildDirectories(fullVPath);
        dirs = (dirs == null) ? new String[0] : dirs;
        // Every subdirectory counts, whatever the type filter.
        childCount += dirs.length;
        if (currentDepth <= maxDepth) {
            for (int i=0; i < dirs.length; i++) {
                // Joined with '/' whatever the dal separator; from the root "" this gives "/name".
                String subdirPath = workareaRelativePath + "/" + dirs[i];
                addFileListDirectory(directory, subdirPath, typesRegEx, currentDepth + 1, maxDepth, fileDal);
            }
        }

        directory.addAttribute("child-count", String.valueOf(childCount));
    }
}
