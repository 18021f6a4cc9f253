package com.melvaza.livesite.model.page;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles any page file type specific rendering.
 */
public class PostRenderingProcessor
{
	/** Suffixes for static HTML file types: HTML, SHTML and HTM. */
	public static final String TYPE_HTML = ".html";
	public static final String TYPE_SHTML = ".shtml";
	public static final String TYPE_HTM = ".htm";
	/** Suffix for the static ASP file type. */
	public static final String TYPE_ASP = ".asp";
	/** Suffix for the static JSP file type. */
	public static final String TYPE_JSP = ".jsp";

	protected static final Log LOGGER = LogFactory.getLog(PostRenderingProcessor.class);
	/**
	 * One shared default instance, returned whenever no usable class is named.
	 */
	protected static final PostRenderingProcessor INSTANCE = new PostRenderingProcessor();

	/**
	 * This is to create the default PostRenderingProcessor.  Use getInstance() to get a reference.
	 */
	protected PostRenderingProcessor()
	{
	}

	/**
	 * Callers who only need the base class can get a reference to it using this method.
	 * @return An instance of the base class.
	 */
	public static PostRenderingProcessor getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates an object from the specified class (or sub class).
	 * @param className Name of class to use.
	 * @return An instance of the specified class, or the default instance if it cannot be created.
	 */
	public static PostRenderingProcessor getInstance(String className)
	{
		// Never returns null. A blank name, a class that does not extend this one, or any failure
		// to load or instantiate falls back to the shared default. A named class needs an
		// accessible no-argument constructor and gives a new instance on every call.
		try
		{
			if (StringUtils.isNotBlank(className))
			{
				Class clazz = Class.forName(className);
				if (PostRenderingProcessor.class.isAssignableFrom(clazz))
				{
					return (PostRenderingProcessor)clazz.newInstance();
				}
				else
				{
					LOGGER.warn("Class (" + className + ") does not extend PostRenderingProcessor; using default (" + getInstance().getClass().getName() + ")");
				}
			}
			else
			{
				LOGGER.warn("No class specified; using default (" + getInstance().getClass().getName() + ")");
			}
		}
		catch (Exception e)
		{
			LOGGER.warn("Unable to create class (" + className + "); using default (" + getInstance().getClass().getName() + ")", e);
		}

		return getInstance();
	}

	/**
	 * Checks whether the page suffix is one of the known page types.
	 * @param suffix The page file suffix.
	 * @return True if the specified suffix is known.
	 */
	public boolean isKnownType(String suffix)
	{
		// Suffixes match exactly, with the leading dot and case-sensitive, so ".HTML" is not
		// known.
		return (TYPE_HTML.equals(suffix) || TYPE_HTM.equals(suffix) || TYPE_SHTML.equals(suffix)
				|| TYPE_JSP.equals(suffix) || TYPE_ASP.equals(suffix));
	}

	/**
	 * Assumes that postProcess is called once the page contents are completely assembled.
	 * @param suffix For example, .html, .asp or .jsp.
	 * @param pageContent The assembled page contents.
	 * @return Page contents after post processing.
	 */
	public String postProcess(String suffix, String pageContent)
	{
		// Only .asp and .jsp output is changed: "&lt;%" becomes "<%" and "%&gt;" becomes "%>".
		// Every other suffix is returned untouched.
		if (TYPE_ASP.equals(suffix) || TYPE_JSP.equals(suffix))
		{
			// Decode escaped server side script delimiters.
			pageContent = pageContent.replaceAll("\\&lt\\;\\%", "<%");
			pageContent = pageContent.replaceAll("\\%\\&gt\\;", "%>");
		}
		return pageContent;
	}
}
