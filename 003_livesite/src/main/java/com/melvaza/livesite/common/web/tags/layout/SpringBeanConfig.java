/*
 * Fetches a bean at the start tag by passing mSpringBeanId to WebApplicationContextUtils.getBean.
 * It then stores the bean as a request attribute named by mBeanId, where later page code in the
 * same request can read it.
 */
package com.melvaza.livesite.common.web.tags.layout;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Exposes a Spring bean as a request attribute under the given bean id */
public class SpringBeanConfig extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    private String mSpringBeanId = "";
    private String mBeanId = "";

    public String getBeanId() {
        return mBeanId;
    }

    public void setBeanId(String beanId) {
        this.mBeanId = beanId;
    }

    public String getSpringBeanId() {
        return mSpringBeanId;
    }

    public void setSpringBeanId(String springBeanId) {
        this.mSpringBeanId = springBeanId;
    }

    /** {@inheritDoc} */
    @Override
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Object bean = WebApplicationContextUtils.getBean(mSpringBeanId);

        request.setAttribute(mBeanId, bean);
        // Returns BodyTagSupport's default start-tag result, which is EVAL_BODY_BUFFERED.
        return super.doStartTag();

    }
}
