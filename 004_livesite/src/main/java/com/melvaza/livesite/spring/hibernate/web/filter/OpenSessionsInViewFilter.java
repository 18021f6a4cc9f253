package com.melvaza.livesite.spring.hibernate.web.filter;

import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter that keeps Hibernate sessions open for the duration of a request. See the javadoc for
 * {@link com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper} for how a session is reached or opened.
 */
public class OpenSessionsInViewFilter extends OncePerRequestFilter
{
    private boolean mSingleSession = true;

    private List mSessionFactories;

    public OpenSessionsInViewFilter()
    {
        super();
    }

    public void setSingleSession(boolean pSingleSession)
    {
        mSingleSession = pSingleSession;
    }

    protected boolean isSingleSession()
    {
        return mSingleSession;
    }

    public List getSessionFactories()
    {
        return mSessionFactories;
    }

    public void setSessionFactories(List pSessionFactories)
    {
        this.mSessionFactories = pSessionFactories;
    }

    /**
     * @see com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
          throws ServletException, IOException
    {
        // init helper...
        OpenSessionsInViewHelper helper = new OpenSessionsInViewHelper();
        helper.setSingleSession(isSingleSession());
        helper.setSessionFactories(getSessionFactories());
        helper.setupSessionFactories();

        try
        {
            // have actual servlet do it's normal thing...
            chain.doFilter(request, response);
        }
        finally
        {
            helper.cleanupSessionFactories();
        }
    }
}
