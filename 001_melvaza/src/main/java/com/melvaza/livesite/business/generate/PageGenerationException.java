/*
 * An unchecked exception that groups problem pages under integer error codes. Each constructor
 * starts the map with one code. addInvalidPages merges more pages under an existing or new code,
 * and the getters expose read-only views for callers that handle the failure.
 */
package com.melvaza.livesite.business.generate;

import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An exception thrown by the CreativeGeneration.generate() to report problems
 * that may be mitigated during user interaction.
 * It conveys the list of "problem" pages that cannot be generated, and an
 * appropriate error code for the problem.
 *
 */
public class PageGenerationException extends RuntimeException
{
	protected final Log mLogger = LogFactory.getLog(getClass());

	public enum Type
	{
		InvalidPostProcessor,
		RenderingError,
		UnWriteable
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by error code, with each code owning a set, so a page added twice under one code
	 * appears once, going by CSSimpleFile equality.
	 */
	protected Map<Integer,Set<CSSimpleFile>> mErrorFileMap = null;

	public PageGenerationException(int error, CSSimpleFile page)
	{
		mErrorFileMap = new HashMap<Integer,Set<CSSimpleFile>>();
		Set<CSSimpleFile> s = new HashSet<CSSimpleFile>();
		s.add(page);
		mErrorFileMap.put(error,s);
	}

	public PageGenerationException(int error, Collection<CSSimpleFile> pages)
	{
		mErrorFileMap = new HashMap<Integer,Set<CSSimpleFile>>();
		// Copies the given pages into a new set, so later changes to the caller's collection do
		// not alter the exception.
		mErrorFileMap.put(error, new HashSet<CSSimpleFile>(pages));
	}

	public void addInvalidPages(int error, Collection<CSSimpleFile> pages)
	{
		Set<CSSimpleFile>  mappages = mErrorFileMap.get(error);
		if ( mappages == null)
		{
			mappages = new HashSet<CSSimpleFile>();
			mErrorFileMap.put(error,mappages);
		}
		// Creates the set on first use of a code, then merges; pages already present under that
		// code are not duplicated.
		mappages.addAll(pages);
	}

	public Collection<Integer> getErrorCodes()
	{
		// The view is backed by the map, so codes added later through addInvalidPages show up in
		// it, but callers cannot modify it.
		return Collections.unmodifiableSet(mErrorFileMap.keySet());
	}

	public Collection<CSSimpleFile> getPages(int error)
	{
		Set<CSSimpleFile> s = mErrorFileMap.get(error);
		if ( s == null)
		{
			// An unknown code yields an empty set rather than null, so callers can iterate without
			// checking.
			s =  new HashSet<CSSimpleFile>();
		}
		return Collections.unmodifiableSet(s);
	}


}
