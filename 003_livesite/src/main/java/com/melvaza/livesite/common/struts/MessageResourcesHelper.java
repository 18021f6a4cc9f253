package com.melvaza.livesite.common.struts;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

import java.util.Locale;

import javax.servlet.ServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.util.MessageResources;

/**
 * Provides the ability to look up a message in the {@link MessageResources} for a locale by providing a fallback 
 * default message if no message key is given.  Allows for cleaner JSTL code for looking up messages.
 */
public class MessageResourcesHelper {
    
    private MessageResources mResources;
    private Locale mLocale;
    
    /**
     * Creates an instance by specifying the current {@link ContextSet} in JSTL.  Sets the locale by retrieving it from the 
     * {@link Context} header scope and the MessageResource by retrieving it from the {@link Context} application scope.
     * 
     * @param contextSet the current context set in JSTL
     */
    public MessageResourcesHelper(ContextSet contextSet) {
        // contextSet must be a ContextSetPrivate, or the casts in both helpers fail.
        this(getLocale(contextSet), getMessageResources(contextSet));
    }
    
    /**
     * Creates an instance by specifying the current {@link ServletRequest} from a servlet or filter.  Sets the 
     * locale from the ServletRequest and the MessageResource by retrieving it from the current request attributes
     * (which is only available in Struts).
     * 
     * @param request the current request
     */
    public MessageResourcesHelper(ServletRequest request) {
        // Resources are null when the request lacks the Struts attribute, and every later lookup
        // then fails.
        this(request.getLocale(), (MessageResources) request.getAttribute(Globals.MESSAGES_KEY));
    }
    
    /**
     * Sets this instance by specifying the current {@link Locale} and {@link MessageResources}.
     * 
     * @param locale the locale retrieved from the ContextSet
     * @param resources the message resources retrieved from the application scope of the ContextSet
     */
    public MessageResourcesHelper(Locale locale, MessageResources resources) {
	    // A null or unaccepted locale falls back to the JVM default.
	    if(locale != null && LocaleBean.validateUserPreferredLocales(new Locale[]{locale}).length != 0) {
		    mLocale = locale;
	    } else {
		    mLocale = Locale.getDefault();
	    }
        mResources = resources;
    }
    
    /**
     * Uses the first header locale. It falls back to the JVM default when scope access is not
     * ScopeAccessPrivate or no locales are present.
     */
    protected static Locale getLocale(ContextSet contextSet) {
        Locale locale = null;
	    Context.ScopeAccess scopeAccess = ((ContextSetPrivate) contextSet).getScopeAccess();
	    if(scopeAccess instanceof ScopeAccessPrivate) {
		    ScopeAccessPrivate scopeAccessPrivate = (ScopeAccessPrivate)scopeAccess;
		    Locale[] locales = scopeAccessPrivate.getHeaderScope().getLocales();
		    locale = locales.length == 0 ? null : locales[0];
	    }
	    if(locale == null) {
		    locale = Locale.getDefault();
	    }
	    return locale;
    }
    
    protected static MessageResources getMessageResources(ContextSet contextSet) {
        return (MessageResources) ((ContextSetPrivate) contextSet).getScopeAccess().getApplicationScope().getAttribute(Globals.MESSAGES_KEY);
    }
    
    /**
     * Gets a message value from the message resources.
     * 
     * @param messageResourceKey message key
     * 
     * @return message value
     */
    public String getMessage(String messageResourceKey) {
        // Requires non-null resources.
        return mResources.getMessage(mLocale, messageResourceKey);
    }
    
    /**
     * @see MessageResources#getMessage(Locale, String, Object[]) 
     */
    public String getMessage(String messageResourceKey, Object... args) {
        return mResources.getMessage(mLocale, messageResourceKey, args);
    }

    /**
     * Returns either a message from the {@link MessageResources} or an empty string if the message resource key
     * is null or empty.
     * 
     * @param messageResourceKey message resource key
     */
    public String defaultMessage(String messageResourceKey) {
        // A null or empty key returns "" without consulting the resources.
        return (null == messageResourceKey || 0 == messageResourceKey.length()) ? "" :  mResources.getMessage(mLocale, messageResourceKey);
    }
    
    /**
     * Returns either a message resource from {@link MessageResources} table or the default message passed in.
     * 
     * @param defaultMessage default message when the message resource key is null or empty
     * @param messageResourceKey message key to retrieve the message value
     */
    public String defaultMessage(String defaultMessage, String messageResourceKey) {
        return  (null == messageResourceKey || 0 == messageResourceKey.length()) ? defaultMessage :  mResources.getMessage(mLocale, messageResourceKey);
    }
    
    /**
     * Returns either a formatted message from the message resources or the (not formatted) default message if 
     * the message resource key is null or empty.  Uses the message resource message as an argument format.
     * 
     * @param defaultMessage default message when the message resource key is null or empty
     * @param messageResourceKey message key to retrieve the message value
     * @param args message arguments
     */
    public String defaultMessage(String defaultMessage, String messageResourceKey, Object... args) {
        // The default is returned unformatted, and args apply only to the resource message.
        return  (null == messageResourceKey || 0 == messageResourceKey.length()) ? defaultMessage :  mResources.getMessage(mLocale, messageResourceKey, args);
    }

    /**
     * Returns the locale used by this helper.  Useful for JSTL when there is already an instance of this class available.
     */
    public Locale getLocale() {
        return mLocale;
    }
}
