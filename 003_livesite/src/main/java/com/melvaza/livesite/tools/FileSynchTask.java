package com.melvaza.livesite.tools;

import com.melvaza.livesite.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.util.TaskLogger;

/**
 * This ant task will look through a given directory for jars and update a set of directories
 * with the jars found there under the same names.
 */
public class FileSynchTask extends Task
{
	private TaskLogger mLogger = new TaskLogger(this);
	private List<DirSet> mTargetDirs = new ArrayList<DirSet>();
	private File mSourceDir;

	/**
	 * this method is called by ant
	 *
	 * @param dirs the wildcard named directories
	 */
	public void addDirset(DirSet dirs)
	{
		System.err.println("Adding: dirs");
		mTargetDirs.add(dirs);
	}

	/**
	 * this method is called by ant
	 */
	public void setSourceDir(String sourceDir)
	{
		mSourceDir = new File(sourceDir);

		// Validated when Ant sets the attribute, so a bad sourceDir fails before execute runs, and
		// it fails with a RuntimeException.
		if ((mSourceDir.isDirectory() == false) || mSourceDir.exists() == false)
		{
			throw new RuntimeException(sourceDir + "is not a directory...");
		}
	}

	/**
	 * this method is called by ant
	 *
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute()
			throws BuildException
	{
		try
		{
			//get set of jar files in the target directories
			Set<File> files = getTargetFiles();

			// With no target jars, nothing is copied and only a warning is logged.
			if (files.size() == 0)
			{
				mLogger.warning("no target directories to process please verify the target locations");
			}
			else
			{
				//target file -> matching source file
				Map<File, File> updates = new HashMap<File, File>(files.size());

				//find a source file for each target file
				checkChildren(mSourceDir, updates, files);

				// checkChildren removes every target it matches from files, so whatever is left
				// had no same-named file anywhere under the source directory.
				for (File f : files)
				{
					mLogger.warning("Missing update: " + f.getAbsolutePath());
				}

				//copy the matched files
				update(updates);
			}
		}
		catch (BuildException be)
		{
			be.printStackTrace();
			throw be;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BuildException("Error updating roles", e);
		}
	}

	/**
	 * pull all jars from the target dirs
	 *
	 * @return Set of jar files
	 */
	private Set<File> getTargetFiles()
	{
		// A Set, so a jar reached through overlapping dirsets is listed only once.
		Set<File> s = new HashSet<File>();

		Iterator i = mTargetDirs.iterator();

		//for each target component find included files
		while (i.hasNext())
		{
			DirSet ds = (DirSet)i.next();
			DirectoryScanner scanner = ds.getDirectoryScanner(getProject());
			// Only directories included by each DirSet are used. Jars are taken from each of them
			// by the pattern .*\.jar.
			String[] dsFiles = scanner.getIncludedDirectories();

			for (int j = 0; j < dsFiles.length; j++)
			{
				File f = new File(scanner.getBasedir(), dsFiles[j]);

				if (f.isDirectory() && f.exists())
				{
					File[] files = FileUtil.getFiles(f, ".*\\.jar");

					if ((files != null) && (files.length > 0))
					{
						for (int k = 0; k < files.length; k++)
						{
							s.add(files[k]);
						}
					}
					else
					{
						mLogger.warning(f + " is empty");
					}
				}
				else
				{
					mLogger.warning(f + " not an existing dir");
				}
			}
		}

		return s;
	}

	/**
	 * a recursive solution filtering out updates.
	 *
	 * @param dir      the directory to check for updates
	 * @param updates  the map of files to update
	 * @param srcfiles a list of possible update files
	 */
	private void checkChildren(File dir, Map<File, File> updates, Set<File> srcfiles)
	{
		// Map keys are target jars and values are the matching source-tree files. Names match
		// case-insensitively. Every target with a given name matches the same source file, so
		// lib1/a.jar and lib2/a.jar both map to one source a.jar. A matched target is removed, so
		// later source files with that name do not replace the first match. Descent stops once no
		// targets remain.
		File[] files = dir.listFiles();

		//base case exit.
		if ((files != null) && (srcfiles.size() > 0))
		{
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];

				if (f.isDirectory() == false)
				{
					Iterator iter = srcfiles.iterator();

					//look for the matching name in the update list
					while (iter.hasNext())
					{
						File src = (File)iter.next();

						if (f.getName().equalsIgnoreCase(src.getName()))
						{
							//the file matches so remove from filter list
							iter.remove();

							//add the match to the list of files to update
							updates.put(src, f);
						}
					}
				}
				else
				{
					//recur to deal with another set of files.
					checkChildren(f, updates, srcfiles);
				}
			}
		}
	}

	/**
	 * the copy action. This method copies each update file into the directory of the
	 * target file it matches.
	 *
	 * @param updates map of file pairs
	 */
	private void update(Map<File, File> updates)
	{
		Iterator i = updates.keySet().iterator();

		while (i.hasNext())
		{
			//src is the file found in a target directory
			File src = (File)i.next();

			//update is the matching file from the source directory
			File update = updates.get(src);

			// The copy goes into the target's directory under the source file's name. A case-only
			// name difference therefore writes the source's spelling.
			File dir = new File(src.getParent());

			//create directories as required
			if (((dir.isDirectory() && dir.exists()) == false) && (dir.mkdirs() == false))
			{
				mLogger.error("can't make dir " + dir.getAbsolutePath());
				mLogger.error("unable to update " + src.getName());
			}
			else
			{
				try
				{
					FileUtil.copy(update, new File(dir, update.getName()));
				}
				catch (IOException e)
				{
					// A failed copy is logged and the remaining updates still run. execute does
					// not fail.
					mLogger.error("failed to copy " + update.getName() + " to " + dir.getAbsolutePath());
					e.printStackTrace();
				}
			}
		}
	}
}
