package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.web.form.WebTaskForm;
import com.melvaza.ui.teamsite.util.FormsPubUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Validate the files of the task payload and detach files from the task.
 */
public class ValidationWebTask extends AbstractAjaxWebTask
{
	/**
	 * "Unlock File" operation ID.
	 */
	private static final String UNLOCKFILE_OPERATION_ID = "UnlockFile";

	/**
	 * Validate files in the task and return information about the them.
	 *
	 * @param context  the Web Task context.
	 * @param request  the HTTP Request.
	 * @param response the HTTP Response.
	 */
	public void validateFiles(
		WebTaskContext context,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		// Each simple file is reported with Private, Collisions, LockedOtherUser, Unlockable and
		// Valid attributes, plus one FilesUnlockable flag for the whole set.
		CSTask task = context.getTask();
		Map<String, CSFile> taskFileMap = WorkflowUtils.getTaskFileMap(task, context.getClient());

		// The context must be an AjaxWebTaskContext; the document is registered first and then
		// filled in place.
		Document doc = createBaseResponseDocument(context);
		((AjaxWebTaskContext) context).setResponseDocument(doc);

		try
		{
			Element filesElement = doc.getRootElement().addElement("Files");
                        // memo to determine if a file is unlockable
                        boolean canUnlock = false;
			// Files that are not simple files get no element at all.
			for (CSFile file : taskFileMap.values())
			{
			  // only simple files are validated (kind 1)
                          if (file.getKind() == 1)
			  {
				// validation, initially, this file will be assumed to be valid
                                boolean valid = true;

                                Element fileElement = CSXmlUtils.toElement(file);
                                filesElement.add(fileElement);

                                boolean isPrivate = file.isPrivateToWorkarea();
				// add file private/protected indicator
				fileElement.addAttribute("Private", Boolean.toString(isPrivate));
				// If file is private, it is not valid
                                if (isPrivate)
                                {
                                  // Private files are never valid, whatever the later checks find.
                                  valid = false;
                                }

				// The Type attribute comes from the element built by CSXmlUtils.toElement.
				if ("page".equals(fileElement.valueOf("@Type")))
				{
					// indicate if page contains overlapping components
					boolean hasCollisions =
							"true".equalsIgnoreCase(NodeHelper.getStringEA((CSSimpleFile) file,
							                                               "TeamSite/LiveSite/PageCollisions"))
							&& !"true".equalsIgnoreCase(NodeHelper.getStringEA((CSSimpleFile) file,
							                                                   "TeamSite/LiveSite/IsEstudio"));

					// A page counts as colliding only when PageCollisions is "true" and IsEstudio
					// is not; both compare case-insensitively, and a null value counts as not
					// "true".
					if (hasCollisions)
					{
						// If has collisions, then it is not valid
                                                valid = false;

						if (mLogger.isWarnEnabled())
						{
							mLogger.warn("validateFiles: page contains overlapping components: "
							             + file.getVPath().getPathNoServer().toString());
						}
					}

					// The Collisions attribute is written only for pages.
					fileElement.addAttribute("Collisions", Boolean.toString(hasCollisions));

				}
                                else if ("dcr".equals(fileElement.valueOf("@Type")) && !FormsPubUtils.isValidForm(file))
                                {
                                  // If DCR is not valid, then it is not either
                                  valid = false;
                                  if (mLogger.isWarnEnabled())
                                  {
                                    mLogger.warn("validateFiles: dcr is incomplete: "
                                                 + file.getVPath().getPathNoServer().toString());
                                  }
                                }

				// validate that the file can be deployed
				// file has to be unlocked or locked by the workflow creator
				if (file.isLocked() && !file.getLockOwner().getFullName().equalsIgnoreCase(context.getWorkflow().getCreator().getFullName()))
				{
                                  // adding attribute to inform client about the state of the file
                                  fileElement.addAttribute("LockedOtherUser", Boolean.toString(true));
                                  // the lock only counts as removable if the file is otherwise valid
                                  if(valid && file.isPermitted(context.getClient().getOperation(UNLOCKFILE_OPERATION_ID,false))) {
                                    // The validity flag here reflects only the earlier checks, so
                                    // FilesUnlockable is set only when some file fails for its
                                    // lock alone and the user may unlock it. Lock owners are
                                    // compared by full name, ignoring case.
                                    canUnlock = true;
                                  }
                                  // File is locked but not by the workflow owner, not valid
                                  valid = false;

                                  // Add flag to inform client if they can unlock the file
                                  if (file.isPermitted(context.getClient().getOperation(UNLOCKFILE_OPERATION_ID, false)))
                                  {
                                    // Unlockable depends only on permission and is reported even
                                    // when the file fails other checks.
                                    fileElement.addAttribute("Unlockable", Boolean.toString(true));
                                  }
                                  else
                                  {
                                    fileElement.addAttribute("Unlockable", Boolean.toString(false));
                                  }

                                }

				// Adding validation attribute to File node
				fileElement.addAttribute("Valid", Boolean.toString(valid));
			  }
			}

                        // Adding last canUnlock flag into the response, which indicates if there are files
                        // unlockable by the unlock button
                        Element unlockableElement = doc.getRootElement().addElement("FilesUnlockable");
                        // The flag is false when no file qualifies, including when the task has no
                        // files.
                        unlockableElement.addText(Boolean.toString(canUnlock));

		}
		catch (CSException e)
		{
			// CSException is rethrown unchecked with the cause kept.
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		}
	}

	/**
	 * Detach files given in the form, and create a response with detach trasaction status.
	 *
	 * @param {@inheritDoc}
	 */
	public void detachFiles(
		WebTaskContext context,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		// Only form vpaths whose area-relative path is a key of this task's file map are detached;
		// all others are logged and ignored.
		WebTaskForm form = (WebTaskForm) context.getForm();
		CSTask task = context.getTask();
		CSClient client = context.getClient();

		Map taskFileMap = WorkflowUtils.getTaskFileMap(context.getTask(), client);
		List<CSAreaRelativePath> filesToDetach = new ArrayList<CSAreaRelativePath>(taskFileMap.size());
		Document doc = createBaseResponseDocument(context);
		((AjaxWebTaskContext) context).setResponseDocument(doc);

		Element filesElement = doc.getRootElement().addElement("Files");

		for (String current : form.getVpath())
		{
			CSVPath vpath = new CSVPath(current);
			CSAreaRelativePath relativePath = vpath.getAreaRelativePath();
			if (taskFileMap.keySet()
					.contains(relativePath.toString()))
			{
				filesToDetach.add(relativePath);
			}
			else
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("detachFiles: vpath: " + vpath + " is not associated to task: " + task.getId());
				}
			}
		}
		int count = filesToDetach.size();
		// When nothing matches, no detach is attempted, deployable.files is left unchanged, and
		// the Files element stays empty.
		if (count > 0)
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("detachFiles: detaching " + count + " files from the task.");
			}

			try
			{
				// deployable.files holds JSON that maps each deployment target to a list of file
				// paths, and it is read before detaching.
				Map<String, List> wfFileMap = new HashMap<String, List>();
				String jsonWF = WorkflowUtils.getLargeVariable("deployable.files", task.getWorkflow());
				JsonUtils.fromJson(jsonWF, wfFileMap);

				CSPathStatus[] statusArray = task.detachFiles(filesToDetach.toArray(new CSAreaRelativePath[0]));
				for (CSPathStatus status : statusArray)
				{
					String relativePath = status.getAreaRelativePath().toString();
					Element fileElement = filesElement.addElement("File");
					fileElement.addElement("AreaRelativePath").setText(relativePath);
					// A nonzero primary status marks a failed detach; that file stays in every
					// deployment list.
					if (status.getPrimaryStatusCode() != 0)
					{
						fileElement.addAttribute("Detached", "false");
						if (mLogger.isErrorEnabled())
						{
							mLogger.error("detachFiles: error while detaching file: " + relativePath
							              + ", message: " + status.getStatusMessage());
						}
					}
					else
					{
						// update workflow variable so the file is removed from future deployment targets
						Set<String> deploymentTargets = wfFileMap.keySet();
						// A detached path is removed from every target's list, ignoring case,
						// including any duplicate entries.
						for (String deploymentTarget : deploymentTargets)
						{
							List<String> deploymentTargetFiles = wfFileMap.get(deploymentTarget);
							List<String> newDeploymentTargetFiles = new ArrayList<String>();

							for (String fileToExclude : deploymentTargetFiles)
							{
								if (!relativePath.toString().equalsIgnoreCase(fileToExclude))
								{
									newDeploymentTargetFiles.add(fileToExclude);
								}
							}

							wfFileMap.put(deploymentTarget, newDeploymentTargetFiles);
						}

						fileElement.addAttribute("Detached", "true");
						if (mLogger.isDebugEnabled())
						{
							mLogger.debug("detachFiles: successfully detached file: " + relativePath);
						}
					}
				}

				// update workflow variable with the state of the detachments
				String jsonWFModel = JsonUtils.toJson(wfFileMap);
				// The variable is written once, after all statuses are handled; a CSException
				// before this point leaves it unchanged.
				WorkflowUtils.setLargeVariable("deployable.files", jsonWFModel, task.getWorkflow());
			}
			catch (CSException e)
			{
				throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
			}
		}
	}
}
