package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.DirForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <kbd>DirController</kbd> handles all actions relating to dir creation and renaming in the
 * <i>Content Properties</i> dialog.
 *
 *
 */
@Controller
@RequestMapping("/site/newDir")
public class DirController extends LivesiteController {
    /** i18n resource messages identifier ("there was a problem") */
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL = "FileSystem.Error.Folder";

    public DirController() {
        super();
    }

    /**
     * Creates the new directory, sending an error if any exceptions are
     * encountered. This sends a JSON formatted text response with the result of
     * the operation. The response element is only present if there was an
     * error, so the browser client needs to respond accordingly. If there is an
     * error, the element "messages" will be sent in the response in the format
     * used by the service validation layer, and will contain keys and values as
     * follows: <code>
     * messages.insertError := "There was a problem"
     * </code>
     *
     * @param dirForm
     *            information from the input form
     * @param req
     *            the current servlet request
     * @param res
     *            the response object
     * @return the JSON response
     * @throws IOException
     *             if we cannot send a response to the client
     * @throws ServletException
     *             unused standard exception
     */
    @RequestMapping("/newDirectory")
    public String newDirectory(@ModelAttribute(value = "dirForm") DirForm dirForm, final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {

        final HashMap<String, String> messages = new HashMap<String, String>();
        try {
            // instanciation of Business components and LSCxt
            debugForm(dirForm);
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(req, res);
            final CSClient client = lsContext.getCSClient();

            String parentVpath = dirForm.getParentVpath();
            String newDir = dirForm.getNewDirName();
            // Both checks run before any repository call, so a rejected path or name creates
            // nothing.
            checkVpath(parentVpath);
            checkDirName(newDir);

            // make sure the parent directory exists, then create the new one in it
            NodeHelper.createDir(client, new CSVPath(parentVpath));
            // The parent is looked up only after createDir, so the lookup succeeds even when the
            // parent was just created.
            CSDir parentDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(parentVpath)));
            // checkDirName has rejected separators, ".", and "..", so the new directory is always
            // a direct child of the parent.
            parentDir.createChildDirectory(newDir);

            // On success messages is empty, so the JSON carries no messages element.
            return jsonResponse(req, res, messages);

        } catch (Exception e) {
            // Every failure, including a rejected name or path, is reported with the same general
            // error key and logged.
            messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL);
            mLogger.error("Failed to get content rule data", e);
            return jsonResponse(req, res, messages);
        }
    }

    @RequestMapping("/renameDirectory")
    public String renameDirectory(@ModelAttribute(value = "dirForm") DirForm dirForm, final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {

        final HashMap<String, String> messages = new HashMap<String, String>();
        try {
            // instanciation of Business components and LSCxt
            debugForm(dirForm);
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(req, res);
            final CSClient client = lsContext.getCSClient();

            String parentVpath = dirForm.getParentVpath();
            String newDir = dirForm.getNewDirName();
            String oldDir = dirForm.getOldDirName();
            checkVpath(parentVpath);
            checkDirName(newDir);
            checkDirName(oldDir);
            // The path joins parent and old name with "/"; for example, parent "/a/b" and old name
            // "x" give "/a/b/x". Both parts are checked above, so the joined path has no ".."
            // segment.
            CSDir currentDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(parentVpath + "/" + oldDir)));
            currentDir.rename(newDir, false);

            // As with creation, an empty messages map signals success to the client.
            return jsonResponse(req, res, messages);

        } catch (Exception e) {
            messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL);
            mLogger.error("Failed to get content rule data", e);
            return jsonResponse(req, res, messages);
        }
    }

    private static void checkDirName(String name) {
        // Null passes this check. Only exact "." or ".." and names containing a separator are
        // rejected, so "a/b" fails while "a..b" and "..." pass.
        if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || ".".equals(name) || "..".equals(name))) {
            throw new IllegalArgumentException("Invalid directory name: " + name);
        }
    }

    private static void checkVpath(String vpath) {
        if (vpath != null) {
            // The path is split on both "/" and "\", and only a segment equal to ".." is rejected.
            // For example, "/a/../b" fails, while "/a/..b" and a null path pass.
            for (String segment : vpath.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    throw new IllegalArgumentException("Invalid vpath: " + vpath);
                }
            }
        }
    }

}
