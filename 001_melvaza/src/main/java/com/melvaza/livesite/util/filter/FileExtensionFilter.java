package com.melvaza.livesite.util.filter;

/**
 * Filter files based on file extension.
 */
public class FileExtensionFilter extends FileNameFilter
{
	public FileExtensionFilter(String fileName)
	{
		super(fileName);
	}

	/**
	 * Same behaviour as {@link FileNameFilter#matches(String)} but using String.endsWith to compare
	 * both strings.
	 *
	 * @param fileVpath name of the file.
	 * @return true if the file ends with the filter extension.
	 */
	@Override
	protected boolean matches(String fileVpath)
	{
		// Case-sensitive suffix test on the file name. "xml" also matches "sitemapxml", and ".XML"
		// does not match "a.xml".
		return fileVpath.endsWith(mFileName);
	}
}
