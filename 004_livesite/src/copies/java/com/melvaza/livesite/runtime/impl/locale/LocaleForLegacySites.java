package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * A site that does not specify a locale is treated as a legacy site: the client's request
 * locale is returned for it. Legacy sites never dispatch to locale sites or store the locale
 * on the session. For locale-aware sites this returns null.
 */
public class LocaleForLegacySites extends AbstractLocaleDeterminer {
    
    public Locale getLocale(RequestContext context) {
        
        // A null site counts as locale-aware and yields null, leaving the decision to the next
        // determiner.
        if (null != context.getSite() && null == context.getSite().getLocale()) {
            if (mLogger.isDebugEnabled()) 
                mLogger.debug("Legacy Site: " + (null == context.getSite() ? null : context.getSite().getName()));
            // Returned directly, without passing through found as the other determiners do.
            return context.getBrowserClientRequestLocale();
        } else {
            if (mLogger.isDebugEnabled()) 
                mLogger.debug("Locale-Aware Site: " + (null == context.getSite() ? null : context.getSite().getName()));
            return null;
        }
        
    }

    /**
     * Both setters always throw, so setting these flags on this determiner fails during setup.
     */
    public void setDispatchToLocaleSite(boolean dispatchToLocaleSite) {
        throw new UnsupportedOperationException("Legacy sites can't dispatch to locale site.");
    }
    
    public void setStoreOnSession(boolean storeOnSession) {
        throw new UnsupportedOperationException("Legacy sites can't store locale on session.");
    }
}
