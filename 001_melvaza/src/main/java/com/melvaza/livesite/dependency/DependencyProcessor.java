package com.melvaza.livesite.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for plugging in dependency rules.
 * Different dependency processors can be set for different file types.
 * 
 */
public interface DependencyProcessor 
{
	/**
	 * Indicates whether processor can process the given file.  This method
	 * can be used when querying the type of file against regular expression
	 * patterns
	 */
	public boolean canProcess (CSFile file, CSClient client);
	
	/**
	 * This method returns every dependency from this file based on the dependency model defined
	 * for that filetype
	 * @param file
	 * @param client
	 * @return Set of every dependency from this file.
	 */
	public Set<CSFile> process (CSFile file, CSClient client);
	
	/**
	 * This method returns every dependency from these files based on the dependency model defined
	 * for that filetype
	 * @param files
	 * @param client
	 * @return Map of each file in the List - and the Set of their dependencies
	 */
	public Map<CSFile, Set> process (List<CSFile> files, CSClient client);
	
	/**
	 * In AbstractDependencyProcessor, true checks each file with canProcess first and leaves
	 * rejected files out of the map; the two-argument process passes false.
	 */
	public Map<CSFile, Set> process (List<CSFile> files, CSClient client, boolean process);
}
