/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

import com.melvaza.sharedutils100.TUserMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The errors and messages that a command leaves for the view. A message is either a text as
 * given, or a key in a resource bundle with arguments, put into words in the reader's locale.
 */
public class ErrorContext implements Context
{
    private static final long serialVersionUID = 1L;

    /**
     * One error, or one error or info message.
     */
    public static class Error implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String mKey;
        private final String mBundle;
        private final Object[] mArgs;
        private final Throwable mCause;
        private final boolean mInfo;

        Error(String key, String bundle, Object[] args, Throwable cause, boolean info)
        {
            mKey = key;
            mBundle = bundle;
            mArgs = args;
            mCause = cause;
            mInfo = info;
        }

        public String getMessage(Locale locale)
        {
            String pattern = mKey;
            if (mBundle != null && mKey != null)
            {
                try
                {
                    pattern = ResourceBundle.getBundle(mBundle, locale == null ? Locale.getDefault() : locale)
                        .getString(mKey);
                }
                catch (MissingResourceException e)
                {
                    pattern = mKey;
                }
            }
            String text = (mArgs == null || mArgs.length == 0 || pattern == null)
                ? pattern : new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(mArgs);
            if (mCause != null && mCause.getMessage() != null && !mInfo)
            {
                text = (text == null) ? mCause.getMessage() : text + ": " + mCause.getMessage();
            }
            return text;
        }

        public boolean isInfo()
        {
            return mInfo;
        }
    }

    private final List<Error> mErrors = new ArrayList<Error>();

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public void addError(String message, Throwable cause)
    {
        mErrors.add(new Error(message, null, null, cause, false));
    }

    public void addError(TUserMessage message, Throwable cause)
    {
        mErrors.add(new Error(message.getKey(), message.getBundle(), null, cause, false));
    }

    public void addError(String key, String bundle, Object[] args, Throwable cause)
    {
        mErrors.add(new Error(key, bundle, args, cause, false));
    }

    public void addError(String key, String bundle, Object arg, Throwable cause)
    {
        addError(key, bundle, new Object[] { arg }, cause);
    }

    public void addErrorMessage(String key, String bundle, Object[] args)
    {
        mErrors.add(new Error(key, bundle, args, null, false));
    }

    public void addErrorMessage(String key, String bundle, Object arg)
    {
        addErrorMessage(key, bundle, new Object[] { arg });
    }

    public void addInfoMessage(String key, String bundle, Object[] args)
    {
        mErrors.add(new Error(key, bundle, args, null, true));
    }

    public void addInfoMessage(String key, String bundle, Object arg)
    {
        addInfoMessage(key, bundle, new Object[] { arg });
    }

    /**
     * The errors and messages, in the order they were added.
     */
    public Error[] getErrors()
    {
        return mErrors.toArray(new Error[mErrors.size()]);
    }

    public boolean hasMessages()
    {
        return !mErrors.isEmpty();
    }

    /**
     * True when at least one entry is an error rather than an info message.
     */
    public boolean isError()
    {
        for (Error e : mErrors)
        {
            if (!e.isInfo())
            {
                return true;
            }
        }
        return false;
    }
}
