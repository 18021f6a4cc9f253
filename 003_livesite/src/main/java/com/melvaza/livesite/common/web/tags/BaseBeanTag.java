/*
 * Gives JSP tag subclasses shared helpers to find beans by name in any scope, read their
 * properties through Commons BeanUtils, and store beans in a chosen scope. Properties can be read
 * as objects, strings, string arrays, booleans or longs. Each lookup failure first records its
 * cause as the request attribute error_occured and then throws a JspException. Callers therefore
 * see one exception type whether a bean is missing, a getter is missing or inaccessible, or a
 * getter throws. getBeanProperty and its boolean and long forms all read through
 * getBeanPropertyObject.
 */
package com.melvaza.livesite.common.web.tags;

import com.melvaza.livesite.system.Constants;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public abstract class BaseBeanTag extends MessageResourceTag
{
    private static final long serialVersionUID = 1L;

    /**
     * The form bean, under the key the Struts form tag keeps it (org.apache.struts.taglib.html.Constants.BEAN_KEY).
     * Goes through getBean, so a missing attribute fails the same way as any other name.
     */
    protected Object getFormBean() throws JspException
    {
        return getBean("org.apache.struts.taglib.html.BEAN");
    }

    protected Object getBean(String sBeanName) throws JspException
    {
        // findAttribute searches page, request, session and application scope in that order and
        // returns the first match, so a page bean hides a request bean of the same name.
        Object oFormBean = pageContext.findAttribute(sBeanName);
        if (null == oFormBean)
        {
            JspException error = new JspException("Cannot find bean under name " + sBeanName);
            // The exception that is about to be thrown is also stored in request scope as
            // error_occured.
            pageContext.setAttribute("error_occured", error, PageContext.REQUEST_SCOPE);
            throw error;
        }
        return oFormBean;
    }

    protected String[] getBeanPropertyStringArray(Object oBean, String sPropertyName) throws JspException
    {
        try
        {
            // getArrayProperty turns each element of an array or collection property into a
            // String, and a single value into a one-element array. A null property comes back as
            // null and is replaced by an empty array, so callers can loop without a null check.
            String[] aProperty = BeanUtils.getArrayProperty(oBean, sPropertyName);
            if (null == aProperty)
                aProperty = new String[] {};
            return aProperty;
        }
        catch (IllegalAccessException eIllegalAccessException)
        {
            pageContext.setAttribute("error_occured", eIllegalAccessException, PageContext.REQUEST_SCOPE);
            throw new JspException("Cannot access property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
        catch (InvocationTargetException eInvocationTargetException)
        {
            // The getter's own exception, not the reflection wrapper, is stored in error_occured
            // and named in the message.
            Throwable t = eInvocationTargetException.getTargetException();
            pageContext.setAttribute("error_occured", t, PageContext.REQUEST_SCOPE);
            throw new JspException("Getter for property ["
                    + sPropertyName
                    + "] threw exception: " + t.toString());
        }
        catch (NoSuchMethodException eNoSuchMethodException)
        {
            pageContext.setAttribute("error_occured", eNoSuchMethodException, PageContext.REQUEST_SCOPE);
            throw new JspException("No getter method available for property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
    }

    protected boolean getBeanPropertyBoolean(Object oBean, String sPropertyName) throws JspException
    {
        // The result is true only when the string form equals Constants.TRUE exactly under
        // String.equals, so a difference in case or spacing gives false. A null property is turned
        // into an empty string before the comparison.
        return getBeanProperty(oBean, sPropertyName).equals(Constants.TRUE);
    }

    protected long getBeanPropertyLong(Object oBean, String sPropertyName) throws JspException
    {
        // A null property becomes an empty string. An empty or non-numeric value makes
        // Long.parseLong throw NumberFormatException rather than a JspException, while "42" gives
        // 42.
        return Long.parseLong(getBeanProperty(oBean, sPropertyName));
    }

    protected String getBeanProperty(Object oBean, String sPropertyName) throws JspException
    {
        Object oProperty = getBeanPropertyObject(oBean, sPropertyName);
        // A null property is rendered as an empty string, so this method never returns null.
        if (null == oProperty)
            oProperty = "";
        return oProperty.toString();
    }

    protected Object getBeanPropertyObject(Object oBean, String sPropertyName) throws JspException
    {
        try
        {
            Object oProperty = null;
            // PropertyUtils.getProperty returns the raw value without conversion and accepts
            // nested and indexed expressions such as a.b or items[0].
            oProperty = PropertyUtils.getProperty(oBean, sPropertyName);
            return oProperty;
        }
        catch (IllegalAccessException eIllegalAccessException)
        {
            pageContext.setAttribute("error_occured", eIllegalAccessException, PageContext.REQUEST_SCOPE);
            throw new JspException("Cannot access property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
        catch (InvocationTargetException eInvocationTargetException)
        {
            Throwable t = eInvocationTargetException.getTargetException();
            pageContext.setAttribute("error_occured", t, PageContext.REQUEST_SCOPE);
            throw new JspException("Getter for property ["
                    + sPropertyName
                    + "] threw exception: " + t.toString());
        }
        catch (NoSuchMethodException eNoSuchMethodException)
        {
            pageContext.setAttribute("error_occured", eNoSuchMethodException, PageContext.REQUEST_SCOPE);
            throw new JspException("No getter method available for property ["
                    + sPropertyName
                    + "] for bean passed to getBeanProperty()");
        }
    }

    protected void setRequestBean(String sBeanName, Object oBean)
    {
        pageContext.setAttribute(sBeanName, oBean, PageContext.REQUEST_SCOPE);
    }

    protected void setPageBean(String sBeanName, Object oBean)
    {
        pageContext.setAttribute(sBeanName, oBean, PageContext.PAGE_SCOPE);
    }

    protected void setSessionBean(String sBeanName, Object oBean)
    {
        pageContext.setAttribute(sBeanName, oBean, PageContext.SESSION_SCOPE);
    }

    protected void setApplicationBean(String sBeanName, Object oBean)
    {
        pageContext.setAttribute(sBeanName, oBean, PageContext.APPLICATION_SCOPE);
    }

    public void release()
    {
        super.release();
    }
}
