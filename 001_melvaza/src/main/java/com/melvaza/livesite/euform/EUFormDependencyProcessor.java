/*
 * Finds the dependencies of an end-user form file for the dependency framework. canProcess accepts
 * only simple files (kind 1) whose vpath VPathHelper reports as an end-user form. process then
 * reads the form's root-path metadata and resolves it against the file's area vpath. If that
 * resolves to a directory, it collects the directory's simple-file children that are recognised as
 * form message files.
 */
package com.melvaza.livesite.euform;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dependency.AbstractDependencyProcessor;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dependency Processor for the master EU form message files
 */
public class EUFormDependencyProcessor extends AbstractDependencyProcessor
{

	private static final transient Log LOGGER = LogFactory
			.getLog(EUFormDependencyProcessor.class);	
	
	//Metadata property to read formRootPath
	private static final String FORM_MSG_PATH="FormRootPath";
	@Override
	public boolean canProcess(CSFile file, CSClient client) 
	{
		boolean process = false;
		VPathHelper vpathHelper = VPathHelper.getInstance();
		try 
		{
			// kind 1 is a simple file
			if( file.getKind()==1 && vpathHelper.isEndUserForm(file.getVPath().toString()))
			{
				process=true;
			}
		} 
		catch (CSException e) 
		{
			// The TeamSite exception is rethrown unchecked, with the original kept as the cause.
			throw new RuntimeException("Error while communicating with TeamSite: "+e.getMessage(), e);
		}
		return process;
	}
	
    
	@Override
	public Set<CSFile> process(CSFile csFile, CSClient client) 
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Finding euform dependencies for "+csFile.getVPath().toString());
		}
		Set<CSFile> dependencies = new HashSet<CSFile>();		

		try {
			VPathHelper vpathHelper = VPathHelper.getInstance();
			
			// The cast assumes the input is a simple file; a ClassCastException here is caught
			// below and yields an empty set.
			String uri = NodeHelper.getStringEA((CSSimpleFile)csFile,FORM_MSG_PATH);
			if (StringUtils.isNotEmpty(uri))
			{			

				CSFile file = client.getFile(csFile.getArea().getVPath().concat(uri));
				// kind 2 is a directory
				if(file!=null && 2==file.getKind())
				{
					CSDir messageDir = (CSDir)file;
					CSNode[] children = messageDir.getChildren();
					for(CSNode node : children){
						// Only direct children are scanned, and subdirectories are skipped, so
						// message files nested deeper are not found.
						if(1==node.getKind())
						{
							//if the children is form message, add the message file vpath to the dependency
							if( vpathHelper.isEndUserFormMessages(node.getVPath().toString()))
							{
								dependencies.add((CSSimpleFile)node);
							}
						}
					}

				}	
			}
		} catch (Exception e) {
			// Any failure is logged, not rethrown, and whatever was collected before it is
			// returned.
			LOGGER.error("Exception while processing Euform Message file dependencies",e);
		} 
		return dependencies;
	}

}
