/*
 * Provides the pattern-based file filter and the batch loop shared by dependency processors,
 * leaving the per-file process(CSFile, CSClient) to concrete subclasses. canProcess tests a file's
 * vpath against the exclude patterns and then the include patterns. process(List, ...) can apply
 * that filter, and it maps each distinct file to the Set the subclass computes.
 */
package com.melvaza.livesite.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDependencyProcessor implements DependencyProcessor {
	protected final Log mLogger = LogFactory.getLog(getClass()) ;
	
	private List mIncludePatterns = new ArrayList();
	private List mExcludePatterns = new ArrayList();
	
	public boolean canProcess(CSFile file, CSClient client) {
		boolean include = false;
		String vpath = file.getVPath().toString();
		Iterator i;
		boolean matched = false;
		// Exclusion wins: a vpath matching any exclude pattern is rejected before include patterns
		// are consulted. matches() needs the whole vpath to match, so with exclude .*\.tmp and
		// include .*\.xml, "/a/b.tmp" gives false, "/a/b.xml" true and "/a/b.txt" false.
		for(i = getExcludePatterns().iterator(); i.hasNext(); )
		{
			Pattern pattern = Pattern.compile((String)i.next());
			if (pattern.matcher(vpath).matches()) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("canProcess: false.  matched exclude pattern: " +
							pattern.pattern() + ", to vpath: " +
							vpath);
				}
				include = false;
				matched = true;
				break;
			}
		}
		List includePatterns = getIncludePatterns();
		if (!matched) {
			// An empty include list accepts every file that was not excluded.
			if (includePatterns.size() == 0) {
				include = true;
			} else {
				for (i = includePatterns.iterator(); i.hasNext(); ) {
					Pattern pattern = Pattern.compile((String)i.next());
					if (pattern.matcher(vpath).matches()) {
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("canProcess: true.  matched include pattern: " +
									pattern.pattern() + ", to vpath: " + vpath);
						}
						include = true;
						break;
					}
				}
			}
		}
		return include;
	}
			
	public Map process (List files, CSClient client) {
		return process(files, client, false);
	}
	
	public Map process (List files, CSClient client, boolean shouldProcessFilter) {
		Map dependencies = new HashMap();
		
		for(Iterator i = files.iterator(); i.hasNext();)
		{
			CSFile currentFile = (CSFile)i.next();
			// Filtering applies only when requested; the two-argument process passes false, so it
			// handles every file.
			if (shouldProcessFilter && !canProcess(currentFile, client)) {
				continue;
			}
			// A file already present as a key, by its equals/hashCode, is logged and skipped, so
			// its first result is kept.
			if(!dependencies.containsKey(currentFile))
			{
				Set tmp = process(currentFile, client);
				dependencies.put(currentFile, tmp);
			}
			else {
				if(mLogger.isWarnEnabled())
				{
					mLogger.warn("process: duplicate file; file was already processed: " +
							currentFile.getVPath().toString() + ", skipping.") ;
				}
			}
		}
		return dependencies;
	}

	/**
	 * @return List of regular expression Strings
	 */
	public List getIncludePatterns() {
		return mIncludePatterns;
	}

	public void setIncludePatterns(List patterns) {
		mIncludePatterns = patterns;
	}

	/**
	 * @return List of regular expression Strings
	 */
	public List getExcludePatterns() {
		return mExcludePatterns;
	}

	public void setExcludePatterns(List patterns) {
		mExcludePatterns = patterns;
	}
}
