/*
 * Resolves a content-store node for a tag by asking the request's LiveSiteContext client to look
 * up a vpath from the root. The vpath is given directly or read from a named bean or one of its
 * properties. Subclasses call getObjectForVpath and receive null when no vpath is given.
 */
package com.melvaza.livesite.common.web.tags;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

public abstract class BaseVpathBeanTag extends BaseIteratorTag
{
    private static final long serialVersionUID = 1L;
    protected String mVpath = null;
    protected String mVpathName = null;
    protected String mVpathProperty = null;


    public String getVpath() { return mVpath; }
    public void setVpath(String vpath) { mVpath = vpath; }

    public String getVpathName() { return mVpathName; }
    public void setVpathName(String name) { mVpathName = name; }

    public String getVpathProperty() { return mVpathProperty; }
    public void setVpathProperty(String property) { mVpathProperty = property; }

    protected CSNode getObjectForVpath() throws JspException
    {
        CSNode vpathObject = null;

        String vpath = mVpath;
        // A literal vpath attribute wins, and the named bean is consulted only when the vpath is
        // empty and a bean name is set. With no vpath property, the bean itself must be a String
        // or the cast throws ClassCastException. Otherwise its property is read as a string, with
        // null becoming empty.
        if (StringUtil.testString(vpath, "").equals("") && !StringUtil.testString(mVpathName, "").equals(""))
        {
            Object bean = getBean(mVpathName);
            if (StringUtil.testString(mVpathProperty, "").equals(""))
            {
                vpath = (String) bean;
            }
            else
            {
                vpath = getBeanProperty(bean, mVpathProperty);
            }
        }

        // When the vpath is still empty here, the lookup is skipped and null is returned.
        if (!StringUtil.testString(vpath, "").equals(""))
        {
            try
            {
                HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
                HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                // A CSException during lookup is raised as a JspException carrying the cause.
                vpathObject = (lsContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vpath)));
            }
            catch (CSException e) { throw new JspException("Lookup failed for vpath " + vpath, e); }
        }

        return vpathObject;
    }

    public void release()
    {
        super.release();
    }
}
