/*
 * Sets a version number on each page attached to the workflow task. For every page file, it loads
 * the page model, sets its version to the file's current revision number plus one, converts the
 * model back to XML and writes that over the file. On success the task gets the success callback.
 * Any exception stops the loop, is logged and sets the failure callback instead, so files written
 * before the error keep their new content.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.AbstractUrlExternalTask;
import com.melvaza.livesite.workflow.task.TaskContext;

import java.util.Collection;
import java.util.Iterator;

/**
 * Extends {@link AbstractUrlExternalTask} and sets the version of each page
 * in the task to its next revision number.
 *
 */
public class SetVersionIdWebTask extends AbstractUrlExternalTask{
    

    @Override
    protected void handleExecution(final TaskContext context) throws CSException {
        try {
        	// Only files that WorkflowUtils.filterPages keeps from the task's file map are
        	// visited.
        	Collection<CSFile> pages = WorkflowUtils.filterPages(WorkflowUtils.getTaskFileMap(context.getTask(), context.getClient()).values());
        	Iterator iter = pages.iterator();
        	while(iter.hasNext()) {
	            CSFile file = (CSFile)iter.next();
	            // CSHole entries are skipped, so they never reach the page load or the
	            // CSSimpleFile cast below.
	            if (file instanceof CSHole)
	                continue;
	            LiveSiteContext lsContext = LiveSiteContext.getInstance(context.getClient());
	            BusinessPage bsPage = lsContext.getBusinessPage();
	            Page page = bsPage.getPage(file.getVPath().toString());
	            // Example: a file at revision 4 gets version 5.
	            page.setVersion(file.getRevisionNumber() + 1L);
	            String xml = PageConverter.convertPageToXML(page);
	            NodeHelper.writeFileData((CSSimpleFile)file, xml);
        	}

        
        
        if (mLogger.isDebugEnabled()){
            mLogger.debug( "SetVersionIdWebTask: Successfully set the Version for the page. Transitioning to the next task");
        }
        context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(), null));
      }catch (Exception e){
          context.setCallback(WorkflowUtils.getFailureCallback(context.getTask(), null, null));
          mLogger.error("SetVersionIdWebTask: Error setting the version on the page", e);
      }
    }

}
