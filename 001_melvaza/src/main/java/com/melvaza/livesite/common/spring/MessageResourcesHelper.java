package com.melvaza.livesite.common.spring;

import com.melvaza.livesite.iw.servlet.ApplicationContextProvider;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

import java.util.Locale;

import javax.servlet.ServletRequest;

import org.springframework.web.context.WebApplicationContext;

public class MessageResourcesHelper {
	private Locale							mLocale;
	private XMLMessageResources		mResources;
	private static WebApplicationContext	applicationContext;


	public MessageResourcesHelper() {

	}

	public MessageResourcesHelper(ContextSet contextSet) {
		this(getLocale(contextSet), getMessageResources() );
	}
	
	/**
	 * Looks up the "messages" bean on every call and returns it.
	 */
	public static XMLMessageResources getMessageResources(){
	      applicationContext = (WebApplicationContext) new ApplicationContextProvider().getApplicationContext();      
	      Object bean = applicationContext.getBean("messages");
	      return (XMLMessageResources)bean;
	}

	public MessageResourcesHelper(ServletRequest request) {
		this(request.getLocale(), getMessageResources());
	}

	public MessageResourcesHelper(Locale locale, XMLMessageResources resources) {
		// A null locale, or one that LocaleBean rejects, falls back to the JVM default locale.
		mLocale = ( locale == null || LocaleBean.validateUserPreferredLocales(new Locale[] { locale }).length == 0 ? Locale.getDefault() : locale);
		mResources = resources;
	}

	protected static Locale getLocale(ContextSet contextSet) {
		Locale locale = null;

		// Assumes the ContextSet is a ContextSetPrivate; any other implementation throws
		// ClassCastException.
		Context.ScopeAccess scopeAccess = ((ContextSetPrivate)contextSet).getScopeAccess();

		if (scopeAccess instanceof ScopeAccessPrivate) {
			Locale[] locales = ((ScopeAccessPrivate)scopeAccess).getHeaderScope().getLocales();

			// The first header locale wins. With no header locales, or a scope access that is not
			// ScopeAccessPrivate, the JVM default is returned.
			locale = ( locales.length == 0 ? null : locales[0]);
		}

		return ( locale == null ? Locale.getDefault() : locale);
	}
	// get the message for the specified key
	public String getMessage(String messageResourceKey) {
		return mResources.getMessage(mLocale, messageResourceKey);
	}
	// get the message for the specified key, with the specified arguments
	public String getMessage(String messageResourceKey, Object... args) {
		return mResources.getMessage(mLocale, messageResourceKey, args);
	}
	// if message key is given, use that message. if not use an empty string
	public String defaultMessage(String messageResourceKey){
	    // A null or empty key yields an empty string instead of the ?[key]? placeholder.
	    return ((null == messageResourceKey || 0 == messageResourceKey.length())? "" :mResources.getMessage(mLocale, messageResourceKey));
	}
	// if message key is given, use that message. if not use the default specified
	public String defaultMessage(String defaultMessage, String messageResourceKey){
	    return ((null == messageResourceKey || 0 == messageResourceKey.length())? defaultMessage :mResources.getMessage(mLocale, messageResourceKey));
	}
	// if message key is given, use that message with the specified arguments. if not use the default specified
	public String defaultMessage(String defaultMessage, String messageResourceKey, Object... args){
	    return ((null == messageResourceKey || 0 == messageResourceKey.length())? defaultMessage :mResources.getMessage(mLocale, messageResourceKey, args));
	}
	
	public Locale getLocale() {
		return mLocale;
	}
}
