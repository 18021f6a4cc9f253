/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.encode;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Writes its body encoded: HTML-escaped here; subclasses give another encoding writer.
 */
public class HtmlTag extends BodyTagSupport
{
    private static final long serialVersionUID = 1L;

    public HtmlTag()
    {
    }

    /**
     * A writer that escapes the HTML special characters into out.
     */
    protected Writer getEncodingWriter(Writer out)
    {
        return new FilterWriter(out)
        {
            public void write(int c) throws IOException
            {
                switch (c)
                {
                    case '<': out.write("&lt;"); break;
                    case '>': out.write("&gt;"); break;
                    case '&': out.write("&amp;"); break;
                    case '"': out.write("&quot;"); break;
                    case '\'': out.write("&#39;"); break;
                    default: out.write(c);
                }
            }

            public void write(char[] cbuf, int off, int len) throws IOException
            {
                for (int i = off; i < off + len; i++)
                {
                    write(cbuf[i]);
                }
            }

            public void write(String str, int off, int len) throws IOException
            {
                for (int i = off; i < off + len; i++)
                {
                    write(str.charAt(i));
                }
            }
        };
    }

    public int doEndTag() throws JspException
    {
        try
        {
            if (bodyContent != null)
            {
                Writer w = getEncodingWriter(pageContext.getOut());
                w.write(bodyContent.getString());
                w.flush();
            }
        }
        catch (IOException e)
        {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
