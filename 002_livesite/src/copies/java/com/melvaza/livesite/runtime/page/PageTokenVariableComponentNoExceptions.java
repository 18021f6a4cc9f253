package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

/**
 * Same as PageTokenVariableComponent except doesn't emit Java stack dumps into
 * the view port at runtime.
 */
public class PageTokenVariableComponentNoExceptions extends PageTokenVariableComponent
{
    private static final long serialVersionUID = 1L;

    /**
     * At runtime a failed component renders nothing. processError still logs the error and records
     * it in the request's error map.
     */
    public String getCustomExceptionMessage(BaseRequestContext context, String stackDump)
    {
        return "";
    }
}
