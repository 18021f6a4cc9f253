package com.melvaza.livesite.runtime.servlet;

import com.melvaza.livesite.common.util.InlineIterator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * RequestWrapper to allow adding parameters
 * 
 */
public class LiveSiteRequest extends HttpServletRequestWrapper
{

    /** Map to hold request parameters */
    private Map<String,String[]> mParameterMap = null;
    
	/** Request locale, initially null */
	protected Locale mLocale = null;;
    
  /**
   * Constructor
   */
  public LiveSiteRequest(HttpServletRequest request)
  {
    super(request);
    // The parameters are copied into a map this wrapper owns, so addParameter never changes the
    // wrapped request's map. Existing arrays are replaced, never written into.
    mParameterMap = new HashMap<String,String[]>(request.getParameterMap());
    	  
  }    
  
  /**
   * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
   */
  public String getParameter(String name)
  {
	String[] values = mParameterMap.get(name);
    
	// A zero-length value array is treated the same as a missing parameter.
	if (values != null && values.length > 0)
	{
      return values[0];
	}
	else return null;
	  
  }
  
  /**
   * @see javax.servlet.ServletRequest#getParameterNames()
   */
  public Enumeration getParameterNames()
  {
	return Collections.enumeration(mParameterMap.keySet());
  }
  

  /**
   * @see javax.servlet.ServletRequest#getParameterMap()
   */
  public Map getParameterMap()
  {
	// This returns the live map, so it includes parameters added later through addParameter.
	return mParameterMap;
	  
  }
  
  /**
   * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
   */
  public String[] getParameterValues(String name)
  {
	return mParameterMap.get(name);
  }
  
  
  /**
   * The value goes after any existing values, so getParameter still returns the first one. For
   * example, a=[x] plus a=y gives [x, y].
   */
  public void addParameter(String name, String value) 
  {
    String[] values = mParameterMap.get(name);
	  
    if (values == null) 
    {
    	mParameterMap.put(name, new String[]{value});
    } 
    else 
    {
    	String[] newValues = new String[values.length + 1];
    	System.arraycopy(values, 0, newValues, 0, values.length);
    	newValues[values.length] = value;
    	mParameterMap.put(name, newValues);
    }
  }
  
  /**
   * @see ServletRequest#getLocale()
   */
  @Override
  public Locale getLocale()
  {
    // return this request's locale, if set, else delegate
    return mLocale != null ? mLocale : super.getLocale();
  }

  /**
   * @see ServletRequest#getLocales()
   */
  @Override
  public Enumeration getLocales()
  {
    // return an iterator over this request's locale, if set, else delegate
	  return mLocale != null ? new InlineIterator<Locale>(mLocale) : super.getLocales();
  }

  /**
   * Set the locale for this request.
   * 
   * @param locale
   */
  public void setLocale(Locale locale)
  {
    // Passing null clears the override, and the underlying request's locale is used again.
    mLocale = locale;
  }

  /**
   * Get the locale from the underlying request
   * 
   * @return locale from the underlying request
   */
  public Locale getRequestLocale()
  {
    return super.getLocale();
  }

}
