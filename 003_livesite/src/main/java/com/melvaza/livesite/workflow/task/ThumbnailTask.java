/*
 * Attaches a .png thumbnail for each template or page on the task when a file with the same path
 * and a .png extension exists.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Searches the attached templates and pages and determines if there is an image thumbnail
 * (same name, .png extension) that exists for each of them. If so, then attach it.
 *
 */
public class ThumbnailTask extends AbstractUrlExternalTask {

	/**
	 * @see com.melvaza.livesite.workflow.task.AbstractUrlExternalTask#handleExecution(com.melvaza.livesite.workflow.task.TaskContext)
	 */
	@Override
	protected void handleExecution(final TaskContext context)
			throws CSException {
		CSClient client = context.getClient();
		
		try {
			Collection<CSFile> templates = WorkflowUtils.filterTemplatesANDPages(WorkflowUtils.getTaskFileMap(context.getTask(), context.getClient()).values());
			List<CSAreaRelativePath> thumbnailFilesToAttach = new ArrayList<>();
			
			for (CSFile file : templates) {
				String vpath = file.getVPath().toString();
				// Everything from the last dot is replaced, so a path ending home.page becomes
				// home.png; a path with no dot gives -1 and substring throws.
				String thumbnailvpath = vpath.substring(0, vpath.lastIndexOf('.')) + ".png";
				CSFile thumbnailFile = client.getFile(new CSVPath(thumbnailvpath));
				// A null lookup means no thumbnail exists, so only found files are collected.
				if (thumbnailFile != null) {
					thumbnailFilesToAttach.add(thumbnailFile.getVPath().getAreaRelativePath());
				}
			}
			if (thumbnailFilesToAttach.size() != 0) {
				context.getTask().attachFiles(thumbnailFilesToAttach.toArray(new CSAreaRelativePath[0]));
			}
			// The success callback is set even when nothing was attached; server errors become a
			// RuntimeException instead.
			context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(), null));
		} catch (CSException cse) {
			throw new RuntimeException(
					"Error while communicating with TeamSite server: "
							+ cse.getMessage(), cse);
		}
		
	}

}
