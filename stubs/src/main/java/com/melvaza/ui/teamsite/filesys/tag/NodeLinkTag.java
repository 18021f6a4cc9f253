/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.tag;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.base.impl.command.CommandServlet;
import com.melvaza.ui.base.widget.LinkTag;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Writes a link to a node as plain HTML: an icon (file or folder), the node's name, and the
 * description as the title. The link runs the given command on the node, or opens the node.
 */
public class NodeLinkTag extends TagSupport
{
    private static final long serialVersionUID = 1L;

    private LinkTag mLink;
    private Object mObject;
    private String mDescription;

    public NodeLinkTag()
    {
    }

    public NodeLinkTag(LinkTag link, PageContext page, Object objectToCheck) throws JspException
    {
        mLink = link;
        mObject = objectToCheck;
        setPageContext(page);
    }

    public void setNode(CSNode node)
    {
        mObject = node;
    }

    protected ContextSet getContextSet()
    {
        return CommandServlet.getOrCreateContextSet((HttpServletRequest) pageContext.getRequest(),
            (HttpServletResponse) pageContext.getResponse(), pageContext.getServletContext());
    }

    public CSNode getNode()
    {
        Object o = (mObject instanceof Object[] && ((Object[]) mObject).length > 0) ? ((Object[]) mObject)[0] : mObject;
        if (o == null)
        {
            o = getContextSet().getContext(CurrentNodeContext.class).getCurrentNode();
        }
        return (o instanceof CSNode) ? (CSNode) o : null;
    }

    public CSClient getCSClient()
    {
        return getContextSet().getContext(CSClientContext.class).getCSClient();
    }

    public String getContextPath()
    {
        return ((HttpServletRequest) pageContext.getRequest()).getContextPath();
    }

    public Locale getLocale()
    {
        return getContextSet().getContext(LocaleContext.class).getLocale();
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * The icon of the node: a folder for a directory, else a file.
     */
    public String getIcon()
    {
        int kind = 1;
        try
        {
            kind = getNode().getKind();
        }
        catch (CSException e)
        {
            kind = 1;
        }
        return getContextPath() + (kind == 2 ? "/img/folder.gif" : "/img/file.gif");
    }

    public int doEndTag() throws JspException
    {
        CSNode node = getNode();
        if (node == null)
        {
            return EVAL_PAGE;
        }
        try
        {
            String vpath = node.getVPath().getPathNoServer().toString();
            String href = (mLink != null && mLink.getCommandID() != null)
                ? mLink.getHref(getContextPath()) + (mLink.getHref("").contains("?") ? "&" : "?") + "vpath="
                    + java.net.URLEncoder.encode(vpath, "UTF-8")
                : getContextPath() + "/command/iw.group.preview_file?vpath=" + java.net.URLEncoder.encode(vpath, "UTF-8");
            StringBuilder a = new StringBuilder("<a href=\"").append(StringEscapeUtils.escapeHtml4(href)).append('"');
            if (mDescription != null)
            {
                a.append(" title=\"").append(StringEscapeUtils.escapeHtml4(mDescription)).append('"');
            }
            a.append("><img src=\"").append(StringEscapeUtils.escapeHtml4(getIcon())).append("\" alt=\"\"/> ")
                .append(StringEscapeUtils.escapeHtml4(node.getVPath().getName())).append("</a>");
            pageContext.getOut().write(a.toString());
        }
        catch (IOException e)
        {
            throw new JspException(e);
        }
        finally
        {
            // the container reuses the tag object: the next node gets its own description
            mDescription = null;
        }
        return EVAL_PAGE;
    }
}
