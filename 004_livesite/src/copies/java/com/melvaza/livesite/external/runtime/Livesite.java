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

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * External for runtime integration with the Melvaza CMS.
 */
public class Livesite
{
    private static final String EDIT_URL = "/iw-cc/site/page/editLivePage.sitepub?method=editLivePage&vpath=";

    /**
     * Gets the URL used to edit the specified page. The document of the following form is returned: <br>
     *
     * <pre>
     * &lt;Page&gt;
     *   &lt;Link&gt;CDATA URL&lt;/Link&gt;
     * &lt;/Page&gt;
     * </pre>
     *
     * @param context Where to get page/user/site info from.
     * @return XML document containing the link to edit the specified page.
     */
    public Document getLivePageEditLink(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();

        // <Page>
        doc
            .addElement("Page")
            // <Link/>
            .addElement("Link").addCDATA(context.getEditLink(context.getPageName()));
        return doc;
    }

    /**
     * Used to add an element of the given name containing the url to the passed in element.
     *
     * @param context - RequestContext
     * @param eBase - Element to add to
     * @param elementName - name of the Element to create
     */
    protected void getLivePageEditLinkElement(RequestContext context, Element eBase, String elementName)
    {
        ParameterHash parameterHash = context.getParameters();
        if (null != parameterHash)
        {
            String siteBranch = context.getSite().getBranch();
            String adminServer = context.getSite().getAdminServer();

            siteBranch = siteBranch.replaceFirst("//[^/]*", ""); // strip off
            // host
            // names
            if (!adminServer.startsWith("http://") && !adminServer.startsWith("https://"))
            {
                adminServer = "http://" + adminServer;
            }

            String url =
                adminServer + EDIT_URL + encodeQueryValue(parameterHash.getPageName()) + "&siteName="
                    + encodeQueryValue(context.getSite().getName()) + "&siteBranch=" + encodeQueryValue(siteBranch);
            // escape the URL in case it has invalid chars that would be
            // messed up when a script using it executes it
            url = StringEscapeUtils.escapeEcmaScript(url);

            eBase.addElement(elementName).addCDATA(url);
        }
    }

    private static String encodeQueryValue(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrieves a list of files and returns them in xml in the following format: <br>
     *
     * <pre>
     * &lt;FileList&gt;
     *   &lt;Directory&gt;
     *     &lt;Path&gt;Path relative to workarea&lt;/Path&gt;
     *     &lt;File&gt;
     *       &lt;Name&gt;File name&lt;/Name&gt;
     *     &lt;/File&gt;
     *     ...
     *   &lt;/Directory&gt;
     *   ...
     * &lt;/FileList&gt;
     * </pre>
     *
     * Expects the following named parameters:
     *
     * <pre>
     *   File Types to Include - extensions to add
     *   Max Depth - number of subdirectories to traverse 0 is only the initial
     *   Directory Path (relative from workarea) - Initial directory path
     * </pre>
     *
     * Example params:<br>
     *
     * <pre>
     * File Types to Include:  [gif,jpg,GIF,JPG]
     * Max Depth:  1
     * Directory Path (relative from workarea):  /Site Resources/BDC
     * </pre>
     *
     * @param context
     * @return
     */
    public Document getFileList(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();

        ParameterHash params = context.getParameters();

        try
        {
            List types = (List) params.get("File Types to Include");
            String rootDir = (String) params.get("Directory Path (relative from workarea)");
            int maxDepth = StringUtil.toInt((String) params.get("Max Depth"), 0);

            if (null == rootDir || ".".equals(rootDir))
            {
                rootDir = "";
            }

            // figure out file extension regexp
            String typesRegEx = ".*"; // match all
            if (types != null)
            {
                String[] arr = new String[types.size()];
                int cnt = 0;
                for (Iterator i = types.iterator(); i.hasNext();)
                {
                    arr[cnt++] = (String) i.next();
                }
                typesRegEx = ".*\\.(" + StringUtil.join("|", arr) + ")$";
            }

            // <FileList>
            doc.addElement("FileList");

            FileDal fileDal = context.getFileDal();

            // recursive function
            addFileListDirectory(doc.getRootElement(), rootDir, typesRegEx, 0, maxDepth, fileDal);

            return doc;
        }
        catch (Exception e)
        {
            return ExternalUtils.newErrorDocument(e);
        }
    }

    /**
     * Recursive method to traverse filesystem.
     *
     * @param eBase Base element to add entries to (FileList).
     * @param workareaRelativePath Path to this directory for output.
     * @param typesRegEx Regexp for which types of files to include.
     * @param currentDepth How deep are we?
     * @param maxDepth Max depth allowed
     */
    protected void addFileListDirectory(Element eBase, String workareaRelativePath, String typesRegEx,
        int currentDepth, int maxDepth, FileDal fileDal)
    {
        // <Directory>
        Element directory = eBase.addElement("Directory");

        // <Path>
        directory.addElement("Path").addText(workareaRelativePath);

        // now add children
        String webRootPath = fileDal.getRoot();
        String fullVPath = webRootPath + fileDal.getSeparator() + workareaRelativePath;

        // files
        String[] files = fileDal.getChildFiles(fullVPath);
        files = files == null ? new String[0] : files;

        // total
        int childCount = 0;

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].matches(typesRegEx))
            {
                childCount++;
                if (currentDepth <= maxDepth)
                {
                    // <File>
                    Element file = directory.addElement("File");
                    // <Name>
                    file.addElement("Name").addText(new File(files[i]).getName());
                    // end <File>
                }
            }
        }

        // directories
        String[] dirs = fileDal.getChildDirectories(fullVPath);
        dirs = dirs == null ? new String[0] : dirs;

        // total
        childCount += dirs.length;

        // recurse into sub-dirs
        if (currentDepth <= maxDepth)
        {
            for (int i = 0; i < dirs.length; i++)
            {
                String subdirPath = workareaRelativePath + "/" + dirs[i];
                this.addFileListDirectory(directory, subdirPath, typesRegEx, currentDepth + 1, maxDepth, fileDal);
            }
        }

        directory.addAttribute("child-count", String.valueOf(childCount));

        // end <Directory>
    }
}
