/*
 * Resolves the value of a named request parameter into a Locale, calling found only when that
 * value resolves. A missing or unresolvable value gives null, leaving the choice to other
 * determiners.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * Determines the locale from a request query parameter whose name is configurable.
 */
public class LocaleFromQueryParam extends AbstractLocaleDeterminer {

    public static final String PARAM_QUERY_PARAM = "queryParam";
    
    protected String mQueryParam;

    public LocaleFromQueryParam() {
        super();
    }
    
    public LocaleFromQueryParam(String queryParam) {
        this();
        mQueryParam = queryParam;
    }
    
    /**
     * Reads the query parameter name from the context's parameters.
     */
    @Override
    public void initFromParameters(RequestContext context) {
        super.initFromParameters(context);
        // This replaces any parameter name given to the constructor or setter.
        mQueryParam = context.getParameterString(PARAM_QUERY_PARAM);
    }
    
    public Locale getLocale(RequestContext context) {
        // mQueryParam must be set before this call. For example, with mQueryParam set to lang, a
        // request without a lang parameter skips straight to the null return without logging.
        String value = context.getRequest().getParameter(mQueryParam);
        if (null != value) { 
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found Locale in Query Param: " + value); 
            }
            Locale locale = getLocaleFlyweight(value, context);
            if (null != locale) {
                return found(locale, context);
            } else {
                // An unresolvable value is logged with the parameter name and then falls through
                // to return null, so a combining determiner moves on to the next source.
                mLogger.error("Invalid Locale [" + value + "] in Query Param: " + mQueryParam);
            }
        }
        return null;
    }

    public String getQueryParam() {
        return mQueryParam;
    }
    
    public void setQueryParam(String queryParam) {
        mQueryParam = queryParam;
    }

    @Override
    public String toString() {
        return super.toString() + ":queryParam=" + mQueryParam;
    }

}
