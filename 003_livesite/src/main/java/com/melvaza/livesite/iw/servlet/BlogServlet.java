/*
 * Answers AJAX requests about blogs with XML documents built on the base response document. Blog
 * names can be listed from the files in a blog home folder, or from unexpired blog entries stored
 * through the data access layer, and a blog entry folder can be created on demand. Each handler
 * reads the vpath request parameter and works through the request's content-server client or DAO.
 * The filesystem handlers report failures by throwing RuntimeException, while the DAO listing
 * returns an empty list for a bad vpath.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSortKey;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.model.content.BlogEntry;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.servlet.AjaxDispatchServlet;
import com.melvaza.livesite.util.NodeHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class BlogServlet extends AjaxDispatchServlet {

    private static final long serialVersionUID = 1L;
    protected final Log mLogger = LogFactory.getLog(getClass());
    /**
     * Name of the request parameter from which every handler reads its target vpath.
     */
    public static final String PARAM_VPATH = "vpath";

    //--- public AJAX methods ----

    /**
     * Returns all blogs found in the blog home directory
     */
    public Document getAvailableBlogs(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        // Delegates to the filesystem listing, so that method's vpath rules and exceptions apply
        // here and the DAO listing is not used.
        return getAvailableBlogsFromFilesystem(httpServletRequest, httpServletResponse);
    }

    //--- protected methods ----

    protected Document getAvailableBlogsFromFilesystem(HttpServletRequest request, HttpServletResponse response) {
        Document doc = createBaseResponseDocument();
        // The Blogs element is added before validation, but an invalid vpath throws below, so
        // callers get either a filled document or an exception.
        Element root = doc.getRootElement().addElement("Blogs");

        String blogHomeVpath = request.getParameter(PARAM_VPATH);
        // Accepts only a non-blank vpath ending in "data": ".../blogs/data" passes, while
        // ".../blogs/data/" fails because of the trailing slash.
        if (blogHomeVpath != null && !"".equals(blogHomeVpath.trim()) && blogHomeVpath.endsWith("data")) {
            LiveSiteContext context = LiveSiteContext.getInstance(request, response);
            CSClient client = context.getCSClient();

            CSDir dir ;
            try {
                dir = (CSDir)client.getRoot().lookupByVPath(new CSVPath(blogHomeVpath));
                // A missing folder is not an error; the response keeps an empty Blogs element.
                if (dir != null) {
                    // every file in the blog home directory is a blog
                    CSIterator i = dir.getFiles(1, new CSSortKey[] {new CSSortKey(1,
                      true)}, -1, null, 0, -1);

                    // Adds one Blog/Name pair per file returned, in the iterator's order; only the
                    // file name is sent, not its path.
                    while (i.hasNext()) {
                        root.addElement("Blog").addElement("Name").setText(((CSFile) i.next()).getName());
                    }
                }
            } catch (CSException e) {
                // Content-server errors are rethrown unchecked with the cause attached, so the
                // method needs no throws clause.
                throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
            }
        } else {
              // Unlike the DAO listing, an invalid vpath here fails the request instead of
              // returning an empty list.
              throw new RuntimeException("Invalid blog home vpath: " + blogHomeVpath);
        }

        return doc;
     }


    /**
     * Obtains the distinct blog names of unexpired blog entries on the branch
     */
    public Document getAvailableBlogsFromDao(HttpServletRequest request, HttpServletResponse response) {

        Document doc = createBaseResponseDocument();
        Element root = doc.getRootElement().addElement("Blogs");

        String blogHomeVpath = request.getParameter(PARAM_VPATH);
        // A vpath that fails this check yields an empty Blogs element and no exception.
        if (blogHomeVpath != null && !"".equals(blogHomeVpath.trim()) && blogHomeVpath.endsWith("data")) {
            List<SearchArgument> args = new LinkedList<SearchArgument>();
            // Entries are matched only by the branch path without its server part, so every blog
            // entry on the branch counts, not just those under this home folder.
            String branch = new CSVPath(blogHomeVpath).getBranch().getPathNoServer().toString();
            args.add(SearchArguments.eq("branch", branch));

            SearchArgument expirationDateArg = SearchArguments.gt("expirationDate", new Date());
            // Allowing null makes entries with no expiration date count as unexpired; only entries
            // dated at or before now are excluded, since the test is strictly greater.
            expirationDateArg.setAllowsNull(true);
            args.add(expirationDateArg);

            DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogEntry.class);
            // collect each blog name once
            Set<String> helper = new HashSet<String>();
            // The set drops repeated names while keeping first-seen order: results named A, B, A
            // give two Blog elements, A then B.
            for(BlogEntry entry: (List<BlogEntry>)dao.findBySearchArguments(args)){
                String blogName = entry.getBlogName();
                if(!helper.contains(blogName)){
                    root.addElement("Blog").addElement("Name").setText(blogName);
                    helper.add(blogName);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("getAllBlogNames: added blog name: " + blogName);
                    }
                }
            }
        }
        return doc;
    }



      /**
       * Creates the blog entry folder specified by the vpath parameter, if it does
       * not exist yet, and returns its vpath to the client.
       */
    public Document createBlogEntryDirectory(HttpServletRequest request, HttpServletResponse response) {

        Document doc = createBaseResponseDocument();
        // The created vpath goes directly under the root element, not inside a Blogs element.
        Element root = doc.getRootElement();

        // obtain vpath from the request
        String blogDirectoryVpath = request.getParameter(PARAM_VPATH);
        // get the CSClient
        LiveSiteContext context = LiveSiteContext.getInstance(request, response);

        CSClient client = context.getCSClient();

        // construct CSVPath from String
        CSVPath vpath = new CSVPath(blogDirectoryVpath);
        try {
            CSDir newDirectory ;
            // obtain the workarea
              CSVPath areaVpath = vpath.getArea();
              // The workarea is fetched first because the new folder is created relative to it,
              // using the area-relative part of the vpath.
              CSWorkarea area = client.getWorkarea(areaVpath, true);
              CSNode node = client.getRoot().lookupByVPath(vpath);
              // if node is null, or a hole, create dir
              if (node == null || node.getKind() == 3) {

                if(mLogger.isDebugEnabled()){
                     mLogger.debug("createBlogEntryDirectory: node is not found ( or a hole ), attempting to create vpath: " + blogDirectoryVpath);
                 }

                // obtain a handle to the new directory
                newDirectory =  NodeHelper.createDir(area, vpath.getAreaRelativePath());

                // A null handle from the helper is treated as a failed creation.
                if(newDirectory == null){
                    throw new RuntimeException("could not create directory: " + blogDirectoryVpath);
                }

                // return the vpath to the client
                root.addElement("BlogEntryVpath").setText( newDirectory.getVPath().getPathNoServer().toString());
                if(mLogger.isDebugEnabled()){
                    mLogger.debug("createBlogEntryDirectory: succesfully created directory: " + blogDirectoryVpath);
                }
              }else if(node.getKind() == 2) {
                  // if directory already exists, simply return the vpath
                  if(mLogger.isDebugEnabled()){
                      mLogger.debug("createBlogEntryDirectory: blog entry directory exists: " + blogDirectoryVpath);
                  }
                  // return the vpath to the client
                  root.addElement("BlogEntryVpath").setText(vpath.getPathNoServer().toString());
              }else{
                  // Any other existing node kind cannot hold blog entries, so the request fails
                  // instead of returning a vpath.
                  throw new RuntimeException("vpath does not point to a valid directory: " + blogDirectoryVpath);
              }
            
        } catch (CSException e) {
            // Wraps content-server errors with the vpath in the message, so the method needs no
            // throws clause.
            throw new RuntimeException ("error while accessing vpath: " + vpath, e);
        }

        return doc;
    }

}
