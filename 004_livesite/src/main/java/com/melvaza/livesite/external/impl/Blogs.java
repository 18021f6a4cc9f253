package com.melvaza.livesite.external.impl;

import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalUtils;
import com.melvaza.livesite.model.content.BlogComment;
import com.melvaza.livesite.model.content.BlogEntry;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * External methods for retrieving information on blogs.
 */
public class Blogs
{
    /**
     * Access to the logger.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    /**
     * Parameter name of the blog name.
     */
    public static final String PARAM_BLOG = "blog";
    /**
     * Parameter name of the entry ID.
     */
    public static final String PARAM_ENTRY_ID = "entryId";
    /**
     * Parameter name of the month-year group string, formatted as mm_yyyy.
     */
    public static final String PARAM_GROUP = "group";
    /**
     * Parameter name of the action,
     * can be add, remove or get.  With this parameter,
     * {@link com.melvaza.livesite.external.impl.Blogs#handleBlogComments(com.melvaza.livesite.runtime.RequestContext context)}
     * will delegate to {@link Blogs#addComment(RequestContext context)},
     * {@link Blogs#removeComment(RequestContext context)} or
     * {@link Blogs#getBlogDetails(RequestContext context)}.
     */
    public static final String PARAM_ACTION = "action";
    /**
     * Parameter name of the comment author.
     */
    public static final String PARAM_AUTHOR = "author";
    /**
     * Parameter name of the comment email.
     */
    public static final String PARAM_EMAIL = "email";
    /**
     * Parameter name of the comment url.
     */
    public static final String PARAM_URL = "url";
    /**
     * Parameter name of the comment.
     */
    public static final String PARAM_COMMENT = "comment";
    /**
     * Parameter name of the comment ID for remove comment.
     */
    public static final String PARAM_COMMENT_ID = "commentId";
    /**
     * Parameter name of max number of entries to retrieve.
     */
    public static final String PARAM_MAX_RESULTS = "max";
    /**
     * Name of the blogs root element.
     */
    public static final String ELEMENT_BLOGS = "Blogs";
    /**
     * Name of the element containing a blog name.
     */
    public static final String ELEMENT_NAME = "Name";
    /**
     * Name of the blog element.
     */
    public static final String ELEMENT_BLOG = "Blog";
    /**
     * Name of the blog entry property.
     */
    public static final String PROP_ENTRY = "entry";
    /**
     * Name of the blog name property.
     */
    public static final String PROP_BLOG_NAME = "blogName";
    /**
     * Action value for retrieving the blog details with its comments.
     */
    public static final String ACTION_GET_COMMENTS = "get";
    /**
     * Action value for adding a comment.
     */
    public static final String ACTION_ADD_COMMENT = "add";
    /**
     * Action value for removing a comment.
     */
    public static final String ACTION_REMOVE_COMMENT = "remove";

    /**
     * Retrieve all the available blog names.
     *
     * @param context request context
     * @return {blog_name}...
     */
    public Document getAvailableBlogs(RequestContext context)
    {
        Document doc = createBaseResponseDocument(context);
        Element root = doc.getRootElement();
        List args = ExternalUtils.createBaseSearchArguments(context);
        DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogEntry.class);
        // this set is used to ensure any duplicate blog names are not added
        Set helper = new HashSet();

        for (Iterator i = dao.findBySearchArguments(args).iterator(); i.hasNext();)
        {
            BlogEntry entry = (BlogEntry)i.next();
            String blogName = entry.getBlogName();

            // blog is unique, add it
            if (!helper.contains(blogName))
            {
                root
                    .addElement(ELEMENT_BLOG)
                    .addElement(ELEMENT_NAME)
                    .setText(blogName);
                helper.add(blogName);
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("getAvailableBlogs: added blog name: "+blogName);
                }
            }
        }
        return doc;
    }

    /**
     * Retrieves a list of blog entries within the given content.
     * The root of the document is blogs, then a list of blog name elements.
     *
     * @throws RuntimeException if the request parameter, blog is not specified
     * @param context request context
     * @return Blog with a blog name, then by blog entries.
     */
    public Document getBlogEntries(RequestContext context)
    {
        Document doc = createBaseResponseDocument(context);
        Element root = doc.getRootElement();
        List args = ExternalUtils.createBaseSearchArguments(context);

        String blogName = context.getParameterString(PARAM_BLOG);
        if (blogName == null || "".equals(blogName.trim()))
        {
            throw new RuntimeException(
                "Missing or invalid blog name at parameter: "+PARAM_BLOG);
        }
        args.add(SearchArguments.eq("blogName", blogName));

        // this is the group used for blog archive
        String group = context.getParameterString(PARAM_GROUP);
        if (group != null && !"".equals(group.trim()))
        {
            args.addAll(createDateGroupArguments(context, group));
        }
        // add the default ordering
        args.add(SearchArgument.create("creationDate", SearchArgument.ORDER_DESCENDING));

        String maxResultsString = context.getParameterString(PARAM_MAX_RESULTS);
        if (maxResultsString != null && !"".equals(maxResultsString.trim()))
        {
            try
            {
                args.add(SearchArguments.maxResults(Integer.parseInt(maxResultsString)));
            }
            catch (NumberFormatException nfe)
            {
                if (mLogger.isErrorEnabled())
                {
                    mLogger.error("getBlogEntries: invalid max result: "+maxResultsString+
                        ", must be an integer.  max result argument was NOT set.", nfe);
                }
            }
        }

        // add blogName element
        Element blogElement = root.addElement(ELEMENT_BLOG);
        blogElement.addElement(ELEMENT_NAME).setText(blogName);
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("getBlogEntries: retrieving entries for blog: "+blogName);
        }

        DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogEntry.class);
        int count = 0;
        for (Iterator it = dao.findBySearchArguments(args).iterator(); it.hasNext(); count++)
        {
            BlogEntry entry = (BlogEntry)it.next();
            blogElement.add(entry.toElement());
        }
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("getBlogEntries: retrieved "+count+" blog entries.");
        }
        return doc;
    }

    /**
     * Retrieves a single blog entry by its ID, together with the details
     * read from its DCR.
     *
     * @throws RuntimeException if the request parameter, entryId is not specified
     * @param context request context
     * @return Blog with a blog name, then by the detailed blog entry.
     */
    public Document getBlogDetails(RequestContext context)
    {
        Document doc = createBaseResponseDocument(context);
        Element root = doc.getRootElement();
        List args = ExternalUtils.createBaseSearchArguments(context);

        String entryId = context.getParameterString(PARAM_ENTRY_ID);
        // without the ID, we can't retrieve any details
        if (entryId != null && !"".equals(entryId.trim()))
        {
            // the ID is a PK field, so at most one entry should match
            args.add(SearchArguments.eq("id", entryId));
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("getBlogDetails: retrieving blog entry by id: "+entryId);
            }
            // create and query the dao to retrieve blog entries
            DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogEntry.class);
            List entries = dao.findBySearchArguments(args);
            int count = entries.size();
            // there should only be one blog entry
            if (count == 1)
            {
                BlogEntry entry = (BlogEntry)entries.get(0);
                Element blogRoot = root.addElement(ELEMENT_BLOG);
                blogRoot.addElement(ELEMENT_NAME).setText(entry.getBlogName());
                blogRoot.add(entry.toElement());
                Element entryElement = (Element)
                    blogRoot.content().get(blogRoot.content().size()- 1);

                Document dcrDoc = ExternalUtils.readXmlFile(context, entry.getRelativePath());
                if (dcrDoc != null)
                {
                    entryElement.add(((Element)dcrDoc
                        .getRootElement()
                        .selectSingleNode("Details"))
                        .createCopy());
                }
                else
                {
                    if (mLogger.isErrorEnabled())
                    {
                        mLogger.error("getBlogDetails: unable to add blog details for entry id: "+entryId+
                            ", no dcr was found: "+entry.getRelativePath());
                    }
                }
            }
            else if (count > 1)
            {
                throw new RuntimeException("More than one blog entry found for id: "+entryId+", this is a PK field, this should not happen.");
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("getBlogDetails: no blog entry found for id: "+entryId);
                }
            }
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("getBlogEntries: retrieved "+count+" blog entries.");
            }
        }
        else
        {
            throw new RuntimeException(
                "Missing or invalid entry id at parameter: "+PARAM_ENTRY_ID);
        }
        return doc;
    }

    /**
     * Create a search argument list for the given date group, this
     * is used to create a date range filter for blog filter.
     *
     * @param context request context
     * @param group date group used for the filter
     * @return list of arguments for the filter.
     */
    @SuppressWarnings({"magicnumber"})
    protected List createDateGroupArguments(RequestContext context, String group)
    {
        List args = new LinkedList();

        // get the month and year from the group string, which is formated as mm_yyyy
        String[] dates = group.split("_");
        int month = Integer.parseInt(dates[0]);
        month--;
        int year = Integer.parseInt(dates[1]);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1, 0, 0, 0);
        Date low = cal.getTime();

        // increment the month by 1 to calc the upper bound
        month = (month == 11) ? 0 : month+1;
        // if the month is 0, then the next year is needed
        year = (month == 0) ? year+1 : year;

        cal.set(year, month, 1, 0, 0, 0);
        Date high = cal.getTime();
        args.add(SearchArguments.between("creationDate", low, high));

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("createDateGroupArguments: added date filter. "+
                "lower bound: "+low.toString()+", upper bound: "+high.toString());
        }
        return args;
    }

    /**
     * Handle a blog archive list request.
     * Removes the group request parameter so that no date filter is applied,
     * then delegates to {@link Blogs#getBlogEntries(RequestContext context) getBlogEntries}.
     *
     * @param context request context
     * @return Blog with a blog name, then by blog entries.
     */
    public Document handleBlogArchiveList(RequestContext context)
    {
        // we must remove the group request parameter, this prevents the group
        // filter from being applied to the archive list service.
        String group = (String)context.getParameters().remove(PARAM_GROUP);
        if (group != null)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("handleBlogArchiveList: removed group: "+group+" from request parameters.");
            }
        }
        return getBlogEntries(context);
    }

    /**
     * Handle a blog details request.  If the request parameter
     * for an entry id is not found, delegate to
     * {@link Blogs#getBlogEntries(RequestContext context) getBlogEntries}
     * to retrieve the blog entries.
     *
     * @param context request context
     * @return Blog with a blog name, then by blog entries or detailed blog entry info.
     */
    public Document handleBlogDetails(RequestContext context)
    {
        Document doc = null;
        // we must check to see if an entry id was supplied, if nothing
        // is found, try to get the blog entries.
        String entryId = context.getRequest().getParameter(PARAM_ENTRY_ID);
        if (entryId != null && !"".equals(entryId.trim()))
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("handleBlogDetails: found entry id: "+entryId+", retrieving blog details.");
            }
            doc = getBlogDetails(context);
        }
        else
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("handleBlogDetails: no entry id found, forwarding to getBlogEntries.");
            }
            doc = getBlogEntries(context);
        }
        return doc;
    }

    /**
     * Handles a blog comment request.  This method will encapsulate the
     * behavior of {@link Blogs#addComment}, {@link Blogs#removeComment}
     * and {@link Blogs#getBlogDetails}.
     * The action will be determined by the request parameter, PARAM_ACTION.<br/>
     *
     * @param context request context
     * @throws RuntimeException if the PARAM_ACTION has an invalid value.
     * @return Blog with a blog name, then by blog entries or detailed blog entry info.
     */
    public Document handleBlogComments(RequestContext context)
    {
        Document doc = null;
        String action = context.getParameterString(PARAM_ACTION);

        if (action != null && !"".equals(action.trim()))
        {
            if (action.equalsIgnoreCase(ACTION_GET_COMMENTS))
            {
                // get blog details
                doc = getBlogDetails(context);
            }
            else if (action.equalsIgnoreCase(ACTION_ADD_COMMENT))
            {
                // add comment
                doc = addComment(context);
            }
            else if (action.equalsIgnoreCase(ACTION_REMOVE_COMMENT))
            {
                // remove comment
                doc = removeComment(context);
            }
            else
            {
                throw new RuntimeException(
                    "Unable to process blog comments - invalid parameter: "+PARAM_ACTION+
                    ", value: "+action);
            }
        }
        else
        {
            doc = getBlogDetails(context);
        }
        return doc;
    }

    /**
     * Add a comment based on the request parameters.  This method expects the
     * following parameters: <br/>
     * <div style='margin-left: 10px'>
     *  author: comment author, optional <br/>
     *  email: optional <br/>
     *  url: optional <br/>
     *  comment: text of the comment, required <br/>
     *  entryId: id of the blog entry, required <br/>
     * </div>
     *
     * @param context request context
     * @return the comment create and linked to its blog entry.
     */
    protected Document addComment(RequestContext context)
    {
        Document doc = createBaseResponseDocument(context);
        String author = context.getParameterString(PARAM_AUTHOR, "").trim();
        String email = context.getParameterString(PARAM_EMAIL, "").trim();
        String url = context.getParameterString(PARAM_URL, "").trim();
        String text = context.getParameterString(PARAM_COMMENT).trim();
        String entryId = context.getParameterString(PARAM_ENTRY_ID).trim();

        BlogComment comment = new BlogComment();
        comment.setAuthor((author.length() > 0) ? author : null);
        comment.setEmail((email.length() > 0) ? email : null);
        comment.setUrl((url.length() > 0) ? url : null);
        comment.setComment(text);

        // setup the entry
        BlogEntry entry = new BlogEntry();
        entry.setId(entryId);
        comment.setEntry(entry);

        DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogComment.class);
        comment = (BlogComment)dao.makePersistent(comment);
        doc.getRootElement().add(comment.toElement());
        return doc;
    }

    /**
     * Remove a comment based on the request parameters.  This method expects the
     * following parameters: <br/>
     * <div style='margin-left: 10px'>
     *  PARAM_COMMENT_ID: Represents the value of the BlogComment primary key. <br/>
     * </div>
     *
     * @param context request context
     * @return the comment create.  If it exist, all its fields are set,
     * else only the PK will be set
     */
    protected Document removeComment(RequestContext context)
    {
        Document doc = createBaseResponseDocument(context);
        String commentId = context.getParameterString(PARAM_COMMENT_ID);

        DataAccessObject dao = RequestUtils.getDaoFactory().getInstance(BlogComment.class);
        BlogComment comment = (BlogComment)dao.findById(commentId);

        if (comment != null)
        {
            comment = (BlogComment)dao.makeTransient(comment);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("removeComment: removed comment id: "+commentId);
            }
        }
        else
        {
            comment = new BlogComment();
            comment.setId(commentId);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("removeComment: comment not found with id: "+commentId);
            }
        }

        doc.getRootElement().add(comment.toElement());
        return doc;
    }

    /**
     * Method to create a document with only a root element for blogs.
     *
     * @param context request context
     * @return Document with only a root element for blogs.
     */
    protected Document createBaseResponseDocument(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();
        doc.addElement(ELEMENT_BLOGS);
        return doc;
    }
}
