/*
 * Wraps a tag's evaluated body in a borderless, full-width HTML table and writes it to the page.
 * Empty spacer cells of a fixed pixel width go on the left and right, and empty spacer rows of a
 * fixed height go above and below. The four sizes come from tag attributes, and a value of zero or
 * below adds no cell or row on that side. doAfterBody builds the markup once the body has been
 * evaluated and then stops further body passes.
 */
package com.melvaza.livesite.common.web.tags.layout;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles the custom tag
 * <code>&lt;layout:indent&gt;</code>
 */
public class Indent extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    // indent sizes in pixels, 0 means no indent on that side
    private int                         mLeft    = 0;
    private int                         mRight   = 0;
    private int                         mTop     = 0;
    private int                         mBottom  = 0;

    // logging
    protected final Log mLogger        = LogFactory.getLog(getClass());

    public int getBottom()
    {
        return mBottom;
    }
    public void setBottom(int bottom) {
        mBottom = bottom;
    }

    public int getLeft()
    {
        return mLeft;
    }
    public void setLeft(int left) {
        mLeft = left;
    }

    public int getRight()
    {
        return mRight;
    }
    public void setRight(int right) {
        mRight = right;
    }

    public int getTop()
    {
        return mTop;
    }
    public void setTop(int top) {
        mTop = top;
    }

    public void reset() {
        mLeft   = 0;
        mRight  = 0;
        mTop    = 0;
        mBottom = 0;
    }

    /** Called after the body, wraps the body content in an indenting table */
    public int doAfterBody() {

        // SKIP_BODY makes the container evaluate the body only once, so the table is written a
        // single time.
        int iRet = SKIP_BODY;

        StringBuffer html = new StringBuffer();
        BodyContent body  =  getBodyContent();
        String      colspan = "";

        // Each top and bottom spacer row has one cell, so that cell must span every column of the
        // middle row. The span is 3 when both sides are indented, 2 when only one is, and absent
        // otherwise; for example, left=10 and right=0 gives colspan='2' over the left spacer and
        // the body cell.
        if (mLeft > 0 && mRight > 0) {
            colspan = " colspan='3'";
        }
        else if (mLeft > 0 || mRight> 0 ) {
            colspan = " colspan='2'";
        }

        html.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");

        if (mTop > 0) {
            html.append("<tr><td").append(colspan).append(" height='").append(mTop).append("'></td></tr>");
        }

        html.append("<tr>");
        if (mLeft > 0) {
            html.append("<td width='").append(mLeft).append("' nowrap='nowrap'></td>");
        }

        // The body cell claims 100% width so the side spacers keep their pixel widths. The body
        // text is inserted exactly as evaluated, without escaping.
        html.append("<td width='100%' valign='top'>").append(body.getString()).append("</td>");

        if (mRight > 0) {
            html.append("<td width='").append(mRight).append("' nowrap='nowrap'></td>");
        }

        html.append("</tr>");

        if (mBottom > 0) {
            html.append("<tr><td").append(colspan).append(" height='").append(mBottom).append("'></td></tr>");
        }
        html.append("</table>");


        try {
            // Output goes to the enclosing writer rather than the body content, so it reaches the
            // surrounding page instead of this tag's own buffer.
            JspWriter out = body.getEnclosingWriter();
            out.print(html.toString());
        }
        catch (IOException ioe) {
            // If the write fails, the error is only logged and SKIP_BODY is still returned, so the
            // page continues without this content.
            mLogger.error("Error in WinStyleIndent: " + ioe);
        }


        return( iRet );
    }
}
