/*
 * Copies ".component" XML files from a local directory tree into a workarea on the component
 * branch and can then submit them. The workarea is looked up, or created, before any file is
 * imported. Folder names become path segments under the workarea. Each component is skipped when
 * its XML deep-equals what is already stored; otherwise it is written and tagged with a type
 * attribute. The area-relative path of every file written is collected into filePaths, and
 * submitComponents sends those paths in one direct submit when a comment is given.
 */
package com.melvaza.livesite.tools;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSPathCommentPair;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSSubmitResult;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXParseException;

public class ComponentImporter extends CommandLineTool
{
	public ComponentImporter(String configDir)
			throws CSException
	{
		super(configDir);
	}

	protected ComponentImporter()
	{
		/* do nothing */
	}

	@Override
	public String getArgumentNames()
	{
		return "<configDir> <workareaName> <sourceDir> [submit comment]";
	}

	public void importComponents(Collection<File> files, String targetWorkarea, String submitComment)
			throws SAXParseException, IOException, CSException
	{
		int numFiles = files.size();
		// An empty collection returns before any workarea is looked up or created.
		if (numFiles > 0)
		{
			CSWorkarea workarea = createComponentWorkarea(targetWorkarea);
			out("Target Component Workarea: " + workarea.getVPath().toString());

			// Import files
			out("Importing " + numFiles + " files...");
			List<CSAreaRelativePath> filePaths = new ArrayList<CSAreaRelativePath>();
			for (File file : files)
			{
				// Each file in the collection is treated as a top-level entry, so a directory
				// passed here contributes its own name as the first path segment.
				importFile(file, workarea.getVPath(), workarea, filePaths);
			}
			out("Import complete.");

			// Submit files
			if (submitComment != null)
			{
				out("Submitting " + filePaths.size() + " components to the STAGING area.");
				submitComponents(workarea, filePaths, submitComment);
				out("Submission complete.");
			}
		}
		else
		{
			out("No files were specified, nothing to import.");
		}
	}

	/**
	 * The children of sourceDir go directly under the workarea root, and sourceDir's own name is
	 * not used. For example, src/banners/a.component becomes <workarea>/banners/a.component.
	 */
	public void importComponents(String sourceDir, String targetWorkarea, String submitComment)
			throws SAXParseException, IOException, CSException
	{
		validateFileArg("source dir", sourceDir);
		CSWorkarea workarea = createComponentWorkarea(targetWorkarea);

		out("Importing files from: " + sourceDir);
		out("Importing files to: " + workarea.getVPath().toString());
		List<CSAreaRelativePath> filePaths = new ArrayList<CSAreaRelativePath>();
		File srcDir = new File(sourceDir);
		File[] files = srcDir.listFiles();
		for (int lcv = 0; lcv < files.length; lcv++)
		{
			File file = files[lcv];
			importFile(file, workarea.getVPath(), workarea, filePaths);
		}

		// The comment also acts as the submit switch: null means the files are only written.
		if (submitComment != null)
		{
			submitComponents(workarea, filePaths, submitComment);
		}
	}

	/**
	 * Looks for the workarea at <component branch>/WORKAREA/<name> and creates it from the
	 * branch's base edition only when that lookup returns null. CSException is logged and rethrown
	 * to the caller.
	 */
	protected CSWorkarea createComponentWorkarea(String workareaName)
			throws IOException, CSException
	{
		CSWorkarea workarea = null;
		try
		{
			CSRoot root = mContext.getCSClient().getRoot();
			workarea = (CSWorkarea)root.lookupByVPath(VPathHelper.getInstance().getComponentBranch().concat("WORKAREA").concat(workareaName));
			if (workarea == null)
			{
				out("Creating workarea: " + workareaName);
				CSBranch branch = (CSBranch)root.lookupByVPath(VPathHelper.getInstance().getComponentBranch());
				workarea = branch.createWorkarea(workareaName, null, null, "LiveSite Component Import", branch.getBaseEdition());
			}
		}
		catch (CSException e)
		{
			err("Unable to access workarea", e);
			throw e;
		}

		return workarea;
	}

	/**
	 * Recurses through directories and extends destBranchVPath with each folder name. The suffix
	 * check is case-sensitive, so "a.COMPONENT" and files without the suffix are ignored without a
	 * message.
	 */
	protected void importFile(File src, CSVPath destBranchVPath, CSWorkarea workarea, List<CSAreaRelativePath> filePaths)
	{
		if (src.isDirectory())
		{
			out("--> Examining folder: " + src.getName());
			CSVPath categoryVPath = destBranchVPath.concat(src.getName());
			File[] files = src.listFiles();
			for (File file : files)
			{
				importFile(file, categoryVPath, workarea, filePaths);
			}
			out("<-- Completed folder: " + src.getName());
		}
		else
		{
			String fileName = src.getName();
			if (fileName.endsWith(".component"))
			{
				CSVPath componentVPath = destBranchVPath.concat(fileName);
				importComponent(src, componentVPath, workarea, filePaths);
			}
		}
	}

	/**
	 * Every failure is logged and returns before the path is added to filePaths, so a failed
	 * component is left out of the submit. Reading and parsing the source happen before anything
	 * in the store is touched.
	 */
	protected void importComponent(File src, CSVPath compVPath, CSWorkarea workarea, List<CSAreaRelativePath> filePaths)
	{
		out("");
		out("Importing component: " + src.toString());

		// Read in source content
		String xml;
		try
		{
			xml = FileUtil.readText(src);
		}

		catch (IOException e)
		{
			err("Unable to read import file", e);
			return;
		}

		// Parse XML
		DOMWrapper importXML;
		try
		{
			importXML = new DOMWrapper(xml);
		}

		catch (SAXParseException e)
		{
			err("Unable to parse import file", e);
			return;
		}

		// Compare to old file
		try
		{
			// Check for old file
			CSNode existingNode = mContext.getCSClient().getRoot().lookupByVPath(compVPath);
			if ((existingNode != null) && (existingNode instanceof CSSimpleFile))
			{
				// Compare to existing content
				CSSimpleFile existingFile = (CSSimpleFile)existingNode;
				try
				{
					String existingContent = NodeHelper.readFileData(existingFile);
					DOMWrapper existingXML = new DOMWrapper(existingContent);
					if (importXML.deepEquals(existingXML))
					{
						out("   Skipping (identical to existing component)");
						// An unchanged component returns before its path is recorded, so it is not
						// submitted.
						return;
					}
					out("   Overwriting (different than existing component)");
				}
				catch (SAXParseException e)
				{
					out("   Overwriting (error parsing existing component)");
				}
			}
			else if ((existingNode == null) || (existingNode instanceof CSSimpleFile) || (existingNode instanceof CSHole))
			{
				out("   Creating (new component file)");
			}
			else
			{
				out("   Overwriting (existing node is not a file)");
			}
		}
		catch (CSException e)
		{
			out("   Overwriting (error reading existing component)");
		}

		CSSimpleFile compFile;
		try
		{
			compFile = NodeHelper.createFile(workarea, compVPath.getAreaRelativePath());
		}
		catch (CSException e1)
		{
			err("Unable to create component file", e1);
			return;
		}

		try
		{
			NodeHelper.writeFileData(compFile, xml);
		}
		catch (CSException e)
		{
			err("Unable to write component file", e);
			return;
		}

		try
		{
			// The attribute is set after the content is written. If setting it fails, the file
			// stays written but its path is not collected for submit.
			CSExtendedAttribute attr = new CSExtendedAttribute("TeamSite/LiveSite/Type", "component");
			compFile.setExtendedAttributes(new CSExtendedAttribute[] { attr });
		}
		catch (CSException e)
		{
			err("Unable to set extended attribute.", e);
			return;
		}

		filePaths.add(compVPath.getAreaRelativePath());
		out("   Importing sucessful.");
	}

	/**
	 * One comment is used for every file and for both comment arguments of submitDirect. An empty
	 * list still reaches submitDirect with a zero-length array. A CSException is logged but not
	 * rethrown, so the caller still finishes normally.
	 */
	protected void submitComponents(CSWorkarea workarea, List<CSAreaRelativePath> filePaths, String submitComment)
			throws IOException
	{
		try
		{
			out("");
			out("Submitting components to STAGING:");
			if (submitComment == null)
			{
				submitComment = "";
			}

			// Build list of file paths
			CSPathCommentPair[] filesToSubmit = new CSPathCommentPair[filePaths.size()];
			int ndx = 0;
			for (CSAreaRelativePath path : filePaths)
			{
				out("Submitting:  " + path.toString());
				filesToSubmit[ndx++] = new CSPathCommentPair(path, submitComment);
			}

			// Submit the files
			out("");
			CSSubmitResult submitResults = workarea.submitDirect(submitComment, submitComment, filesToSubmit, 0);

			// Report results
			for (CSPathStatus status : submitResults.getResultOfSubmit())
			{
				String componentPath = status.getAreaRelativePath().toString();
				// A primary code of 0 counts as success; any other code is reported with its
				// secondary code and message.
				if (status.getPrimaryStatusCode() == 0)
				{
					out("Submitted:  " + componentPath);
				}
				else
				{
					out("Error (code " + status.getPrimaryStatusCode() + "-" + status.getSecondaryStatusCode() + ") " + status.getStatusMessage() + ":  " + componentPath);
				}
			}

			out("Submit complete.");
		}

		catch (CSException e)
		{
			err("Unable to submit workarea", e);
		}
	}

	public static void main(String[] args)
			throws Exception
	{
		// usage exits the process here, so the argument reads below never run with fewer than
		// three arguments.
		if (args.length < 3)
		{
			(new ComponentImporter()).usage(null, null);
		}

		int arg = 0;
		String configDir = args[arg++];
		String workareaName = args[arg++];
		String sourceDir = args[arg++];
		String submitComment = null;
		// All arguments after the third are joined with single spaces. For example, "cfg wa src
		// First import" gives the comment "First import". Without a fourth argument the comment
		// stays null and nothing is submitted.
		if (args.length > arg)
		{
			StringBuffer buf = new StringBuffer();
			while (args.length > arg)
			{
				buf.append(args[arg++]);
				if (args.length > arg)
				{
					buf.append(" ");
				}
			}
			submitComment = buf.toString();
		}

		ComponentImporter ci = null;
		try
		{
			ci = new ComponentImporter(configDir);
			ci.importComponents(sourceDir, workareaName, submitComment);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// ci is still null if the constructor threw. Otherwise close releases the connection
			// pool whether or not the import succeeded.
			if (ci != null)
			{
				ci.close();
			}
		}
	}
}
