package com.melvaza.livesite.iw.servlet;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Hands out the root Spring context of the web application that the caller runs in, as
 * started by the web app's context loader listener.
 */
public class ApplicationContextProvider
{
    /**
     * @return the root web application context, or null if none has been started
     */
    public WebApplicationContext getApplicationContext()
    {
        return ContextLoader.getCurrentWebApplicationContext();
    }
}
