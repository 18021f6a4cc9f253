package com.melvaza.livesite.external;

import com.melvaza.livesite.common.error.BaseLiveSiteError;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * A collection of useful methods related to external data.
 */
public final class ExternalUtils
{
    private ExternalUtils() {}
	
	/** logger */
	protected static final Log LOGGER = LogFactory.getLog(ExternalUtils.class);

	/** 'Errors' element */
	public static final String ELEMENT_ERRORS = "Errors";

	/** 'Options' element */
	public static final String ELEMENT_OPTIONS = "Options";

	/** Matches complete branch ID with IP/server prefix and <b>captures</b> branch component */
	protected static final Pattern PATTERN_BRANCH_NO_SERVER =
		Pattern.compile("//.*?(/.*)", Pattern.CASE_INSENSITIVE);

    /** Sort argument: optional '+' or '-' direction followed by the field */
    public static final String PATTERN_SORT_ARGUMENT = "(\\+|\\-)?(.*)$";
    
	/**
	 * Get the site's branch without the server. For example, this method would
	 * return <code>/foo/bar</code> when the {@link EndUserSite#getBranch()}
	 * method returns <code>//server/foo/bar</code>.
	 * 
	 * @param site end user site
	 * @return EndUserSite branch without IP/server portion, or <code>null</code>
	 * 		if site's branch is <code>null</code>
	 */
	public static String getBranchNoServer(EndUserSite site)
	{
		// site must not be null.
		String branch = site.getBranch();

		if (branch != null)
		{
			Matcher m = PATTERN_BRANCH_NO_SERVER.matcher(branch);

			// Branches without the "//server" form, such as "/foo/bar" or "//server", fail the
			// full match and are returned unchanged.
			if (m.matches())
			{
				branch = m.group(1);
			}
		}

		return branch;
	}

	/**
	 * Create and return an empty Options XML Document with root element 
	 * &lt;Options /&gt;
	 *
	 * @return an empty Letters Options Document
	 */
	public static Document createBaseOptionsDocument()
	{
		Document result = Dom4jUtils.newDocument();
		// Adding the first element makes Options the document's root.
		result.addElement(ELEMENT_OPTIONS);
		
		return result;
	}
	
	/**
	 * Creates standard arguments for search rules that add "branch" and "expirationDate"
	 * arguments to the returned list. It expects a value for the "branch" 
	 * argument.
	 * 
	 * @param context RequestContext for a request
	 * @return List a list containing the arguments
	 */
	public static List createBaseSearchArguments(RequestContext context)
	{
		return createBaseSearchArguments(context.getSite());
	}
	
	/** 
	 * Creates standard arguments for search rules that add "branch" and "expirationDate"
	 * arguments to the returned list.  It expects a value for the "branch" argument.
	 * 
	 * @param context PropertyContext providing the site
	 * @return List a list containing the arguments
	 */
	public static List createBaseSearchArguments(PropertyContext context)
	{
		return createBaseSearchArguments(context.getSite());
	}

	/** 
	 * Creates standard arguments for search rules that add "branch" and "expirationDate"
	 * arguments to the returned list.  It expects a value for the "branch" argument.
	 *
	 * @param site EndUserSite 
	 * @return List a list containing the arguments
	 */
	protected static List createBaseSearchArguments(EndUserSite site)
	{
		List args = new LinkedList();
		String branch = getBranchNoServer(site);
		
		args.add(SearchArguments.eq("branch", branch));
		// The cutoff is the time of this call, so a cached list would keep filtering against an
		// old time.
		SearchArgument expirationDateArg = SearchArguments.gt("expirationDate", new Date());
		expirationDateArg.setAllowsNull(true);
		args.add(expirationDateArg);

		return args;
	}

	/**
	 * Create a List of sort arguments based on a comma delimited sort string.
	 * 
	 * @param sortArgumentString format is 'sortfield' or 
	 * '(-|+)sortfield,(-|+)sortfield,...'.  Default direction is ascending
	 * unless a '-' character is the leading token.
	 * @return List
	 */
	public static List createSortArguments(String sortArgumentString)
	{
		List args = new LinkedList();
		// The matcher is built once and reset for each key, which avoids a new matcher per field.
		Matcher m = Pattern.compile(PATTERN_SORT_ARGUMENT, Pattern.CASE_INSENSITIVE).matcher("");

		// sortArgumentString must not be null. Keys are not trimmed: "-date,title" gives date
		// descending then title ascending, but " -date" is read as ascending on the field "
		// -date".
		String[] sortKeys = sortArgumentString.split(",");
		String field;
		for (int i = 0, count = sortKeys.length; i < count; i++) {
			m.reset(sortKeys[i]);
			if (m.matches()) {
				field = m.group(2);
				// Only a leading '-' selects descending; '+' or no sign selects ascending.
				if (m.group(1) != null && m.group(1).equals("-")) {
					args.add(SearchArguments.orderByDesc(field));
					if (LOGGER.isDebugEnabled()) LOGGER.debug(
						"createSortArguments: added order descending argument for property: " + field);
				} else {
					args.add(SearchArguments.orderByAsc(field));
					if (LOGGER.isDebugEnabled()) LOGGER.debug(
						"createSortArguments: added order ascending argument for property: " + field);
				}
			} else {
				if (LOGGER.isErrorEnabled()) LOGGER.error(
					"createSortArguments: invalid sort argument: " + sortKeys[i] + ", skipping.");
			}
		}
		return args;
	}
	
	/**
	 * Read the Document at the given path relative to the content root.
	 *
	 * @param context RequestContext for a request 
	 * @param relativePath path to the XML data file
	 *
	 * @return Document, or null if no file exists at the path
	 */
	public static Document readXmlFile(RequestContext context, String relativePath)
	{
		Document doc = null;
		FileDal dal = context.getFileDal();
		// relativePath is joined after the root and one separator, so it should not repeat a
		// leading separator.
		String path = dal.getRoot() + dal.getSeparator() + relativePath;

		// A missing file yields null rather than an exception, so callers must check the result.
		if (dal.exists(path))
		{
			doc = Dom4jUtils.newDocument(dal.read(path));
		}
		else
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("readXmlFile: no file found at path: " + path);
			}
		}

		return doc;
	}
	
	/**
	 * Generate a error Document for the specified error message string.
	 * 
	 * @param message the error message
	 * @return Document
	 */
	public static Document newErrorDocument(String message)
	{
		LiveSiteError error = new BaseLiveSiteError(message);
		return errorToDocument(error);
	}
	
	/**
	 * Generate a error Document from the specified message and Throwable.
	 * 
	 * @param message optional message, may be null
	 * @param t optional Throwable, may be null
	 * @return Document
	 */
	public static Document newErrorDocument(String message, Throwable t)
	{
		LiveSiteError error = new BaseLiveSiteError(message, t);
		return errorToDocument(error);
	}
	
	/**
	 * Generate an error Document from the specified Throwable.
	 * 
	 * @param t a Throwable, may not be null
	 * @return
	 */
	public static Document newErrorDocument(Throwable t)
	{
		LiveSiteError error = new BaseLiveSiteError(t);
		return errorToDocument(error);
	}
		
	/**
	 * Generate an error Document with root element &lt;Errors&gt; and a child
	 * error element from the specified LiveSiteError object.
	 * 
	 * @param error a LiveSiteError object
	 * @return Document
	 */
	protected static Document errorToDocument(LiveSiteError error)
	{
		Document doc = Dom4jUtils.newDocument();
		// The error's element becomes the only child of the Errors root.
		doc.addElement(ELEMENT_ERRORS).add(error.toElement());
		return doc;
	}
}
