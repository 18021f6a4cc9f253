package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.NodeFilter;

/**
 * Abstract filtering class for dealing with files, uses the file's VPath to do the filtering via a
 * simple string comparison.
 */
public abstract class FileVpathFilter extends NodeFilter
{
	/**
	 * Only simple files can match. Null nodes, directories and branches return false without
	 * reaching the string test.
	 */
	@Override
	public boolean matches(CSNode node) throws CSException
	{
		// return true if the node is a simple file and matches the supplied parameter
		if(node != null && node instanceof CSSimpleFile)
		{
			CSSimpleFile simpleFile = (CSSimpleFile) node;
			return matches(simpleFile.getVPath());
		}
		else
		{
			// it's not a simple file in ciapi land
			return false;
		}
	}

	/**
	 * By default passes the full vpath string. Subclasses override this to test a narrower part,
	 * as FileNameFilter does with the name.
	 */
	protected boolean matches(CSVPath simpleFu)
	{
		return matches(simpleFu.toString());
	}

	/**
	 * Receives the full vpath unless the CSVPath overload is overridden.
	 */
	protected abstract boolean matches(String fileVpath);
}
