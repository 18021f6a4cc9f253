package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.spring.ApplicationContextUtils;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * Hands out the root Spring context of the program: that of the web application the caller runs
 * in (started by its context loader listener), or else the one that ApplicationContextUtils
 * holds, as in the command-line tools.
 */
public class ApplicationContextProvider
{
    /**
     * @return the root application context, or null if none has been started
     */
    public ApplicationContext getApplicationContext()
    {
        ApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        return (context != null) ? context : ApplicationContextUtils.getApplicationContext();
    }
}
