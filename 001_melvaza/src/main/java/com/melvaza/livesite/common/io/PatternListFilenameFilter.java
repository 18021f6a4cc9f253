/*
 * Filters file names against a list of compiled regular expressions, accepting on any match by
 * default or only when all match. Patterns are turned into reusable Matchers by prepare(). Any
 * change to the pattern list clears the prepared flag, and accept() throws until prepare() runs
 * again. create() builds and prepares in one step.
 */
package com.melvaza.livesite.common.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PatternListFilenameFilter implements FilenameFilter
{
	private final static Log LOGGER = LogFactory.getLog(PatternListFilenameFilter.class);
	public final static int AND_COMPARISON = 1;
	public final static int OR_COMPARISON = 2;
	
	public PatternListFilenameFilter()
	{
		mPatterns = new ArrayList();
		mMatchers = new ArrayList();
	}
	
	public PatternListFilenameFilter(List patterns)
	{
		mPatterns = patterns;
		mMatchers = new ArrayList();
	}
	
	/**
	 * Every list element must be a Pattern, or the cast in prepare() throws ClassCastException.
	 */
	public static PatternListFilenameFilter create(List patterns)
	{
		PatternListFilenameFilter filter = new PatternListFilenameFilter(patterns);
		filter.prepare();
		return filter;
	}
	
	public boolean accept(File dir, String name)
	{
		boolean accept = false;
		int comparisonMode = getComparisonMode();
		if(isPrepared())
		{
			List matchers = getMatchers();
			// In OR mode the first match decides true; in AND mode the first miss decides false.
			// An empty list gives false in both modes, and any other mode value never breaks, so
			// only the last pattern's outcome counts.
			for(Iterator i=matchers.iterator(); i.hasNext();)
			{
				Matcher current = (Matcher) i.next();
				if(current.reset(name).matches())
				{
					accept = true;
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("accept: matched pattern: "+current.pattern().pattern()+", filename: "+name);
					
					if(comparisonMode == OR_COMPARISON) 
						break;
				}
				else
				{
					accept = false;
					if(comparisonMode == AND_COMPARISON) 
						break;
				}
			}
		}
		else
		{
			throw new RuntimeException("Filter has not been prepared!  "+
					"prepare() must be called before files may be processed by this filter.");
		}
		return accept;
	}
	
	public PatternListFilenameFilter prepare()
	{
		// Clearing first keeps repeated prepare() calls from piling up duplicate matchers; each
		// one starts on empty input and is reset to the name in accept().
		mMatchers.clear();
		for(Iterator i=mPatterns.iterator(); i.hasNext();)
		{
			mMatchers.add(((Pattern) i.next()).matcher(""));
		}
		setPrepared(true);
		return this;
	}
	
	private List mPatterns = null;
	private boolean mPrepared = false;
	public void setPrepared(boolean prepared)
	{
		mPrepared = prepared;
	}
	public boolean isPrepared()
	{
		return mPrepared;
	}
	public PatternListFilenameFilter setPatterns(List patterns)
	{
		// A null argument empties the current list in place instead of replacing it.
		if(patterns == null) mPatterns.clear();
		else mPatterns = patterns;
		mPrepared = false;
		return this;
	}
	public List getPatterns()
	{
		return mPatterns;
	}
	public PatternListFilenameFilter addPattern(Pattern pattern)
	{
		// Pattern does not override equals, so only the same instance counts as a duplicate; a
		// duplicate is logged and the prepared flag is left as it was.
		if(!mPatterns.contains(pattern))
		{
			mPatterns.add(pattern);
			mPrepared = false;
		}
		else
		{
			LOGGER.warn("addPattern: tried to add a pattern that was already in the list: "+pattern.pattern());
		}
		return this;
	}
	public PatternListFilenameFilter addPatterns(List patterns)
	{
		for(Iterator i=patterns.iterator(); i.hasNext();)
		{
			addPattern((Pattern) i.next());
		}
		return this;
	}
	
	private List mMatchers = null;
	protected PatternListFilenameFilter setMatchers(List pMatchers)
	{
		mMatchers = pMatchers;
		return this;
	}
	protected List getMatchers()
	{
		return mMatchers;
	}
	
	private int mComparisonMode = OR_COMPARISON;
	public PatternListFilenameFilter setComparisonMode(int comparisonMode)
	{
		mComparisonMode = comparisonMode;
		return this;
	}
	
	public int getComparisonMode()
	{
		return mComparisonMode;
	}
}
