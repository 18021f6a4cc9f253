/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The outcome of a localization: the vpaths made, and a message per vpath that failed.
 */
public class ResultsContext implements Context
{
    private static final long serialVersionUID = 1L;

    /**
     * One failure: the message, the vpath and the locale.
     */
    public static class Failure implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public final transient TUserMessage message;
        public final String vpath;
        public final Locale locale;

        Failure(TUserMessage message, String vpath, Locale locale)
        {
            this.message = message;
            this.vpath = vpath;
            this.locale = locale;
        }
    }

    private final List<CSVPath> mSuccess = new ArrayList<CSVPath>();
    private final List<Failure> mFailures = new ArrayList<Failure>();

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public void addSuccessResult(CSVPath vpath)
    {
        mSuccess.add(vpath);
    }

    public void addFailureResult(TUserMessage message, String vpath, Locale locale)
    {
        mFailures.add(new Failure(message, vpath, locale));
    }

    public CSVPath[] getSuccessData()
    {
        return mSuccess.toArray(new CSVPath[mSuccess.size()]);
    }

    public List<Failure> getFailureData()
    {
        return mFailures;
    }
}
