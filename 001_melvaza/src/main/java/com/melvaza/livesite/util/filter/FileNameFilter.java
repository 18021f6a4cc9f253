package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.filesys.CSVPath;

/**
 * Filter files based on filename.
 */
public class FileNameFilter extends FileVpathFilter
{
	protected final String mFileName;

	public FileNameFilter(String fileName)
	{
		mFileName = fileName;
	}

	/**
	 * Tests only the last path segment, not the full vpath FileVpathFilter would pass.
	 */
	@Override
	protected boolean matches(CSVPath fileVpath)
	{
		return matches(fileVpath.getName());
	}

	/**
	 * Tries to match the filter with the file name of a {@link CSVPath} using
	 * String.equals.
	 *
	 * @param fileVpath
	 * @return true if the file name equals the filter name
	 */
	@Override
	protected boolean matches(String fileVpath)
	{
		// Exact, case-sensitive match; mFileName must not be null.
		return mFileName.equals(fileVpath);
	}
}
