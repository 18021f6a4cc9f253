package com.melvaza.livesite.runtime.servlet;

import com.melvaza.livesite.common.util.InlineIterator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class LiveSiteRequest extends HttpServletRequestWrapper {

	private Map<String, String[]> mParameterMap = null;

	protected Locale mLocale = null;

	public LiveSiteRequest(HttpServletRequest req) {
		// Only the map is copied; its value arrays are still shared with the wrapped request.
		// addParameter replaces arrays and never writes into them, so the wrapped request's values
		// stay unchanged.
		super(req);

		// internal copy of the request parameters, so parameters can be added
		// without touching the wrapped request
		mParameterMap = new HashMap<String, String[]>(req.getParameterMap());
	}

	/*
	 * Override the appropriate methods in order to use the internal parameter
	 * map instead of the parameter map from the next servlet request wrapper.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public String getParameter(String key) {
		String[] paramValue = mParameterMap.get(key);
		// Only the first value is returned. A missing name and an empty value array both give
		// null.
		if (paramValue != null && paramValue.length > 0) {
			return paramValue[0];
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
    @Override
	public Enumeration getParameterNames() {
		return Collections.enumeration(mParameterMap.keySet());
	}

	@SuppressWarnings("unchecked")
    @Override
	public Map getParameterMap() {
		// This is the internal map itself, not a copy, so entries put through it show up in
		// getParameter and getParameterNames.
		return mParameterMap;
	}

	@SuppressWarnings("unchecked")
    @Override
	public String[] getParameterValues(String key) {
		return mParameterMap.get(key);
	}

	@SuppressWarnings("unchecked")
    public void addParameter(String name, String value) {

		String[] values = mParameterMap.get(name);
		if (values == null) {
			mParameterMap.put(name, new String[] { value });
		} else {
			// This grows the array by one and keeps the existing order. For example, ["a"] plus
			// "b" gives ["a", "b"].
			String[] newValues = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[values.length] = value;
			mParameterMap.put(name, newValues);
		}
	}

	/**
	 * Override to return the forcedLocale if set, otherwise return the default
	 * locale this request from the base class (super)
	 */
	@Override
	public Locale getLocale() {
		return ((mLocale != null) ? mLocale : super.getLocale());
	}

	@SuppressWarnings("unchecked")
    @Override
	public Enumeration getLocales() {
		// setLocale(null) removes the forced locale, and then both locale methods fall back to the
		// wrapped request.
		return ((mLocale != null) ? new InlineIterator<Locale>(mLocale) : super.getLocales());
	}

	public void setLocale(Locale locale) {
		mLocale = locale;
	}

	/**
	 * Get the locale from the request, returns the base classes implementation
	 * of getLocale that ignores the forced locale
	 * 
	 * @return The locale from the request ignoring any forced locale
	 */
	public Locale getRequestLocale() {
		return super.getLocale();
	}

}
